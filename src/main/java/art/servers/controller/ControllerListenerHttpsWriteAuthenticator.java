/*
 * Checks HTTP Basic credentials against the write user and password of the owning listener's
 * configuration, reading both fields again at every check.
 */
package art.servers.controller;

import com.sun.net.httpserver.BasicAuthenticator;

class ControllerListenerHttpsWriteAuthenticator extends BasicAuthenticator
{
  final private ControllerListenerHttps owner;
  
  ControllerListenerHttpsWriteAuthenticator(ControllerListenerHttps owner,String realm)
  {
    super(realm);
    this.owner=owner;
  }
  
  @Override
  public boolean checkCredentials(String user,String pwd)
  {
    return (user.equals(owner.configuration.writeUser) && pwd.equals(owner.configuration.writePassword));
  }
}
