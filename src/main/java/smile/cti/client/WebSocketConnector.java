/*
 * Connector that sends commands over a ClientWebSocket to the server it registered with. register
 * starts the registration and waits up to 3 s for connectionSet, which opens the socket and wakes
 * it; connectionLost closes the socket and clears it. The send methods open a socket lazily and,
 * after a failure, reset the connection and retry once on a fresh socket. A daemon thread started
 * in the constructor pings the current socket every 30 s.
 */
package smile.cti.client;

import java.util.Map;

import smile.web.client.ClientWebSocket;
import smile.web.client.WebSocketListener;

public class WebSocketConnector extends ServerConnector implements WebSocketListener, Runnable
{
  private String url;
  private String user;
  private String passw;
  private String proxy;
  private ClientWebSocket webSocket;

  /**
   * The keep-alive thread is a daemon, so it does not keep the JVM running.
   */
  public WebSocketConnector(PbxServiceManager client) throws Exception
  {
    super(client);
    Thread keepAlive = new Thread(this);
    keepAlive.setDaemon(true);
    keepAlive.start();
  }

  @Override
  public synchronized void register(String server, String user, char[] password, String proxy, String client) throws Exception
  {
    url = "WSS://" + server;
    this.user = user;
    this.passw = new String(password);
    this.proxy = proxy;
    super.register(server, user, password, proxy, client);
    // wait releases the lock so connectionSet can run and notify; after 3 s it returns without
    // error even if no connection was made.
    wait(3000);
  }

  /**
   * Must be called while holding this object's lock; errors from closing the old socket are
   * ignored.
   */
  private void openSocket() throws Exception
  {
    if (webSocket != null)
    {
      try
      {
        webSocket.close();
      }
      catch (Exception ignored)
      {
      }
    }
    webSocket = new ClientWebSocket(url, user, passw, proxy, this);
  }

  /**
   * The lock is held only while picking the socket, so a slow send does not block other threads.
   * After one failure the connection is reset and the command is retried once; a second failure
   * reaches the caller.
   */
  public Object sendCommand(String command, Map parameters) throws Exception
  {
    ClientWebSocket socket;
    synchronized (this)
    {
      if (webSocket == null)
      {
        openSocket();
      }
      socket = webSocket;
    }
    try
    {
      return socket.sendCommand(command, parameters);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      connectionLost();
      synchronized (this)
      {
        openSocket();
        socket = webSocket;
      }
    }
    return socket.sendCommand(command, parameters);
  }

  /**
   * Same single retry as sendCommand; a failure on the fresh socket propagates.
   */
  public void sendIndication(String command, Map parameters) throws Exception
  {
    ClientWebSocket socket;
    synchronized (this)
    {
      if (webSocket == null)
      {
        openSocket();
      }
      socket = webSocket;
    }
    try
    {
      socket.sendIndication(command, parameters);
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      connectionLost();
      synchronized (this)
      {
        openSocket();
        socket = webSocket;
      }
      socket.sendIndication(command, parameters);
    }
  }

  public void processCommand(String command, Map parameters)
  {
    super.processCommand(command, parameters);
  }

  /**
   * Close errors, including a NullPointerException when no socket is open, are swallowed so the
   * field is always cleared.
   */
  public synchronized void connectionLost()
  {
    super.connectionLost();
    try
    {
      webSocket.close();
    }
    catch (Exception ignored)
    {
    }
    webSocket = null;
  }

  @Override
  public synchronized void connectionSet()
  {
    super.connectionSet();
    try
    {
      openSocket();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    notify();
  }

  /**
   * Copies the field into a local so a concurrent connectionLost cannot clear it between the null
   * check and the ping; an interrupt ends the thread.
   */
  public void run()
  {
    while (true)
    {
      try
      {
        Thread.sleep(30000);
      }
      catch (InterruptedException e)
      {
        return;
      }

      ClientWebSocket webSocket = this.webSocket;
      if (webSocket != null)
      {
        webSocket.sendPing("!");
      }
    }
  }
}
