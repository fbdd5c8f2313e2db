/*
 * Runs one TLS server socket on the loopback address. An acceptor daemon thread gives each
 * accepted connection its own daemon thread. That thread reads HTTP/1.1 requests in a loop. JSON
 * calls posted to / or /public go to Service.http. Basic-authenticated GET, PUT and DELETE
 * requests work on Service's files. A WebSocket upgrade turns the connection into a frame reader
 * that passes each complete message to Sip. The key pair and trust store are made with keytool
 * when either file is missing, and reused after that. Service and Sip are built and linked to each
 * other before the acceptor starts. close shuts the listening socket, each tracked connection, and
 * Service's temp folder.
 */
package server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the client's server, cti-server.example:443 (the address SipService sets), which
 * can't be had here. One TLS port on 127.0.0.1 serves HTTPS (POST /public for the calls made before
 * sign-in, authenticated GET, PUT and DELETE of files, as HttpConnection and FileLoader use them)
 * and WebSocket upgrades that carry SIP (Sip), or with the sub-protocol "json" PBX mode's commands
 * (Sip.json). The certificate is made with keytool at the first
 * start, into target/cti-server (or -Dcti.server.dir), beside a trust store holding it for
 * -Djavax.net.ssl.trustStore. Run on its own with {@link #main}, or in-process with {@link #start}.
 */
public final class Main implements Closeable
{
  public static final String HOST = "cti-server.example";
  static final String PASSWORD = "changeit";
  private static final String ALIAS = "cti-server";

  private final ServerSocket socket;
  private final Set<Socket> open = ConcurrentHashMap.newKeySet();
  private final File trustStore;
  private final Thread acceptor;
  final Service service;
  final Sip sip;

  /** A WebSocket connection carrying SIP, with the registration made on it. */
  static final class Conn
  {
    final Socket socket;
    private final OutputStream out;
    volatile String user;
    volatile String termid;
    volatile String contact;

    Conn(Socket socket, OutputStream out)
    {
      this.socket = socket;
      this.out = out;
    }

    void send(byte[] data)
    {
      frame(1, data);
    }

    synchronized void frame(int opcode, byte[] data)
    {
      try
      {
        int n = data.length;
        out.write(0x80 | opcode);
        if (n < 126)
          out.write(n);
        else if (n < 65536)
          out.write(new byte[] {126, (byte) (n >> 8), (byte) n});
        else
          out.write(new byte[] {127, 0, 0, 0, 0, (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(data);
        out.flush();
      }
      catch (IOException e)
      {
        log("send to " + user + ": " + e);
        close(socket);
      }
    }
  }

  private Main(int port, File dir) throws Exception
  {
    trustStore = new File(dir, "truststore.jks");
    SSLContext tls = tls(dir);
    socket = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    service = new Service(Files.createTempDirectory("cti-server").toFile(), HOST + ":" + socket.getLocalPort());
    sip = new Sip(service);
    service.sip = sip;
    acceptor = new Thread(this::accept, "cti-server");
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /**
   * Starts the server on 127.0.0.1 at the port (0 for a free one). Its trust store is
   * {@link #getTrustStore()}, password "changeit".
   */
  public static Main start(int port) throws Exception
  {
    return new Main(port, new File(System.getProperty("cti.server.dir", "target/cti-server")));
  }

  /** Arguments: [port, default 443] [login:password ...] for accounts made at start. */
  public static void main(String[] args) throws Exception
  {
    Main main = start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
    for (int k = 1; k < args.length; k++)
    {
      String[] account = args[k].split(":", 2);
      log("account " + account[0] + " user id " + main.account(account[0], account[1]));
    }
    log("listening on 127.0.0.1:" + main.getPort() + ", trust store " + main.trustStore.getAbsolutePath());
    main.acceptor.join();
  }

  /** Makes an account as main does for its arguments (see Service.account); returns its user id. */
  public String account(String login, String password)
  {
    return service.account(login, password).id;
  }

  public int getPort()
  {
    return socket.getLocalPort();
  }

  public File getTrustStore()
  {
    return trustStore;
  }

  /** The code last sent by codeRequest for a phone number or email, as the log shows it. */
  public String code(String phoneOrEmail)
  {
    return service.code(phoneOrEmail);
  }

  @Override
  public void close()
  {
    close(socket);
    open.forEach(Main::close);
    service.close();
  }

  static void log(String text)
  {
    System.out.println("[cti-server] " + text);
  }

  private static void close(Closeable c)
  {
    try
    {
      c.close();
    }
    catch (IOException ignored)
    {
    }
  }

  private static synchronized SSLContext tls(File dir) throws Exception
  {
    File keys = new File(dir, "server.p12");
    File trust = new File(dir, "truststore.jks");
    if (!keys.exists() || !trust.exists())
    {
      dir.mkdirs();
      keys.delete();
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
          "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST,
          "-ext", "SAN=dns:" + HOST + ",dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
          "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
          .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      if (keytool.waitFor() != 0)
        throw new IOException("keytool failed");
      KeyStore store = KeyStore.getInstance("JKS");
      store.load(null, null);
      store.setCertificateEntry(ALIAS, load(keys).getCertificate(ALIAS));
      try (OutputStream out = new FileOutputStream(trust))
      {
        store.store(out, PASSWORD.toCharArray());
      }
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(load(keys), PASSWORD.toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    return context;
  }

  private static KeyStore load(File file) throws Exception
  {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file))
    {
      store.load(in, PASSWORD.toCharArray());
    }
    return store;
  }

  private void accept()
  {
    while (!socket.isClosed())
    {
      try
      {
        Socket s = socket.accept();
        open.add(s);
        Thread t = new Thread(() -> serve(s), "cti-server-connection");
        t.setDaemon(true);
        t.start();
      }
      catch (IOException e)
      {
        if (!socket.isClosed())
          log("accept: " + e);
      }
    }
  }

  private void serve(Socket s)
  {
    try (s)
    {
      InputStream in = new BufferedInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      for (String line; (line = line(in)) != null;)
      {
        if (line.isEmpty())
          continue;
        String[] request = line.split(" ");
        Map<String, String> headers = new LinkedHashMap<>();
        for (String h; (h = line(in)) != null && !h.isEmpty();)
          headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
        if ("websocket".equalsIgnoreCase(headers.get("upgrade")))
        {
          webSocket(s, in, out, headers);
          return;
        }
        if (http(request[0], request[1], headers, body(in, headers), out) || "close".equalsIgnoreCase(headers.get("connection")))
          return;
      }
    }
    catch (Exception e)
    {
      if (!socket.isClosed())
        log("connection: " + e);
    }
    finally
    {
      open.remove(s);
    }
  }

  private static String line(InputStream in) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    for (int c; (c = in.read()) != '\n';)
    {
      if (c == -1)
        return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
      if (c != '\r')
        b.write(c);
    }
    return b.toString(StandardCharsets.UTF_8);
  }

  private static byte[] body(InputStream in, Map<String, String> headers) throws IOException
  {
    if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding")))
    {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (int n; (n = Integer.parseInt(line(in).replaceFirst(";.*", "").trim(), 16)) > 0; line(in))
        b.write(in.readNBytes(n));
      while (!line(in).isEmpty())
        ;
      return b.toByteArray();
    }
    String length = headers.get("content-length");
    return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
  }

  /** Answers one request; true when the connection is to be closed. */
  private boolean http(String method, String target, Map<String, String> headers, byte[] body, OutputStream out) throws IOException
  {
    String user = null;
    String authorization = headers.get("authorization");
    if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6))
    {
      String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
      try
      {
        user = service.auth(pair[0], pair.length > 1 ? pair[1] : "")[0];
      }
      catch (Service.Fault f)
      {
        log("HTTP " + pair[0] + ": " + f.getMessage());
      }
    }
    target = target.replaceFirst("^[a-zA-Z]+://[^/]*", "");
    if (method.equals("POST") && target.matches("/?(public)?/?"))
    {
      Map<String, Object> reply = new LinkedHashMap<>();
      try
      {
        Map<?, ?> request = (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8));
        Map<String, Object> params = new LinkedHashMap<>();
        ((Map<?, ?>) request.get("params")).forEach((k, v) -> params.put(String.valueOf(k), v));
        reply.put("result", service.http(user, String.valueOf(request.get("method")), params));
      }
      catch (Service.Fault f)
      {
        reply.put("error", Map.of("message", f.getMessage()));
      }
      catch (RuntimeException e)
      {
        reply.put("error", Map.of("message", String.valueOf(e)));
      }
      respond(out, 200, "OK", Json.write(reply).getBytes(StandardCharsets.UTF_8), "Content-Type: application/json");
      return false;
    }
    if (user == null)
    {
      respond(out, 401, "Unauthorized", new byte[0], "WWW-Authenticate: Basic realm=\"" + HOST + "\"");
      return false;
    }
    String resource = java.net.URLDecoder.decode(target.substring(target.indexOf('/') + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
    if (method.equals("POST"))
    {
      respond(out, 404, "Not Found", new byte[0]);
      return false;
    }
    if (method.equals("PUT"))
    {
      service.put(user, resource, body);
      respond(out, 200, "OK", new byte[0]);
      return false;
    }
    File file = service.file(user, resource);
    if (file == null || !file.isFile())
      respond(out, 404, "Not Found", new byte[0]);
    else if (method.equals("DELETE"))
    {
      boolean deleted = service.delete(user, resource);
      respond(out, deleted ? 200 : 403, deleted ? "OK" : "Forbidden", new byte[0]);
    }
    else if (!method.equals("GET"))
      respond(out, 405, "Method Not Allowed", new byte[0]);
    else
    {
      SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      long modified = file.lastModified() / 1000 * 1000;
      String since = headers.get("if-modified-since");
      try
      {
        if (since != null && format.parse(since).getTime() >= modified)
        {
          respond(out, 304, "Not Modified", new byte[0]);
          return false;
        }
      }
      catch (java.text.ParseException ignored)
      {
      }
      String name = service.name(file);
      String type = URLConnection.guessContentTypeFromName(name);
      respond(out, 200, "OK", Files.readAllBytes(file.toPath()), "Last-Modified: " + format.format(new Date(modified)),
          "Content-Type: " + (type != null ? type : "application/octet-stream"),
          "Content-Disposition: attachment; filename=\"" + name + "\"");
    }
    return false;
  }

  private static void respond(OutputStream out, int code, String reason, byte[] body, String... headers) throws IOException
  {
    StringBuilder b = new StringBuilder("HTTP/1.1 " + code + " " + reason + "\r\nServer: " + HOST + "\r\n");
    for (String h : headers)
      b.append(h).append("\r\n");
    b.append("Content-Length: ").append(body.length).append("\r\n\r\n");
    out.write(b.toString().getBytes(StandardCharsets.UTF_8));
    out.write(body);
    out.flush();
  }

  private void webSocket(Socket s, InputStream in, OutputStream out, Map<String, String> headers) throws Exception
  {
    String key = headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.US_ASCII)));
    String protocol = headers.get("sec-websocket-protocol");
    boolean json = "json".equals(protocol);
    Conn c = new Conn(s, out);
    if (json)
    {
      // PBX mode's command socket: Basic credentials on the upgrade, JSON text frames on it (Sip.json)
      try
      {
        String[] credentials = Sip.basic(headers.get("authorization"));
        if (credentials == null)
          throw new Service.Fault("Unauthorized");
        String[] who = service.auth(credentials[0], credentials[1]);
        c.user = who[0];
        c.termid = who[1];
      }
      catch (Service.Fault f)
      {
        respond(out, "Forbidden".equals(f.getMessage()) ? 403 : 401, f.getMessage(), new byte[0]);
        return;
      }
      sip.sockets.add(c);
    }
    respond(out, 101, "Switching Protocols", new byte[0], "Upgrade: websocket", "Connection: Upgrade",
        "Sec-WebSocket-Accept: " + accept,
        "Sec-WebSocket-Protocol: " + (protocol != null ? protocol.split(",")[0].trim() : "sip"));
    ByteArrayOutputStream message = new ByteArrayOutputStream();
    try
    {
      while (true)
      {
        int b0 = in.read();
        int b1 = in.read();
        if (b1 < 0)
          return;
        long length = b1 & 0x7F;
        int extra = length == 126 ? 2 : length == 127 ? 8 : 0;
        if (extra > 0)
          length = 0;
        for (int k = 0; k < extra; k++)
          length = length << 8 | in.read();
        byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null;
        byte[] data = in.readNBytes((int) length);
        if (data.length < length)
          return;
        for (int k = 0; mask != null && k < data.length; k++)
          data[k] ^= mask[k & 3];
        int opcode = b0 & 0x0F;
        if (opcode == 8)
        {
          c.frame(8, new byte[0]);
          return;
        }
        if (opcode == 9)
          c.frame(10, data);
        else if (opcode <= 2)
        {
          message.write(data);
          if ((b0 & 0x80) != 0)
          {
            if (json)
              sip.json(c, message.toByteArray());
            else
              sip.onFrame(c, message.toByteArray());
            message.reset();
          }
        }
      }
    }
    finally
    {
      sip.closed(c);
    }
  }
}
