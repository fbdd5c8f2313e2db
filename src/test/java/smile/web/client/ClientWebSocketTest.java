/*
 * Runs ClientWebSocket against a local WebSocketPeer acting as the server. It checks the
 * credentials sent in the handshake and answers a command, matching the reply by its id. It then
 * pushes a server-side command and a close frame, which must reach the listener in that order as
 * processCommand and connectionLost.
 */
package smile.web.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.net.WebSocketPeer;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.smile.Utility;
import org.junit.Test;

public class ClientWebSocketTest {

  @Test
  public void commandGetsItsResultAndServerCommandsReachTheListener() throws Exception {
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    // Each callback is queued as text, so the asserts below can wait for it with a timeout on the
    // test thread.
    WebSocketListener listener = new WebSocketListener() {
      public void processCommand(String command, Map parameters) {
        events.add(command + " " + parameters);
      }

      public void connectionLost() {
        events.add("lost");
      }
    };
    try (WebSocketPeer peer = new WebSocketPeer()) {
      ClientWebSocket ws = new ClientWebSocket(peer.url(), "alice", "secret", null, listener);
      peer.accepted();
      // The handshake must carry HTTP Basic authentication built from the user and password given
      // to the constructor.
      assertTrue(peer.requestHead.contains("Authorization: Basic YWxpY2U6c2VjcmV0\r\n"));

      // sendCommand blocks until its reply comes, so it runs on another thread while this one
      // plays the server.
      CompletableFuture<Object> result = CompletableFuture.supplyAsync(() -> {
        try {
          return ws.sendCommand("getBalance", Map.of("number", "100"));
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      // Element 1 of what receive() returns holds the frame's payload bytes, here the JSON request
      // with method, params and id.
      Map request = Utility.parseJson(new String((byte[]) peer.receive()[1], "UTF-8")).getMap();
      assertEquals("getBalance", request.get("method"));
      assertEquals(Map.of("number", "100"), request.get("params"));
      // Opcode 1 is a text frame, and echoing the request's id lets the client hand this result to
      // the waiting call.
      peer.send(1, WebSocketPeer.utf8("{\"id\":" + request.get("id") + ",\"result\":{\"balance\":12}}"));
      assertEquals(Map.of("balance", 12), result.get(5, TimeUnit.SECONDS));

      // This message has a method but no id, so it must go to the listener and not to a pending
      // call.
      peer.send(1, WebSocketPeer.utf8("{\"method\":\"logout\",\"params\":{\"why\":\"x\"}}"));
      assertEquals("logout {why=x}", events.poll(5, TimeUnit.SECONDS));

      // Opcode 8 is a close frame, and an empty one must make the client report connectionLost.
      peer.send(8, new byte[0]);
      assertEquals("lost", events.poll(5, TimeUnit.SECONDS));
    }
  }
}
