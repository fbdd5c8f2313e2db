package smile.cti.client.example;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import smile.cti.client.ClientConnector;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactEventListener;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

/**
 * The client library's example: an app's part and no more. It signs in to the server and prints
 * what comes back: its contacts' presence, the messages it gets (which it reads), how its own
 * message fares and its lines' states. Given a callee, one of its contacts, it sends them a
 * message, calls them and hangs up after the seconds given (5 by default); without one it waits
 * for a call, has the library answer it and ends when the call does; on iOS the phone's user
 * answers, through CallKit. Run plainly, the calls use the javax.sound backend; with -Dos.name=iOS
 * and the native layer on -Djava.library.path, the iOS AudioDevice and CallKitAdapter. The
 * service's mode is "ivie", or -Dcti.mode (e.g. "pbx").
 * <pre>
 * Example SERVER LOGIN PASSWORD [CALLEE [SECONDS]]
 * </pre>
 */
public class Example implements ClientEventListener, SessionEventListener, LineEventListener, ContactEventListener {

	private static final String[] STATES = {"idle", "calling", "ringing", "connected", "held", "conference", "error", "muted", "ended", "resumed"};

	private final ClientConnector client;
	private final CountDownLatch callEnded = new CountDownLatch(1);
	private long hangUpAfter = -1;
	private boolean inCall;

	private Example(ClientConnector client) {
		this.client = client;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: Example SERVER LOGIN PASSWORD [CALLEE [SECONDS]]");
			System.exit(2);
		}
		ClientConnector client = ClientConnector.getInstance("Example", System.getProperty("cti.mode", "ivie"));
		Example example = new Example(client);
		client.setServerAddress(args[0]);
		client.setClientEventListener(example);
		try {
			client.signIn(args[1], args[2].toCharArray(), null, false);
		} catch (Exception e) {
			System.out.println("sign-in refused: " + e.getMessage());
			System.exit(1);
		}
		System.out.println("signed in as " + client.getUserInfo().getName());
		for (LineInfo line : client.getLines())
			line.addLineEventListener(example);
		client.setProperties(Collections.singletonMap("Auto answer", args.length == 3 && !System.getProperty("os.name").toLowerCase().contains("ios")));
		ContactInfo callee = null;
		for (ContactInfo contact : client.getContacts()) {
			example.stateChanged(contact);
			contact.addListener(example);
			if (args.length > 3 && args[3].equals(contact.getName()))
				callee = contact;
		}
		if (args.length > 3) {
			if (callee == null) {
				System.out.println(args[3] + " is not a contact");
				System.exit(1);
			}
			SessionInfo chat = client.getSession(callee);
			chat.addSessionEventListener(example);
			client.sendMessage("Hello " + callee.getName(), chat);
			example.hangUpAfter = 1000L * (args.length > 4 ? Integer.parseInt(args[4]) : 5);
			client.makeCall(callee);
		}
		example.callEnded.await();
		// the call's SIP side ends after its line, when PhoneManager looks again (each second)
		Thread.sleep(2000);
		client.onExit(false);
		System.exit(0);
	}

	public void stateChanged(final LineInfo line) {
		int state = line.getState();
		System.out.println("line " + line.getName() + " " + (state < STATES.length ? STATES[state] : "state " + state) + " " + line.getConnectedNumber());
		if (state == 3 && hangUpAfter >= 0) {
			final long after = hangUpAfter;
			hangUpAfter = -1;
			new Thread() {
				public void run() {
					try {
						Thread.sleep(after);
					} catch (InterruptedException e) {
					}
					client.dropCall(line);
				}
			}.start();
		} else if (state == 0 && inCall) {
			callEnded.countDown();
		}
		inCall = state != 0;
	}

	public void stateChanged(ContactInfo contact) {
		System.out.println("contact " + contact.getName() + " " + (contact.getState() > 0 ? "online" : "offline"));
	}

	/** Prints a message from another and reads it a moment later, as its user would. */
	public void messageReceived(MessageInfo message, final SessionInfo session) {
		if (message.getSenderId().equals(client.getUserId()))
			return;
		System.out.println("message received: " + message.getContent());
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				client.sendRead(session);
			}
		}.start();
	}

	public void messageUpdated(MessageInfo message, SessionInfo session) {
		int status = message.getStatus();
		System.out.println("message " + message.getContent() + ": " + (status == MessageInfo.MESSAGE_OUTGOING_NEW ? "delivered" : status == MessageInfo.MESSAGE_OUTGOING_READ ? "read" : "status " + status));
	}

	public void initError(String error) {
		System.out.println("error: " + error);
	}

	public void contactAdded(ContactInfo contact) {}
	public void contactStatusChanged(ContactInfo contact) {}
	public void imageLoaded(ContactInfo contact) {}
	public void dataChanged(ContactInfo contact) {}
	public void statusChanged(ContactInfo contact) {}
	public void contactRemoved(ContactInfo contact) {}
	public void sessionCreated(SessionInfo session) {}
	public void sessionUpdated(SessionInfo session) {}
	public void sessionDeleted(SessionInfo session) {}
	public void groupAdded(ContactGroup group) {}
	public void groupRemoved(ContactGroup group) {}
	public void initOk() {}
	public void stateChanged(int state) {}
	public void messageQueueUpdated(MessageInfo message) {}
	public void messageDeleted(MessageInfo message, SessionInfo session) {}
	public void dataLoaded(int type) {}
	public void assistantStateChanged(int state) {}
	public void commandReceived(String command, Map params) {}
	public void contactImageChanged(ContactInfo contact) {}
	public void fileLoaded(FileInfo file) {}
	public ContactInfo findContact(String contactid) { return null; }
	public void sessionEvent(int type, SessionInfo session) {}
	public void messagesLoaded(List<MessageInfo> messages, SessionInfo session) {}
	public void messageRemoved(MessageInfo message, SessionInfo session) {}
}
