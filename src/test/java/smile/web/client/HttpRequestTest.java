/*
 * Tests HttpRequest against two local servers. A JDK HttpServer logs each request with its client
 * port, serves a fixed random body with Last-Modified, answers 304 to conditional GETs and stores
 * PUT bodies. The first test sends a GET, a PUT and a conditional GET over one handed-on channel
 * and checks progress, headers and the single port. The second plays an HTTPS proxy whose TLS 1.2
 * server sends its reply in the same write as its Finished message, so HttpRequest must keep the
 * application data that arrives with the handshake.
 */
package smile.web.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.smile.telephony.sip.SipWebSocketTest;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import org.junit.After;
import org.junit.Test;

public class HttpRequestTest {
  /**
   * Filled from seed 1 in start(), so each run serves the same 50000 bytes.
   */
  private final byte[] content = new byte[50000];
  /**
   * One entry per request: method, path, Authorization header and client port, the port showing
   * whether a connection was reused.
   */
  private final List<String> seen = new ArrayList<>();
  private byte[] uploaded;
  private HttpServer server;

  /** Records what the tracker is told. */
  static class Progress implements Tracker {
    /**
     * Stays -1 until setFileLength is called, so the asserts show that the length was reported.
     */
    long length = -1;
    long loaded;

    public void setFileLength(long length) {
      this.length = length;
    }

    public void setLoadedBytes(long bytes) {
      loaded = bytes;
    }

    /**
     * Never cancels, so each transfer runs to its end.
     */
    public boolean isCancelled() {
      return false;
    }
  }

  private String start() throws Exception {
    new Random(1).nextBytes(content);
    // Port 0 lets the system pick a free loopback port, which the returned URL reads back.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", ex -> {
      seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " "
          + ex.getRequestHeaders().getFirst("Authorization") + " " + ex.getRemoteAddress().getPort());
      if (ex.getRequestMethod().equals("PUT")) {
        uploaded = ex.getRequestBody().readAllBytes();
        ex.sendResponseHeaders(200, -1);
      } else if (ex.getRequestHeaders().containsKey("If-Modified-Since")) {
        ex.sendResponseHeaders(304, -1);
      } else {
        ex.getResponseHeaders().add("Last-Modified", "Sun, 06 Nov 1994 08:49:37 GMT");
        // A positive length sends a fixed Content-Length of 50000, while the -1 used elsewhere
        // means no body at all.
        ex.sendResponseHeaders(200, content.length);
        ex.getResponseBody().write(content);
      }
      ex.close();
    });
    server.start();
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
  }

  @After
  public void stop() {
    // These JVM-wide properties are cleared so they do not carry over into later tests.
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStorePassword");
    if (server != null)
      server.stop(0);
  }

  @Test
  public void getsAndPutsFilesOverOneConnection() throws Exception {
    String base = start();
    File file = File.createTempFile("http", ".bin");
    // Only the name is kept: with no file yet, the first GET is unconditional, while the third
    // finds the file and asks only if newer.
    file.delete();

    // The server's getPath() decodes the URI, so the log shows this path with its space.
    HttpRequest get = new HttpRequest(base + "a b.bin", null);
    get.setCredentials("u", "p");
    Progress down = new Progress();
    assertEquals(200, get.get(file, down, null));
    assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    // The tracker's length and loaded bytes must both reach 50000 once the body is read.
    assertEquals(content.length, down.length);
    assertEquals(content.length, down.loaded);
    // TIME_FORMAT is one shared static formatter, so the test locks on it while parsing.
    synchronized (HttpRequest.TIME_FORMAT) {
      // The header was sent as Last-Modified and is looked up in lower case; 784111777000 ms is
      // the date the server sends.
      assertEquals(HttpRequest.TIME_FORMAT.parse(get.getResponseHeader("last-modified")).getTime(), 784111777000L);
    }

    // the next request takes over the connection, whose body was read to its end
    HttpRequest put = new HttpRequest(base + "up", null);
    put.setChannel(get.getChannel());
    Progress up = new Progress();
    assertEquals(200, put.put(file, up));
    assertArrayEquals(content, uploaded);
    assertEquals(content.length, up.loaded);

    // a file already there is asked for only if newer
    HttpRequest again = new HttpRequest(base + "a b.bin", null);
    again.setChannel(put.getChannel());
    // On 304 the existing file is left as it was, still 50000 bytes.
    assertEquals(304, again.get(file, null, null));
    assertEquals(content.length, file.length());
    file.delete();

    // Takes the port, with its leading space, from the first entry; all three must end with it, so
    // one connection served them. Credentials were set only on the first request, so the later two
    // log null.
    String port = seen.get(0).substring(seen.get(0).lastIndexOf(' '));
    assertEquals(List.of("GET /files/a b.bin Basic dTpw" + port, "PUT /files/up null" + port,
        "GET /files/a b.bin null" + port), seen);
  }

  @Test
  public void httpsThroughProxyKeepsTheAnswerSentWithTheServersFinished() throws Exception {
    SSLContext ctx = SipWebSocketTest.trustedContext();

    // a proxy that tunnels to a TLS 1.2 server, which answers in the same write as its Finished
    try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      CompletableFuture<String> served = CompletableFuture.supplyAsync(() -> {
        try (Socket s = proxy.accept()) {
          s.setSoTimeout(10000);
          InputStream is = s.getInputStream();
          OutputStream os = s.getOutputStream();
          StringBuilder head = new StringBuilder();
          // Reads the CONNECT head byte by byte to the blank line, so none of the TLS bytes after
          // it are consumed.
          while (!head.toString().endsWith("\r\n\r\n"))
            head.append((char) is.read());
          os.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
          SSLEngine engine = ctx.createSSLEngine();
          engine.setUseClientMode(false);
          engine.setEnabledProtocols(new String[] {"TLSv1.2"});
          ByteBuffer in = ByteBuffer.allocate(65536), out = ByteBuffer.allocate(65536), app = ByteBuffer.allocate(65536);
          engine.beginHandshake();
          HandshakeStatus hs;
          // Drives the server handshake by hand: delegated tasks run inline, wraps collect records
          // in out, and out is flushed only before an unwrap, reading from the socket on
          // underflow.
          while ((hs = engine.getHandshakeStatus()) != HandshakeStatus.NOT_HANDSHAKING) {
            if (hs == HandshakeStatus.NEED_TASK) {
              engine.getDelegatedTask().run();
            } else if (hs == HandshakeStatus.NEED_WRAP) {
              engine.wrap(ByteBuffer.allocate(0), out);
            } else {
              // Output goes out only when the engine waits for the client, so the records from the
              // last wraps of the handshake are still in out when the loop ends.
              os.write(out.array(), 0, out.position());
              out.clear();
              in.flip();
              SSLEngineResult r = engine.unwrap(in, app);
              in.compact();
              if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                in.position(in.position() + is.read(in.array(), in.position(), in.remaining()));
            }
          }
          // The Finished record is still in out, so the HTTP reply is added behind it and both
          // leave in one write, the case under test.
          engine.wrap(ByteBuffer.wrap("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes()), out);
          os.write(out.array(), 0, out.position());
          // then the request is read, and the connection closed
          app.clear();
          // app keeps the decrypted bytes across unwraps until the request head ends with a blank
          // line.
          while (!new String(app.array(), 0, app.position()).endsWith("\r\n\r\n")) {
            in.flip();
            SSLEngineResult r = engine.unwrap(in, app);
            in.compact();
            if (r.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
              in.position(in.position() + is.read(in.array(), in.position(), in.remaining()));
          }
          // The CONNECT head followed by the tunnelled request, for the asserts below.
          return head + new String(app.array(), 0, app.position());
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });

      // The second argument names the proxy as host:port; the URL has no port, so the CONNECT line
      // must name https's 443.
      HttpRequest get = new HttpRequest("https://127.0.0.1/hi", "127.0.0.1:" + proxy.getLocalPort());
      // get() blocks while the proxy thread drives the handshake, so it runs on another thread.
      CompletableFuture<Integer> status = CompletableFuture.supplyAsync(() -> {
        try {
          return get.get();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      assertEquals(200, (int) status.get(10, TimeUnit.SECONDS));
      // These 5 bytes came in the same write as Finished, so the read gets them only if the client
      // kept data that arrived with the handshake.
      assertEquals("hello", new String(get.getInputStream().readAllBytes()));
      String seen = served.get(10, TimeUnit.SECONDS);
      assertTrue(seen, seen.startsWith("CONNECT 127.0.0.1:443 HTTP/1.1\r\n"));
      assertTrue(seen, seen.contains("\r\n\r\nGET /hi HTTP/1.1\r\n"));
    }
  }
}
