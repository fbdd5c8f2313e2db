/*
 * Runs a real WebSocket against a WebSocketPeer. Frames from the peer come back through
 * onTextFrame and onClose overrides into a queue, and the test polls it with a 5 s limit. Frames
 * the client sends are read back, unmasked, through peer.receive().
 */
package com.smile.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class WebSocketTest {

  @Test
  public void exchangesTextPingAndCloseWithItsCode() throws Exception {
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    try (WebSocketPeer peer = new WebSocketPeer()) {
      WebSocket ws = new WebSocket(peer.url(), "json", null, null, null) {
        protected void onTextFrame(byte[] frame) {
          events.add("text " + new String(frame));
        }

        protected void onClose(int code, int reason) {
          events.add("close " + code + " " + reason);
        }
      };
      // Frames can be sent only after this returns, since the peer's streams are set during the
      // handshake.
      peer.accepted();

      peer.send(WebSocket.OPT_TEXT, WebSocketPeer.utf8("hello"));
      assertEquals("text hello", events.poll(5, TimeUnit.SECONDS));

      ws.sendTextFrame(WebSocketPeer.utf8("hi"));
      Object[] frame = peer.receive();
      assertEquals(WebSocket.OPT_TEXT, frame[0]);
      assertArrayEquals(WebSocketPeer.utf8("hi"), (byte[]) frame[1]);

      // a one-byte ping (a 3-byte frame) is answered with a pong carrying the same text
      peer.send(WebSocket.OPT_PING, WebSocketPeer.utf8("p"));
      frame = peer.receive();
      assertEquals(WebSocket.OPT_PONG, frame[0]);
      assertArrayEquals(WebSocketPeer.utf8("p"), (byte[]) frame[1]);

      ws.sendClose(WebSocket.NORMAL_CLOSING, 7);
      frame = peer.receive();
      assertEquals(WebSocket.OPT_CLOSE, frame[0]);
      // The test expects the code as two big-endian bytes, 0x03E8 (1000), followed by the reason 7
      // as two more bytes.
      assertArrayEquals(WebSocketPeer.bytes(0x03, 0xE8, 0, 7), (byte[]) frame[1]);

      // the peer's close carries only its code, in payload bytes 0-1
      peer.send(WebSocket.OPT_CLOSE, WebSocketPeer.bytes(0x03, 0xE9));
      // 0x03E9 is 1001; since no reason bytes follow, onClose is expected to report GOING_AWAY
      // with reason 0.
      assertEquals("close " + WebSocket.GOING_AWAY + " 0", events.poll(5, TimeUnit.SECONDS));
    }
  }

  @Test
  public void fragmentedTextMessageDeliveredWhole() throws Exception {
    BlockingQueue<String> events = new LinkedBlockingQueue<>();
    try (WebSocketPeer peer = new WebSocketPeer()) {
      new WebSocket(peer.url(), "json", null, null, null) {
        protected void onTextFrame(byte[] frame) {
          events.add("text " + new String(frame));
        }
      };
      peer.accepted();

      // a text frame without FIN, then a continuation frame (opcode 0) with FIN
      peer.sendFrame(WebSocket.OPT_TEXT, WebSocketPeer.utf8("hel"));
      // 0x80 is FIN with opcode 0, a continuation frame; onTextFrame must fire once, with "hel"
      // and "lo" joined.
      peer.sendFrame(0x80, WebSocketPeer.utf8("lo"));
      assertEquals("text hello", events.poll(5, TimeUnit.SECONDS));
    }
  }
}
