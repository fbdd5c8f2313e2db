package smile.web.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Test;

public class HttpRequestTest {
  private final byte[] content = new byte[50000];
  private final List<String> seen = new ArrayList<>();
  private byte[] uploaded;
  private HttpServer server;

  /** Records what the tracker is told. */
  static class Progress implements Tracker {
    long length = -1;
    long loaded;

    public void setFileLength(long length) {
      this.length = length;
    }

    public void setLoadedBytes(long bytes) {
      loaded = bytes;
    }

    public boolean isCancelled() {
      return false;
    }
  }

  private String start() throws Exception {
    new Random(1).nextBytes(content);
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
    server.stop(0);
  }

  @Test
  public void getsAndPutsFilesOverOneConnection() throws Exception {
    String base = start();
    File file = File.createTempFile("http", ".bin");
    file.delete();

    HttpRequest get = new HttpRequest(base + "a b.bin", null);
    get.setCredentials("u", "p");
    Progress down = new Progress();
    assertEquals(200, get.get(file, down, null));
    assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    assertEquals(content.length, down.length);
    assertEquals(content.length, down.loaded);
    synchronized (HttpRequest.TIME_FORMAT) {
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
    assertEquals(304, again.get(file, null, null));
    assertEquals(content.length, file.length());
    file.delete();

    String port = seen.get(0).substring(seen.get(0).lastIndexOf(' '));
    assertEquals(List.of("GET /files/a b.bin Basic dTpw" + port, "PUT /files/up null" + port,
        "GET /files/a b.bin null" + port), seen);
  }
}
