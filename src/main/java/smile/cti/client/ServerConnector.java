/*
 * Abstract base joining the phone layer to a ServiceManager: subclasses supply sendCommand and
 * sendIndication, while this class builds the connection settings and registers. connectionSet and
 * connectionLost keep the registered flag, which makes register unregister first when called
 * again. Commands from the server go to the ServiceManager through processCommand, and log lines
 * go to it through toLog.
 */
package smile.cti.client;

import java.util.Map;

import smile.cti.phone.PhoneManager;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;

public abstract class ServerConnector extends PhoneManager
{
  static final String TRANSPORT = "WSS";
  static final String DEFAULT_SERVER = "localhost";
  static final int LOCALPORT = 59600;

  private ServiceManager client;
  private boolean registered;

  public ServerConnector(ServiceManager client) throws Exception
  {
    super(client);
    this.client = client;
  }

  public abstract Object sendCommand(String command, Map parameters) throws Exception;

  public abstract void sendIndication(String command, Map parameters) throws Exception;

  /**
   * Registers anew after unregistering if already registered; an empty or null server becomes
   * localhost, and the proxy is set only when non-empty.
   */
  public void register(String server, String name, char[] password, String proxy, String client) throws Exception
  {
    toLog("register to " + server + " registered=" + registered);
    if (registered)
    {
      unregister(false);
    }
    if (server == null || server.length() == 0)
    {
      server = DEFAULT_SERVER;
    }

    int i = server.indexOf(':');

    ConnectionInfo info = new ConnectionInfo();
    info.setProductName(client);
    info.setParameter("h323.capabilities", new int[]{28166});
    info.setParameter("sip.reg_expires", 600);
    info.setTransport(TRANSPORT);
    info.setParameter("sip.noretry", "true");
    info.setServer(server);
    info.setAuthName(name);
    info.setPassword(new String(password));
    if (proxy != null && proxy.length() > 0)
    {
      info.setProxy(proxy);
    }
    connect(info);
  }

  public void connect(ConnectionInfo connectionInfo) throws Exception
  {
    super.register(connectionInfo);
  }

  /**
   * Failures are reported through ResourceStore and not rethrown, so the calling thread keeps
   * running.
   */
  protected void processCommand(String command, Map parameters)
  {
    try
    {
      client.processCommand(command, parameters);
    }
    catch (Exception exception)
    {
      ResourceStore.error(command, exception);
    }
  }

  @Override
  public void connectionLost()
  {
    // Cleared before the superclass handling so register does not try to unregister a lost
    // connection.
    registered = false;
    super.connectionLost();
  }

  public void connectionSet()
  {
    registered = true;
  }

  @Override
  public void toLog(String message)
  {
    // Messages are dropped while no client is set.
    if (client != null)
    {
      client.toLog(message);
    }
  }
}
