/*
 * Sends commands to a named service as JSON request bodies over SIP messages, then matches the
 * replies and server-initiated commands that come back the same way. Each request is an RPC
 * registered in rpcs under its transport message id and, if it expects a result, under its random
 * JSON id as well. processMessage, processResponse, processTimeout and connectionLost complete
 * those entries and wake the thread blocked in RPC.call. Messages without an id are server
 * commands, each handled on its own thread.
 */
package smile.cti.client;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;

import org.json.smile.JSONArray;
import org.json.smile.JSONException;
import org.json.smile.JSONObject;
import org.json.smile.Utility;

import smile.util.MimeMessage;

public class SIPMessageConnector extends ServerConnector
{
  private Random random = new Random();
  /**
   * Maps both transport message ids and JSON request ids to the pending RPC; Hashtable locks each
   * single operation.
   */
  private Hashtable rpcs = new Hashtable();
  /**
   * Used as the destination of every request.
   */
  private String serviceName;

  public SIPMessageConnector(ServiceManager client, String serviceName) throws Exception
  {
    super(client);
    this.serviceName = serviceName;
  }

  @Override
  public Object sendCommand(String command, Map params) throws Exception
  {
    // JSON results are turned into plain List or Map values; any other result is returned
    // unchanged.
    Object result = new RPC(serviceName, command, params, true).call();
    if (result instanceof JSONArray)
    {
      return ((JSONArray) result).getList();
    }
    return (result instanceof JSONObject) ? ((JSONObject) result).getMap() : result;
  }

  @Override
  public void sendIndication(String command, Map params) throws Exception
  {
    // No JSON id is set, so this returns once the transport answers with a final status, and any
    // result is discarded.
    new RPC(serviceName, command, params, false).call();
  }

  @Override
  public int processMessage(MimeMessage message)
  {
    byte[] bytes = message.getContentBytes();
    String content;
    try
    {
      content = new String(bytes, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // Not reached in practice because every Java platform supports UTF-8; the default charset is
      // only a fallback.
      content = new String(bytes);
    }
    try
    {
      JSONObject root = Utility.parseJson(content);
      Object id = root.get("id");
      if (id != null)
      {
        // Removing the entry means a duplicate reply finds nothing and is ignored; replies with
        // unknown ids are dropped without a log line.
        RPC rpc = (RPC) rpcs.remove(id);
        if (rpc != null)
        {
          Object result = root.get("result");
          if (result != null)
          {
            rpc.setResult(result);
          }
          else
          {
            // Takes the error object's message when present, otherwise the whole reply text
            // becomes the error.
            JSONObject error = (JSONObject) root.get("error");
            rpc.setError(error != null ? error.get("message") : root.toString());
          }
        }
      }
      else
      {
        // The handler starts its own thread, so the 200 answer does not wait for the command to
        // finish.
        new CommandHandler(root);
      }
      // Any message that parses earns 200, even an unmatched reply; parse errors or a command
      // without an object params end in 400 after logging.
      return 200;

    }
    catch (Throwable e)
    {
      toLog(e + ": " + content);
    }
    return 400;
  }

  @Override
  public boolean processResponse(String messageId, int status)
  {
    RPC rpc = (RPC) rpcs.remove(messageId);
    if (rpc != null)
    {
      rpc.processResponse(status);
    }
    return true;
  }

  @Override
  public boolean processTimeout(String messageId)
  {
    RPC rpc = (RPC) rpcs.remove(messageId);
    if (rpc != null)
    {
      rpc.processTimeout();
    }
    return true;
  }

  @Override
  public void connectionLost()
  {
    // Pending callers are woken with a "socket closed" error so their call throws instead of
    // waiting out the timeout.
    super.connectionLost();
    try
    {
      // Iterates over a snapshot because woken callers remove their own entries from rpcs at the
      // same time.
      for (Object o : rpcs.values().toArray())
      {
        RPC rpc = (RPC) o;
        rpc.setError("socket closed");
      }
    }
    catch (Exception ignored)
    {
    }
    rpcs.clear();
  }

  class RPC
  {
    /**
     * -1 marks a request that expects no JSON reply; otherwise it holds the random id sent in the
     * body.
     */
    int id = -1;
    private boolean error;
    private Object result;
    private String to;
    private String from;
    private String message;
    private String contentType;
    private String contentSubtype;

    public RPC(String to, String from, String message, String contentType, String contentSubtype) throws Exception
    {
      this.to = to;
      this.from = from;
      this.message = message;
      this.contentType = contentType;
      this.contentSubtype = contentSubtype;
    }

    /**
     * The sender is the current user; the id key is included only when waitResult is true.
     */
    public RPC(String to, String method, Map parameters, boolean waitResult) throws Exception
    {
      this.to = to;
      this.from = getUserId();
      this.contentType = "application";
      this.contentSubtype = "json";
      Map request = new HashMap();
      request.put("method", method);
      request.put("params", parameters);
      if (waitResult)
      {
        request.put("id", id = random.nextInt());
      }
      message = new JSONObject(request).toString();

    }

    /**
     * Provisional statuses below 200 are ignored. A failure status of 300 or above becomes the
     * error unless a JSON result already arrived; example 404 gives "Response status 404". A 2xx
     * completes only a request without a JSON id, with the status code as its result; other
     * requests are just woken to keep waiting for their reply.
     */
    public synchronized void processResponse(int status)
    {
      if (status < 200)
      {
        return;
      }
      if (status >= 300)
      {
        if (result == null)
        {
          result = "Response status " + status;
          error = true;
        }
      }
      else if (status >= 200 && id == -1 && result == null)
      {
        result = status;
      }
      notify();

    }

    /**
     * Marks failure without a result, so call throws a timeout.
     */
    public synchronized void processTimeout()
    {
      error = true;
      notify();
    }

    public synchronized void setResult(Object result)
    {
      this.result = result;
      notify();
    }

    public synchronized void setError(Object result)
    {
      this.result = result;
      error = true;
      notify();
    }

    /**
     * Waits up to 60 s for the transport outcome or the reply, then, for a request still without a
     * result or error, up to 30 s more for the JSON reply. Both registrations are removed before
     * returning, and the call throws on timeout or with the error text.
     */
    public synchronized Object call() throws Exception
    {
      byte[] bytes = message.getBytes("UTF-8");
      String messageId;
      // the reply may come back before sendMessage returns: its lookup waits for these entries
      synchronized (rpcs)
      {
        messageId = sendMessage(from, to, bytes, bytes.length, contentType, contentSubtype);
        rpcs.put(messageId, this);
        if (id != -1)
        {
          rpcs.put(id, this);
        }
      }
      try
      {
        // wait releases this object's lock so the completion methods can run; an early notify, an
        // interrupt or a spurious wake-up all fall through to the result checks.
        wait(60000);
      }
      catch (InterruptedException ignored)
      {

      }
      rpcs.remove(messageId);

      if (result == null)
      {
        if (id == -1)
        {
          throw new Exception("Request timeout");
        }
        else if (error)
        {
          rpcs.remove(id);
          throw new Exception("Request timeout");
        }
        else
        {
          try
          {
            wait(30000);
          }
          catch (InterruptedException ignored)
          {
          }
        }
      }
      rpcs.remove(id);

      if (result == null)
      {
        throw new Exception("Request timeout");
      }

      // The error text is whatever setError or processResponse stored.
      if (error)
      {
        throw new Exception(result.toString());
      }
      return result;
    }
  }

  /**
   * Runs one server command on a new thread and logs any exception with the method name.
   */
  class CommandHandler implements Runnable
  {
    Map parameters;
    String method;

    public CommandHandler(JSONObject root) throws JSONException
    {
      method = (String) root.get("method");
      // params must be a JSON object; otherwise the cast fails and processMessage answers 400.
      parameters = ((JSONObject) root.get("params")).getMap();

      new Thread(this).start();
    }

    public void run()
    {
      try
      {
        processCommand(method, parameters);
      }
      catch (Exception e)
      {
        toLog(e + ": " + method);
      }
    }
  }
}
