/*
 * Runs the HTTPS listener as a thread. run wakes every second and calls connect while no server
 * exists. connect builds a TLS context from a JKS keystore named in the configuration, creates an
 * HttpsServer on the configured port, lets the inherited contexts() register handlers, and starts
 * it. Both methods report through Shared.controllerStatus and Shared.logger: status 1 once
 * listening, and 3 when disconnected or interrupted. When the loop ends on interruption or the
 * inherited exit flag, the server is stopped.
 */
package art.servers.controller;

import art.servers.Shared;
import art.servers.configuration.ConfigurationListenerHttp;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
<p>Controller managing the HTTPS daemon.</p>
<p><code>This class inherits from {@link art.servers.controller.ControllerListenerHttp}.</code></p>
*/

public class ControllerListenerHttps extends ControllerListenerHttp
{
  /**
  <p>Constructor.</p>
  @param configuration {@link art.servers.configuration.ConfigurationListenerHttp}: The configuration linked to the controller.
  */  
  
  public ControllerListenerHttps(ConfigurationListenerHttp configuration)
  {
    super(configuration);
    // Prefixes the thread name with the class name so this listener can be told apart among
    // running threads.
    this.setName(this.getClass().getName()+" : "+this.getName());
  }

  @Override
  public void run()
  {
    Shared.logger.saveAnnotation(Shared.getMessage("Listener https"),Shared.getMessage("Started"));

    while (!this.isInterrupted() && !exit)
    {
      try
      {
        // server stays null until a connect succeeds in creating it, so a failed attempt is
        // retried on the next one-second pass.
        if (server==null) this.connect();
        sleep(1000);
      }
      catch (Exception ex)
      {
        // Reached when sleep is interrupted; interrupting again restores the flag, so the while
        // condition ends the loop.
        this.interrupt();
      }
    }

    // A delay of 0 stops the server without waiting for open exchanges to finish.
    if (server!=null) server.stop(0);
    
    Shared.controllerStatus.setStatus(3,Shared.getMessage("Listener"),Shared.getMessage("Interrupted"));
    Shared.logger.saveAnnotation(Shared.getMessage("Listener https"),Shared.getMessage("Interrupted"));
  }

  @Override
  protected void connect()
  {
    try
    {
      final InetSocketAddress address = new InetSocketAddress(configuration.port);

      SSLContext sslContext = SSLContext.getInstance("TLS");

      // Initialise the keystore.
      
      final char[] password = configuration.keystorePassword.toCharArray();
      KeyStore ks = KeyStore.getInstance("JKS");
      try (FileInputStream fis = new FileInputStream(configuration.keystoreLocation))
      {
        ks.load(fis,password);
      }

      // Key manager.
      
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      kmf.init(ks,password);

      // Trust manager.
      
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
      tmf.init(ks);

      // Setup the HTTPS context and parameters.
      
      sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      // The port is bound only once the keystore has opened: a failure above leaves server null,
      // so the next pass tries again. A backlog of 0 makes HttpServer use the system default queue
      // length.
      server = HttpsServer.create(address,0);
      ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(sslContext)
      {
        @Override
        public void configure(HttpsParameters params)
        {
          try
          {
            // Suites and protocols come from the JVM default SSL context, while the
            // keystore-backed sslContext given to the configurator still supplies the keys; a
            // failure here leaves params as handed in.
            SSLContext c = SSLContext.getDefault();
            SSLEngine engine = c.createSSLEngine();
            params.setNeedClientAuth(false);
            params.setCipherSuites(engine.getEnabledCipherSuites());
            params.setProtocols(engine.getEnabledProtocols());

            SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
            params.setSSLParameters(defaultSSLParameters);
          }
          catch (Exception ex)
          {
          }
        }
      });
       
      this.contexts();
      server.setExecutor(null); // Use default executor.
      server.start();
      
      Shared.controllerStatus.setStatus(1,Shared.getMessage("Listener https"),Shared.getMessage("Listening")+" ("+configuration.port+")");
      Shared.logger.saveAnnotation(Shared.getMessage("Listener https"),Shared.getMessage("Listening")+" ("+configuration.port+")");
    }
    catch (Exception ex)
    {
      // If the failure occurs after server has been assigned, run finds it non-null and does not
      // call connect again.
      Shared.controllerStatus.setStatus(3,Shared.getMessage("Listener https"),Shared.getMessage("Disconnected"));
      Shared.logger.saveAnnotation(Shared.getMessage("Listener https"),Shared.getMessage("Disconnected"));
    }
  }  
}
