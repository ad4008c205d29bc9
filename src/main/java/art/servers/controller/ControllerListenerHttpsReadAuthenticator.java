/*
 * Checks HTTP Basic credentials against the read user and password of the owning listener's
 * configuration, reading both fields again at every check.
 */
package art.servers.controller;

import com.sun.net.httpserver.BasicAuthenticator;

class ControllerListenerHttpsReadAuthenticator extends BasicAuthenticator
{
  final private ControllerListenerHttps owner;
  
  ControllerListenerHttpsReadAuthenticator(ControllerListenerHttps owner,String realm)
  {
    super(realm);
    this.owner=owner;
  }
  
  @Override
  public boolean checkCredentials(String user,String pwd)
  {
    return (user.equals(owner.configuration.readUser) && pwd.equals(owner.configuration.readPassword));
  }
}
