/*
 * Keeps accounts, contacts, sessions, messages, conferences and SIP accounts in memory. Its main
 * entry points are synchronized on the instance, so one lock guards all of this state. call
 * dispatches the named methods for a known user id. http answers the calls made before sign-in and
 * passes any other method to call, but only when a user was authenticated. Changes are pushed
 * through the sip field, which must be set before any method that pushes runs. Files are stored as
 * "<owner>-<name>" directly in the folder given to the constructor. Names containing '/' become
 * subpaths, and names starting with '/' or containing ".." map to one fixed file.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the service of the client's server: the methods that ServiceManager and
 * IvieServiceManager send to "$SERVICE$", the pre-sign-in calls that HttpConnection posts to
 * /public, and the files FileLoader gets and puts, with the field names and types the client reads.
 * Accounts, terminals, contacts, presence, sessions, messages (delivery and read), conferences, SIP
 * accounts and billing are kept in memory, files under a temp folder; pushes go to every registered
 * connection of a user.
 */
final class Service
{
  static final class Fault extends Exception
  {
    Fault(String message)
    {
      super(message);
    }
  }

  static final class User
  {
    final String id;
    String login;
    String password;
    String sipPassword;
    String name;
    String note;
    int state;
    long stime;
    long imgdate;
    double balance;
    Double latitude;
    Double longitude;
    final Map<String, Object> info = new LinkedHashMap<>();
    final Map<String, Object> props = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> contacts = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> terminals = new LinkedHashMap<>();
    final List<Map<String, Object>> trunks = new ArrayList<>();
    final List<Map<String, Object>> channels = new ArrayList<>();
    final List<Map<String, Object>> history = new ArrayList<>();

    User(String id)
    {
      this.id = id;
    }
  }

  static final class Session
  {
    final String id = UUID.randomUUID().toString().replace("-", "");
    final String creator;
    final boolean group;
    final long created = now();
    long updated = created;
    final List<String> parties = new ArrayList<>();
    final Set<String> closed = new HashSet<>();
    final Map<String, Object> attrs = new LinkedHashMap<>();

    Session(String creator, boolean group)
    {
      this.creator = creator;
      this.group = group;
    }
  }

  static final class Msg
  {
    final Map<String, Object> data = new LinkedHashMap<>();
    final Session session;
    final String orig;
    final Map<String, Long> delivered = new HashMap<>();
    final Map<String, Long> read = new HashMap<>();
    final Set<String> hidden = new HashSet<>();

    Msg(Session session, String orig)
    {
      this.session = session;
      this.orig = orig;
    }
  }

  private static final Set<String> PROFILE_KEYS = Set.of("userid", "id", "login", "name", "ext", "state", "status",
      "note", "info", "imgdate", "stime");
  private final SecureRandom random = new SecureRandom();
  private final File files;
  private final String address;
  private final Map<String, User> users = new LinkedHashMap<>();
  private final Map<String, Session> sessions = new LinkedHashMap<>();
  private final Map<String, Msg> messages = new LinkedHashMap<>();
  private final Map<String, Map<String, Object>> conferences = new HashMap<>();
  /** Codes sent by codeRequest, by the phone number, email or login they were sent for. */
  private final Map<String, String> codes = new HashMap<>();
  /** Terminal passwords issued at sign-up before the terminal is known, to their user ids. */
  private final Map<String, String> termpasses = new HashMap<>();
  private int seq = 1000;
  Sip sip;

  Service(File files, String address)
  {
    this.files = files;
    this.address = address;
  }

  static long now()
  {
    return System.currentTimeMillis();
  }

  private String secret(int digits)
  {
    StringBuilder b = new StringBuilder();
    while (b.length() < digits)
      b.append(random.nextInt(10));
    return b.toString();
  }

  /** A map of the given keys and values, leaving out null values. */
  private static Map<String, Object> map(Object... pairs)
  {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int k = 0; k < pairs.length; k += 2)
      if (pairs[k + 1] != null)
        m.put((String) pairs[k], pairs[k + 1]);
    return m;
  }

  private static String str(Map<String, Object> p, String key)
  {
    Object v = p.get(key);
    return v == null ? null : v.toString();
  }

  private static long num(Map<String, Object> p, String key, long otherwise)
  {
    Object v = p.get(key);
    if (v instanceof Number)
      return ((Number) v).longValue();
    return v != null && v.toString().matches("-?\\d+") ? Long.parseLong(v.toString()) : otherwise;
  }

  private static List<Object> list(Object v)
  {
    List<Object> l = new ArrayList<>();
    if (v instanceof Collection)
      l.addAll((Collection<?>) v);
    else if (v != null)
      l.add(v);
    return l;
  }

  // ---- accounts ----

  synchronized User createUser(String login, String password)
  {
    User u = new User(String.valueOf(++seq));
    u.login = login;
    u.password = password;
    u.name = login;
    u.info.put("login", login);
    users.put(u.id, u);
    return u;
  }

  /** An account made at start: a contact of every account there is, and they of it, with their chats. */
  synchronized User account(String login, String password)
  {
    List<User> others = new ArrayList<>(users.values());
    User u = createUser(login, password);
    for (User t : others)
    {
      newRecord(u, t.id, 4);
      newRecord(t, u.id, 4);
      privateSession(u, t.id);
    }
    return u;
  }

  private User byLogin(String name)
  {
    if (name == null)
      return null;
    for (User u : users.values())
      if (name.equals(u.id) || name.equalsIgnoreCase(u.login) || name.equalsIgnoreCase(detail(u, "email"))
          || name.equals(detail(u, "mobile")))
        return u;
    return null;
  }

  private static String detail(User u, String key)
  {
    Object v = u.info.get(key);
    return v instanceof Map ? String.valueOf(((Map<?, ?>) v).get("value")) : v == null ? null : v.toString();
  }

  synchronized String password(String userId)
  {
    User u = users.get(userId);
    return u == null ? null : u.password;
  }

  /**
   * Checks credentials as REGISTER and HTTPS send them: a login (or user id, email, mobile) with
   * its password, or a terminal id with its terminal password. A terminal password issued at
   * sign-up binds the terminal that first uses it. Returns {user id, terminal id or null}.
   */
  synchronized String[] auth(String name, String password) throws Fault
  {
    User u = byLogin(name);
    if (u != null)
    {
      if (password.equals(u.password) || password.equals(u.sipPassword))
        return new String[] {u.id, null};
      throw new Fault("Forbidden");
    }
    for (User t : users.values())
      if (t.terminals.containsKey(name))
      {
        if (password.equals(t.terminals.get(name).get("termpass")))
          return new String[] {t.id, name};
        throw new Fault("Forbidden");
      }
    String id = termpasses.get(password);
    if (id != null && users.containsKey(id))
    {
      termpasses.remove(password);
      bind(users.get(id), name, password);
      return new String[] {id, name};
    }
    throw new Fault("Unauthorized");
  }

  private Map<String, Object> terminal(User u, String termid)
  {
    if (termid == null)
      return new HashMap<>();
    return u.terminals.computeIfAbsent(termid, t -> map("termid", t));
  }

  /** Gives the terminal a new password under this user, taking it from any other. */
  private Map<String, Object> bind(User u, String termid, String termpass)
  {
    for (User t : users.values())
      if (t != u)
        t.terminals.remove(termid);
    Map<String, Object> terminal = terminal(u, termid);
    terminal.put("termpass", termpass);
    return terminal;
  }

  /** The user id that a dialled number names: a user id, login, phone number or its digits. */
  synchronized String resolve(String number)
  {
    number = number.replaceFirst("^TRUNK\\d*\\*", "");
    User u = byLogin(number);
    String digits = number.replaceAll("\\D", "");
    for (User t : users.values())
      if (u == null && digits.length() > 2 && (digits.equals(t.id) || digits.equals(String.valueOf(detail(t, "mobile")).replaceAll("\\D", ""))))
        u = t;
    return u == null ? null : u.id;
  }

  /** A push-to-talk call ("wss:P" and a chat's id) rings the chat's first other party; any other number as resolve(number). */
  synchronized String resolve(String number, String caller)
  {
    Session s = number.matches("(wss:)?P.*") ? sessions.get(number.replaceFirst("^(wss:)?P", "")) : null;
    for (String id : s != null ? s.parties : List.<String>of())
      if (!id.equals(caller))
        return id;
    return resolve(number);
  }

  synchronized void online(String userId)
  {
    User u = users.get(userId);
    if (u != null && u.state == 0)
      setState(u, 1, u.note);
  }

  synchronized void offline(String userId)
  {
    User u = users.get(userId);
    if (u != null && !sip.online(userId))
    {
      setState(u, 0, u.note);
      // with the user's last connection, the sessions of its terminals end
      for (Map<String, Object> t : u.terminals.values())
        if (t.remove("signin") != null)
          t.put("signout", now());
    }
  }

  private void setState(User u, int state, String note)
  {
    u.state = state;
    u.note = note;
    u.stime = now();
    for (User w : watchers(u))
      push(w, "state", map("userid", u.id, "state", state, "note", note, "stime", u.stime), null);
  }

  /** Users who hold u as a contact they have not blocked. */
  private List<User> watchers(User u)
  {
    List<User> list = new ArrayList<>();
    for (User w : users.values())
      if (record(w, u.id) != null && num(record(w, u.id), "status", 0) != 3)
        list.add(w);
    return list;
  }

  private void push(User u, String method, Map<String, Object> params, Main.Conn except)
  {
    sip.push(u.id, method, params, except);
  }

  /** The session's other parties, each with the view it gets. */
  private void pushParties(Session s, User from, String method, Map<String, Object> params, Main.Conn except)
  {
    for (String id : s.parties)
      if (users.containsKey(id))
        push(users.get(id), method, params, id.equals(from.id) ? except : null);
  }

  synchronized void bill(String caller, String number, long answered)
  {
    User u = users.get(caller);
    User called = users.get(resolve(number));
    if (u != null)
      u.history.add(map("ts", answered / 1000, "duration", (now() - answered) / 1000, "cost", 0.0, "code", "200",
          "phonenumber", number, "tariff", 0.0, "destination", called != null ? called.name : number));
  }

  /**
   * A call of the user to a number that is no user: its call record, as the client reads one (type
   * 8, status 6 outgoing, content {"caller","called","duration","cause"} with the Q.850 cause of
   * the 404, 1 unallocated number), in the user's session with that number, pushed to the user.
   */
  synchronized void unreached(String caller, String number)
  {
    User u = users.get(caller);
    number = number.replaceFirst("^TRUNK\\d*\\*", "");
    if (u != null)
      post(privateSession(u, number), u, map("type", 8, "status", 6,
          "content", Json.write(map("caller", u.id, "called", number, "duration", 0, "cause", 1))), null);
  }

  // ---- views, with the field names and types the client reads ----

  private Map<String, Object> profile(User u)
  {
    Map<String, Object> m = userView(u);
    u.props.forEach(m::putIfAbsent);
    return m;
  }

  private Map<String, Object> userView(User u)
  {
    return map("userid", u.id, "login", u.login, "name", u.name, "ext", u.id, "state", u.state, "note", u.note,
        "stime", u.stime > 0 ? u.stime : null, "imgdate", u.imgdate > 0 ? u.imgdate : null, "info", new LinkedHashMap<>(u.info));
  }

  private Map<String, Object> record(User owner, String userId)
  {
    for (Map<String, Object> r : owner.contacts.values())
      if (userId.equals(r.get("userid")))
        return r;
    return null;
  }

  private Map<String, Object> contactView(User owner, Map<String, Object> r)
  {
    Map<String, Object> m = new LinkedHashMap<>();
    User t = r.get("userid") != null ? users.get(r.get("userid")) : null;
    if (t != null)
    {
      m.putAll(userView(t));
      if (record(t, owner.id) != null && num(record(t, owner.id), "status", 0) == 3)
        m.put("state", 0);
    }
    m.putAll(r);
    m.remove("updated");
    return m;
  }

  private Map<String, Object> newRecord(User owner, String userId, int status)
  {
    Map<String, Object> r = map("id", "c" + UUID.randomUUID().toString().replace("-", "").substring(0, 12),
        "userid", userId, "status", status, "updated", now());
    owner.contacts.put((String) r.get("id"), r);
    return r;
  }

  private Map<String, Object> sessionView(Session s, User u)
  {
    List<Msg> visible = visible(s, u);
    int status = s.closed.contains(u.id) ? 5 : !s.parties.contains(u.id) ? 4 : !s.group ? 0
        : s.creator.equals(u.id) ? 3 : list(s.attrs.get("admins")).contains(u.id) ? 1 : 2;
    Map<String, Object> m = map("id", s.id, "dialogid", s.id, "parties", s.parties, "status", status, "created", s.created, "createdby", s.creator, "updated", s.updated,
        "tm", visible.size(), "nm", (int) visible.stream().filter(x -> !x.orig.equals(u.id) && !x.read.containsKey(u.id)).count(),
        "top", visible.isEmpty() ? null : messageView(visible.get(visible.size() - 1), u));
    m.putAll(s.attrs);
    return m;
  }

  private List<Msg> visible(Session s, User u)
  {
    List<Msg> l = new ArrayList<>();
    for (Msg m : messages.values())
      if (m.session == s && !m.hidden.contains(u.id))
        l.add(m);
    return l;
  }

  /** Status 0 sent, 3 delivered, 4 read for the sender; 1 new, 2 read for the others. */
  private Map<String, Object> messageView(Msg m, User u)
  {
    Map<String, Object> v = new LinkedHashMap<>(m.data);
    boolean mine = m.orig.equals(u.id);
    v.putIfAbsent("status", mine ? (!m.read.isEmpty() ? 4 : !m.delivered.isEmpty() ? 3 : 0) : m.read.containsKey(u.id) ? 2 : 1);
    Long delivery = mine ? m.delivered.values().stream().min(Long::compare).orElse(null) : m.read.get(u.id);
    if (delivery != null)
      v.put("delivery", delivery);
    File f = stored(m.orig + "-" + m.data.get("content"));
    if (Set.of(2, 6, 7, 13).contains(((Number) m.data.get("type")).intValue()) && f.isFile())
      v.put("length", f.length());
    return v;
  }

  private Session session(Map<String, Object> p, User u) throws Fault
  {
    String id = str(p, "sessionid");
    for (String key : new String[] {"groupid", "dialogid"})
      if (id == null)
        id = str(p, key);
    Session s = id == null ? null : sessions.get(id);
    if (s == null || !s.parties.contains(u.id) && !s.closed.contains(u.id) && visible(s, u).isEmpty())
      throw new Fault("InvalidSession");
    return s;
  }

  /** The one-to-one session of a user with another user, or with a number that is no user. */
  private Session privateSession(User a, String b)
  {
    for (Session s : sessions.values())
      if (!s.group && s.parties.size() == 2 && s.parties.contains(a.id) && s.parties.contains(b))
        return s;
    Session s = new Session(a.id, false);
    s.parties.add(a.id);
    s.parties.add(b);
    sessions.put(s.id, s);
    return s;
  }

  /** Stores a message and pushes it to the other parties and the sender's other connections. */
  private Msg post(Session s, User from, Map<String, Object> data, Main.Conn c)
  {
    Msg m = new Msg(s, from.id);
    m.data.put("id", UUID.randomUUID().toString());
    m.data.put("code", 0);
    m.data.putAll(data);
    m.data.put("sessionid", s.id);
    m.data.put("orig", from.id);
    m.data.put("time", now());
    messages.put((String) m.data.get("id"), m);
    s.updated = now();
    for (String id : s.parties)
      if (users.containsKey(id) && !s.closed.contains(id))
        push(users.get(id), "message", messageView(m, users.get(id)), id.equals(from.id) ? c : null);
    return m;
  }

  // ---- the methods sent to "$SERVICE$" ----

  synchronized Object call(Main.Conn c, String userId, String method, Map<String, Object> p) throws Fault
  {
    User u = users.get(userId);
    if (u == null)
      throw new Fault("Forbidden");
    String termid = str(p, "termid") != null ? str(p, "termid") : c != null ? c.termid : null;
    switch (method)
    {
      case "loadObjects":
      {
        Map<String, Object> t = terminal(u, termid);
        t.put("devinfo", p.get("devinfo"));
        t.put("type", p.get("type"));
        // the terminal's session, as getDevices lists it: signed in now, from this address
        t.put("signin", now());
        t.remove("signout");
        if (c != null)
          t.put("address", c.socket.getInetAddress().getHostAddress());
        List<Object> list = new ArrayList<>();
        for (Session s : sessions.values())
          if (s.parties.contains(u.id) || s.closed.contains(u.id))
            list.add(sessionView(s, u));
        return map("profile", profile(u), "contacts", contacts(u), "sessions", list, "systime", now(), "trunks", u.trunks);
      }
      case "getTerminalPassword":
      {
        String termpass = secret(16);
        bind(u, termid, termpass).put("devinfo", p.get("devinfo"));
        return termpass;
      }
      case "getEvents":
      {
        long since = num(p, "since", 0);
        List<Object> states = new ArrayList<>();
        List<Object> changed = new ArrayList<>();
        for (Map<String, Object> r : u.contacts.values())
        {
          User t = users.get(r.get("userid"));
          if (t != null)
            states.add(map("userid", t.id, "state", contactView(u, r).get("state"), "note", t.note, "stime", t.stime > 0 ? t.stime : null));
          if (num(r, "updated", 0) > since)
            changed.add(contactView(u, r));
        }
        List<Object> sessionList = new ArrayList<>();
        List<Object> messageList = new ArrayList<>();
        for (Session s : sessions.values())
          if (s.parties.contains(u.id) && s.updated > since)
            sessionList.add(sessionView(s, u));
        for (Msg m : messages.values())
          if (m.session.parties.contains(u.id) && !m.hidden.contains(u.id) && num(m.data, "time", 0) > since)
            messageList.add(messageView(m, u));
        return map("states", states, "contacts", changed, "sessions", sessionList, "messages", messageList);
      }
      case "findContact":
      case "findContacts":
      case "findUsers":
        return find(u, method, p);
      case "getContact":
        return getContact(u, p);
      case "createContact":
      {
        Map<String, Object> r = str(p, "userid") != null ? record(u, str(p, "userid")) : null;
        if (r == null)
          r = newRecord(u, str(p, "userid"), (int) num(p, "status", -1));
        update(u, r, p, c);
        return r.get("id");
      }
      case "updateContact":
      {
        Map<String, Object> r = str(p, "id") != null ? u.contacts.get(str(p, "id")) : null;
        if (r == null && str(p, "userid") != null)
          r = record(u, str(p, "userid"));
        if (r == null)
          r = newRecord(u, str(p, "userid"), (int) num(p, "status", -1));
        update(u, r, p, c);
        return null;
      }
      case "deleteContact":
      case "deleteContacts":
      {
        List<Object> ids = list(p.get("id"));
        if (str(p, "userid") != null && record(u, str(p, "userid")) != null)
          ids.add(record(u, str(p, "userid")).get("id"));
        for (Object id : ids)
          if (u.contacts.remove(String.valueOf(id)) != null)
            push(u, "contactDeleted", map("id", id), c);
        return null;
      }
      case "exportContacts":
      {
        // the phone book's entries kept as records, found by global id or else by the device's own id
        List<Object> list = new ArrayList<>();
        for (Object o : list(p.get("list")))
        {
          @SuppressWarnings("unchecked")
          Map<String, Object> e = (Map<String, Object>) o;
          Map<String, Object> r = u.contacts.values().stream().filter(x -> x.get("id").equals(e.get("id"))
              || e.get("extid") != null && e.get("extid").equals(x.get("extid"))).findFirst().orElseGet(() -> newRecord(u, null, -1));
          update(u, r, e, c);
          list.add(contactView(u, r));
        }
        return list;
      }
      case "inviteContact":
        return invite(u, p, c);
      case "contactAccept":
      case "contactReject":
      {
        User t = users.get(str(p, "userid"));
        if (t == null)
          throw new Fault("NotFound");
        boolean accept = method.equals("contactAccept");
        Map<String, Object> mine = record(u, t.id) != null ? record(u, t.id) : newRecord(u, t.id, 1);
        Map<String, Object> theirs = record(t, u.id) != null ? record(t, u.id) : newRecord(t, u.id, 2);
        mine.put("status", accept ? 4 : 3);
        theirs.put("status", accept ? 4 : -1);
        mine.put("updated", now());
        theirs.put("updated", now());
        if (!accept)
        {
          push(t, "contactRejected", map("userid", u.id), null);
          return null;
        }
        Session s = privateSession(u, t.id);
        push(t, "contactAccepted", map("userid", u.id, "state", u.state, "contactid", theirs.get("id"), "sessionid", s.id), null);
        String text = str(p, "message") != null ? str(p, "message") : "contact request accepted";
        Msg m = post(s, u, map("type", 1, "content", text), c);
        Map<String, Object> result = contactView(u, mine);
        result.putAll(map("sessionid", s.id, "messageid", m.data.get("id"), "message", text));
        return result;
      }
      case "setState":
        setState(u, (int) num(p, "state", u.state), str(p, "note"));
        return null;
      case "getSession":
        return sessionView(session(p, u), u);
      case "createSession":
        return createSession(u, p, c);
      case "updateSession":
        updateSession(u, session(p, u), p, c);
        return new LinkedHashMap<>();
      case "openSession":
      case "closeSession":
      {
        Session s = session(p, u);
        if (method.equals("openSession"))
          s.closed.remove(u.id);
        else
          s.closed.add(u.id);
        if (Boolean.TRUE.equals(p.get("delete")) && s.group && s.parties.remove(u.id))
          post(s, u, map("type", 4, "content", u.id), c);
        return new LinkedHashMap<>();
      }
      case "sendMessage_":
      {
        Session s = session(p, u);
        if (!s.parties.contains(u.id))
          throw new Fault("ChatClosed");
        if (str(p, "id") != null && messages.containsKey(str(p, "id")))
          return null;
        Map<String, Object> data = new LinkedHashMap<>();
        for (String key : new String[] {"id", "type", "content", "code", "lifetime", "dest", "mentions", "replied", "extid"})
          if (p.get(key) != null)
            data.put(key, p.get(key));
        data.putIfAbsent("type", 1);
        post(s, u, data, c);
        return null;
      }
      case "getMessages":
      {
        String id = str(p, "sessionid") != null ? str(p, "sessionid") : str(p, "groupid");
        Session only = id != null ? session(p, u) : null;
        long since = num(p, "since", 0);
        long till = num(p, "till", 0);
        List<Object> list = new ArrayList<>();
        for (Msg m : messages.values())
        {
          long time = num(m.data, "time", 0);
          if ((only == null ? m.session.parties.contains(u.id) : m.session == only) && !m.hidden.contains(u.id)
              && time > since && (till <= 0 || time < till))
            list.add(messageView(m, u));
        }
        int limit = (int) num(p, "limit", 0);
        return limit > 0 && list.size() > limit ? new ArrayList<>(list.subList(list.size() - limit, list.size())) : list;
      }
      case "getMessage":
        return messageView(message(u, str(p, "id")), u);
      case "getMessageStatus":
      {
        Msg m = message(u, str(p, "messageid"));
        List<Object> list = new ArrayList<>();
        for (String id : m.session.parties)
          if (!id.equals(m.orig))
            list.add(map("userid", id, "delivered", m.read.getOrDefault(id, 0L)));
        return list;
      }
      case "messageDelivered":
      case "messageRead":
      case "mailRead":
        report(u, p, !method.equals("messageDelivered"));
        return null;
      case "messageTyped":
      {
        Session s = session(p, u);
        pushParties(s, u, "messageTyped", map("sessionid", s.id, "userid", u.id, "typing", p.get("typing")), c);
        return null;
      }
      case "updateMessage":
      case "markMessages":
      {
        List<Object> ids = list(p.containsKey("messages") ? p.get("messages") : p.get("id"));
        for (Object id : ids)
        {
          Msg m = message(u, String.valueOf(id));
          if (p.get("content") != null && m.orig.equals(u.id))
            m.data.put("content", p.get("content"));
          if (p.get("code") != null)
            m.data.put("code", (int) num(p, "code", 0) == 128 ? 128 | (int) num(m.data, "code", 0) : (int) num(p, "code", 0));
          Map<String, Object> update = map("id", id, "sessionid", m.session.id, "content", p.get("content") != null ? m.data.get("content") : null,
              "type", m.data.get("type"), "code", p.get("code"));
          if (method.equals("updateMessage"))
            pushParties(m.session, u, "messageUpdated", update, c);
          else
            push(u, "messageUpdated", update, c);
        }
        return null;
      }
      case "deleteMessage":
      case "deleteMessages":
      case "removeMessages":
      {
        List<Msg> list = new ArrayList<>();
        if (p.containsKey("messages") || p.containsKey("id"))
          for (Object id : list(p.containsKey("messages") ? p.get("messages") : p.get("id")))
            list.add(message(u, String.valueOf(id)));
        else
          list.addAll(visible(session(p, u), u));
        for (Msg m : list)
        {
          if (method.equals("deleteMessage") && m.orig.equals(u.id))
          {
            messages.remove(m.data.get("id"));
            pushParties(m.session, u, "messageDeleted", map("id", m.data.get("id"), "sessionid", m.session.id), c);
          }
          else
          {
            m.hidden.add(u.id);
            push(u, "messageDeleted", map("id", m.data.get("id"), "sessionid", m.session.id), c);
          }
        }
        return null;
      }
      case "getFiles":
        return getFiles(u, p);
      case "deleteFile":
        delete(u.id, str(p, "id"));
        return null;
      case "deleteFiles":
      {
        File[] all = files.listFiles((d, n) -> n.startsWith(u.id + "-"));
        for (File f : all != null ? all : new File[0])
          delete(u.id, f.getName());
        return null;
      }
      case "setUserInfo":
      {
        for (Map.Entry<String, Object> e : p.entrySet())
          if (e.getKey().equals("name") || e.getKey().equals("displayname"))
            u.name = String.valueOf(e.getValue());
          else if (e.getKey().equals("info") && e.getValue() instanceof Map)
            ((Map<?, ?>) e.getValue()).forEach((k, v) -> u.info.put(String.valueOf(k), v));
          else if (e.getKey().equals("settings"))
            u.props.put("settings", e.getValue());
          else
            u.info.put(e.getKey(), e.getValue());
        contactChanged(u);
        return null;
      }
      case "getUserInfo":
      case "getProfile":
      {
        User t = method.equals("getProfile") ? u : users.get(str(p, "userid"));
        if (t == null)
          throw new Fault("NotFound");
        return t == u ? profile(u) : userView(t);
      }
      case "setProfile":
      case "setUserProperties":
        p.forEach((k, v) -> {
          if (!PROFILE_KEYS.contains(k))
            u.props.put(k, v);
        });
        return null;
      case "setUserPassword":
        if (p.get("oldpass") != null && !u.password.equals(str(p, "oldpass")))
          throw new Fault("Forbidden");
        u.password = str(p, "password");
        return new LinkedHashMap<>();
      case "addUserContact":
      case "updateUserContact":
      case "removeUserContact":
        return userContact(u, method, p);
      case "getDevices":
      {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> t : u.terminals.values())
        {
          Map<String, Object> d = new LinkedHashMap<>(t);
          d.remove("termpass");
          list.add(d);
        }
        return list;
      }
      case "deleteUser":
      {
        if (str(p, "termid") != null)
          u.terminals.remove(str(p, "termid"));
        else
          users.remove(u.id);
        push(u, "terminate", map("termid", str(p, "termid")), null);
        return new LinkedHashMap<>();
      }
      case "setDeviceToken":
      case "setTerminalType":
      case "deviceInfo":
        terminal(u, termid).putAll(p);
        return null;
      case "setLocation":
        u.latitude = p.get("latitude") instanceof Number ? ((Number) p.get("latitude")).doubleValue() : u.latitude;
        u.longitude = p.get("longitude") instanceof Number ? ((Number) p.get("longitude")).doubleValue() : u.longitude;
        return null;
      case "getChannels":
      {
        List<Object> list = new ArrayList<>();
        // no type: the live TV channels, users whose device shows its camera to all (terminal type 3)
        // or to a list (2) that has this user on it (their contact status 5), each as CHANNEL<userid>
        for (User t : p.get("type") == null ? users.values() : List.<User>of())
          if (t != u && t.terminals.values().stream().anyMatch(d -> num(d, "type", 0) == 3
              || num(d, "type", 0) == 2 && record(t, u.id) != null && num(record(t, u.id), "status", 0) == 5))
          {
            Map<String, Object> v = userView(t);
            v.put("userid", "CHANNEL" + t.id);
            list.add(v);
          }
        for (Map<String, Object> ch : u.channels)
          if (p.get("type") != null && p.get("type").equals(ch.get("type")))
            list.add(ch);
        return list;
      }
      case "setChannel":
      {
        Map<String, Object> ch = new LinkedHashMap<>(p);
        ch.put("oid", "ch" + ++seq);
        u.channels.add(ch);
        return ch.get("oid");
      }
      case "deleteChannel":
        u.channels.removeIf(ch -> ch.get("oid").equals(p.get("oid")));
        u.trunks.removeIf(t -> t.get("oid").equals(p.get("oid")));
        return new LinkedHashMap<>();
      case "getSIPAccounts":
        return u.trunks;
      case "setSIPAccount":
      {
        Map<String, Object> trunk = new LinkedHashMap<>(p);
        u.trunks.removeIf(t -> t.get("oid").equals(p.get("oid")));
        trunk.put("oid", p.get("oid") != null ? p.get("oid") : "t" + ++seq);
        trunk.put("state", 1);
        u.trunks.add(trunk);
        return map("id", trunk.get("oid"), "state", 1);
      }
      case "setSIPAccountState":
        for (Map<String, Object> t : u.trunks)
          if (t.get("oid").equals(p.get("oid")))
            t.put("state", Boolean.TRUE.equals(p.get("enabled")) ? 1 : 0);
        return null;
      case "deleteSIPAccount":
        u.trunks.removeIf(t -> t.get("oid").equals(p.get("oid")));
        return new LinkedHashMap<>();
      case "getSIPCredentials":
        if (u.sipPassword == null || Boolean.TRUE.equals(p.get("reset")))
          u.sipPassword = secret(12);
        return map("userid", u.id, "passw", u.sipPassword, "server", address);
      case "billingExtension":
      {
        if ("AccountBalance".equals(p.get("method")))
          return map("balance", u.balance);
        if (!"AccountHistory".equals(p.get("method")))
          throw new Fault("Unknown billing method " + p.get("method"));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> h : u.history)
          if (num(h, "ts", 0) * 1000 >= num(p, "begin", 0) && num(h, "ts", 0) * 1000 <= num(p, "end", Long.MAX_VALUE))
            list.add(h);
        return list;
      }
      case "checkUpdates":
        return new ArrayList<>();
      case "conferenceCreated":
      {
        String id = "conf" + ++seq;
        Map<String, Object> conf = map("id", id, "owner", u.id, "parties", list(p.get("parties")), "media", p.get("media"));
        conferences.put(id, conf);
        pushConference(conf, u, "conferenceCreated", conf);
        return id;
      }
      case "conferenceUpdated":
      case "conferenceDeleted":
      case "conferenceUpdateRequest":
      {
        Map<String, Object> conf = conferences.get(str(p, "id"));
        if (conf == null)
          throw new Fault("NotFound");
        if (method.equals("conferenceUpdateRequest"))
          push(users.get(conf.get("owner")), method, map("id", conf.get("id"), "user", u.id, "party", p.get("party"), "action", p.get("action")), null);
        else if (method.equals("conferenceDeleted"))
        {
          conferences.remove(conf.get("id"));
          pushConference(conf, u, method, map("id", conf.get("id"), "owner", conf.get("owner")));
        }
        else
        {
          List<Object> parties = list(conf.get("parties"));
          parties.remove(p.get("party"));
          if (num(p, "event", 0) == 1)
            parties.add(p.get("party"));
          pushConference(conf, u, method, map("id", conf.get("id"), "party", p.get("party"), "event", (int) num(p, "event", 0)));
          conf.put("parties", parties);
        }
        return null;
      }
      default:
        throw new Fault("Unknown method " + method);
    }
  }

  private void pushConference(Map<String, Object> conf, User from, String method, Map<String, Object> params)
  {
    for (Object id : list(conf.get("parties")))
      if (!from.id.equals(id) && users.containsKey(id))
        push(users.get(id), method, params, null);
  }

  private List<Object> contacts(User u)
  {
    List<Object> list = new ArrayList<>();
    for (Map<String, Object> r : u.contacts.values())
      list.add(contactView(u, r));
    return list;
  }

  private void update(User u, Map<String, Object> r, Map<String, Object> p, Main.Conn c)
  {
    for (String key : new String[] {"name", "usinfo", "hash", "extid", "status"})
      if (p.get(key) != null)
        r.put(key, p.get(key));
    r.put("updated", now());
    push(u, "contactUpdated", contactView(u, r), c);
  }

  /** Tells the watchers of u, and u's connections, that u's details changed. */
  private void contactChanged(User u)
  {
    for (User w : watchers(u))
      push(w, "contactUpdated", contactView(w, record(w, u.id)), null);
  }

  private Object find(User u, String method, Map<String, Object> p)
  {
    String query = str(p, "user") != null ? str(p, "user").toLowerCase() : "";
    List<Object> tags = list(p.get("tags"));
    Integer gender = p.get("gender") != null ? (int) num(p, "gender", 0) : null;
    double lat = p.get("latitude") instanceof Number ? ((Number) p.get("latitude")).doubleValue() : u.latitude != null ? u.latitude : 0;
    double lon = p.get("longitude") instanceof Number ? ((Number) p.get("longitude")).doubleValue() : u.longitude != null ? u.longitude : 0;
    List<User> found = new ArrayList<>();
    for (User t : users.values())
    {
      if (t == u)
        continue;
      if (method.equals("findUsers"))
      {
        if (t.latitude != null && t.longitude != null && (gender == null || gender.equals(t.info.get("Gender"))))
          found.add(t);
      }
      else if (method.equals("findContacts") && !tags.isEmpty())
      {
        String own = String.valueOf(t.info.get("tags"));
        if (tags.stream().anyMatch(tag -> own.contains(String.valueOf(tag))))
          found.add(t);
      }
      else
        for (String s : new String[] {t.id, t.login, t.name, detail(t, "email"), detail(t, "mobile")})
          if (s != null && s.toLowerCase().contains(query))
          {
            found.add(t);
            break;
          }
    }
    if (method.equals("findUsers"))
      found.sort(Comparator.comparingDouble(t -> Math.hypot(t.latitude - lat, t.longitude - lon)));
    int skip = (int) Math.max(num(p, "skip", 0), 0);
    int limit = (int) num(p, "limit", 0);
    List<Object> list = new ArrayList<>();
    for (int k = skip; k < found.size() && (limit <= 0 || list.size() < limit); k++)
    {
      User t = found.get(k);
      Map<String, Object> r = record(u, t.id);
      Map<String, Object> v = r != null ? contactView(u, r) : userView(t);
      if (method.equals("findUsers"))
        v.putAll(map("latitude", t.latitude, "longitude", t.longitude, "location", t.latitude + "," + t.longitude));
      list.add(v);
    }
    return list;
  }

  private Object getContact(User u, Map<String, Object> p)
  {
    User owner = str(p, "owner") != null ? users.get(str(p, "owner")) : u;
    Map<String, Object> r = str(p, "id") != null && owner != null ? owner.contacts.get(str(p, "id")) : null;
    if (r != null && owner != u)
    {
      // A contact another user sent: a copy goes into the asker's contacts.
      Map<String, Object> copy = r.get("userid") != null ? record(u, (String) r.get("userid")) : null;
      if (copy == null)
      {
        copy = newRecord(u, (String) r.get("userid"), (int) num(r, "status", -1) == 4 ? 0 : (int) num(r, "status", -1));
        for (String key : new String[] {"name", "usinfo", "hash"})
          if (r.get(key) != null)
            copy.put(key, r.get(key));
      }
      r = copy;
    }
    if (r == null && str(p, "userid") != null)
    {
      r = record(u, str(p, "userid"));
      if (r == null)
        return users.containsKey(str(p, "userid")) ? userView(users.get(str(p, "userid"))) : new LinkedHashMap<>();
    }
    for (Map<String, Object> x : u.contacts.values())
      if (r == null && (p.get("extid") != null && p.get("extid").equals(x.get("extid")) || p.get("hash") != null && p.get("hash").equals(x.get("hash"))))
        r = x;
    // no record: a user the phone number names (a caller who is no contact), as by user id
    Object phone = r == null && p.get("usinfo") instanceof Map ? ((Map<?, ?>) p.get("usinfo")).get("phone") : null;
    if (phone instanceof String && resolve((String) phone) != null)
      return userView(users.get(resolve((String) phone)));
    return r == null ? new LinkedHashMap<>() : contactView(u, r);
  }

  private Object invite(User u, Map<String, Object> p, Main.Conn c) throws Fault
  {
    User t = users.get(str(p, "userid"));
    if (t == null || t == u)
      throw new Fault("NotFound");
    Map<String, Object> mine = record(u, t.id) != null ? record(u, t.id) : newRecord(u, t.id, 2);
    Map<String, Object> theirs = record(t, u.id) != null ? record(t, u.id) : newRecord(t, u.id, 1);
    if (num(mine, "status", 0) < 4)
      mine.put("status", 2);
    if (num(theirs, "status", 0) < 3)
      theirs.put("status", 1);
    Session s = privateSession(u, t.id);
    String text = str(p, "message") != null ? str(p, "message") : "contact request";
    Msg m = new Msg(s, u.id);
    m.data.putAll(map("id", UUID.randomUUID().toString(), "sessionid", s.id, "orig", u.id, "type", 1, "content", text, "code", 0, "time", now()));
    messages.put((String) m.data.get("id"), m);
    Map<String, Object> request = contactView(t, theirs);
    request.putAll(map("messageid", m.data.get("id"), "message", text, "time", m.data.get("time"), "sessionid", s.id, "dialogid", s.id));
    push(t, "contactRequested", request, null);
    Map<String, Object> result = contactView(u, mine);
    result.putAll(map("contactid", mine.get("id"), "sessionid", s.id, "messageid", m.data.get("id"), "message", text, "created", m.data.get("time")));
    return result;
  }

  private Object createSession(User u, Map<String, Object> p, Main.Conn c)
  {
    List<String> parties = new ArrayList<>();
    for (Object id : list(p.get("parties")))
      if (users.containsKey(String.valueOf(id)) && !parties.contains(String.valueOf(id)) && !u.id.equals(id))
        parties.add(String.valueOf(id));
    int status = (int) num(p, "status", 0);
    if (parties.size() == 1 && status <= 0)
    {
      Session s = privateSession(u, parties.get(0));
      s.closed.remove(u.id);
      return sessionView(s, u);
    }
    Session s = new Session(u.id, true);
    s.parties.add(u.id);
    s.parties.addAll(parties);
    s.attrs.put("admins", new ArrayList<>(List.of(u.id)));
    if (str(p, "name") != null)
      s.attrs.put("name", str(p, "name"));
    sessions.put(s.id, s);
    if (!parties.isEmpty())
      post(s, u, map("type", 3, "content", String.join(",", parties)), c);
    return sessionView(s, u);
  }

  private void updateSession(User u, Session s, Map<String, Object> p, Main.Conn c)
  {
    if (p.get("image") != null)
    {
      s.attrs.put("imgfile", p.get("image"));
      s.attrs.put("imgdate", now());
    }
    for (String key : new String[] {"name", "properties", "admins", "messagettl", "description", "subject"})
      if (p.get(key) != null)
        s.attrs.put(key, p.get(key));
    List<String> added = new ArrayList<>();
    List<String> removed = new ArrayList<>();
    long event = num(p, "event", -1);
    if (event == 0)
      for (String id : s.parties)
        if (!id.equals(u.id) && !list(p.get("parties")).contains(id))
          removed.add(id);
    for (Object id : list(p.get(event == 0 ? "parties" : event == 1 ? "add" : "remove")))
      if (users.containsKey(String.valueOf(id)))
        (event == 0 || event == 1 ? added : removed).add(String.valueOf(id));
    added.removeAll(s.parties);
    s.updated = now();
    Map<String, Object> update = new LinkedHashMap<>(s.attrs);
    update.put("id", s.id);
    if (!added.isEmpty())
    {
      s.parties.addAll(added);
      post(s, u, map("type", 3, "content", String.join(",", added)), c);
    }
    if (!removed.isEmpty())
    {
      post(s, u, map("type", 4, "content", String.join(",", removed)), c);
      s.parties.removeAll(removed);
    }
    update.put("parties", s.parties);
    pushParties(s, u, "sessionUpdated", update, c);
  }

  private Msg message(User u, String id) throws Fault
  {
    Msg m = id == null ? null : messages.get(id);
    if (m == null || !m.session.parties.contains(u.id) && !m.orig.equals(u.id) || m.hidden.contains(u.id))
      throw new Fault("NotFound");
    return m;
  }

  /** A delivery (or read) report: stored and pushed to the senders of the messages. */
  private void report(User u, Map<String, Object> p, boolean read) throws Fault
  {
    Object ids = p.containsKey("messageid") ? p.get("messageid") : p.get("messages");
    List<Msg> list = new ArrayList<>();
    if (ids != null)
    {
      for (Object id : list(ids))
        if (messages.containsKey(String.valueOf(id)))
          list.add(message(u, String.valueOf(id)));
    }
    else
      for (Msg m : visible(session(p, u), u))
        if (!m.read.containsKey(u.id))
          list.add(m);
    long time = now();
    Map<String, List<Object>> bySender = new LinkedHashMap<>();
    for (Msg m : list)
      if (!m.orig.equals(u.id))
      {
        m.delivered.putIfAbsent(u.id, time);
        if (read)
          m.read.putIfAbsent(u.id, time);
        bySender.computeIfAbsent(m.orig, k -> new ArrayList<>()).add(m.data.get("id"));
      }
    for (Map.Entry<String, List<Object>> e : bySender.entrySet())
      if (users.containsKey(e.getKey()))
      {
        Object sent = ids instanceof String ? ids : read ? null : e.getValue();
        Map<String, Object> params = map("messageid", sent, "sessionid", list.get(0).session.id, "time", time, "userid", u.id);
        push(users.get(e.getKey()), read ? "read" : "delivery", params, null);
      }
  }

  private Object userContact(User u, String method, Map<String, Object> p) throws Fault
  {
    String key = p.containsKey("mobile") ? "mobile" : p.containsKey("email") ? "email" : null;
    if (key == null)
      return map("code", 0);
    String value = str(p, key);
    if (method.equals("removeUserContact"))
    {
      if (value.equals(detail(u, key)))
        u.info.remove(key);
    }
    else if (method.equals("addUserContact") && p.get("code") != null && !str(p, "code").equals(codes.get(value)))
      return map("code", 3, "message", "invalid code");
    else
    {
      codes.remove(value);
      u.info.put(key, map("value", value, "plevel", (int) num(p, "plevel", 0), "nlevel", (int) num(p, "nlevel", 0)));
    }
    contactChanged(u);
    return map("code", 0);
  }

  private Object getFiles(User u, Map<String, Object> p)
  {
    Set<String> owners = new HashSet<>();
    if ("*".equals(p.get("userid")))
    {
      owners.add(u.id);
      for (Map<String, Object> r : u.contacts.values())
        owners.add(String.valueOf(r.get("userid")));
    }
    else
      owners.add(str(p, "userid"));
    List<Object> filters = list(p.get("filters"));
    List<Object> list = new ArrayList<>();
    File[] all = files.listFiles(File::isFile);
    for (File f : all != null ? all : new File[0])
    {
      String owner = f.getName().substring(0, Math.max(f.getName().indexOf('-'), 0));
      String name = f.getName().substring(f.getName().indexOf('-') + 1);
      if (owners.contains(owner) && !name.startsWith("$AVATAR$")
          && (filters.isEmpty() || filters.stream().anyMatch(x -> name.endsWith(String.valueOf(x).replace("*", "")))))
        list.add(map("id", name, "owner", owner, "size", f.length(), "time", f.lastModified()));
    }
    return list;
  }

  // ---- the calls made over HTTPS (POST) ----

  synchronized Object http(String user, String method, Map<String, Object> p) throws Fault
  {
    switch (method)
    {
      case "findLogin":
        return byLogin(str(p, "login")) == null ? map("code", 0) : map("code", 1, "message", "login already registered");
      case "codeRequest":
      {
        String target = str(p, "phone") != null ? str(p, "phone") : str(p, "email") != null ? str(p, "email") : str(p, "login");
        if (target == null)
          return map("code", 1, "errcode", 1, "message", "no phone number or email");
        String code = secret(6);
        codes.put(target, code);
        Main.log("code for " + target + ": " + code);
        return map("code", 0);
      }
      case "registrationRequest":
      {
        String login = str(p, "login");
        String password = str(p, "passw");
        if (login == null || password == null)
          return http(user, "codeRequest", p);
        User u = byLogin(login);
        // from a terminal of its own, the user sets its login and password (one signed up with a phone number creates
        // them); the sign-up screen's request ("create") is for a new account
        User own = p.get("create") != null ? null
            : users.values().stream().filter(t -> t.terminals.containsKey(str(p, "termid"))).findFirst().orElse(null);
        if (u != null && (own != null ? u != own : !u.password.equals(password)))
          return map("code", 2, "errcode", 2, "message", "login already registered");
        if (own != null)
        {
          u = own;
          u.login = login;
          u.info.put("login", login);
        }
        if (u == null)
          u = createUser(login, password);
        u.password = password;
        if (str(p, "email") != null)
          u.info.put("email", map("value", str(p, "email"), "plevel", 0, "nlevel", 0));
        Map<String, Object> result = profile(u);
        result.putAll(map("code", 0, "message", "request accepted"));
        if (str(p, "termid") != null)
        {
          String termpass = secret(16);
          bind(u, str(p, "termid"), termpass).put("devinfo", p.get("devinfo"));
          result.put("termpass", termpass);
        }
        return result;
      }
      case "registrationComplete":
      {
        if (p.get("callback") != null)
          return map("code", 5, "errcode", 5, "message", "invalid callback");
        String target = str(p, "phone") != null ? str(p, "phone") : str(p, "email");
        for (Map.Entry<String, String> e : codes.entrySet())
          if (target == null && e.getValue().equals(str(p, "code")))
            target = e.getKey();
        if (target == null || !codes.getOrDefault(target, "").equals(str(p, "code")))
          return map("code", 3, "errcode", 3, "message", "invalid code");
        codes.remove(target);
        User u = byLogin(target);
        if (u == null)
        {
          u = createUser(target, secret(8));
          u.info.put(target.contains("@") ? "email" : "mobile", map("value", target, "plevel", 0, "nlevel", 0));
        }
        String termpass = secret(16);
        termpasses.put(termpass, u.id);
        Map<String, Object> result = profile(u);
        result.putAll(map("code", 0, "message", "request accepted", "login", u.login, "pass", u.password, "termpass", termpass));
        return result;
      }
      case "resetPassword":
      {
        User u = byLogin(str(p, "login"));
        String code = str(p, "code");
        for (String key : u == null ? new String[0] : new String[] {u.login, detail(u, "email"), detail(u, "mobile")})
          if (key != null && code != null && code.equals(codes.get(key)) && str(p, "passw") != null)
          {
            codes.remove(key);
            u.password = str(p, "passw");
            return map("code", 0);
          }
        return map("code", 3, "errcode", 3, "message", "invalid code");
      }
      default:
        if (user == null)
          throw new Fault("Unauthorized");
        return call(null, user, method, p);
    }
  }

  // ---- files: "<owner>-<name>" in the temp folder, paths with '/' as given ----

  private File stored(String key)
  {
    if (key.startsWith("/") || key.contains(".."))
      return new File(files, "invalid");
    return new File(files, key);
  }

  /** The file a GET names: $AVATAR$[?userid=], a stored name, the asker's own, or anyone's. */
  synchronized File file(String user, String resource)
  {
    if (resource.startsWith("$AVATAR$"))
      return stored((resource.contains("userid=") ? resource.replaceAll(".*userid=", "") : user) + "-$AVATAR$");
    File f = stored(resource);
    if (f.isFile())
      return f;
    f = stored(user + "-" + resource);
    if (f.isFile() || resource.contains("/"))
      return f;
    File[] all = files.listFiles((d, n) -> n.endsWith("-" + resource));
    File newest = f;
    for (File x : all != null ? all : new File[0])
      if (!newest.isFile() || x.lastModified() > newest.lastModified())
        newest = x;
    return newest;
  }

  synchronized String code(String target)
  {
    return codes.get(target);
  }

  /** The name a file goes by: without its owner's prefix at the top of the folder. */
  String name(File f)
  {
    return f.getParentFile().equals(files) ? f.getName().substring(f.getName().indexOf('-') + 1) : f.getName();
  }

  synchronized void put(String user, String resource, byte[] data) throws IOException
  {
    File f = stored(resource.contains("/") ? resource : user + "-" + resource);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data);
    if (resource.equals("$AVATAR$") && users.containsKey(user))
    {
      User u = users.get(user);
      u.imgdate = f.lastModified();
      for (User w : watchers(u))
        push(w, "imageChanged", map("userid", u.id), null);
      push(u, "imageChanged", map("userid", u.id), null);
    }
  }

  /** Deletes a file the user owns: "<user>-<name>", a path with '/', or the user's own name. */
  synchronized boolean delete(String user, String resource)
  {
    if (resource == null)
      return false;
    String key = resource.startsWith(user + "-") || resource.contains("/") ? resource : user + "-" + resource;
    if (key.equals(user + "-$AVATAR$") && users.containsKey(user))
      users.get(user).imgdate = 0;
    return stored(key).delete();
  }

  void close()
  {
    try (var walk = Files.walk(files.toPath()))
    {
      walk.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
    catch (IOException ignored)
    {
    }
  }
}
