package smile.web.client;

import java.util.HashMap;
import java.util.Map;

import org.json.smile.JSONObject;
import org.json.smile.Utility;

import com.smile.net.WebSocket;

import smile.util.ResourceStore;

/**
 * Commands to a server over a WebSocket, as JSON text frames: a request
 * {"method":..., "params":{...}, "id":n} is answered by {"id":n, "result":...} or
 * {"id":n, "error":{"message":...}}; an indication has no id and no answer. A message from the
 * server without an id is a command for the listener.
 */
public class ClientWebSocket extends WebSocket {

	private static final long TIMEOUT = 30000;

	private WebSocketListener listener;
	private Map<Integer, Call> calls = new HashMap<Integer, Call>();
	private int lastId;

	public ClientWebSocket(String url, String user, String password, String proxy, WebSocketListener listener) throws Exception {
		super(url, "json", user, password, proxy);
		this.listener = listener;
	}

	/** Sends a command and waits up to 30 s for its result, given as Maps, Lists and plain values. */
	public Object sendCommand(String command, Map params) throws Exception {
		Call call = new Call();
		int id;
		synchronized (calls) {
			id = ++lastId;
			calls.put(id, call);
		}
		try {
			send(command, params, id);
			return call.waitResult();
		} finally {
			synchronized (calls) {
				calls.remove(id);
			}
		}
	}

	public void sendIndication(String command, Map params) throws Exception {
		send(command, params, null);
	}

	private void send(String command, Map params, Integer id) throws Exception {
		Map request = new HashMap();
		request.put("method", command);
		request.put("params", params);
		if (id != null)
			request.put("id", id);
		sendTextFrame(new JSONObject(request).toString().getBytes("UTF-8"));
	}

	protected void onTextFrame(byte[] frame) {
		try {
			Map message = Utility.parseJson(new String(frame, "UTF-8")).getMap();
			Object id = message.get("id");
			if (id == null) {
				Map params = (Map) message.get("params");
				listener.processCommand((String) message.get("method"), params != null ? params : new HashMap());
				return;
			}
			Call call;
			synchronized (calls) {
				call = calls.get(id);
			}
			if (call == null)
				return;
			if (message.containsKey("error")) {
				Object error = message.get("error");
				call.done(error instanceof Map ? ((Map) error).get("message") : error, true);
			} else {
				call.done(message.get("result"), false);
			}
		} catch (Exception e) {
			ResourceStore.error(this + " onTextFrame", e);
		}
	}

	/** The server closed the connection or it broke: waiting calls fail and the listener is told. */
	protected void onClose(int code, int reason) {
		ResourceStore.toLog(this + " closed code=" + code + " reason=" + reason);
		synchronized (calls) {
			for (Call call : calls.values())
				call.done("Connection closed (" + code + ")", true);
		}
		listener.connectionLost();
	}

	static class Call {
		boolean done;
		boolean error;
		Object result;

		synchronized void done(Object result, boolean error) {
			this.result = result;
			this.error = error;
			done = true;
			notify();
		}

		synchronized Object waitResult() throws Exception {
			long until = System.currentTimeMillis() + TIMEOUT;
			for (long left = TIMEOUT; !done && left > 0; left = until - System.currentTimeMillis())
				wait(left);
			if (!done)
				throw new Exception("Request timeout");
			if (error)
				throw new Exception(String.valueOf(result));
			return result;
		}
	}
}
