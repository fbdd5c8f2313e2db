package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the SIP side of the client's server (SIP over WSS, one message a text frame, as
 * WSMessageChannel sends and reads them): a registrar for the REGISTER that Registration sends with
 * Basic credentials, the "$SERVICE$" endpoint that answers a MESSAGE carrying JSON
 * {"method","params","id"} with 200 and then a MESSAGE {"id","result"} or {"id","error":{"message"}}
 * (SIPMessageConnector), pushes as MESSAGE {"method","params"}, and a proxy that relays INVITE
 * dialogs and other requests between two registered users by Call-ID. The same JSON goes as text
 * frames on PBX mode's WebSockets (ClientWebSocket), pushes too.
 */
final class Sip
{
  static final String SERVICE = "$SERVICE$";
  private static final String BRANCH = "z9hG4bKcti";
  private static final Map<String, String> COMPACT = Map.of("i", "Call-ID", "f", "From", "t", "To", "v", "Via",
      "m", "Contact", "l", "Content-Length", "c", "Content-Type", "k", "Supported");

  private final Service service;
  private final Set<Main.Conn> registered = ConcurrentHashMap.newKeySet();
  /** The JSON WebSockets of PBX mode, which get the pushes too. */
  final Set<Main.Conn> sockets = ConcurrentHashMap.newKeySet();
  /** Call-ID to the two connections of a relayed dialog: the one that opened it first. */
  private final Map<String, Main.Conn[]> legs = new ConcurrentHashMap<>();
  /** Call-ID to {caller user id, called number, answer time} of an answered call, for billing. */
  private final Map<String, Object[]> calls = new ConcurrentHashMap<>();
  /** Call-IDs of walkie-talkie calls not yet ringing. */
  private final Set<String> talks = ConcurrentHashMap.newKeySet();
  private final AtomicInteger seq = new AtomicInteger();

  Sip(Service service)
  {
    this.service = service;
  }

  static final class Message
  {
    String first;
    final List<String[]> headers = new ArrayList<>();
    String body;

    static Message parse(byte[] bytes)
    {
      int end = 0;
      while (end + 3 < bytes.length && !(bytes[end] == '\r' && bytes[end + 1] == '\n' && bytes[end + 2] == '\r' && bytes[end + 3] == '\n'))
        end++;
      Message m = new Message();
      String[] lines = new String(bytes, 0, end, StandardCharsets.UTF_8).split("\r\n");
      m.first = lines[0];
      for (int k = 1; k < lines.length; k++)
      {
        if ((lines[k].startsWith(" ") || lines[k].startsWith("\t")) && !m.headers.isEmpty())
        {
          String[] last = m.headers.get(m.headers.size() - 1);
          last[1] += " " + lines[k].trim();
          continue;
        }
        int c = lines[k].indexOf(':');
        String name = lines[k].substring(0, c).trim();
        m.headers.add(new String[] {COMPACT.getOrDefault(name.toLowerCase(), name), lines[k].substring(c + 1).trim()});
      }
      int start = Math.min(end + 4, bytes.length);
      String length = m.get("Content-Length");
      int size = length != null ? Math.min(Integer.parseInt(length), bytes.length - start) : bytes.length - start;
      m.body = new String(bytes, start, size, StandardCharsets.UTF_8);
      return m;
    }

    String get(String name)
    {
      for (String[] h : headers)
        if (h[0].equalsIgnoreCase(name))
          return h[1];
      return null;
    }

    int indexOf(String name)
    {
      for (int k = 0; k < headers.size(); k++)
        if (headers.get(k)[0].equalsIgnoreCase(name))
          return k;
      return -1;
    }

    String method()
    {
      return first.startsWith("SIP/") ? get("CSeq").replaceAll(".*\\s", "") : first.split(" ")[0];
    }

    byte[] bytes()
    {
      StringBuilder b = new StringBuilder(first).append("\r\n");
      for (String[] h : headers)
        if (!h[0].equalsIgnoreCase("Content-Length"))
          b.append(h[0]).append(": ").append(h[1]).append("\r\n");
      byte[] content = body.getBytes(StandardCharsets.UTF_8);
      b.append("Content-Length: ").append(content.length).append("\r\n\r\n");
      byte[] head = b.toString().getBytes(StandardCharsets.UTF_8);
      byte[] all = new byte[head.length + content.length];
      System.arraycopy(head, 0, all, 0, head.length);
      System.arraycopy(content, 0, all, head.length, content.length);
      return all;
    }
  }

  /** The user part of a SIP URI or address, with %XX escapes decoded (without one, what follows sip:). */
  static String user(String uri)
  {
    int lt = uri.indexOf('<');
    if (lt != -1)
      uri = uri.substring(lt + 1);
    uri = uri.replaceFirst("^sips?:", "");
    int at = uri.indexOf('@');
    String user = at != -1 ? uri.substring(0, at) : uri.replaceFirst("[;>].*", "");
    return java.net.URLDecoder.decode(user.replace("+", "%2B"), StandardCharsets.UTF_8);
  }

  void onFrame(Main.Conn c, byte[] bytes)
  {
    Message m;
    try
    {
      m = Message.parse(bytes);
    }
    catch (RuntimeException e)
    {
      Main.log("not a SIP message (" + e + "): " + new String(bytes, StandardCharsets.UTF_8));
      return;
    }
    String method = m.method();
    if (m.first.startsWith("SIP/"))
      response(c, m, method);
    else if (method.equals("REGISTER"))
      register(c, m);
    else if (c.user == null)
      reply(c, m, 403, "Forbidden");
    else if (method.equals("MESSAGE") && (user(m.first.split(" ")[1]).equals(SERVICE) || SERVICE.equals(user(String.valueOf(m.get("To"))))))
      service(c, m);
    else
      relay(c, m, method);
  }

  void closed(Main.Conn c)
  {
    sockets.remove(c);
    legs.values().removeIf(leg -> leg[0] == c || leg[1] == c);
    if (registered.remove(c))
    {
      service.offline(c.user);
      deviceState(c, 0);
    }
  }

  /** A device on the user's SIP credentials (its Contact its terminal id) tells the user's other connections its state. */
  private void deviceState(Main.Conn c, int state)
  {
    if (c.contact.equals(c.termid))
      push(c.user, "state", Map.of("userid", c.user, "termid", c.termid, "state", state), c);
  }

  boolean online(String user)
  {
    return registered.stream().anyMatch(c -> user.equals(c.user));
  }

  private void register(Main.Conn c, Message m)
  {
    String[] credentials = basic(m.get("Authorization"));
    String[] who;
    try
    {
      // A refresh may come without credentials: the connection has already shown them.
      if (credentials == null && c.user == null)
        throw new Service.Fault("Unauthorized");
      who = credentials == null ? new String[] {c.user, c.termid} : service.auth(credentials[0], credentials[1]);
    }
    catch (Service.Fault f)
    {
      Main.log("REGISTER " + (credentials != null ? credentials[0] : "") + ": " + f.getMessage());
      reply(c, m, "Forbidden".equals(f.getMessage()) ? 403 : 401, f.getMessage());
      return;
    }
    String contact = m.get("Contact");
    String expires = m.get("Expires");
    if (contact != null && contact.matches(".*;\\s*expires=\\d+.*"))
      expires = contact.replaceAll(".*;\\s*expires=(\\d+).*", "$1");
    int ttl = expires != null ? Integer.parseInt(expires.trim()) : 600;
    if (ttl == 0 || contact == null)
    {
      reply(c, m, 200, "OK");
      closed(c);
      return;
    }
    // The Contact goes back with the user id as its user, which Registration then takes as its
    // registered user (the one it sends MESSAGEs from).
    String uri = contact.contains("<") ? contact.substring(contact.indexOf('<') + 1, contact.indexOf('>'))
        : contact.replaceFirst(";.*$", "");
    uri = uri.replaceFirst("^(sips?:)([^@]*@)?", "$1" + who[0] + "@");
    // the user's own, not with the account's password: a device on the SIP credentials, a terminal by its Contact
    boolean device = who[1] == null && credentials != null && !credentials[1].equals(service.password(who[0]));
    c.user = who[0];
    c.termid = device ? uri : who[1];
    c.contact = uri;
    // the client keeps its local key store under the Secret the server gives it: the account's password
    String secret = service.password(who[0]);
    String[] headers = {"Contact: <" + uri + ">;expires=" + ttl, "Expires: " + ttl, "Secret: " + secret};
    reply(c, m, 200, "OK", java.util.Arrays.copyOf(headers, secret == null ? 2 : 3));
    if (registered.add(c))
    {
      service.online(c.user);
      deviceState(c, 1);
    }
  }

  static String[] basic(String header)
  {
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
      return null;
    String value = header.substring(6).trim();
    if (value.contains("username="))
      return new String[] {value.replaceAll(".*username=\"([^\"]*)\".*", "$1"),
          value.contains("password=") ? value.replaceAll(".*password=\"([^\"]*)\".*", "$1") : ""};
    String pair = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    int colon = pair.indexOf(':');
    return colon == -1 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
  }

  private void service(Main.Conn c, Message m)
  {
    Map<?, ?> request;
    try
    {
      request = (Map<?, ?>) Json.parse(m.body);
    }
    catch (RuntimeException e)
    {
      reply(c, m, 400, "Bad Request");
      return;
    }
    Map<String, Object> body = run(c, request);
    if (request.get("id") == null)
    {
      // An indication has no reply of its own: its outcome is the SIP status.
      Object error = body.get("error");
      reply(c, m, error == null ? 200 : 400, error == null ? "OK" : String.valueOf(((Map<?, ?>) error).get("message")).replaceAll("[\r\n]", " "));
      return;
    }
    reply(c, m, 200, "OK");
    message(c, body);
  }

  /** A text frame of a WebSocket with the sub-protocol "json" (ClientWebSocket, PBX mode): a request, answered by a frame. */
  void json(Main.Conn c, byte[] bytes)
  {
    Map<?, ?> request = (Map<?, ?>) Json.parse(new String(bytes, StandardCharsets.UTF_8));
    Map<String, Object> body = run(c, request);
    if (request.get("id") != null)
      c.send(Json.write(body).getBytes(StandardCharsets.UTF_8));
  }

  /** Runs {"method","params","id"} as the connection's user: {"id","result"} or {"id","error":{"message"}}. */
  private Map<String, Object> run(Main.Conn c, Map<?, ?> request)
  {
    String method = String.valueOf(request.get("method"));
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("id", request.get("id"));
    try
    {
      Map<String, Object> params = new LinkedHashMap<>();
      if (request.get("params") instanceof Map)
        ((Map<?, ?>) request.get("params")).forEach((k, v) -> params.put(String.valueOf(k), v));
      Object result = service.call(c, c.user, method, params);
      body.put("result", result != null ? result : new LinkedHashMap<>());
    }
    catch (Service.Fault f)
    {
      body.put("error", Map.of("message", f.getMessage()));
    }
    catch (RuntimeException e)
    {
      Main.log(method + ": " + e);
      body.put("error", Map.of("message", e.toString()));
    }
    return body;
  }

  /** Sends {"method","params"} to every registered connection of the user except one. */
  void push(String user, String method, Map<String, Object> params, Main.Conn except)
  {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("method", method);
    body.put("params", params);
    for (Main.Conn c : registered)
      if (user.equals(c.user) && c != except)
        message(c, body);
    for (Main.Conn c : sockets)
      if (user.equals(c.user) && c != except)
        c.send(Json.write(body).getBytes(StandardCharsets.UTF_8));
  }

  private void message(Main.Conn c, Object body)
  {
    int n = seq.incrementAndGet();
    Message m = new Message();
    m.first = "MESSAGE " + c.contact + " SIP/2.0";
    header(m, "Via", "SIP/2.0/WSS " + Main.HOST + ";branch=" + BRANCH + n);
    header(m, "Max-Forwards", "70");
    header(m, "From", "<sip:" + SERVICE + "@" + Main.HOST + ">;tag=" + n);
    header(m, "To", "<sip:" + c.user + "@" + Main.HOST + ">");
    header(m, "Call-ID", "push" + n + "@" + Main.HOST);
    header(m, "CSeq", "1 MESSAGE");
    header(m, "Content-Type", "application/json");
    m.body = Json.write(body);
    c.send(m.bytes());
  }

  private static void header(Message m, String name, String value)
  {
    m.headers.add(new String[] {name, value});
  }

  private void reply(Main.Conn c, Message request, int code, String reason, String... extra)
  {
    Message m = new Message();
    m.first = "SIP/2.0 " + code + " " + reason;
    for (String[] h : request.headers)
      if (h[0].equals("Via") || h[0].equals("From") || h[0].equals("Call-ID") || h[0].equals("CSeq"))
        header(m, h[0], h[1]);
    String to = request.get("To");
    header(m, "To", to == null || to.contains(";tag=") ? to : to + ";tag=" + Integer.toHexString(to.hashCode()));
    for (String h : extra)
      header(m, h.substring(0, h.indexOf(':')), h.substring(h.indexOf(':') + 1).trim());
    m.body = "";
    c.send(m.bytes());
  }

  private void relay(Main.Conn c, Message m, String method)
  {
    String callId = m.get("Call-ID");
    Main.Conn[] leg = legs.get(callId);
    Main.Conn to;
    if (leg != null)
      to = leg[0] == c ? leg[1] : leg[0];
    else
    {
      if (method.equals("ACK"))
        return;
      String number = user(m.first.split(" ")[1]);
      String target = service.resolve(number, c.user);
      to = null;
      // a call to the caller's own user id goes to another of its connections (a device on its SIP credentials)
      for (Main.Conn r : registered)
        if (target != null && target.equals(r.user) && r != c)
          to = r;
      if (to == null)
      {
        if (target == null && method.equals("INVITE"))
          service.unreached(c.user, number);
        reply(c, m, target == null ? 404 : 480, target == null ? "Not Found" : "Temporarily Unavailable");
        return;
      }
      legs.put(callId, new Main.Conn[] {c, to});
      m.first = method + " " + to.contact + " SIP/2.0";
      // a walkie-talkie call comes to the chat's other party as an automatic call: the caller's
      // number with "***", told to talk once it rings
      if (method.equals("INVITE") && number.matches("(wss:)?P.*"))
      {
        talks.add(callId);
        String[] from = m.headers.get(m.indexOf("From"));
        from[1] = from[1].replaceFirst("(sips?:[^@;>]*)", "$1***");
      }
    }
    int via = Math.max(m.indexOf("Via"), 0);
    m.headers.add(via, new String[] {"Via", "SIP/2.0/WSS " + Main.HOST + ";branch=" + BRANCH + seq.incrementAndGet()});
    if (method.equals("BYE"))
    {
      Object[] call = calls.remove(callId);
      if (call != null)
        service.bill((String) call[0], (String) call[1], (Long) call[2]);
    }
    to.send(m.bytes());
  }

  /** Tells the ringing callee of a walkie-talkie call to talk: a NOTIFY of the event "talk" in the call's dialog. */
  private void talk(Main.Conn c, Message ringing)
  {
    Message m = new Message();
    m.first = "NOTIFY " + c.contact + " SIP/2.0";
    header(m, "Via", "SIP/2.0/WSS " + Main.HOST + ";branch=" + BRANCH + "talk" + seq.incrementAndGet());
    header(m, "Max-Forwards", "70");
    header(m, "From", ringing.get("From"));
    header(m, "To", ringing.get("To"));
    header(m, "Call-ID", ringing.get("Call-ID"));
    header(m, "CSeq", "1 NOTIFY");
    header(m, "Event", "talk");
    m.body = "";
    c.send(m.bytes());
  }

  private void response(Main.Conn c, Message m, String method)
  {
    String callId = m.get("Call-ID");
    Main.Conn[] leg = legs.get(callId);
    if (leg == null || String.valueOf(m.get("Via")).contains(BRANCH + "talk"))
      return;
    int via = m.indexOf("Via");
    if (via != -1 && m.headers.get(via)[1].contains(BRANCH))
    {
      String value = m.headers.get(via)[1];
      if (value.contains(","))
        m.headers.get(via)[1] = value.substring(value.indexOf(',') + 1).trim();
      else
        m.headers.remove(via);
    }
    if (method.equals("INVITE") && m.first.startsWith("SIP/2.0 180") && leg[1] == c && talks.remove(callId))
      talk(c, m);
    if (method.equals("INVITE") && m.first.startsWith("SIP/2.0 200") && leg[0] != c)
      calls.putIfAbsent(callId, new Object[] {leg[0].user, user(m.get("To")), System.currentTimeMillis()});
    (leg[0] == c ? leg[1] : leg[0]).send(m.bytes());
  }
}
