/*
 * Drives ClientConnector end to end against a server.Main instance on a free port, with alice as
 * the signed-in client and bob as a second SIP registration whose JSON commands go through its
 * endpoint's sendMessage. Setup in start keeps an order: both accounts are made through the
 * client, bob registers and accepts alice so their chat exists, and only then does alice sign in.
 * Client callbacks reach the events queue through a dynamic proxy, and bob's server traffic
 * reaches replies and pushes; tests poll these with ten-second limits. All tests share one
 * signed-in client and one chat, so several clear bob.pushes first and put properties or sign-in
 * back in finally blocks.
 */
package smile.cti.client;

import static org.junit.Assert.*;

import com.smile.telephony.CallInfo;
import com.smile.telephony.DeviceListener;
import com.smile.telephony.RouteSocket;
import com.smile.telephony.sip.Registration;
import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.SipPort;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.smile.JSONObject;
import org.json.smile.Utility;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import smile.util.MimeMessage;

/**
 * The client library's jobs through ClientConnector, as a front end calls it, against the server
 * stand-in (stubs/server) on 127.0.0.1. The other party, bob, is a raw SIP/WSS peer in this JVM
 * (the stack's own SipEndpoint and SipPorts): a second ClientConnector can't be had here, as there
 * is one per process and its PhoneManager drives the static SipDevice.
 */
public class ClientConnectorTest {
  /**
   * Started on port 0 so a free port is picked; Peer.HOST reads that port when Peer is first used,
   * so this must be set before then.
   */
  static server.Main stub;
  static ClientConnector client;
  static Peer bob;
  static String aliceId, bobId;
  /**
   * Each client callback as its method name plus its first argument, where a MessageInfo is
   * replaced by its content, e.g. "messageReceived hi alice".
   */
  static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

  @BeforeClass
  public static void start() throws Exception {
    stub = server.Main.start(0);
    // The client's TLS connection must accept the server's certificate, so the JVM-wide trust
    // store is pointed at the one the server provides.
    System.setProperty("javax.net.ssl.trustStore", stub.getTrustStore().getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    // getInstance runs with user.home set to a new empty temporary directory; the old value is put
    // back right after.
    String home = System.getProperty("user.home");
    System.setProperty("user.home", Files.createTempDirectory("cti-home").toString());
    client = ClientConnector.getInstance("cti-test", "ivie");
    System.setProperty("user.home", home);
    client.setTerminalId("term-a");
    client.setServerAddress(Peer.HOST);
    // Every ClientEventListener method is implemented the same way: the call is added to events
    // and null is returned.
    client.setClientEventListener((ClientEventListener) java.lang.reflect.Proxy.newProxyInstance(
        ClientEventListener.class.getClassLoader(), new Class[] {ClientEventListener.class}, (p, m, a) -> {
          events.add(m.getName() + (a == null ? "" : " " + (a[0] instanceof MessageInfo ? ((MessageInfo) a[0]).getContent() : a[0])));
          return null;
        }));
    // Both ids must be known before Peer registers and before contactAccept, which names alice by
    // id.
    bobId = signUp("bob");
    aliceId = signUp("alice");
    bob = new Peer("bob");
    // bob accepts alice as a contact: the server makes them contacts and opens their chat
    bob.call("contactAccept", "userid", aliceId);
    // Signing in after the accept means the first load already has bob as a contact and their
    // chat, as the first test expects.
    client.signIn("alice", "secret".toCharArray(), null, false);
  }

  @AfterClass
  public static void stop() {
    // the SIP device is static: its registration must not outlive this class
    client.signOut();
    bob.sip.dispose();
    stub.close();
  }

  /**
   * Creates an account through the client's sign-up call and returns the user id the server
   * assigned; any result code but 0 fails setup.
   */
  static String signUp(String login) throws Exception {
    Map data = new HashMap();
    data.put("login", login);
    data.put("passw", "secret");
    data.put("create", true); // a new account, as the app's sign-up screen asks
    Map result = client.signUp(data);
    assertEquals(0, result.get("code"));
    return (String) result.get("userid");
  }

  public static void await(String what, BooleanSupplier condition) throws InterruptedException {
    await(what, 10, condition);
  }

  /**
   * Polls every 100 ms, at most 10 × seconds times, e.g. 100 polls for 10 s; met keeps the last
   * poll's answer, and no poll follows the final sleep.
   */
  public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
    boolean met = false;
    for (int i = 0; i < 10 * seconds && !(met = condition.getAsBoolean()); i++)
      Thread.sleep(100);
    assertTrue(what, met);
  }

  /**
   * Takes events in arrival order and drops each that does not start with prefix; the 10 s limit
   * applies to each wait, so it fails only after 10 s with no event at all.
   */
  static String event(String prefix) throws InterruptedException {
    for (String e; (e = events.poll(10, TimeUnit.SECONDS)) != null;)
      if (e.startsWith(prefix))
        return e;
    throw new AssertionError("no event " + prefix);
  }

  /** A line in the state, other than those given. */
  static LineInfo line(int state, LineInfo... other) throws InterruptedException {
    // A one-element array lets the lambda hand back its find; when several lines match, the last
    // one in getLines order wins.
    LineInfo[] found = new LineInfo[1];
    await("a line in state " + state, () -> {
      for (LineInfo l : client.getLines())
        if (l.getState() == state && !java.util.Arrays.asList(other).contains(l))
          found[0] = l;
      return found[0] != null;
    });
    return found[0];
  }

  @Test
  public void signInGivesProfileContactsAndSessions() throws Exception {
    assertEquals(aliceId, client.getUserInfo().getUserID());
    assertEquals("bob", client.getContactInfo(bobId).getName());
    List<SessionInfo> sessions = client.getSessions();
    // The single session is the chat opened when bob accepted alice in start.
    assertEquals(1, sessions.size());
    assertNotNull(sessions.get(0).getParty(bobId));
  }

  @Test
  public void signUpTakesTheCodeTheServerIssued() throws Exception {
    Map data = new HashMap();
    data.put("phone", "+15550100");
    // The server issues a code for the phone; stub.code reads it back, and the same map is sent
    // again with the code added.
    assertEquals(0, client.codeRequest(data).get("code"));
    data.put("code", stub.code("+15550100"));
    try {
      // a sign-up signs out whoever is signed in
      Map result = client.signUp(data);
      assertEquals(0, result.get("code"));
      assertEquals("+15550100", client.getUserInfo().getUsername());
      assertNotNull(result.get("pass"));
    } finally {
      // Signing alice in again keeps later tests running as her whatever the sign-up did.
      client.signIn("alice", "secret".toCharArray(), null, false);
    }
    assertEquals(aliceId, client.getUserInfo().getUserID());
  }

  @Test
  public void changesAfterSigningOutAndInAgainAreSavedToDisk() throws Exception {
    SessionInfo chat = client.getSessions().get(0);
    // a text last in the chat: a mail there (its content a map) stops the next sign-in's load
    bob.call("sendMessage_", "sessionid", chat.getSessionId(), "content", "still there?", "type", 1);
    // a change, and a sign-out before its save is due (3 s)
    client.setSessionProperty(chat, "messageTTL", 5);
    client.signOut();
    client.signIn("alice", "secret".toCharArray(), null, false);
    chat = client.getSessions().get(0);
    // Only this change, made after signing in again, is looked for in objects.ser; the wait polls
    // for up to 10 s and treats any load error as not yet saved.
    client.setSessionProperty(chat, "messageTTL", 7);
    String id = chat.getSessionId();
    await("the change saved", () -> {
      try {
        Map saved = (Map) client.loadObject("objects.ser");
        return ((Map<String, SessionInfo>) saved.get("sessions")).get(id).getMessageLifetime() == 7;
      } catch (Exception e) {
        return false;
      }
    });
    // Puts the lifetime back to 0 for the tests that follow.
    client.setSessionProperty(chat, "messageTTL", 0);
  }

  @Test
  public void contactsUploadedOneAfterAnotherLeaveNoTimerThreadBehind() throws Exception {
    ContactInfo carol = ContactInfo.createContact("book-1");
    carol.setName("carol");
    carol.addCustomDetail("mobile", "+15550123");
    for (int i = 0; i < 3; i++) {
      client.uploadContacts(Collections.singletonList(carol));
      Thread.sleep(1000);
    }
    // java.util.Timer names its threads "Timer-" and a number by default, so any such thread still
    // alive after the three uploads fails the test.
    assertEquals(0, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count());
  }

  @Test
  public void callPlacedToBobIsAnsweredAndCarriesTheMicrophone() throws Exception {
    client.makeCall(bobId, "the only trunk");
    SipPort b = bob.answer();
    // State 3 is the one lines reach when answered elsewhere in this class, 4 when held, 2 when
    // ringing and 0 when cleared.
    LineInfo line = line(3);
    Party ear = Party.on(b);
    // A peak above 1000 out of 32767 counts as sound reaching bob.
    await("the microphone's tone at bob", () -> ear.level() > 1000);
    b.dropCall(16);
    await("the line cleared", () -> line.getState() == 0);
  }

  @Test
  public void chatMessagesGoBothWays() throws Exception {
    SessionInfo chat = client.getSessions().get(0);
    // Cleared so push reads only what this send produces, not pushes left by earlier tests.
    bob.pushes.clear();
    client.sendMessage("hi bob", chat);
    assertEquals("hi bob", bob.push("message").get("content"));
    bob.call("sendMessage_", "sessionid", chat.getSessionId(), "content", "hi alice", "type", 1);
    // Waits for the callback in the form the proxy records it.
    event("messageReceived hi alice");
  }

  @Test
  public void mailGoesToTheChatWithItsFields() throws Exception {
    bob.pushes.clear();
    client.sendMail(client.getSessions().get(0), "carol@example.org", null, null, "Plans", "See you", null, "Alice", null, null);
    // The mail reaches bob as a message whose content is a JSON object of its fields.
    JSONObject mail = (JSONObject) bob.push("message").get("content");
    assertEquals("carol@example.org", mail.get("to"));
    assertEquals("Plans", mail.get("subject"));
    assertEquals("See you", mail.get("text"));
  }

  @Test
  public void mailCarriesItsCopies() throws Exception {
    bob.pushes.clear();
    client.sendMail(client.getSessions().get(0), "carol@example.org", "dave@example.org", null, "Plans", "See you", null, "Alice", null, null);
    JSONObject mail = (JSONObject) bob.push("message").get("content");
    // The mail's file field names a stored file, fetched into a new temporary directory under that
    // name.
    File copy = new File(Files.createTempDirectory("cti-files").toFile(), (String) mail.get("file"));
    Transfer down = new Transfer();
    client.loadFile(copy, down);
    down.await();
    String eml = new String(Files.readAllBytes(copy.toPath()));
    // The fetched message must start with From, To and Cc headers in that order with CRLF line
    // ends; the Cc comes from the third sendMail argument.
    assertTrue(eml, eml.startsWith("From: Alice\r\nTo: carol@example.org\r\nCc: dave@example.org\r\n"));
  }

  @Test
  public void fileSentToTheChatIsUploadedAndDownloaded() throws Exception {
    File dir = Files.createTempDirectory("cti-files").toFile(), file = new File(dir, "note.txt");
    Files.write(file.toPath(), "some text".getBytes());
    bob.pushes.clear();
    client.sendFile(file, client.getSessions().get(0));
    JSONObject message = bob.push("message");
    assertEquals(2, message.get("type"));
    // A file message's content is the stored name, used here for the download.
    File copy = new File(Files.createTempDirectory("cti-files").toFile(), (String) message.get("content"));
    Transfer down = new Transfer();
    client.loadFile(copy, down);
    down.await();
    assertEquals("some text", new String(Files.readAllBytes(copy.toPath())));
  }

  @Test
  public void callFromBobRingsIsAnsweredHeldAndResumed() throws Exception {
    SipPort b = bob.port();
    // bob's call runs on its own thread so this one can answer it through the client.
    FutureTask<String> dial = dial(b, aliceId);
    LineInfo line = ringing();
    client.answerCall(line, false);
    assertEquals("VOICE", answered(b, dial));
    Party ear = Party.on(b);
    await("the microphone at bob", () -> ear.level() > 1000);
    client.holdCall(line);
    // retriveSignal returns the next signal character bob's port sees within 5 s; '!' is expected
    // after hold and '^' after resume.
    assertEquals('!', b.retriveSignal(5000));
    await("held", () -> line.getState() == 4);
    await("silence at bob", () -> ear.level() < 100);
    // Checked again after 500 ms so a short dip in level does not pass for a hold.
    Thread.sleep(500);
    assertTrue(ear.level() < 100);
    client.resumeCall(line);
    assertEquals('^', b.retriveSignal(5000));
    await("resumed", () -> line.getState() == 3);
    await("the microphone again", () -> ear.level() > 1000);
    client.dropCall(line);
    await("bob's call ended", b::isCallDisconnected);
    await("the line cleared", () -> line.getState() == 0);
  }

  @Test
  public void listenersMayLeaveTheLineWhenTold() throws Exception {
    SipPort b = bob.port();
    FutureTask<String> dial = dial(b, aliceId);
    LineInfo line = ringing();
    CountDownLatch told = new CountDownLatch(2);
    for (int i = 0; i < 2; i++)
      line.addLineEventListener(new LineEventListener() {
        public void stateChanged(LineInfo l) {
          l.removeLineEventListener(this);
          told.countDown();
        }
      });
    client.answerCall(line, false);
    assertEquals("VOICE", answered(b, dial));
    assertTrue(told.await(10, TimeUnit.SECONDS));
    client.dropCall(line);
    await("bob's call ended", b::isCallDisconnected);
    await("the line cleared", () -> line.getState() == 0);
  }

  /** Two calls from bob answered on two lines; the first is held when the second is answered. */
  static SipPort[] twoCalls(LineInfo[] lines) throws Exception {
    SipPort[] b = {bob.port(), bob.port()};
    for (int i = 0; i < 2; i++) {
      FutureTask<String> dial = dial(b[i], aliceId);
      // Excludes the first line so the second pass picks the new ringing line; on the first pass
      // lines[0] is still null and excludes nothing.
      lines[i] = ringing(lines[0]);
      client.answerCall(lines[i], false);
      assertEquals("VOICE", answered(b[i], dial));
      // An effectively final copy of lines[i] for the lambda.
      LineInfo l = lines[i];
      await("answered", () -> l.getState() == 3);
    }
    assertEquals('!', b[0].retriveSignal(5000));
    await("the first call held", () -> lines[0].getState() == 4);
    return b;
  }

  @Test
  public void twoCallsAreTransferredToEachOther() throws Exception {
    LineInfo[] l = new LineInfo[2];
    SipPort[] b = twoCalls(l);
    // transferCall runs on a separate thread while this one plays bob's part, reading the request
    // and reporting the transfer done.
    start(() -> {
      client.transferCall(l[0], l[1]);
      return null;
    });
    // the second call's far end is asked to take the first call's place (REFER with Replaces)
    String refer = "";
    // c starts at 1 so the first test passes; each read character is appended after the body, so
    // refer stops at the first '!' or after appending a 0 from retriveSignal. Expected: the first
    // port's name then '!'.
    for (char c = 1; c != 0 && !refer.endsWith("!"); refer += c)
      c = b[1].retriveSignal(10000);
    assertEquals(b[0].getName() + "!", refer);
    Thread.sleep(500); // bob calls the other party, then reports the transfer done
    b[1].sendDigits("%");
    for (SipPort p : b)
      await("alice's leg of " + p + " ended", p::isCallDisconnected);
    await("both lines cleared", () -> l[0].getState() == 0 && l[1].getState() == 0);
  }

  @Test
  public void twoLinesMakeALocalConference() throws Exception {
    LineInfo[] l = new LineInfo[2];
    SipPort[] b = twoCalls(l);
    Party first = Party.on(b[0]), second = Party.on(b[1]);
    // With alice muted, any tone the first caller hears can only come from the second caller
    // through the conference.
    client.setMute(true);
    try {
      second.speak(true);
      client.joinToConference(l[0]);
      await("the second caller heard by the first", () -> first.level() > 1000);
      second.speak(false);
      // Dropping one conference line must end both of bob's calls.
      client.dropCall(l[1]);
      for (SipPort p : b)
        await("the conference ended for " + p, p::isCallDisconnected);
    } finally {
      client.setMute(false);
      second.speak(false);
    }
  }

  /** A call from bob under the policy set by properties: name, value, value to restore after. */
  static String callUnder(SipPort b, Object... properties) throws Exception {
    // Properties come in triples, e.g. ("Auto answer", true, false) sets true for this call and
    // false after it.
    Map set = new HashMap(), reset = new HashMap();
    for (int i = 0; i < properties.length; i += 3) {
      set.put(properties[i], properties[i + 1]);
      reset.put(properties[i], properties[i + 2]);
    }
    client.setProperties(set);
    try {
      // The call is dialed and its outcome awaited before the finally block restores the
      // properties.
      return answered(b, dial(b, aliceId));
    } finally {
      client.setProperties(reset);
    }
  }

  @Test
  public void callIsAnsweredAutomatically() throws Exception {
    SipPort b = bob.port();
    // Auto answer on with delay 1, then back to off with delay 3.
    assertEquals("VOICE", callUnder(b, "Auto answer", true, false, "Auto answer delay", 1, 3));
    Party ear = Party.on(b);
    await("the microphone at bob", () -> ear.level() > 1000);
    b.dropCall(16);
    // Every line, not just one, must return to state 0.
    await("the lines cleared", () -> client.getLines().stream().allMatch(x -> x.getState() == 0));
  }

  @Test
  public void callIsRefusedBusyWhenNoLineMayTakeIt() throws Exception {
    // With "Incoming lines" at 0 the call gets BUSY; the setting then goes back to 4.
    assertEquals("BUSY", callUnder(bob.port(), "Incoming lines", 0, 4));
  }

  @Test
  public void answeringMachineGreetsTheCallerAndRecordsAMessage() throws Exception {
    File dir = Files.createTempDirectory("cti-audio").toFile(), prompt = new File(dir, "prompt.wav");
    // The prompt is ten copies of the Beep tone back to back, after a linear 16-bit PCM WAV header
    // whose data length matches them.
    byte[] beep = com.smile.telephony.ToneGenerator.get("Beep"), wav = new byte[10 * beep.length];
    for (int i = 0; i < 10; i++)
      System.arraycopy(beep, 0, wav, i * beep.length, beep.length);
    com.smile.sound.wavFormatHeader header = new com.smile.sound.wavFormatHeader(com.smile.sound.WavAudioFormat.PCM_LINEAR16);
    header.setDataLength(wav.length);
    Files.write(prompt.toPath(), header.toByteArray());
    Files.write(prompt.toPath(), wav, java.nio.file.StandardOpenOption.APPEND);
    client.setAudioDir(dir);
    SipPort b = bob.port();
    // The prompt property is set and restored to the same path, so only the other three change
    // back.
    assertEquals("VOICE", callUnder(b, "Answering machine autorun", true, false, "Answering machine start", 1, 10,
        "Max recording time", 2, 60, "Answering machine prompt", prompt.getPath(), prompt.getPath()));
    Party caller = Party.on(b);
    await("the greeting at bob", () -> caller.level() > 1000);
    caller.speak(true);
    await("the machine hung up", b::isCallDisconnected);
    caller.speak(false);
    // A recorded message's file name ends with "_", the caller's id and ".wav"; exactly one must
    // exist and hold more than 16000 bytes.
    File[] messages = dir.listFiles((d, name) -> name.endsWith("_" + bobId + ".wav"));
    assertEquals(1, messages.length);
    assertTrue(messages[0].length() > 16000);
  }

  /**
   * Runs c on a new thread and returns its FutureTask, so callers can wait with a timeout.
   */
  static <T> FutureTask<T> start(Callable<T> c) {
    FutureTask<T> f = new FutureTask<T>(c);
    new Thread(f).start();
    return f;
  }

  /** bob's port calls a user. */
  static FutureTask<String> dial(SipPort b, String user) {
    // The origin number makes the call come from bob's id.
    b.setOriginNumber(bobId);
    return start(() -> b.makeCall(user + "@" + Peer.HOST, 30, new CallInfo(new Hashtable())));
  }

  /**
   * The line a call from bob rings on, a moment after it shows the call, as a person answers: the
   * line shows it before the device rings, and an answer in between is lost.
   */
  static LineInfo ringing(LineInfo... other) throws Exception {
    LineInfo line = line(2, other);
    Thread.sleep(300);
    return line;
  }

  /**
   * If makeCall already gave VOICE that is the outcome; otherwise progressCall(30) supplies the
   * final one, such as BUSY in the refused-call test.
   */
  static String answered(SipPort b, FutureTask<String> dial) throws Exception {
    String r = dial.get(30, TimeUnit.SECONDS);
    return r.equals("VOICE") ? r : b.progressCall(30);
  }

  /**
   * file is written on the transfer thread and read after the latch opens, which orders the write
   * before the read.
   */
  static class Transfer implements FileTransferListener {
    final CountDownLatch done = new CountDownLatch(1);
    FileInfo file;
    public void transferStarted(FileInfo f) { }
    public void transferProgress(FileInfo f) { }
    public void transferEnded(FileInfo f) { file = f; done.countDown(); }

    void await() throws InterruptedException {
      assertTrue(done.await(20, TimeUnit.SECONDS));
      assertNull(file.getErrorMessage());
    }
  }

  /** bob: a SIP/WSS registration of its own on the stand-in, with JSON commands to $SERVICE$. */
  static class Peer implements DeviceListener {
    /**
     * Evaluated when Peer is first used, so stub must already be started.
     */
    static final String HOST = "cti-server.example:" + stub.getPort();
    final SipEndpoint sip = new SipEndpoint(null, 0, null, "peer");
    final Map<String, JSONObject> replies = new HashMap<String, JSONObject>();
    final BlockingQueue<JSONObject> pushes = new LinkedBlockingQueue<JSONObject>();
    final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
    /**
     * One counter for request ids and port names, so both draw from one rising sequence.
     */
    int count;

    Peer(String login) throws Exception {
      sip.setDeviceListener(this);
      sip.open("WSS", 0, null);
      // The registration must come back 200 before reg.start(), so a failed registration stops
      // setup early.
      Registration reg = new Registration(sip, HOST, login, login, "secret", 600, null, null, null, null, "peer");
      sip.addPendingRegistration(reg);
      assertEquals(200, reg.getRegistrationResult());
      reg.start();
    }

    /** Calls a server method with name, value pairs; returns its result. */
    synchronized Object call(String method, Object... params) throws Exception {
      Map p = new HashMap();
      for (int i = 0; i < params.length; i += 2)
        p.put(params[i], params[i + 1]);
      String id = String.valueOf(++count);
      Map request = new HashMap();
      request.put("method", method);
      request.put("params", p);
      request.put("id", id);
      sip.sendMessage("bob", "$SERVICE$", new JSONObject(request).toString().getBytes(StandardCharsets.UTF_8), "application", "json");
      // wait releases the monitor so processMessage, also synchronized, can store the reply and
      // notifyAll; the loop rechecks the 10 s deadline after each wake.
      for (long end = System.currentTimeMillis() + 10000; !replies.containsKey(id) && System.currentTimeMillis() < end;)
        wait(100);
      // Removed so each reply is read once; a missing reply or one with an error fails with the
      // method's name.
      JSONObject reply = replies.remove(id);
      assertNotNull(method, reply);
      assertNull(method, reply.get("error"));
      return reply.get("result");
    }

    /** The next push of a method, its params. */
    JSONObject push(String method) throws Exception {
      // Pushes of other methods are dropped on the way, like event does for callbacks.
      for (JSONObject o; (o = pushes.poll(10, TimeUnit.SECONDS)) != null;)
        if (method.equals(o.get("method")))
          return (JSONObject) o.get("params");
      throw new AssertionError("no push " + method);
    }

    /** Answers the next call that comes. */
    SipPort answer() throws Exception {
      SipPort p = port();
      // Polls up to 100 times, 100 ms apart, until waitCall(0) returns nonzero, then proceeds and
      // answers.
      for (int i = 0; i < 100 && p.waitCall(0) == 0; i++)
        Thread.sleep(100);
      assertTrue(p.proceed());
      assertTrue(p.answerCall(0));
      return p;
    }

    SipPort port() {
      // Each port gets a fresh name from count, e.g. "bob5".
      SipPort p = new SipPort("bob" + (++count));
      p.setEndpoint(sip);
      Hashtable props = new Hashtable();
      props.put("H323_CAPABILITIES", new int[] {28166});
      p.setEndpointProperties(props);
      return p;
    }

    /**
     * Content with an id is a reply to call, stored under that id; anything else is a push queued
     * for push. Unparseable content is answered 400, the rest 200.
     */
    public synchronized int processMessage(MimeMessage m) {
      JSONObject o;
      try {
        o = Utility.parseJson(new String(m.getContentBytes(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        return 400;
      }
      if (o.get("id") != null)
        replies.put(String.valueOf(o.get("id")), o);
      else
        pushes.add(o);
      notifyAll();
      return 200;
    }

    /**
     * The remaining DeviceListener callbacks do nothing in these tests.
     */
    public boolean onRegistrationLost(String id) { return false; }
    public void onRegistrationFound(String id) { }
    public void incomingCallPresent() { }
    public void incomingCallLost(CallInfo info) { }
    public void incomingCallRemoteAnswer() { }
    public boolean processResponse(String id, int code) { return true; }
    public boolean processTimeout(String id) { return true; }
  }

  /** An ear and a mouth on a port: 16-bit linear PCM through its pipes. */
  static class Party extends com.smile.telephony.MixerTest.Party {
    /** A party routed both ways with port. */
    static Party on(SipPort port) {
      Party p = new Party();
      // Routed both ways so the party hears bob's port and can speak into it.
      assertTrue(port.route(p, RouteSocket.RECEIVE | RouteSocket.TRANSMIT));
      return p;
    }

    /**
     * Volatile so the writer thread sees a stop or a replacement; a thread keeps writing only
     * while it is the current speaker.
     */
    private volatile Thread speaking;

    /** Says a 1 kHz tone in real time, or stops. */
    void speak(boolean on) {
      if (!on) {
        speaking = null;
        return;
      }
      speaking = new Thread(() -> {
        byte[] tone = com.smile.telephony.ToneGenerator.get("Beep");
        // Writes 320 bytes, 160 16-bit samples, every 20 ms, i.e. 8000 samples a second, stepping
        // through the tone's first 3200 bytes: offsets 0, 320 … 2880, then 0 again.
        for (int i = 0; speaking == Thread.currentThread(); i = (i + 320) % 3200) {
          try {
            writeBuffer(tone, i, 320);
            Thread.sleep(20);
          } catch (Exception e) {
            return;
          }
        }
      });
      speaking.start();
    }

    /** The peak of what is heard now. */
    int level() {
      byte[] b = new byte[3200];
      // Reads up to 3200 bytes; samples are little-endian, low byte masked and high byte
      // sign-carrying, e.g. 0x18, 0xFC give -1000 and a level of 1000. An odd trailing byte is
      // ignored.
      int n = readBuffer(b), peak = 0;
      for (int i = 0; i + 1 < n; i += 2)
        peak = Math.max(peak, Math.abs((short) ((b[i] & 0xFF) | (b[i + 1] << 8))));
      return peak;
    }
  }
}
