/*
 * Runs SipDevice registration over WS and WSS against a Registrar that plays the WebSocket server
 * end by hand on a loopback socket. It reads the HTTP upgrade and answers 101, then unmasks each
 * client frame into a SIP request and sends answers back as unmasked text frames. For WSS,
 * trustedContext makes a new self-signed certificate with keytool and points the JVM's trust store
 * properties at it, so the client side accepts the server. tearDown clears those properties and
 * the registration.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.*;

import com.smile.telephony.sip.header.AuthorizationHeader;
import com.smile.telephony.sip.header.ContactHeader;
import com.smile.telephony.sip.header.Header;
import com.smile.telephony.sip.header.ToHeader;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;
import com.smile.telephony.sip.stack.SipStack;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;

/** The registration over WS and WSS, through WSMessageProcessor and WSMessageChannel, to a loopback WebSocket registrar. */
public class SipWebSocketTest {

  /**
   * A TLS context for a loopback server whose certificate (127.0.0.1, made by keytool) the client trusts: it is set as
   * the trust store.
   */
  public static SSLContext trustedContext() throws Exception {
    // The temp file is deleted so that keytool makes the PKCS12 store at that path itself. The
    // store is removed when the JVM exits.
    File ks = File.createTempFile("sip", ".p12");
    ks.delete();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
        "-alias", "s", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
        "-keystore", ks.getPath(), "-storepass", "secret1").redirectErrorStream(true).start();
    // Output is drained before waitFor so keytool cannot block on a full pipe. Exit code 0 means
    // the store was written.
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new FileInputStream(ks), "secret1".toCharArray());
    ks.deleteOnExit();
    // the client trusts what the trust store holds: this server's own certificate
    System.setProperty("javax.net.ssl.trustStore", ks.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "secret1");
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "secret1".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    // Only key managers are set. The null trust managers and null random source take the defaults.
    ctx.init(kmf.getKeyManagers(), null, null);
    return ctx;
  }

  /** A WebSocket server end that reads SIP requests from frames and answers in frames. */
  static class Registrar implements AutoCloseable {
    /**
     * Backlog of 1: there is one client connection per Registrar, kept in socket for every later
     * frame.
     */
    final ServerSocket server;
    Socket socket;
    DataInputStream in;
    OutputStream out;
    /**
     * The upgrade request as read, kept for the test's assertions.
     */
    String head;

    Registrar(boolean tls) throws Exception {
      if (!tls) {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        return;
      }
      server = trustedContext().getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    Request receive() throws Exception {
      // The first call accepts the connection and does the handshake. Later calls read the next
      // frame on the same connection.
      if (socket == null) {
        socket = server.accept();
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        StringBuilder sb = new StringBuilder();
        // Reads one byte at a time up to the blank line, so no byte of the first frame is
        // consumed.
        while (!sb.toString().endsWith("\r\n\r\n"))
          sb.append((char) in.read());
        head = sb.toString();
        String key = head.replaceAll("(?s).*Sec-WebSocket-Key: (\\S+).*", "$1");
        // The accept value is Base64 of SHA-1 over the client's key plus the fixed WebSocket GUID,
        // which the client checks against the key it sent.
        String accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes()));
        out = socket.getOutputStream();
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
            + "Sec-WebSocket-Protocol: sip\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes());
      }
      // The first byte (FIN and opcode) is read and dropped.
      in.readUnsignedByte();
      // The top bit is the mask flag, which is set on client frames. 126 means a 16-bit length
      // follows; for example 0x7E then 0x01 0x2C is 300 bytes.
      int len = in.readUnsignedByte() & 0x7F;
      if (len == 126)
        len = in.readUnsignedShort();
      byte[] mask = new byte[4], payload = new byte[len];
      in.readFully(mask);
      in.readFully(payload);
      for (int i = 0; i < len; i++)
        payload[i] ^= mask[i % 4];
      return (Request) SipStack.readMessage(new ByteArrayInputStream(payload), false);
    }

    void respond(Request r, int code, String... headers) throws Exception {
      Response resp = new Response(code, "Test");
      for (String h : new String[] { "Via", "From", "Call-ID", "CSeq" })
        resp.addHeader(r.getHeader(h));
      // The To gets the tag reg, so both the 401 and the 200 carry a far-end tag.
      resp.addHeader(new ToHeader(r.getTo().getAddress(), "reg"));
      for (String h : headers)
        resp.addHeader(h);
      byte[] b = resp.encodeAsBytes();
      // 0x81 marks a final text frame. 126 is followed by two length bytes, high then low, with no
      // mask, so 300 bytes go as 0x01 0x2C.
      out.write(new byte[] { (byte) 0x81, 126, (byte) (b.length >> 8), (byte) b.length });
      out.write(b);
      out.flush();
    }

    public void close() throws Exception {
      server.close();
      if (socket != null)
        socket.close();
    }
  }

  @After
  public void tearDown() {
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStorePassword");
    SipDevice.cancelRegistration(false);
  }

  @Test
  public void registersOverWsWithDigestAndOverWssWithBasic() throws Exception {
    // Both transports run in turn inside one test, each with a new Registrar, Listener and
    // registration.
    for (String transport : new String[] { "WS", "WSS" }) {
      try (Registrar registrar = new Registrar(transport.equals("WSS"))) {
        SipRegistrationTest.Listener l = new SipRegistrationTest.Listener();
        SipDevice.setDeviceListener(l);
        String server = "127.0.0.1:" + registrar.server.getLocalPort();
        FutureTask<String> task = new FutureTask<String>(
            () -> SipDevice.doRegistration(SipRegistrationTest.params(transport, server, 600), true));
        new Thread(task).start();
        Request r = registrar.receive();
        assertTrue(registrar.head, registrar.head.startsWith("GET / HTTP/1.1\r\n"));
        // The upgrade must offer the subprotocol asserted here. The 101 above answers with plain
        // sip.
        assertTrue(registrar.head, registrar.head.contains("Sec-WebSocket-Protocol: sip.vendor.example"));
        // The Request-URI carries the transport in lower case, while the Via names it in upper
        // case.
        assertEquals("sip:" + server + ";transport=" + transport.toLowerCase(), r.getRequestURI().toString());
        assertEquals(transport, ((com.smile.telephony.sip.header.ViaHeader) r.getHeader("Via")).getTransport());
        AuthorizationHeader auth = (AuthorizationHeader) r.getHeader("Authorization");
        if (transport.equals("WSS")) {
          // Basic credentials go with the first REGISTER
          assertEquals("Basic", auth.getScheme());
          assertEquals("secret", auth.getPassword());
        } else {
          assertNull(auth);
          registrar.respond(r, 401, String.format(SipRegistrationTest.CHALLENGE, "w1"));
          r = registrar.receive();
          SipRegistrationTest.assertDigest(r, "Authorization", "w1");
        }
        // An expiry of 600 s keeps a refresh out of the test.
        registrar.respond(r, 200, "Contact: " + r.getHeader("Contact") + ";expires=600");
        assertEquals("alice@" + server, task.get(10, TimeUnit.SECONDS));
        assertTrue(l.next(server).startsWith("found alice@" + server));
        SipDevice.cancelRegistration(false);
        // The loss must be reported before the loop moves on to the next transport with a new
        // listener.
        assertTrue(l.next(server).startsWith("lost alice@" + server));
      }
    }
  }
}
