package smile.cti.client.example;

import static org.junit.Assert.*;
import static smile.cti.client.ClientConnectorTest.await;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example run as its README command runs it, each user in a JVM of its own, against the server
 * stand-in in this one; the accounts made at its start are each other's contacts. A call through
 * the javax.sound backend (the sound card stand-in) and one through the iOS backend (the native
 * layer's stand-ins, the caller in PBX mode), each to a callee on the iOS backend, whose user
 * answers through CallKit.
 */
public class ExampleTest {
  static server.Main stub;
  static File dir;
  /** The calls through the javax.sound and the iOS backend, made at once. */
  static FutureTask<Run[]>[] calls;
  /** What the desktop caller played while its call was connected. */
  static byte[] speaker;
  static final List<Process> started = Collections.synchronizedList(new ArrayList<Process>());

  @BeforeClass
  public static void start() throws Exception {
    stub = server.Main.start(0);
    for (String user : new String[] {"alice", "bob", "carol", "dave"})
      stub.account(user, "secret");
    dir = Files.createTempDirectory("cti-example").toFile();
    List<String> ios = new ArrayList<String>(ios("carol", 440));
    ios.add("-Dcti.mode=pbx");
    calls = new FutureTask[] {new FutureTask<Run[]>(() -> call("alice", "bob", Collections.<String>emptyList())),
        new FutureTask<Run[]>(() -> call("carol", "dave", ios))};
    for (FutureTask<Run[]> call : calls)
      new Thread(call).start();
  }

  @AfterClass
  public static void stop() {
    started.forEach(Process::destroy);
    stub.close();
  }

  /** The example in a child JVM, with settings and its arguments after the server's address. */
  static class Run {
    final Process process;
    final List<String> out = Collections.synchronizedList(new ArrayList<String>());

    Run(List<String> settings, String... args) throws Exception {
      List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
          "-cp", System.getProperty("java.class.path"), "-Djava.library.path=target/native", "-Djdk.net.hosts.file=stubs/hosts",
          "-Djavax.net.ssl.trustStore=" + stub.getTrustStore(), "-Duser.home=" + Files.createTempDirectory(dir.toPath(), "home")));
      command.addAll(settings);
      command.add(Example.class.getName());
      command.add("cti-server.example:" + stub.getPort());
      command.addAll(Arrays.asList(args));
      process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
      started.add(process);
      new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(out::add)).start();
    }

    void line(String text) throws InterruptedException {
      await(text, 30, () -> has(text) || !process.isAlive());
      assertTrue(text + " after " + out.subList(Math.max(0, out.size() - 5), out.size()), has(text));
    }

    boolean has(String text) {
      synchronized (out) {
        return out.stream().anyMatch(l -> l.startsWith(text));
      }
    }

    int exit() throws InterruptedException {
      assertTrue(process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
      return process.exitValue();
    }
  }

  static File file(String user, String kind) {
    return new File(dir, user + "." + kind);
  }

  /** The iOS backend's settings for a user: its tone, playback file, CallKit events and commands. */
  static List<String> ios(String user, int tone) {
    return Arrays.asList("-Dos.name=iOS", "-Dios.audio.tone=" + tone, "-Dios.audio.output=" + file(user, "wav"),
        "-Dios.callkit.events=" + file(user, "events"), "-Dios.callkit.commands=" + file(user, "commands"));
  }

  static List<String> events(String user) throws Exception {
    return file(user, "events").exists() ? Files.readAllLines(file(user, "events").toPath()) : new ArrayList<String>();
  }

  /** The phone's user acts through CallKit a moment after the call is reported so. */
  static void act(String user, String reported, String command) throws Exception {
    await(user + " " + reported, 30, () -> {
      try {
        return events(user).stream().anyMatch(l -> l.startsWith(reported + " "));
      } catch (Exception e) {
        return false;
      }
    });
    Thread.sleep(500);
    Files.write(file(user, "commands").toPath(), (command + "\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  /**
   * The callee, on the iOS backend with a 1 kHz tone, signs in; the caller sends it a message and
   * calls it for 2 s. The callee's user answers through CallKit; an iOS caller's user holds the call
   * and resumes it, what a desktop caller plays is recorded while the call is connected.
   */
  static Run[] call(String caller, String callee, List<String> settings) throws Exception {
    Run b = new Run(ios(callee, 1000), callee, "secret");
    b.line("signed in as " + callee);
    Run a = new Run(settings, caller, "secret", callee, "2");
    act(callee, "incoming", "answer");
    if (!settings.isEmpty()) {
      act(caller, "connected", "hold");
      act(caller, "held", "resume");
    } else {
      a.line("line line1 connected");
      Process parec = new ProcessBuilder("parec", "-d", "speaker.monitor", "--rate=8000", "--channels=1", "--format=s16le",
          "--raw").redirectOutput(file(caller, "speaker")).start();
      started.add(parec);
      a.line("line line1 ended");
      parec.destroy();
      parec.waitFor();
      speaker = Files.readAllBytes(file(caller, "speaker").toPath());
    }
    assertEquals(0, a.exit());
    assertEquals(0, b.exit());
    return new Run[] {a, b};
  }

  static Run[] made(boolean ios) throws Exception {
    return calls[ios ? 1 : 0].get();
  }

  /** Lines starting so, in this order. */
  static void inOrder(List<String> lines, String... expected) {
    int k = 0;
    synchronized (lines) {
      for (String line : lines)
        if (k < expected.length && line.startsWith(expected[k]))
          k++;
    }
    assertEquals(lines.toString(), expected.length, k);
  }

  @Test
  public void twoSignedInUsersSeeEachOthersPresence() throws Exception {
    Run[] run = made(false);
    inOrder(run[0].out, "signed in as alice", "contact bob online");
    inOrder(run[1].out, "signed in as bob", "contact alice offline", "contact alice online");
  }

  @Test
  public void messageIsReceivedAndItsSenderSeesItDeliveredAndRead() throws Exception {
    Run[] run = made(false);
    inOrder(run[1].out, "message received: Hello bob");
    inOrder(run[0].out, "message Hello bob: delivered", "message Hello bob: read");
  }

  @Test
  public void callIsAnsweredAndHungUpCarryingTheJavaSoundBackendsAudioBothWays() throws Exception {
    Run[] run = made(false);
    inOrder(run[0].out, "line line1 calling", "line line1 connected", "line line1 ended", "line line1 idle");
    inOrder(run[1].out, "line line1 ringing", "line line1 connected", "line line1 ended", "line line1 idle");
    assertEquals(440, hz(file("bob", "wav")), 20);
    assertEquals(1000, hz(speaker, 8000), 40);
  }

  @Test
  public void iosCallCarriesTheNativeLayersToneBothWays() throws Exception {
    made(true);
    assertEquals(1000, hz(file("carol", "wav")), 40);
    assertEquals(440, hz(file("dave", "wav")), 20);
  }

  @Test
  public void callKitHearsOfTheCallsAndItsUserAnswers() throws Exception {
    made(true);
    inOrder(events("carol"), "outgoing", "connected", "held", "resumed", "ended");
    inOrder(events("dave"), "incoming", "connected", "ended");
  }

  @Test
  public void pbxModeIsServedItsCommandsOverItsJsonWebSocket() throws Exception {
    Run[] run = made(true);
    inOrder(run[0].out, "signed in as carol", "contact dave online");
    inOrder(run[0].out, "message Hello dave: delivered", "message Hello dave: read");
    inOrder(run[1].out, "message received: Hello dave");
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    Run r = new Run(Collections.<String>emptyList(), "alice", "wrong");
    assertEquals(1, r.exit());
    assertTrue(r.out.toString(), r.has("sign-in refused: Forbidden"));
  }

  /** The frequency of most loud 100 ms stretches of 16-bit PCM (their median by zero crossings), 0 with none. */
  static int hz(byte[] pcm, int rate) {
    List<Integer> found = new ArrayList<Integer>();
    for (int i = 0, n = rate / 10; i + 2 * n <= pcm.length; i += 2 * n) {
      int peak = 0, crossings = 0;
      for (int k = 0, last = 0; k < n; k++) {
        int s = (short) ((pcm[i + 2 * k] & 0xFF) | pcm[i + 2 * k + 1] << 8);
        peak = Math.max(peak, Math.abs(s));
        crossings += k > 0 && (s < 0) != (last < 0) ? 1 : 0;
        last = s;
      }
      if (peak > 1000)
        found.add(crossings * 5);
    }
    Collections.sort(found);
    return found.isEmpty() ? 0 : found.get(found.size() / 2);
  }

  static int hz(File wav) throws Exception {
    try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
      return hz(in.readAllBytes(), (int) in.getFormat().getSampleRate());
    }
  }
}
