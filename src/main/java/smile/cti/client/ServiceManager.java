/*
 * Connects the application to a communication server and keeps a local cache of the user's
 * profile, contacts and sessions with their messages. A client connector receives callbacks, a
 * server connector carries commands and call control, and a file loader moves files and a few
 * pre-login requests. Sign-in registers, loads everything once through initOnline, or starts
 * offline from serialized files. Those files can be encrypted with a key kept in a key store.
 * Server pushes enter through processCommand and go to handlers that merge data into the shared
 * maps, notify the client and schedule saves. Timers group saves, retry unsent messages, apply
 * address books and upload the log. setServerConnector must be called before signing in.
 */
package smile.cti.client;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;

import com.smile.telephony.AudioConverter;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import net.calrora.client.ios.CallKitAdapter;
import org.json.smile.JSONObject;
import smile.cti.phone.Line;
import smile.cti.phone.LinePane;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Declared abstract, so it is used only through a subclass. Nearly all state lives in the maps and
 * flags below and is read and changed from several threads started in this class.
 */
public abstract class ServiceManager
{
	/**
	 * Resource name for the owner's avatar. putContactImage and updatePersonalInfo upload under
	 * it, and loadAvatar asks for other users' avatars with it as a prefix.
	 */
	public static final String NAME_AVATAR = "$AVATAR$";

	/**
	 * Formats and parses HH:mm times of day for the autoanswer window and its daily timers.
	 */
	public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("MM.dd HH.mm.ss");
	/**
	 * Keys of the local properties map. Many of the same strings are also written literally in the
	 * methods below, so changing a constant's value does not change those uses.
	 */
	public final static String ALWAYS_ONLINE = "alwaysonline";
	public final static String VIDEO_CALL = "videocall";
	public final static String UNLOCK_SCREEN = "unlockscreen";
	public final static String SHOW_STATUS = "showstatus";
	public final static String ENTER_KEY = "enterkey";
	public final static String OUTGOING_MESS_NOTIFY = "outgoingmessnotify";
	public final static String INCLUSION_WINDOWS = "inclusionwindows";
	public final static String SYSTEM_NOTIFY = "systemnotify";
	public final static String POPUP_WINDOWS = "popupwindows";
	public final static String WIFI_POLICY = "wifipolicy";
	public final static String EXPORT_CONTACTS = "exportContacts";
	public final static String SHOW_AVATAR = "showavatar";
	public final static String CONNECT_TO_M1 = "connecttom1";
	public final static String NEARBY_USERS_LIST = "nearbyUsersList";
	public final static String SHOW_M1_TOOLBAR = "showm1toolbar";
	public final static String ENCRYPT_DATA = "encrypt_data";
	public final static String LOCAL_COPY = "localcopy";
	public final static String NO_LOCAL_COPY = "nolocalcopy";
	public final static String POLICY_URL = "policy_url";
	public final static String LIVETV_CAMERA = "livetvcamera";
	public final static String SERVICE_TRUNK_NAME = "serviceTrunkName";
	public final static String SHARE_DOCS = "sharedocs";
	public final static String AUTOLOAD_MEDIA = "autoloadmedia";
	public final static String SAVE_MEDIA_IN_CLOUD = "savemadiaincloud";
	public final static String SAVE_TO_GALLERY = "savetogallery";
	public final static String SEND_DELIVERY_REPORT = "senddeliveryreport";
	public final static String PREVIEW = "preview";
	public final static String APPLICATION_MODE = "application_mode";
	public final static String TERMINAL_TYPE = "terminalType";
	public final static String GCM = "gcm";
	public final static String APNS = "apns";
	public final static String APNS_DEV = "apns_dev";
	public final static String APNS_VOIP = "apns_voip";
	public final static String APNS_VOIP_DEV = "apns_voip_dev";
	/**
	 * Threshold checked against ResourceStore.LOG_FILE.length() in toLog. Above it, a log upload
	 * is scheduled.
	 */
	public final static int LOG_SIZE = 2500;

	/**
	 * Server command names. Most methods below pass these names as literals rather than through
	 * the constants.
	 */
	public final static String METHOD_GET_PROFILE = "getProfile";
	public final static String METHOD_SET_USERINFO = "setUserInfo";
	public final static String METHOD_IMAGE_CHANGED = "imageChanged";
	public final static String METHOD_EXPORT_CONTACTS = "exportContacts";
	public final static String METHOD_IMPORT_CONTACTS = "importContacts";

	public final static String METHOD_SET_USER_PROPERTIES = "setUserProperties";
	public final static String METHOD_GET_USER_PROPERTIES = "getUserProperties";
	public final static String METHOD_SET_STATE = "setState";
	public final static String METHOD_GET_CHANNEL_STATE = "getChannelState";
	public final static String METHOD_INVITE_CONTACT = "inviteContact";

	public final static String METHOD_GET_CONTACTS = "getContacts";
	public final static String METHOD_SET_PASSWORD = "setUserPassword";
	public final static String METHOD_GET_USERINFO = "getUserInfo";
	public final static String METHOD_FIND_CONTACT = "findContact";

	public final static String METHOD_GET_GROUPS = "getGroups";
	public final static String METHOD_CREATE_GROUP = "createGroup";
	public final static String METHOD_DELETE_GROUP = "deleteGroup";
	public final static String METHOD_UPDATE_GROUP = "updateGroup";

	public final static String METHOD_GET_SESSIONS = "getSessions";
	public final static String METHOD_GET_SESSION = "getSession";
	public final static String METHOD_CREATE_SESSION = "createSession";
	public final static String METHOD_OPEN_SESSION = "openSession";
	public final static String METHOD_CLOSE_SESSION = "closeSession";
	public final static String METHOD_UPDATE_SESSION = "updateSession";

	public final static String METHOD_GET_CHAT_REQUEST = "getChatRequest";
	public final static String METHOD_ACCEPT_CHAT_REQUEST = "acceptChatRequest";
	public final static String METHOD_ACCEPT_TASK = "acceptTask";
	public final static String METHOD_SESSION_UPDATED = "sessionUpdated";
	public final static String METHOD_SESSION_DELETED = "sessionDeleted";
	public final static String METHOD_STATE_CHANGED = "stateChanged";

	public final static String METHOD_CREATE_CONTACT = "createContact";
	public final static String METHOD_UPDATE_CONTACT = "updateContact";
	public final static String METHOD_DELETE_CONTACT = "deleteContact";
	public final static String METHOD_GET_CONTACT = "getContact";
	public final static String METHOD_MERGE_CONTACTS = "mergeContacts";
	public final static String METHOD_REGISTRATION_REQUEST = "registrationRequest";
	public final static String METHOD_REGISTRATION_COMPLETE = "registrationComplete";
	public final static String METHOD_CONTACT_DELETED = "contactDeleted";
	public final static String METHOD_CONTACT_CREATED = "contactCreated";
	public final static String METHOD_CONTACT_UPDATED = "contactUpdated";
	public final static String METHOD_CONTACT_ACCEPTED = "contactAccepted";
	public final static String METHOD_CONTACT_REJECTED = "contactRejected";
	public final static String METHOD_CONTACT_REQUESTED = "contactRequested";
	public final static String METHOD_UPDATE_CONTACT_STATUS = "updateContactStatus";
	public final static String METHOD_UPDATE_CONTACT_INFO = "updateContactInfo";
	public final static String METHOD_CONTACT_ACCEPT = "contactAccept";
	public final static String METHOD_CONTACT_REJECT = "contactReject";
	public final static String METHOD_CONTACT_REQUEST = "contactRequest";
	public final static String METHOD_DELETE_MESSAGE = "deleteMessage";
	public final static String METHOD_DELETE_MESSAGES = "deleteMessages";
	public final static String METHOD_MESSAGE_DELETED = "messageDeleted";
	public final static String METHOD_DELETE_RECORD = "deleteRecord";
	public final static String METHOD_DELETE_FILE = "deleteFile";
	public final static String METHOD_DELETE_FILES = "deleteFiles";

	public final static String METHOD_GET_CONFERENCE_CALLS = "getConferenceCalls";
	public final static String METHOD_CONFERENCE_CREATED = "conferenceCreated";
	public final static String METHOD_CONFERENCE_UPDATED = "conferenceUpdated";
	public final static String METHOD_CONFERENCE_DELETED = "conferenceDeleted";
	public final static String METHOD_CONFERENCE_UPDATE_REQUEST = "conferenceUpdateRequest";

	public final static String METHOD_GET_EVENTS = "getEvents";
	public final static String METHOD_UPDATE_MESSAGE = "updateMessage";
	public final static String METHOD_MESSAGE_SHOWN = "messageShown";
	public final static String METHOD_MESSAGE_UPDATED = "messageUpdated";
	public final static String METHOD_MARK_MESSAGES = "markMessages";
	public final static String METHOD_GET_FILES = "getFiles";
	public final static String METHOD_GET_MESSAGE = "getMessage";
	public final static String METHOD_GET_MESSAGE_STATUS = "getMessageStatus";
	public final static String METHOD_GET_MESSAGES = "getMessages";
	public final static String METHOD_REMOVE_MESSAGES = "removeMessages";
	public final static String METHOD_MESSAGE_DELIVERED = "messageDelivered";
	public final static String METHOD_MESSAGE_READ = "messageRead";
	public final static String METHOD_MESSAGE_TYPED = "messageTyped";
	/**
	 * The trailing underscore is part of the name. sendMessage_ sends its indication under exactly
	 * this string.
	 */
	public final static String METHOD_SEND_MESSAGE = "sendMessage_";
	public final static String METHOD_ADD_USER_CONTACT = "addUserContact";
	public final static String METHOD_REMOVE_USER_CONTACT = "removeUserContact";
	public final static String METHOD_UPDATE_USER_CONTACT = "updateUserContact";
	public final static String METHOD_DEVICE_INFO = "deviceInfo";
	public final static String METHOD_SET_DEVICE_TOKEN = "setDeviceToken";
	public final static String METHOD_GET_DEVICES = "getDevices";
	public final static String METHOD_CHECK_UPDATES = "checkUpdates";
	public final static String METHOD_LOAD_OBJECTS = "loadObjects";

	public final static String METHOD_CALL_REPORT = "callReport";
	public final static String METHOD_MICROPHONE_STATE = "microphoneState";
	public final static String METHOD_SPEAKER_STATE = "speakerState";
	public final static String METHOD_SET_RECORDING_STATE = "setRecordingState";
	public final static String METHOD_VOICE_RECORDING = "voiceRecording";
	public final static String METHOD_GET_CALLS = "getCalls";
	public final static String METHOD_DELETE_CALL_HISTORY = "deleteCallHistory";

	public final static String METHOD_CUSTOM_EXTENSION = "customExtension";
	public final static String METHOD_BILLING_EXTENSION = "billingExtension";

	public final static String VMAIL_GREETING = "$voicemail_greeting$.wav";
	public final static int ONE_YEAR = 1;
	public final static int ONE_MONTH = 2;
	public final static int ONE_WEEK = 3;
	public final static int ONE_DAY = 4;

	/**
	 * Event codes for messages and calls.
	 */
	public static final int EVENT_MESSAGE_INCOMING_NEW = 1;
	public static final int EVENT_MESSAGE_INCOMING = 2;
	public static final int EVENT_MESSAGE_OUTGOING_NEW = 3;
	public static final int EVENT_MESSAGE_OUTGOING = 4;
	public static final int EVENT_CALL_INCOMING = 5;
	public static final int EVENT_CALL_OUTGOING = 6;
	public static final int EVENT_VIDEOCALL_INCOMING = 7;
	public static final int EVENT_VIDEOCALL_OUTGOING = 8;
	public static final int EVENT_CONFERENCE_CALL = 9;
	public static final int EVENT_CONFERENCE_CHAT = 10;
	/**
	 * These three reuse the values 1 to 3 and form a separate set. They are sent and read as the
	 * event field of conferenceUpdated, not as message events.
	 */
	public static final int EVENT_CONFERENCE_ADD = 1;
	public static final int EVENT_CONFERENCE_REMOVE = 2;
	public static final int EVENT_CONFERENCE_DROPPED = 3;
	public static final int EVENT_CALL_MISSED_NEW = 12;
	public static final int EVENT_CALL_INCOMING_MISSED = 13;
	public static final int EVENT_CALL_OUTGOING_MISSED = 14;
	public static final int EVENT_SUBSCRIPTION_REQUEST = 15;
	public static final int EVENT_SUBSCRIPTION_ACCEPT = 16;
	public static final int EVENT_SUBSCRIPTION_REJECT = 17;
	public static final int EVENT_INVITATION = 18;
	public static final int EVENT_INVITATION_ACCEPT = 19;
	public static final int EVENT_INVITATION_REJECT = 20;
	public static final int EVENT_LOG_ON = 21;
	public static final int EVENT_LOG_OFF = 22;

	/**
	 * Set when an online start failed for a reason other than Forbidden, so the next connectionSet
	 * runs initOnline. connectionLost and initOnline clear it.
	 */
	private boolean startingOnline;

	/**
	 * Assigned by setServerConnector and null before that. Almost every call, media and
	 * registration method dereferences it.
	 */
	protected ServerConnector server;
	/**
	 * Carries uploads, downloads and the requests that must work before registration.
	 */
	protected FileLoader fileLoader;
	protected ClientConnector client;
	/**
	 * Set only on platforms whose os.name contains ios. createLinePane attaches it to each new
	 * line.
	 */
	private LineEventListener lineEventListener;

	/**
	 * A Vector, so single add and get calls are synchronized. Loops over it by index are not.
	 */
	private List<LineInfo> lines;

	/**
	 * True between connectionSet and connectionLost. sendCommand and sendIndication refuse to work
	 * while it is false.
	 */
	private boolean online;
	/**
	 * True once initOnline has completed, and cleared by signOut. connectionSet uses it to choose
	 * between a catch-up and a full start.
	 */
	private boolean startedOnline;

	/**
	 * Login of the user signed in locally. Non-null means a sign-out is needed before another user
	 * signs in.
	 */
	private String userlogin;

	/**
	 * Keyed by contact id and also by local address-book id, so one ContactInfo may appear under
	 * two keys.
	 */
	private Map<String, ContactInfo> contacts;
	/**
	 * Index from user id, number and phone numbers, raw and normalized, to contacts. It is null
	 * until loadObjects runs, and that null doubles as the not-loaded flag checked by
	 * userRegistered, signIn and initOffline.
	 */
	private Map<String, ContactInfo> numbers;
	/**
	 * Keyed by session id. Temporary sessions built for calls or drafts are not put here.
	 */
	private Map<String, SessionInfo> sessions;

	/**
	 * Maps an autoanswer property key to its scheduled daily MyTimerTask, so rescheduling can
	 * cancel the old one.
	 */
	private Map timerTasks;
	/**
	 * Persisted in properties.ser under homedir. It holds credentials, settings, the last save
	 * timestamp and the clock delta.
	 */
	private Map localProperties;
	/**
	 * The service section of the loadObjects reply.
	 */
	private Map serviceProperties;
	/**
	 * Maps the path of an encrypted file to its decrypted copy in the temp directory. An entry is
	 * dropped whenever that file is rewritten or downloaded again.
	 */
	private Map<String, File> tmpFiles;

	/**
	 * The .ucc directory in the user's home. properties.ser lives here, shared by all accounts.
	 */
	private File homedir;
	/**
	 * Per-account directory under homedir, set by setUserDir. objects.ser, the .k key store and
	 * one message file per session id live here.
	 */
	private File filedir;

	/**
	 * Server time of the last save. It is sent as since so the server returns only newer data.
	 */
	private long lastSavedTime;
	/**
	 * The previous lastSavedTime, restored when a save fails.
	 */
	private long lastSavedTimeBak;
	/**
	 * Local clock minus server clock, in milliseconds.
	 */
	private long deltaTime;
	/**
	 * True after cached objects were read from disk. getMessages(SessionInfo) then skips its
	 * background page fetch.
	 */
	private boolean localstored;
	private ContactInfo myInfo;

	/**
	 * Holds the AES key used for local files. It is null when encryption is off or not yet
	 * unlocked.
	 */
	private KeyStore keyStore;
	/**
	 * These three tasks are non-null while a run is pending. A new request is ignored until the
	 * pending one has run.
	 */
	private TimerTask saveTask;
	private TimerTask unsentTask;
	private TimerTask logTask;
	/**
	 * The pending address-book task, or null.
	 */
	private UploadContactsTask ucTask;
	/**
	 * Chooses local device conferencing over server conference indications when dropping parties
	 * and handling state changes.
	 */
	protected boolean localConfmode;

	/**
	 * Provider list from the loadObjects reply, returned by getProviders.
	 */
	private List providers;

	/**
	 * Page size for loading older messages and for findMessages.
	 */
	private int messagesByRequest = 15;

	/**
	 * The last results of getActivitySubjects and getTags.
	 */
	private List subjects;

	private List tags;

	/**
	 * server stays null until setServerConnector and numbers until loadObjects, so a new instance
	 * can't sign in or look up contacts yet.
	 */
	public ServiceManager(ClientConnector client)
	{
		this.client = client;

		lines = new Vector<LineInfo>();

		timerTasks = new HashMap();
		localProperties = new HashMap();
		serviceProperties = new HashMap();

		fileLoader = new FileLoader(this, 1);
		homedir = new File(System.getProperty("user.home") + "/.ucc");
		// mkdir creates only the last level. The home directory itself must exist.
		if (!homedir.exists()) homedir.mkdir();
		contacts = new HashMap<String, ContactInfo>();
		sessions = new HashMap<String, SessionInfo>();
		tmpFiles = new HashMap<String, File>();

		String os = System.getProperty("os.name").toLowerCase();

		// On platforms whose os.name contains ios, a platform adapter becomes the line event
		// listener. Elsewhere lines get none.
		if (os.indexOf("ios") != -1)
		{
			lineEventListener = new CallKitAdapter(this);
		}

		toLog(this+" created");
	}

	protected void setServerAddress(String address)
	{
		// Only the file loader gets the address. The signaling connection is configured through
		// the connector.
		fileLoader.setServer(address, null);
	}

	protected void setServerConnector(ServerConnector connector)
	{
		// The connector is set before loading properties, because loadProperties runs property
		// actions that call server.setAutoanswerMode.
		server = connector;
		loadProperties();
	}

	protected void applicationStateChanged(boolean active)
	{
		// When the application becomes active, lines on hold are marked resumed locally. No resume
		// command is sent to the server.
		if (active)
		{
			for (int i = 0; i < lines.size(); i++)
			{
				LineInfo line = lines.get(i);

				if (line.getState() == Line.HOLD)
				{
					line.setState(Line.RESUMED);
				}
			}
		}
	}

	protected void networkConnectionChanged()
	{
		// Reconnection is skipped while any line is active.
		if (!hasActiveCalls()) reconnect();
	}

	protected File getHomeDir()
	{
		return homedir;
	}

	private void setUserDir(String userlogin, String server)
	{
		// The host part is taken from the first argument up to the first colon. For example,
		// host:5060 gives host, and filedir becomes homedir/host/<second argument>.
		String hostname;
		int pos = userlogin.indexOf(':');
		if (pos != -1) hostname = userlogin.substring(0, pos);
		else hostname = userlogin;

		filedir = new File(homedir, hostname + "/" + server);
		if (!filedir.exists()) filedir.mkdirs();
	}

	public void userRegistered(String pin)
	{
		// numbers is null until the cache is loaded, so a repeated registration does not reload.
		// With encryption on, a null pin makes loadObjects return without loading.
		if (numbers == null) loadObjects((pin != null) ? pin.toCharArray() : null);
	}

	// Loads the locally cached profile, contacts and sessions; on failure the cache is reset.
	private void loadObjects(char[] pin)
	{
		File file = new File(filedir, "objects.ser");
		String algorithm = (String)localProperties.get(ENCRYPT_DATA);

		toLog(this+": loadObjects alg="+algorithm+" pass="+pin+" size="+file.length()+" local="+localProperties.get(LOCAL_COPY));

		try
		{
			// With encryption configured, nothing can be read before the key store is opened with
			// the pin. Without a pin the method returns and numbers stays null, so a later call
			// with a pin can still load.
			if (algorithm != null)
			{
				if (pin == null) return;
				loadKeyStore(pin);
			}

			// With local copies disabled, the cache starts empty and no file is read. numbers
			// becomes non-null, so the data counts as loaded.
			if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY)))
			{
				contacts = new HashMap<String, ContactInfo>();
				sessions = new HashMap<String, SessionInfo>();
				numbers = new HashMap<String, ContactInfo>();
				lastSavedTime = 0;
				return;
			}
			// A missing or unreadable objects.ser throws here, and the catch block below resets
			// the cache.
			Map objects = (Map)loadObject(file, algorithm);

			myInfo = (ContactInfo)objects.get("profile");
			contacts = (Map<String,ContactInfo>)objects.get("contacts");
			sessions = (Map<String,SessionInfo>)objects.get("sessions");

			// Both entries are optional. saveObjects_ adds the timestamp only with savesessions
			// true (from onExit) and never writes delta into this map, so deltaTime normally comes
			// from the properties file.
			Number tm = (Number)objects.remove("timestamp");
			if (tm != null) lastSavedTime = tm.longValue();
			Number delta = (Number)objects.remove("delta");
			if (delta != null) deltaTime = delta.longValue();
			// The numbers index is rebuilt before anything uses it. The notify below wakes
			// getSessionByPhoneNumber, which waits on this object while the profile is missing.
			buildNumbersTable();
			synchronized (this)
			{
				notify();
			}
			toLog(this+": loadObjects: timestamp="+lastSavedTime+" deltaTime="+deltaTime+" t="+tm);

			// Sessions are visited in natural sort order. For each one, loadMessages in add mode
			// takes up to 20 of the newest stored messages plus older unread ones from disk, with
			// no server request.
			List sortedSessions = getSorted(sessions.values());

			for (int i = 0; i < sortedSessions.size(); i++)
			{
				SessionInfo session = (SessionInfo)sortedSessions.get(i);
				loadMessages(session, 20, true, 0L);

				String sessionId = session.getSessionId();
				if (sessionId != null)
				{
					// Session avatars are cached in the client's avatars directory under the
					// session id. Only non-empty files are attached.
					File f = new File(client.getAvatarsDir(), sessionId);

					if (f.exists() && f.length() > 0) session.setImageFile(f);
				}
			}

			Iterator it = contacts.values().iterator();
			while (it.hasNext())
			{
				ContactInfo ci = (ContactInfo)it.next();

				// Contact avatars are cached under getImageId(), the same name that loadAvatar and
				// setAvatar use.
				File f = new File(client.getAvatarsDir(), ci.getImageId());
				if (f.exists() && f.length() > 0) ci.setImageFile(f);
			}
			// Makes getMessages(SessionInfo) skip its background fetch of older pages.
			localstored = true;

			toLog("loadSessions sessions="+sortedSessions.size());
		}
		catch(Throwable t)
		{
			// Any Throwable lands here, including a ClassCastException from a file with other
			// contents or a cipher error. All cache files are deleted, the key store is reopened
			// with the pin, and the in-memory state and the saved timestamp and delta are cleared.
			toLog(this+": loadObjects: "+t);
			resetCache(pin);

			contacts = new HashMap<String, ContactInfo>();
			sessions = new HashMap<String, SessionInfo>();
			numbers = new HashMap<String, ContactInfo>();
			lastSavedTime = 0;
			deltaTime = 0;
			localProperties.remove("timestamp");
			localProperties.remove("delta");
			saveProperties();
		}
	}

	private void resetCache(char[] pin)
	{
		// deleteCache also removes filedir/.k, so loadKeyStore below finds no file and creates a
		// store with a fresh key. With a null pin, keyStore stays null.
		deleteCache();
		keyStore = null;
		if (pin != null) try
		{
			loadKeyStore(pin);
		}
		catch(Exception e)
		{
			toLog("loadKeyStore - "+e);
			e.printStackTrace();
		}
	}

	private void buildNumbersTable()
	{
		// Builds a new map instead of clearing the old one, then indexes every contact through
		// setNumbers.
		numbers = new HashMap<String, ContactInfo>();
		Iterator it = contacts.values().iterator();
		while (it.hasNext()) setNumbers((ContactInfo)it.next());
	}

	private void setNumbers(ContactInfo info)
	{
		// A key already present is overwritten, so when two contacts share a number, the one
		// indexed last wins. getPhoneNumbers() must not return null.
		String userID = info.getUserID();
		if (userID != null) numbers.put(userID, info);
		String number = info.getNumber();
		if (number != null && !number.equals(userID)) numbers.put(number, info);

		// Normalized forms are added only when the client knows a country code.
		String countryCode = client.getCountryCode();

		List phoneNumbers = info.getPhoneNumbers();
		for (int i = 0; i < phoneNumbers.size(); i++)
		{
			String pn = (String)phoneNumbers.get(i);
			numbers.put(pn, info);
			if (countryCode != null) numbers.put(Utils.normalizePhoneNumber(pn, countryCode), info);
		}
	}

	private void removeNumbers(ContactInfo info)
	{
		// Removes the user id key and each phone-number key, raw and normalized, whichever contact
		// those keys point to now.
		numbers.remove(info.getUserID());
		String countryCode = client.getCountryCode();

		List phoneNumbers = info.getPhoneNumbers();
		for (int i = 0; i < phoneNumbers.size(); i++)
		{
			String pn = (String)phoneNumbers.get(i);
			numbers.remove(pn);
			if (countryCode != null) numbers.remove(Utils.normalizePhoneNumber(pn, countryCode));
		}
	}

	private void saveObjects()
	{
		// lastSavedTime moves to the current server time at once, but the write happens about 3 s
		// later. The backup lets saveObjects_ roll back if the write fails.
		lastSavedTimeBak = lastSavedTime;
		lastSavedTime = getServerTime();

		// Calls made while a write is pending merge into that write, because saveTask stays
		// non-null until it finishes. Nothing is scheduled when local copies are disabled.
		if (saveTask == null && !Boolean.FALSE.equals(localProperties.get(LOCAL_COPY)))
		{
			saveTask = new TimerTask()
			{
				public void run()
				{
					// The timer task starts its own thread, so file writing and encryption do not
					// hold up the shared timer from Utils.getTimer().
					new Thread()
					{
						public void run()
						{
							saveObjects_(false);
							saveTask = null;
						}
					}.start();
				}
			};
			Utils.getTimer().schedule(saveTask, 3000);
		}
	}

	private void saveObjects_(boolean savesessions)
	{
		// savesessions only decides whether the timestamp goes into objects.ser. Profile, contacts
		// and sessions are always written, and the timestamp and delta also go to the properties
		// file.
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) return;

		Map objects = new HashMap();
		objects.put("profile", myInfo);
		objects.put("contacts", contacts);
		objects.put("sessions", sessions);
		if (savesessions) objects.put("timestamp", new Long(lastSavedTime));

		toLog("saveObjects timestamp="+lastSavedTime+" dir="+filedir);
		try
		{
			File file = new File(filedir, "objects.ser");
			// Uses the configured cipher transformation, or plain serialization when encryption is
			// off.
			saveObject(file, objects, (String)localProperties.get(ENCRYPT_DATA));

			toLog("saveObjects file size="+file.length());

			localProperties.put("timestamp", new Long(lastSavedTime));
			localProperties.put("delta", new Long(deltaTime));
			saveProperties();
		}
		catch(Exception e)
		{
			toLog("saveObjects: "+e);
			// On failure the timestamp rolls back, so the next catch-up asks for data since the
			// last save that succeeded.
			lastSavedTime = lastSavedTimeBak;
		}
	}

	private Iterator contactsIterator()
	{
		// Copies the map under its lock and iterates the copy, so callers may change the cache
		// during iteration without a ConcurrentModificationException. HashMap.clone is shallow, so
		// the ContactInfo objects are shared. The cast needs contacts to be a HashMap.
		synchronized(contacts)
		{
			return ((Map)((HashMap)contacts).clone()).values().iterator();
		}
	}

	private Iterator sessionsIterator()
	{
		// Same snapshot approach as contactsIterator, for sessions.
		synchronized(sessions)
		{
			return ((Map)((HashMap)sessions).clone()).values().iterator();
		}
	}

	private void saveAllMessages()
	{
		// Rewrites objects.ser, then each session's message file from memory, holding the sessions
		// lock for the whole loop. A session that fails is logged and the rest are still saved.
		saveObjects_(false);

		synchronized(sessions)
		{
			Iterator it = sessions.values().iterator();
			while (it.hasNext())
			{
				SessionInfo session = (SessionInfo)it.next();
				try
				{
					File file = new File(filedir, session.getSessionId());
					saveObject(file, session.getMessages(), (String)localProperties.get(ENCRYPT_DATA));
				}
				catch(Exception e)
				{
					toLog(session+" saveSessionMessages sessionid="+session.getSessionId()+" error="+e);
				}
			}
		}
	}

	private List loadSessionMessages(SessionInfo session)
	{
		// Returns null for an unsaved session, a missing file or a read failure, and callers treat
		// all three the same way.
		if (session.getSessionId() == null) return null;

		File file = new File(filedir, session.getSessionId());
		if (!file.exists()) return null;

		try
		{
			return (List)loadObject(file, (String)localProperties.get(ENCRYPT_DATA));
		}
		catch(Exception e)
		{
			toLog("loadSessionMessages: "+e);
			return null;
		}
	}

	// Merges the given messages into the stored copy of the session; status 8 removes a message.
	private void saveSessionMessages(SessionInfo session, List<MessageInfo> messages)
	{
		// Nothing is stored when local copies are off, the list is empty, or the session is not
		// registered in sessions, such as a temporary session built for a phone number.
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY)) || messages.isEmpty() || !sessions.containsKey(session.getSessionId())) return;

		// Locking the session serializes this read, merge and write with the other per-session
		// file methods, which lock it too.
		synchronized(session)
		{
			List stored = loadSessionMessages(session);
			// When no stored file exists, the whole in-memory list is written instead of only the
			// given messages.
			if (stored == null) stored = session.getMessages();
			else
			{
				for (int i = 0; i < messages.size(); i++)
				{
					MessageInfo message = messages.get(i);
					// Removal and replacement rely on MessageInfo.equals, so an incoming copy
					// replaces the stored entry it equals.
					if (message.getStatus() == MessageInfo.MESSAGE_DELETED) stored.remove(messages.get(i));
					else
					{
						int idx = stored.indexOf(message);
						if (idx == -1) stored.add(message);
						else stored.set(idx, message);
					}
				}
				try
				{
					// If the merged list cannot be sorted, the method returns without writing and
					// the old file stays as it was.
					Collections.sort(stored);
				}
				catch(Exception e)
				{
					return;
				}
			}
			try
			{
				File file = new File(filedir, session.getSessionId());
				saveObject(file, stored, (String)localProperties.get(ENCRYPT_DATA));
				toLog(session+" saveSessionMessages "+messages.size()+" stored="+stored.size());
			}
			catch(Exception e)
			{
				toLog(session+" saveSessionMessages sessionid="+session.getSessionId()+" error="+e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Delayed task that applies a device address book to the cache and, while online, exports it.
	 * uploadContacts schedules it with a 500 ms delay and may swap its list before it runs.
	 */
	class UploadContactsTask extends TimerTask
	{
		private Collection<ContactInfo> contactList;

		public void setContactList(Collection<ContactInfo> contactList)
		{
			this.contactList = contactList;
		}

		@Override
		public void run()
		{
			Collection<ContactInfo> contacts = null;

			// The list is applied only when no call is active and either the connection is up or
			// exporting is off. setContacts with sync true also drops entries missing from the
			// list.
			if (!hasActiveCalls() && (online || !Boolean.TRUE.equals(getProperty(EXPORT_CONTACTS))))
			{
				try
				{
					contacts = contactList;
					setContacts(contacts, true);
				}
				catch (Exception e)
				{
					// After a failure, contacts is null, so the comparison below differs and a new
					// upload is scheduled while online.
					ResourceStore.error("setContacts", e);
					contacts = null;
				}
			}

			// Clearing ucTask lets uploadContacts schedule a fresh task, because a TimerTask that
			// has run cannot be scheduled again.
			ucTask = null;
			// upload when the list could not be applied locally
			if (online && !contactList.equals(contacts)) uploadContacts(contactList);
		}
	}

  private void saveSessionMessage(SessionInfo sessionInfo, MessageInfo messageInfo) {
    // Stores one message and creates the file when none exists. Unlike saveSessionMessages, it
    // does not require a registered session and does not sort.
    if (Boolean.FALSE.equals(localProperties.get("localcopy")))
      return;
    synchronized (sessionInfo) {
      List messages = loadSessionMessages(sessionInfo);
      if (messages == null)
        messages = new Vector();
      int index = messages.indexOf(messageInfo);
      // A new message is appended at the end. When the message stored just before it is a
      // MenuInfo, that message loses its menu.
      if (index == -1) {
        messages.add(messageInfo);
        if (messages.size() > 1) {
          MessageInfo menu = (MessageInfo)messages.get(messages.size()-2);
          if (menu instanceof MenuInfo)
            ((MenuInfo)menu).removeMenu();
        }
      }
      else
        messages.set(index, messageInfo);
      try {
        File file = new File(filedir, sessionInfo.getSessionId());
        saveObject(file, messages, (String)localProperties.get("encrypt_data"));
      } catch (Exception ex) {
        toLog("saveSessionMessage: "+ex);
      }
    }
  }

  private void removeSessionMessages(SessionInfo sessionInfo, List<MessageInfo> remove) {
    // A null remove list clears the whole stored list. Otherwise each given message is removed by
    // equals. With no stored file, there is nothing to do.
    if (Boolean.FALSE.equals(localProperties.get("localcopy")))
      return;
    synchronized (sessionInfo) {
      List messages = loadSessionMessages(sessionInfo);
      if (messages == null)
        return;
      if (remove == null)
        messages.clear();
      else {
        for (int i=0; i<remove.size(); i++)
          messages.remove(remove.get(i));
      }
      try {
        File file = new File(filedir, sessionInfo.getSessionId());
        saveObject(file, messages, (String)localProperties.get("encrypt_data"));
      } catch (Exception ex) {
        toLog("removeSessionMessages: "+ex);
      }
    }
  }

  private void removeSessionMessage(SessionInfo sessionInfo, MessageInfo messageInfo) {
    // Removes the message from the stored file only. Callers remove it from the in-memory session
    // themselves.
    if (Boolean.FALSE.equals(localProperties.get("localcopy")))
      return;
    synchronized (sessionInfo) {
      List messages = loadSessionMessages(sessionInfo);
      if (messages == null)
        return;
      messages.remove(messageInfo);
      try {
        File file = new File(filedir, sessionInfo.getSessionId());
        saveObject(file, messages, (String)localProperties.get("encrypt_data"));
      } catch (Exception ex) {
        toLog("removeSessionMessage: "+ex);
      }
    }
  }

  private void removeAllMessages() {
    // Clears each session in memory and deletes its message file, under the sessions lock.
    // objects.ser is left as it is.
    synchronized (sessions) {
      Iterator<SessionInfo> it = sessions.values().iterator();
      while (it.hasNext()) {
        SessionInfo session = it.next();
        session.removeAllMessages();
        (new File(filedir, session.getSessionId())).delete();
      }
    }
  }

  public String getApplicationName() {return client.getApplicationName();}

  public void setSystemSoundsDir(String path) {server.setSystemSoundsDir(path);}

  public Map sendCommand(String loader, String command, Map params) throws Exception {
    // Goes through the file loader and has no online check, so signUp, findLogin, codeRequest and
    // resetPassword work before sign-in. loader names the service.
    return fileLoader.sendCommand(loader, command, params);
  }

  public Object sendCommand(String command, Map params) throws Exception {
    // Offline, this throws IllegalStateException with the message NotConnected, which several
    // callers catch or pass on.
    if (online)
      return server.sendCommand(command, params);
    else
      throw new IllegalStateException("NotConnected");
  }

  public void sendIndication(String command, Map params) throws Exception {
    // One-way version with the same offline rule.
    if (online)
      server.sendIndication(command, params);
    else
      throw new IllegalStateException("NotConnected");
  }

  protected void processCommand(String command, Map params) throws Exception {
    // Dispatches a pushed server event by name. Names with no handler go to client.commandReceived
    // unchanged, and command goes to the processCommand(Map) overload.
    if (command.equals("state"))
      processState(params);
    else if (command.equals("callinfo"))
      processCallInfo(params);
    else if (command.equals("events"))
      processEvents(params);
    else if (command.equals("message"))
      processMessage(params);
    else if (command.equals("command"))
      processCommand(params);
    else if (command.equals("delivery"))
      messageDelivered(params);
    else if (command.equals("read"))
      messageRead(params);
    else if (command.equals("typing") || command.equals("messageTyped"))
      messageTyped(params);
    else if (command.equals("conferenceStart"))
      processConferenceStart(params);
    else if (command.equals("conferenceStop"))
      processConferenceStop(params);
    else if (command.equals("conferenceUpdate"))
      processConferenceUpdate(params);
    else if (command.equals("terminate"))
      terminate(params);
    else if (command.equals("sessionUpdated"))
      sessionUpdated(params);
    else if (command.equals("sessionDeleted"))
      sessionDeleted(params);
    else if (command.equals("imageChanged"))
      imageChanged(params);
    else if (command.equals("messageUpdated"))
      messageUpdated(params);
    else if (command.equals("messageDeleted"))
      messageDeleted(params);
    else if (command.equals("contactRequested"))
      contactRequested(params);
    else if (command.equals("contactAccepted"))
      contactAccepted(params);
    else if (command.equals("contactRejected"))
      contactRejected(params);
    else if (command.equals("contactCreated"))
      contactCreated(params);
    else if (command.equals("contactUpdated"))
      contactUpdated(params);
    else if (command.equals("contactDeleted"))
      contactDeleted(params);
    else if (command.equals("voiceRecording"))
      setRecordingIndication(params);
    else if (command.equals("conferenceCreated"))
      conferenceCreated(params);
    else if (command.equals("conferenceDeleted"))
      conferenceDeleted(params);
    else if (command.equals("conferenceUpdated"))
      conferenceUpdated(params);
    else if (command.equals("conferenceUpdateRequest"))
      conferenceUpdateRequest(params);
    else
      client.commandReceived(command, params);
  }

  public LinePane createLinePane(String name) {
    // Each pane is a LineInfo registered in lines, where call and conference events later find it.
    LineInfo lineInfo = new LineInfo(name);
    lines.add(lineInfo);
    LineEventListener l = lineEventListener;
    if (l != null)
      lineInfo.addLineEventListener(l);
    return lineInfo;
  }

  public boolean getLocalConferenceMode() {return localConfmode;}

  protected List<LineInfo> getLines() {return lines;}

  public List<String> getLineNames() {
    // Names in the order the lines were created.
    List<String> names = new Vector();
    for (int i=0; i<lines.size(); i++)
      names.add(lines.get(i).getName());
    return names;
  }

  public LineInfo getLine(String name) {
    // Linear search by name, and name must not be null. Returns null when no line matches.
    for (int i=0; i<lines.size(); i++) {
      if (name.equals(lines.get(i).getName()))
        return lines.get(i);
    }
    return null;
  }

  /**
   * deltaTime is the local clock minus the server clock. For example, with deltaTime 2000, server
   * time 10000 maps to local 12000, and getServerTime returns local now minus 2000.
   */
  protected long getLocalTime(long serverTime) {return serverTime+deltaTime;}

  protected long getLocalTimeOffset() {return deltaTime;}

  protected long getServerTime() {return System.currentTimeMillis()-deltaTime;}

  public void connectionSet() {
    // online is set after server.connectionSet and before the steps below, because they send
    // commands.
    server.connectionSet();
    online = true;
    toLog("connectionSet lastSavedTime="+lastSavedTime+" startedOnline="+startedOnline
      +" startingOnline="+startingOnline);
    // After a completed start, only a catch-up is needed. Events since the last save are applied,
    // a save is scheduled and unsent messages are retried after 1 s. A failure forces a reconnect.
    if (startedOnline) {
      try {
        myInfo.setState(ContactInfo.STATE_ONLINE);
        client.stateChanged(1);
        client.connectionSet();
        processEvents(getEvents(lastSavedTime));
        saveObjects();
        setUnsentTask(1000);
      } catch (Exception ex) {
        toLog(ex);
        server.reconnect();
      }
    }
    else if (startingOnline) {
      // If an earlier start failed and set startingOnline, the full initialization runs now on its
      // own thread.
      new Thread() {
        public void run() {
          try {
            initOnline(false);
          } catch (Exception ex) {
            toLog("initOnline - "+ex);
          }
        }
      }.start();
    }
  }

  public void connectionLost() {
    // Clearing startingOnline means a later connectionSet does not restart initialization unless
    // signIn sets the flag again.
    online = false;
    startingOnline = false;
    if (myInfo != null)
      myInfo.setState(ContactInfo.STATE_OFFLINE);
    client.stateChanged(0);
    toLog("connectionLost");
  }

  /**
   * Null until a profile is known.
   */
  public String getUserId() {return myInfo!=null ? myInfo.getUserID() : null;}

  public ConnectionInfo getConnectionInfo() {return server.getConnectionInfo();}

  public void unregister() {
    server.unregister(true);
  }

  public void deleteUser(String deviceId) throws Exception {
    // The cache files go first; File.delete removes a directory only when it is empty. Local data
    // is removed before the server command, so it is gone even if that command fails. As in
    // terminate, only for this terminal or the whole user, not for another device's session.
    if (deviceId == null || deviceId.equals(client.getTerminalId())) {
      deleteCache();
      filedir.delete();
      (new File(homedir, "properties.ser")).delete();
    }
    Map params = new HashMap();
    if (deviceId != null)
      params.put("termid", deviceId);
    sendCommand("deleteUser", params);
  }

  private void deleteCache() {
    // Deletes files directly inside filedir and the client cache directory, including objects.ser
    // and the .k key store. Subdirectories that still contain files are not removed.
    int count = 0;
    File[] files = filedir.listFiles();
    if (files != null) {
      for (int i=0; i<files.length; i++) {
        if (files[i].delete())
          count++;
      }
    }
    files = client.getCacheDir().listFiles();
    if (files != null) {
      for (int i=0; i<files.length; i++) {
        if (files[i].delete())
          count++;
      }
    }
    toLog("delete "+count+" files");
  }

  public Map findLogin(String service, String login) throws Exception {
    // Asks the named service whether a login exists. It goes through the file loader, so it works
    // before sign-in.
    Map params = new HashMap();
    params.put("login", login);
    return sendCommand(service, "findLogin", params);
  }

  public Map signUp(String service, Map params) throws Exception {
    // A user who is still signed in is signed out first, with the soft unregister of
    // onExit(false).
    if (userlogin != null)
      signOut(false);
    // Example: params with code or callback finish a registration, while any other params request
    // a new one with terminal id, device info and language. The caller's map is changed in place.
    String command = (params.containsKey("code") || params.containsKey("callback"))
      ? "registrationComplete" : "registrationRequest";
    if (command.equals("registrationRequest")) {
      params.put("termid", client.getTerminalId());
      params.put("devinfo", client.getTerminalInfo());
      params.put("language", Locale.getDefault().getLanguage());
    }
    params.put("country", Locale.getDefault().getCountry());
    toLog("signUp method="+command+" params="+params);
    Map result = sendCommand(service, command, params);
    //save the terminal password when the server returns one
    String termpass = (String)result.remove("termpass");
    // A terminal password from the server is kept as a char[] in the properties file. Later
    // sign-ins use it with the terminal id as login.
    if (termpass != null) {
      localProperties.put("termpass", termpass.toCharArray());
      saveProperties();
    }
    Integer code = (Integer)result.get("code");
    // Only a reply with code 0 builds the profile from the reply.
    if (code != null && code.intValue() == 0)
      myInfo = new ContactInfo(result, true);
    toLog("signUp result="+result+" myInfo="+myInfo);
    return result;
  }

  public Map codeRequest(String service, Map params) throws Exception {
    return sendCommand(service, "codeRequest", params);
  }

  public Map resetPassword(String service, Map params) throws Exception {
    return sendCommand(service, "resetPassword", params);
  }

  /**
   * @return true if signed in or connecting
   * */
  public boolean signIn(String server) throws Exception {
    // Runs asynchronously when local data is not encrypted and synchronously otherwise. Both 2
    // (signed in) and 3 (connecting) count as true.
    return signIn(server, localProperties.get("encrypt_data")==null, false)>=2;
  }

  /**
   * @return 0-empty server or login, 1-empty password or not signed in, 2-signed in, 3-connecting
   * */
  public int signIn(String server, boolean async, boolean reconnect) throws Exception {
    // A registration already in progress returns 3 unless a reconnect is forced.
    if (this.server.isConnecting() && !reconnect)
      return 3;
    long time = this.server.getLastRegistrationTime();
    long now = System.currentTimeMillis();
    long lastreg = now - time;
    toLog("signIn online="+online+" startedOnline="+startedOnline+" lastreg="+lastreg
      +" lastRegistrationTime="+time+" async="+async+" forceReconnect="+reconnect);
    // Minimum age of the last registration before registering again: 3 s when forced, 10 min with
    // active calls, else 1 min. For example, online and registered 30 s ago with no calls: 30000 <
    // 60000, so 2 is returned without registering.
    long hold = reconnect ? 3000 : hasActiveCalls() ? 600000 : 60000;
    if (online && lastreg < hold)
      return 2;

    // A null argument falls back to the stored server. The parameter shadows the field, which is
    // reached as this.server.
    server = server==null ? (String)localProperties.get("server") : server;
    if (server == null)
      return 0;

    if (myInfo != null)
      myInfo.setState(ContactInfo.STATE_OFFLINE);
    this.server.clearLines();
    String login;
    // A stored terminal password takes precedence, with the terminal id as login. Otherwise the
    // stored login and password are used. A missing login returns 0 and a missing password returns
    // 1.
    char[] pass = (char[])localProperties.get("termpass");
    if (pass != null)
      login = client.getTerminalId();
    else {
      login = (String)localProperties.get("login");
      pass = (char[])localProperties.get("password");
    }

    if (login == null)
      return 0;

    if (pass == null)
      return 1;
    Boolean signout = (Boolean)localProperties.get("signout");
    toLog("signIn login="+login+" password="+(pass!=null?"***":null)
      +" signout="+signout);
    // onExit with full unregister stores a signout flag. The next call here removes it and returns
    // 1 without registering.
    if (signout != null) {
      localProperties.remove("signout");
      return 1;
    }

    // userlogin keeps the user's own login even when the terminal id is used to register.
    userlogin = (String)localProperties.get("login");
    if (userlogin == null)
      userlogin = login;
    String addr = server;
    setUserDir(addr, userlogin);
    // Without encryption, the cache can be used before any network work. The password is checked
    // against local data first, with Forbidden on mismatch, and then objects are loaded.
    if (numbers == null && localProperties.get("encrypt_data") == null) {
      if (!signIn(login, pass))
        throw new Exception("Forbidden");
      loadObjects(null);
    }
    String proxy = (String)localProperties.get("proxy");
    final char[] password = pass;
    // Asynchronous path: registration runs on a new thread and 3 is returned at once. Success runs
    // initOnline unless a start already completed. Failure falls back to a local password check
    // and an offline start, and errors reach the client through initError.
    if (async) {
      new Thread() {
        public void run() {
          // Returns without doing anything when the connector is already reconnecting.
          if (ServiceManager.this.server.isReconnecting())
            return;
          try {
            if (signIn(addr, login, password, proxy)) {
              if (!startedOnline)
                initOnline(false);
            }
            else if (!signIn(login, password))
              client.initError("Forbidden");
            else if (!initOffline(null))
              client.initError("CommunicationError");
          } catch (Exception ex) {
            toLog(ex);
            String reason = ex.getMessage();
            // Any error other than Forbidden before a first online start sets startingOnline, so
            // the next connectionSet completes initialization.
            if (!startedOnline && !"Forbidden".equals(reason))
              startingOnline = true;
            client.initError(reason);
          }
        }
      }.start();
      return 3;
    }
    else if (signIn(addr, login, pass, proxy)) {
      // Synchronous path after a successful registration. An already completed start returns 2.
      if (startedOnline)
        return 2;
      // With no saved timestamp, initialization runs inline and the caller waits for it. On
      // failure the registration is dropped and 1 is returned. Otherwise it runs on a thread that
      // falls back to offline mode on failure, and 3 is returned.
      if (lastSavedTime == 0) {
        try {
          initOnline(true);
          return 2;
        } catch (Exception ex) {
          unregister();
          return 1;
        }
      }
      new Thread() {
        public void run() {
          try {
            initOnline(true);
          } catch (Exception ex) {
            toLog(ex);
            unregister();
            startingOnline = true;
            initOffline(password);
            client.initError("CommunicationError");
          }
        }
      }.start();
      return 3;
    }
    else if (localProperties.get("encrypt_data") == null
        && !Boolean.FALSE.equals(localProperties.get("localcopy"))) {
      // Registration failed without an auth error. With plain local data allowed, the user starts
      // offline after a local password check.
      if (!signIn(login, pass))
        throw new Exception("Forbidden");
      initOffline(pass);
      return 2;
    }
    else
      return 1;
  }

  /**
   * @return true-online, false-offline
   * */
  public boolean signIn(String server, String login, char[] pass, String proxy, boolean async) throws Exception {
    // A null server throws InvalidServer. The same user already online returns true at once. A
    // different current user is signed out first, with full unregister only when the login
    // differs.
    if (server == null)
      throw new Exception("InvalidServer");
    if (userlogin != null) {
      if (userlogin.equals(login) && online)
        return true;
      signOut(!userlogin.equals(login));
    }

    userlogin = login;
    setUserDir(server, login);
    // If the given password is the stored terminal password for the stored login, registration
    // uses the terminal id as login.
    char[] termpass = (char[])localProperties.get("termpass");
    if (termpass!=null && new String(termpass).equals(new String(pass))
        && login.equals(localProperties.get("login")))
      login = client.getTerminalId();
    toLog("signIn serverAddress="+server+" login="+login+" pass=***"
      +" filedir="+filedir);
    String reason = "NotConnected";
    // On success, credentials are saved, with the async flag deciding whether the password goes to
    // disk. initOnline then runs synchronously. If it fails, the registration is dropped and the
    // offline fallback below is tried with reason CommunicationError.
    if (signIn(server, login, pass, proxy)) {
      saveCredentials(server, userlogin, pass, proxy, async);
      try {
        initOnline(true);
        return true;
      } catch (Exception ex) {
        toLog(ex);
        unregister();
        reason = "CommunicationError";
      }
    }

    // The offline fallback needs local copies allowed and a matching local password. Otherwise the
    // exception carries NotConnected or CommunicationError.
    if (!Boolean.FALSE.equals(localProperties.get("localcopy")) && signIn(login, pass)) {
      saveCredentials(server, userlogin, pass, proxy, async);
      initOffline(pass);
      return false;
    }
    else
      throw new Exception(reason);
  }

  private boolean signIn(String server, String login, char[] pass, String proxy) throws Exception {
    try {
      // Forbidden and Unauthorized are rethrown. Any other failure returns false, which callers
      // answer with an offline fallback.
      this.server.register(server, login, pass, proxy, client.getProductTitle());
    } catch (Exception ex) {
      if (myInfo != null)
        myInfo.setState(ContactInfo.STATE_OFFLINE);
      toLog("signIn: "+ex);
      if ("Forbidden".equals(ex.getMessage()) || "Unauthorized".equals(ex.getMessage()))
        throw ex;
      else
        return false;
    }
    return true;
  }

  private boolean signIn(String login, char[] pass) {
    // Offline password check, in order: the terminal password for the terminal id, the stored
    // plain password for the stored login, then the HMAC hash kept per login in passwords. hash is
    // keyed by the terminal id, so a hash only matches on the terminal that made it.
    char[] termpass = (char[])localProperties.get("termpass");
    if (termpass!=null && login.equals(client.getTerminalId())
        && String.valueOf(pass).equals(String.valueOf(termpass)))
      return true;
    char[] password = (char[])localProperties.get("password");
    if (password!=null && login.equals(localProperties.get("login"))
        && String.valueOf(pass).equals(String.valueOf(password)))
      return true;
    Map passwords = (Map)localProperties.get("passwords");
    if (passwords != null) {
      String hash = (String)passwords.get(login);
      if (hash != null) {
        try {
          return hash.equals(hash(String.valueOf(pass)));
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    return false;
  }

  protected void initProfile(Map result) {
    toLog("initProfile: myInfo="+myInfo);
    // A new terminal password is stored. It is applied to the connector and file loader only when
    // the current registration authenticated with the terminal id.
    String termpass = (String)result.remove("termpass");
    if (termpass != null) {
      localProperties.put("termpass", termpass.toCharArray());
      ConnectionInfo connInfo = server.getConnectionInfo();
      if (connInfo.getAuthName().equals(client.getTerminalId())) {
        server.setRegistrationPassword(termpass);
        fileLoader.setUsername(client.getTerminalId());
        fileLoader.setPassword(termpass);
      }
      saveProperties();
      toLog("registered auth="+connInfo.getAuthName()
        +" termid="+client.getTerminalId()+" termpass=***");
    }
    // If the profile equals the cached one, the cached avatar file and trunks are kept. Otherwise
    // an avatar download into <userID>ava in the avatars directory is requested.
    ContactInfo info = new ContactInfo(result, true);
    if (myInfo!=null && myInfo.equals(info)) {
      info.setImageFile(myInfo.getImageFile());
      info.setProperty("trunks", myInfo.getProperty("trunks"));
    }
    else
      loadFile("$AVATAR$", new File(client.getAvatarsDir(), info.getUserID()+"ava"), info);
    myInfo = info;
    String country = (String)result.get("country");
    if (country != null)
      client.setCountryCode(country);
    // A password in the profile becomes the file loader's credential, paired with the user id, and
    // is taken out of the map.
    String password = (String)result.remove("password");
    if (password != null) {
      fileLoader.setUsername(getUserId());
      fileLoader.setPassword(password);
    }
    toLog("initProfile "+myInfo+" termid="+client.getTerminalId()+" status="+myInfo.getStatus());
  }

  protected void initObjects(Map result) throws Exception {
    // Server-side settings. Some of them are copied into local properties and saved.
    Object value = result.get("service");
    if (value != null) {
      serviceProperties = (Map)value;
      Integer modid = (Integer)serviceProperties.get("mod");
      if (modid != null) {
        // Bit 0x40 of mod sets application mode to channels. Otherwise bit 0x1000 sets internal.
        // With neither bit, the stored mode stays as it is.
        if ((modid.intValue()&0x40) != 0)
          localProperties.put("application_mode", "channels");
        else if ((modid.intValue()&0x1000) != 0)
          localProperties.put("application_mode", "internal");
      }
      Boolean encryption = (Boolean)serviceProperties.get("encryption");
      // true stores AES as the cipher transformation. false stores a null value, which reads as no
      // encryption.
      if (encryption != null)
        localProperties.put("encrypt_data", encryption.booleanValue() ? "AES" : null);
      Boolean localcopy = (Boolean)serviceProperties.get("localcopy");
      if (localcopy != null)
        localProperties.put("localcopy", localcopy);
      saveProperties();
    }
    // Example: local now 1,000,500 ms and systime 1,000,000 ms give deltaTime 500.
    Long systime = (Long)result.get("systime");
    if (systime != null)
      deltaTime = System.currentTimeMillis() - systime.longValue();
    Boolean showstatus = (Boolean)localProperties.get("showstatus");
    // Order matters. Contacts fill the numbers table that initSessions uses to resolve parties.
    // The table must already exist, meaning loadObjects has run, since setNumbers writes into it.
    initProfile((Map)result.get("profile"));
    initContacts((List)result.get("contacts"));
    toLog("Init Contacts "+contacts.size());
    initSessions((List)result.get("sessions"));
    toLog("Init Sessions "+sessions.size());

    String stunServer = (String)result.get("stunserver");
    if (stunServer != null)
      server.setStun(stunServer);
    value = result.get("confs");
    if (value != null)
      setConferenceStates((List)value);
    value = result.get("trunks");
    if (value != null)
      myInfo.setProperty("trunks", value);
    value = result.get("providers");
    if (value != null)
      providers = (List)value;
    // Wakes threads in getSessionByPhoneNumber that are waiting for the profile.
    synchronized (this) {
      notify();
    }
  }

  protected void initOnline(boolean signin) throws Exception {
    // since keeps the previous save time before it is replaced below, so the object request and
    // the later message load both cover the gap.
    final long since = lastSavedTime;
    toLog("initOnline since "+since);
    ConnectionInfo connInfo = server.getConnectionInfo();
    // The file loader uses the same server, proxy and credentials as the signaling registration.
    fileLoader.setServer(connInfo.getServer(), connInfo.getProxy());
    fileLoader.setUsername(connInfo.getAuthName());
    fileLoader.setPassword(connInfo.getPassword());
    Map params = new HashMap();
    // since is sent when there was a save or local copies are allowed. The terminal id, info and
    // type identify this device.
    if (since > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy")))
      params.put("since", since);
    params.put("termid", client.getTerminalId());
    params.put("devinfo", client.getTerminalInfo());
    params.put("type", localProperties.get("terminalType"));
    params.put("signin", signin);
    initObjects((Map)server.sendCommand("loadObjects", params));
    // The new time is saved synchronously here, not through the delayed saveObjects.
    lastSavedTimeBak = lastSavedTime;
    lastSavedTime = getServerTime();
    saveObjects_(false);
    // The flags change only after loadObjects succeeded. An exception above leaves startedOnline
    // false, and callers then fall back.
    startingOnline = false;
    startedOnline = true;
    myInfo.setState(ContactInfo.STATE_ONLINE);
    // For an explicit sign-in, messages and avatars load on the caller's thread before initOk.
    // Otherwise they load on a new thread and initOk comes at once.
    if (signin)
      initLoad(since);
    else {
      new Thread(new Runnable() {
        public void run() {
          initLoad(since);
        }
      }).start();
    }
    client.initOk();
    toLog("initOnline OK");
  }

  private void initLoad(long since) {
    // A null session asks for messages of all sessions since the given time, and processMessages
    // handles the reply. Avatars are requested afterwards.
    if (since > 0 || !Boolean.FALSE.equals(localProperties.get("localcopy")))
      loadMessages(null, since, 0, 0);
    loadAvatars();
  }

  protected boolean initOffline(char[] pass) {
    // Loads the cache if needed. Without a cached profile, offline mode can't start and false is
    // returned.
    if (numbers == null)
      loadObjects(pass);
    if (myInfo == null)
      return false;
    myInfo.setState(ContactInfo.STATE_OFFLINE);
    // Meanwhile a thread tries to connect. Once connected, it runs the full online start and
    // retries unsent messages after 1 s.
    new Thread(new Runnable() {
      public void run() {
        try {
          server.tryConnect();
          initOnline(false);
          setUnsentTask(1000);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }).start();
    toLog("Inited Offline");
    return true;
  }

  public void signOut(boolean resetData) {
    // Credentials are removed before onExit, which saves the properties again. resetData becomes
    // onExit's unregister flag.
    removeCredentials();
    onExit(resetData);
    startedOnline = false;
  }

	public void saveCredentials(String server, String login, char password[], String proxy, boolean saveOnDisk) {
		// The password goes to disk only with saveOnDisk. Its HMAC hash is always stored in
		// passwords under the current userlogin field, not the login argument, for later offline
		// checks.
		localProperties.put("server", server);
		localProperties.put("proxy", proxy);
		localProperties.put("login", login);
		if (saveOnDisk) localProperties.put("password", password);
		localProperties.remove("signout");

		Map passwords = (Map) localProperties.get("passwords");
		if (passwords == null) {
			passwords = new HashMap();
			localProperties.put("passwords", passwords);
		}
		try {
			passwords.put(userlogin, hash(new String(password)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveProperties();
	}

	private void removeCredentials() {
		// Server, proxy and terminal password stay, so the terminal can still register with its
		// terminal id.
		localProperties.remove("login");
		localProperties.remove("password");
		Map passwords = (Map) localProperties.get("passwords");
		if (passwords != null) {
			passwords.remove(userlogin);
		}
		userlogin = null;
		saveProperties();
	}

	public SessionInfo getSessionInfo(String id) {
		return sessions.get(id);
	}

	public SessionInfo getSession(ContactGroup contact) {
		// If the session is not cached, permanent groups are loaded by group id and other groups
		// by their id used as a session id. The result is then cached and reported. Failures are
		// printed and null is returned.
		String id = contact.getSessionId();
		SessionInfo session = (id != null) ? sessions.get(id) : null;
		if (session == null) {
			try {
				session = createSession((contact.isPermanent()) ? loadGroupSession(contact.getId()) : loadSession(contact
						.getId()));
				sessions.put(session.getSessionId(), session);

				client.sessionCreated(session);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return session;
	}

	protected SessionInfo getSession(String id) {
		// Unknown ids are fetched from the server and cached. A null id or any failure returns
		// null.
		SessionInfo session = sessions.get(id);
		if (session == null) {
			try {
				if (id == null) {
					throw new NullPointerException();
				}
				session = createSession(loadSession(id));
				sessions.put(id, session);

				client.sessionCreated(session);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return session;
	}

	protected SessionInfo getSessionByPhoneNumber(String number) {

		// Waits up to 1.5 s for the profile. loadObjects and initObjects notify this object when
		// it arrives.
		if (myInfo == null) {
			synchronized (this) {
				try {
					wait(1500L);
				} catch (InterruptedException e) {
				}
			}
		}

		SessionInfo session = null;
		ContactInfo contact = null;
		// A CHANNEL prefix of 7 characters marks a channel, so CHANNELabc looks up abc. The
		// contact is cloned before its status is set, which leaves the cached one untouched, and
		// the returned session is not registered.
		if (number.startsWith("CHANNEL")) {
			number = number.substring(7);
			contact = numbers.get(number);
			if (contact != null) {
				try {
					contact = (ContactInfo) contact.clone();
				} catch (Exception ex) {
				}
			} else {
				contact = findContact(number);
			}
			contact.setStatus(ContactInfo.STATUS_CHANNEL);

			session = new SessionInfo();
			session.addParty(contact);
			return session;
		}

		// Numbers longer than 20 characters are tried as a session id, with one leading P removed,
		// and then as a dialog id.
		if (number.length() > 20) {
			if (number.startsWith("P")) {
				number = number.substring(1);
			}
			session = sessions.get(number);
			if (session == null) {
				session = findSessionByDialogId(number);
			}
		}

		if (session == null) {
			// Otherwise the number is resolved to a contact. A contact that is not global is
			// refreshed from the server, and its one-to-one session is reused or created.
			contact = findContactByPhoneNumber(number);

			toLog("findContactByPhoneNumber " + number + " contact=" + contact + " valid=" + contact.isValid() + " global="
					+ contact.isGlobal());
			if (!contact.isGlobal()) {
				try {
					contact = getContactInfo(contact);
				} catch (Exception ex) {
					toLog("getSessionByPhoneNumber: " + ex);
				}
			}
			session = findSession(contact);
			if (session == null) {
				// Contacts with an undefined state get external status. If the server cannot
				// create the session, an unregistered local one is returned instead.
				int status = (contact.getState() != ContactInfo.STATE_UNDEFINED) ? 0 : SessionInfo.SESSION_STATUS_EXT;
				List group = new ArrayList();
				group.add(contact);

				try {
					session = createSession(group, null, status);
				} catch (Exception ex) {
					session = new SessionInfo();
					session.addParty(contact);
					session.setStatus(status);
				}
			}
		}
		return session;
	}

	protected SessionInfo findSessionByDialogId(String dialogId) {

		// Local match by dialog id first. Otherwise the server is asked and the result is cached.
		// Offline or on error, null is returned.
		for (Iterator it = sessionsIterator(); it.hasNext();) {

			SessionInfo session = (SessionInfo) it.next();
			if (dialogId.equals(session.getDialogId())) {
				return session;
			}
		}

		try {
			Map map = new HashMap();
			map.put("dialogid", dialogId);
			map = (Map) sendCommand("getSession", map);
			SessionInfo session = createSession(map);
			sessions.put(session.getSessionId(), session);
			return session;
		} catch (Exception ex) {
			ResourceStore.error("findSessionByDialogId", ex);
		}
		return null;
	}

	protected SessionInfo getSessionInfoByMessageId(String id) {
		// Linear scan over every message of every session. Messages without an id never match.
		MessageInfo msg;
		for (Iterator it = sessions.values().iterator(); it.hasNext();) {

			SessionInfo session = (SessionInfo) it.next();
			for (Iterator jt = session.getMessages().iterator(); jt.hasNext();) {

				msg = (MessageInfo) jt.next();
				if ((msg.getId() != null) && (msg.getId().equals(id))) {
					return session;
				}
			}
		}
		return null;
	}

	protected MessageInfo getMessageInfo(String id) {
		MessageInfo msg;
		for (Iterator it = sessions.values().iterator(); it.hasNext();) {

			SessionInfo session = (SessionInfo) it.next();
			for (Iterator jt = session.getMessages().iterator(); jt.hasNext();) {

				msg = (MessageInfo) jt.next();
				if ((msg.getId() != null) && (msg.getId().equals(id))) {
					return msg;
				}
			}
		}
		return null;
	}

	protected MessageInfo getMessageInfo(String id, String sessionId) {
		return getMessageInfo(id, sessions.get(sessionId));
	}

	protected MessageInfo getMessageInfo(String id, SessionInfo session) {
		if (session == null) {
			return null;
		}
		MessageInfo msg;
		for (Iterator it = session.getMessages().iterator(); it.hasNext();) {

			msg = (MessageInfo) it.next();
			if ((msg.getId() != null) && (msg.getId().equals(id))) {
				return msg;
			}
		}
		return null;
	}

	protected void removeMessageInfo(String id) {
		// Removes the message from the first session that holds it, both in memory and in its
		// stored file.
		SessionInfo session;
		MessageInfo msg;
		for (Iterator it = sessions.values().iterator(); it.hasNext();) {
			session = (SessionInfo) it.next();
			msg = session.removeMessage(id);
			if (msg != null) {
				removeSessionMessage(session, msg);
				break;
			}
		}
	}

	protected SessionInfo findSession(Collection<ContactInfo> group) {
		// Returns the first session whose parties equal the group according to
		// SessionInfo.equalsContacts.
		for (Iterator it = sessionsIterator(); it.hasNext();) {

			SessionInfo session = (SessionInfo) it.next();
			if (session.equalsContacts(group)) {
				return session;
			}
		}
		return null;
	}

	protected SessionInfo findSession(ContactInfo contact) {
		// Only sessions with status 0 or lower, or exactly 6, are considered, and only when this
		// contact is their single party.
		List<ContactInfo> parties;
		for (Iterator it = sessionsIterator(); it.hasNext();) {

			SessionInfo session = (SessionInfo) it.next();
			int status = session.getStatus();
			if ((status > 0) && (status != 6)) {
				continue;
			}
			parties = session.getParties();
			if ((parties.size() == 1) && (contact.equals(parties.get(0)))) {
				return session;
			}
		}
		return null;
	}

	public int putFile(FileInfo fi) throws Exception {
		// Uploads under the file's own name. Callers treat a returned status of 200 as success.
		File file = fi.getFile();
		return fileLoader.putFile(file.getName(), file, fi);
	}

	public int putFile(String name, File file) throws Exception {
		return fileLoader.putFile(name, file, null);
	}

	public int putFile(String name, File file, FileInfo fi) throws Exception {
		return fileLoader.putFile(name, file, fi);
	}

	public int putContactImage(ContactInfo contact) throws Exception {
		// The owner's avatar uses NAME_AVATAR and other contacts use their global id. getAvatar
		// supplies a decrypted copy when local data is encrypted.
		String id = (contact.equals(myInfo)) ? NAME_AVATAR : contact.getGlobalId();
		File file = getAvatar(contact);
		return putFile(id, file);
	}

	public void deleteAvatar() throws Exception {
		// Uploaded files are addressed as <userId>-<name>, as in createPublic and
		// sendSessionUpdate, so this id names the owner's avatar.
		String id = getUserId() + "-$AVATAR$";

		deleteFile(id);
	}

	public void deleteFile(String id) throws Exception {
		Map params = new HashMap();
		params.put("id", id);
		// Goes straight to the connector, without the online check of sendIndication.
		server.sendIndication("deleteFile", params);
	}

	public void deleteFiles() throws Exception {
		server.sendIndication("deleteFiles", new HashMap());
	}

	public void setOwnerProperties(Map features) throws Exception {
		// The features map is stored in the profile, and then the whole property map is sent, not
		// only features.
		myInfo.setProperty("features", features);
		sendIndication("setProfile", myInfo.getProperties());
	}

	public Map getOwnerProperties() {
		return myInfo.getPropertiesMap("features");
	}

	public void setAssistentPhone(String number) throws Exception {
		Map params = new HashMap();
		// A null number sets the user's own number as the follow-me target.
		if (number == null) {
			number = myInfo.getNumber();
		}
		params.put("followme", number);
		sendIndication("setProfile", params);
	}

	public void answerCall(String lineName, boolean video) {
		server.answerCall(lineName, video);
	}

	public void dropCall(LineInfo line) {
		server.dropCall(line.getName());
	}

	public void dropCall(LineInfo line, String reason) {
		server.dropCall(line.getName());
	}

	protected void makeCall(ContactInfo contact, boolean video) {
		// Contacts that are not users, phones or channels are dialed through makeCall(String) or
		// makeVideoCall, which apply trunk routing. The others are dialed with their number as is.
		if (!(contact.isUser() || contact.isPhone() || contact.isChannel())) {
			if (video) {
				makeVideoCall(contact.getNumber());
			} else {
				makeCall(contact.getNumber());
			}
		} else {
			makeCall(contact.getNumber(), video);
		}
	}

	public void makeConferenceCall(String number, boolean video) {
		makeCall(number, video);
	}

	public void transferCall(LineInfo line) {
		server.dropCall(line.getName());
	}

	public void transferCall(String number) {
		server.transferCall(number);
	}

	public void transferCall2(String number) {
		server.transferCall2(number);
	}

	public void transferCall(String number, String prompt) {
		server.transferCall(number, prompt);
	}

	public void transferCall(String number, LineInfo line) {
		server.transferCall(number, line.getName());
	}

	public void holdCall() {
		server.holdCall();
	}

	public void holdCall(String lineName) {
		server.holdCall(lineName);
	}

	public void resumeCall() {
		server.resumeCall();
	}

	public void resumeCall(String lineName) {
		server.resumeCall(lineName);
	}

	public void makePushCall(SessionInfo session) {
		// Dials wss:P followed by the session id, as an audio call.
		makeCall("wss:P" + session.getSessionId(), false);
	}

	public void setActiveLine(String lineName) {
		server.setActiveLine(lineName);
	}

	public void processActionCommand(String lineName, String command) {
		server.processMenuCommand(lineName, command);
	}

	public boolean processActionKey(char key) {
		return server.processKey(key);
	}

	public void showLineActionMenu(String lineName, int x, int y) {
		server.lineActionMenu(lineName, x, y);
	}

	// BASIC CONFERENCE

	public void callToConference(String number) {
		// The number goes through getTrunkNumber with no service.
		server.callToConference(getTrunkNumber(number, null));
	}

	public void joinToConference(ContactInfo contact) {
		// Contacts with status 4 or higher are joined by their number. Others are joined by their
		// primary phone number routed through a trunk.
		String number = (contact.getStatus() >= 4) ? contact.getNumber() : getTrunkNumber(contact.getPrimaryPhoneNumber(),
				null);
		server.callToConference(number);
	}

	public void joinToConference(String lineName) {
		server.joinToConference(lineName);
	}

	// ADVANCED CONFERENCE

	public String startSelectorConference(String callid, boolean video) {
		return server.startSelectorConference(callid, video);
	}

	public void addConferenceSpeaker(String key, String calls) {
		server.addConferenceSpeaker(key, calls);
	}

	public void removeConferenceSpeaker(String key, String callid) {
		server.removeConferenceSpeaker(key, callid);
	}

	public void setConferenceMainSpeaker(String key, String callid) {
		server.setConferenceMainSpeaker(key, callid);
	}

	public void setConferenceSpeakersMode(int mode, String key) {
		server.setConferenceSpeakersMode(mode, key);
	}

	public void setConferencePromptMode(int mode, String key) {
		server.setConferencePromptMode(mode, key);
	}

	public void setConferenceLayoutMode(int mode, String key) {
		server.setConferenceLayoutMode(mode, key);
	}

	public void setConferenceViewMode(int mode, String key) {
		server.setConferenceViewMode(mode, key);
	}

	public void setConferenceLayout(int layout, String key) {
		server.setConferenceLayout(layout, key);
	}

	public int getConferenceControlActions(int role, int status, String key) {
		return server.getConferenceControlActions(role, status, key);
	}

	public void setConferenceControl(int action, String key) {
		server.setConferenceControl(action, key);
	}

	public void setConferenceBitrate(int bitrate, String key) {
		server.setConferenceBitrate(bitrate, key);
	}

	// PHONE DEVICE API

	public boolean hasActiveCalls() {
		// Needs the server connector. Reconnects, address-book uploads and log uploads wait while
		// this is true.
		return server.getLines().getActiveLinesCount() > 0;
	}

	public String[] getCaptureDeviceNames() {
		return server.getCaptureDeviceNames();
	}

	public List getCameraFormats(String name) {
		return server.getCameraFormats(name);
	}

	public String getCaptureFormat() {
		return server.getCaptureFormat();
	}

	public void setCaptureChannel(String name, String format, String lineId) throws Exception {
		server.setCaptureChannel(name, format, lineId);
	}

	public String setCaptureChannel(String name, boolean onDemand) throws Exception {
		return server.setCaptureChannel(name, onDemand);
	}

	public boolean isCapturing() {
		return server.isCapturing();
	}

	public void setCapturing(boolean on) {
		server.setCapturing(on);
	}

	public void setVideoMode(int mode) {
		server.setVideoMode(mode);
	}

	public int getVideoMode() {
		return server.getVideoMode();
	}

	public void startVideo() {
		server.startVideo();
	}

	public void stopVideo() {
		server.stopVideo();
	}

	public void setDisplayChannel(DisplayPane displayPane) {
		server.getDevice().setDisplayChannel(displayPane);
	}

	public void setLocalView(DisplayPane displayPane) {
		server.getDevice().setLocalView(displayPane);
	}

	public void setAudioSessionState(boolean active) {
		server.setAudioSessionState(active);
	}

	public void setAudioPlaybackChannel(String name) throws Exception {
		server.setAudioPlaybackChannel(name);
	}

	public String getAudioPlaybackChannel() {
		return server.getAudioPlaybackChannel();
	}

	public void setAudioPagingChannel(String name) throws Exception {
		server.setAudioPagingChannel(name);
	}

	public String getAudioPagingChannel() {
		return server.getAudioPagingChannel();
	}

	public void setAudioCaptureChannel(String name) throws Exception {
		server.setAudioCaptureChannel(name);
	}

	public String getAudioCaptureChannel() {
		return server.getAudioCaptureChannel();
	}

	public int getFileDuration(File file) {
		return server.getFileDuration(file);
	}

	public boolean playFile(File file, int count, int delay, String lineStroke) throws Exception {
		return server.playFile(file, count, delay, lineStroke);
	}

	public void playTone(String tone, boolean playOnce) {
		server.playTone(tone, playOnce);
	}

	public void stopPlay(String lineId) {
		server.stopPlay(lineId);
	}

	public void stopPlayRing() {
		server.stopPlayRing();
	}

	public void startRecord(OutputStream out) {
		server.startRecord(out);
	}

	public void stopRecord() {
		server.stopRecord();
	}

	public void setMute(boolean mute) {
		server.setMute(mute);
	}

	public boolean getMute() {
		return server.getMute();
	}

	public void setVAD(boolean isVAD) {
		server.setVAD(isVAD);
	}

	public void setPlaybackLevel(float value) {
		server.setPlaybackLevel(value);
	}

	public float getPlaybackLevel() {
		return server.getPlaybackLevel();
	}

	public float getRingLevel() {
		return server.getRingLevel();
	}

	public void setRingLevel(float value) {
		server.setRingLevel(value);
	}

	public void setRecordLevel(float value) {
		server.setRecordLevel(value);
	}

	public float getRecordLevel() {
		return server.getRecordLevel();
	}

	public Object getServiceProperty(String key) {
		// Empty until the service section of a loadObjects reply arrives.
		return serviceProperties.get(key);
	}

	// CLIENT AND SERVICE PROPERTIES

	public void setDeviceProperties() throws Exception {
		server.setDeviceProperties(localProperties);
	}

	public Map getProperties() {
		// Returns the live map, not a copy. Changes made through it are persisted only by a later
		// saveProperties.
		return localProperties;
	}

	public Object getProperty(String key) {
		// showavatar is read from the profile settings, defaults to true and needs a profile.
		// Every other key comes from local properties.
		if (key.equals("showavatar")) {
			Object val = myInfo.getSettings().get(key);
			return (val == null) ? Boolean.valueOf(true) : val;
		}
		return localProperties.get(key);
	}

	public void setProperty(String key, Object value) throws Exception {
		setProperty(key, value, false);
	}

	/**
	 * The value is stored and checkPropertyAction runs before the per-key casts below. A wrongly
	 * typed value therefore throws after it is already stored. The properties file is written only
	 * when save is true.
	 */
	public void setProperty(String key, Object value, boolean save) throws Exception {
		// checkPropertyAction handles the autoanswer keys and the terminal type. The chain below
		// handles the other keys.
		localProperties.put(key, value);
		checkPropertyAction(key, value);
		if (key.equals("showstatus")) {
			// Turning status display off sends the invisible state for this terminal.
			sendStateIndication((((Boolean) value).booleanValue()) ? ContactInfo.STATE_ONLINE : ContactInfo.STATE_INVISIBLE, "",
					client.getTerminalId());
		} else if (key.equals("Ring device")) {
			server.setAudioPagingChannel((String) value);
		} else if (key.equals("Speaker device")) {
			server.setAudioPlaybackChannel((String) value);
		} else if (key.equals("Microphone device")) {
			server.setAudioCaptureChannel((String) value);
		} else if (key.equals("VAD")) {
			server.setVAD(((Boolean) value).booleanValue());
		} else if (key.equals("Incoming lines")) {
			server.setMaxIncomingLines(((Integer) value).intValue());
		} else if (key.equals("terminalType")) {
			setTerminalType(((Integer) value).intValue());
		} else if (key.equals("sharedocs")) {
			// no immediate action for this property
		} else if (key.equals("exportContacts")) {
			// Turning export off asks the server to remove the exported contacts.
			if (value.equals(Boolean.FALSE)) {
				removeContacts();
			}
		} else if (key.equals("showavatar")) {
			setUserProperty(key, value);
		} else if (key.equals("localcopy")) {
			// Disabling local copies deletes cached files now. Enabling them rewrites all sessions
			// on a background thread.
			if (Boolean.FALSE.equals(value)) {
				deleteCache();
			} else {
				new Thread() {
					public void run() {
						saveAllMessages();
					}
				}.start();
			}
		}
		if (save) {
			saveProperties();
		}
	}

	private void setUserProperty(String key, Object value) throws Exception {
		// The settings map is changed in place and the whole map is sent. On failure the previous
		// value is put back and the error rethrown.
		Map settings = myInfo.getSettings();
		Object previous = settings.get(key);
		settings.put(key, value);
		Map params = new HashMap();
		params.put("settings", settings);
		try {
			sendIndication("setUserInfo", params);
		} catch (Exception ex) {
			settings.put(key, previous);
			throw ex;
		}
	}

	private void checkPropertyAction(String key, Object value) throws Exception {
		// Also runs for properties loaded from disk. Changing either end time reschedules its
		// daily task and then recomputes the current allowance. A terminal type sets the
		// autoanswer mode directly.
		if (key.equals("Autoanswer")) {
			setAllowAutoanswer();
		} else if ((key.equals("Autoanswer On")) || (key.equals("Autoanswer Off"))) {
			setTimerTask(key, value);
			setAllowAutoanswer();
		} else if (key.equals("terminalType")) {
			server.setAutoanswerMode(((Integer) value).intValue());
		}
	}

	private void setShareDocs(boolean share) {
		// Nothing to move when documents and files are the same directory. When sharing is turned
		// off, documents are moved into the files directory by rename.
		if (client.getFilesDir().equals(client.getDocumentsDir())) {
			return;
		}
		if (!share) {
			File files[] = client.getDocumentsDir().listFiles();
			for (int i = 0; i < files.length; i++) {
				File newFile = new File(client.getFilesDir(), files[i].getName());
				files[i].renameTo(newFile);
			}
		}
	}

	public void saveProperties() {
		// Properties are written unencrypted. setWritable(true, true) leaves write access to the
		// owner only. Errors are only logged.
		File file = new File(homedir, "properties.ser");
		try {
			saveObject(file, localProperties);
			file.setWritable(true, true);
		} catch (Exception ex) {
			toLog("saveProperties - " + ex.getLocalizedMessage());
		}
	}

	public void loadProperties() {
		try {
			// A missing or unreadable file leaves the empty map from the constructor. Each loaded
			// key runs its property action, which needs the server connector. A missing timestamp
			// throws and also skips the delta, so both keep their current values.
			localProperties = (Map) loadObject(new File(homedir, "properties.ser"));
			toLog("localProperties=" + localProperties);

			for (Iterator it = localProperties.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				checkPropertyAction(key, localProperties.get(key));
			}
			lastSavedTime = ((Long) localProperties.get("timestamp")).longValue();
			deltaTime = ((Long) localProperties.get("delta")).longValue();
		} catch (Throwable ex) {
			toLog("loadProperties - " + ex.getLocalizedMessage());
		}
	}

	public void onError(String statusText) {
		fileLoader.setUsername(null);
		client.initError(statusText);
	}

	public void onExit(boolean unregister) {
		// Temp files, including decrypted copies, are always deleted.
		File temps[] = client.getTempDir().listFiles();
		if (temps != null) {
			int n = 0;
			for (int i = 0; i < temps.length; i++) {
				if (temps[i].delete()) {
					n++;
				}
			}
			toLog("onExit delete " + n + " files from " + temps.length);
		}

		if (Boolean.FALSE.equals(localProperties.get("localcopy"))) {
			deleteCache();
		}
		// A soft exit, or an exit with no profile, only unregisters with false and returns without
		// saving.
		if ((!unregister) || (myInfo == null)) {
			server.unregister(false);
			return;
		}
		// Full sign-out: the signout flag stops the next automatic sign-in, as handled in signIn.
		localProperties.put("signout", Boolean.valueOf(true));
		saveProperties();

		// When online, a pending delayed save is cancelled, because a synchronous save follows,
		// and the save time moves to now before unregistering.
		if (online) {
			if (saveTask != null) {
				saveTask.cancel();
				saveTask = null;
			}
			lastSavedTimeBak = lastSavedTime;
			lastSavedTime = getServerTime();
			server.unregister(unregister);
			fileLoader.setUsername(null);
		}
		// Writes objects.ser including the timestamp. Setting numbers to null marks the cache as
		// unloaded, so the next sign-in reloads it.
		saveObjects_(true);
		numbers = null;
		try {
			Thread.sleep(500L);
		} catch (InterruptedException ex) {
		}
		toLog("onExit unreg=" + unregister + " status=" + myInfo.getStatus() + " OK");
	}

	public void reconnect() {
		server.reconnect();
	}

	public PhoneDevice getPhoneDevice() {
		return server.getDevice();
	}

	public ContactInfo getUserInfo(boolean reload) {
		// A reload, or a missing profile, fetches getProfile, and the cached avatar and trunks
		// carry over. Failures are ignored and the current profile, possibly null, is returned.
		if (reload || (myInfo == null)) {
			try {
				ContactInfo contact = new ContactInfo(getProfile(new HashMap()), true);
				if (myInfo != null) {
					contact.setImageFile(myInfo.getImageFile());
					contact.setProperty("trunks", myInfo.getProperty("trunks"));
				}
				loadAvatar(contact);
				myInfo = contact;
			} catch (Exception ex) {
			}
		}
		return myInfo;
	}

	public ContactInfo getOwner() {
		return myInfo;
	}

	public String getProductTitle() {
		return client.getProductTitle();
	}

	public String getConsentLink(ContactInfo contact, String profileId) {
		// Builds an https address on the stored server host for its public consent page. The query
		// carries basis 2 and the profile, customer and user ids.
		return "https://" + localProperties.get("server") + "/public/consent.html?basis=2&profileid=" + profileId
				+ "&customerid=" + contact.getUserID() + "&userid=" + getUserId();
	}

	public void uploadCustomerConsent(ContactInfo contact, int basis, File file) throws Exception {
		Map params = new HashMap();
		params.put("customerid", contact.getUserID());
		params.put("basis", basis);
		params.put("file", file);
		// Posts through the file loader, then refreshes the contact from the server.
		fileLoader.postFile("setCustomerConsent", params);
		getContactInfo(contact);
	}

	public File downloadCustomerConsent(ContactInfo contact) throws Exception {
		String path = "consent?customerid=" + contact.getUserID();
		File file = File.createTempFile("aaa", "xxx");
		Map params = new HashMap();
		// The file loader fills params with reply details such as the file name. Without a name,
		// null is returned.
		fileLoader.getFile(path, file, null, params);
		String fileName = (String) params.get("filename");
		if (fileName == null) {
			return null;
		}
		// keep only the last path element of the name sent by the server
		File target = new File(file.getParent(), new File(fileName).getName());
		file.renameTo(target);
		return target;
	}

	/**
	 * Daily task for one end of the autoanswer window. On turns autoanswer on only when Autoanswer
	 * is unset or true, and Off always turns it off.
	 */
	class MyTimerTask extends TimerTask {
		private String key;

		MyTimerTask(String key) {
			this.key = key;
		}

		public void run() {
			if (key.equals("Autoanswer On")) {
				Boolean enabled = (Boolean) localProperties.get("Autoanswer");
				if (enabled == null ? true : enabled.booleanValue()) {
					server.setAutoanswerMode(1);
				}
			} else if (key.equals("Autoanswer Off")) {
				server.setAutoanswerMode(0);
			}
		}
	}

	// Autoanswer is on only between the "Autoanswer On" and "Autoanswer Off" times (the range may wrap past midnight)
	private void setAllowAutoanswer() {
		// An unset Autoanswer counts as enabled. When it is disabled, the mode is 0 whatever the
		// times.
		Boolean enabled = (Boolean) localProperties.get("Autoanswer");
		boolean allow = enabled == null ? true : enabled.booleanValue();
		if (allow) {
			Object on = localProperties.get("Autoanswer On");
			Object off = localProperties.get("Autoanswer Off");
			if (on instanceof String) {
				String nowText = DAYTIME_FORMAT.format(new Date());
				String onText = (String)on;
				String offText = (String)off;
				// HH:mm strings compare like times because both fields are zero-padded. Example:
				// on 22:00 and off 06:00. Off is smaller, so the window wraps: 23:15 is allowed
				// and 12:00 is not. Both ends are exclusive, and off must have the same type as
				// on.
				allow = offText.compareTo(onText) > 0 ? nowText.compareTo(onText) > 0 && nowText.compareTo(offText) < 0 : nowText.compareTo(onText) > 0 || nowText.compareTo(offText) < 0;
			} else if (on instanceof Number) {
				try {
					// Formatting and re-parsing now keeps only the time-of-day fields, so now is on
					// the same scale as the stored numeric On and Off values.
					long now = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
					// Example: on 08:00 and off 17:00 as parsed times. At 12:30, now lies between
					// them, so autoanswer is allowed.
					long onTime = ((Number)on).longValue();
					long offTime = ((Number)off).longValue();
					allow = offTime > onTime ? now > onTime && now < offTime :  now > onTime || now < offTime;
				} catch (ParseException ex) {
					throw new IllegalArgumentException(ex.getLocalizedMessage());
				}
			}
		}
		server.setAutoanswerMode(allow ? 1 : 0);
	}

	protected void setAllowAutoanswer(boolean allow) {
		// Sets the mode directly, ignoring the time window.
		server.setAutoanswerMode(allow ? 1 : 0);
	}

	// Schedules a daily task at the given time of day, replacing any previous task for the key
	private void setTimerTask(String key, Object time) {
		// A cancelled TimerTask cannot be scheduled again, so any earlier task is cancelled and a
		// new instance is always built. A null time only cancels.
		TimerTask task = (TimerTask)timerTasks.remove(key);
		if (task != null) {
			task.cancel();
		}
		if (time != null) {
			try {
				task = new MyTimerTask(key);
				// A number is taken as an already parsed time of day, and a string is parsed as
				// HH:mm. An unparsable time removes the property and throws.
				long target = time instanceof Number ? ((Number)time).longValue() : DAYTIME_FORMAT.parse((String)time).getTime();
				// Example: target 08:00 and now 09:30 give -90 min, so one day is added. The first
				// run is 22 h 30 min away, then every 24 h.
				long delay = target - DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
				if (delay < 0) {
					delay += 24 * 3600 * 1000L;
				}
				Utils.getTimer().schedule(task, delay, 24 * 3600 * 1000L);
				timerTasks.put(key, task);
			} catch (ParseException ex) {
				localProperties.remove(key);
				throw new IllegalArgumentException(ex.getLocalizedMessage());
			}
		}
	}

	public Object getBillingInfo(Map params) throws Exception {
		// Extension commands go through sendCommand, so they need a connection.
		return this.sendCustomCommand("billingExtension", params);
	}

	public void sendDeviceInfo(Map params) throws Exception {
		this.sendIndication("deviceInfo", params);
	}
	
	public void sendCustomInfo(Map params) throws Exception {
		this.sendIndication("customExtension", params);
	}

	public Object getCustomInfo(Map params) throws Exception {
		return this.sendCustomCommand("customExtension", params);
	}

	private Object sendCustomCommand(String command, Map params) throws Exception {
		return sendCommand(command, params);
	}

	protected Map getProfile(Map params) throws Exception {
		return (Map)sendCommand("getProfile", params);
	}

	protected void initContacts(List contactMaps) {
		// Contacts are merged without notifying the client or saving per contact.
		for (Iterator iterator = contactMaps.iterator(); iterator.hasNext();) {
			ContactInfo contact = new ContactInfo((Map)iterator.next());
			addContactInfo(contact, false);
		}
	}

	public List<ContactInfo> findContacts(String query, int skip, int limit) throws Exception {
		// A skip of -1 and a limit of 0 or less are left out of the request.
		List<ContactInfo> result = new Vector<ContactInfo>();
		Map params = new HashMap();
		params.put("user", query);
		if (skip != -1) params.put("skip", skip);
		if (limit > 0) params.put("limit", limit);

		List reply = (List)sendCommand("findContact", params);
		for (int i = 0; i < reply.size(); i++) {
			ContactInfo candidate = new ContactInfo((Map)reply.get(i));
			// Results already cached update the cached object, and its status -1 is raised to 0.
			// Others are returned with status 0 and not cached. Avatars load unless the contact
			// turns them off.
			ContactInfo contact = numbers.get(candidate.getUserID());
			if (contact != null) {
				contact.updateProperties(candidate.getProperties());
				if (contact.getStatus() == -1) {
					contact.setStatus(0);
				}
			} else {
				contact = candidate;
				contact.setStatus(0);
			}
			result.add(contact);
			if (!Boolean.FALSE.equals(contact.getSettings().get("showavatar"))) {
				loadAvatar(contact);
			}
		}
		return result;
	}

	public ContactInfo getContact(String id, String owner) throws Exception {
		Map params = new HashMap();
		params.put("id", id);
		params.put("owner", owner);
		params.put("country", client.getCountryCode());
		Map reply = (Map)sendCommand("getContact", params);
		ContactInfo contact = new ContactInfo(reply);
		// The server contact is merged into the cache with client notification.
		contact = addContactInfo(contact, true);
		return contact;
	}

	public void sendContact(ContactInfo contact, SessionInfo session, int code) throws Exception {
		String contactId = contact.getGlobalId();
		// A contact not yet on the server is created first to get an id. The message text is the
		// contact's name followed by that id in angle brackets.
		if (contactId == null) {
			contactId = createContact(contact);
		}
		MessageInfo message = new MessageInfo();
		message.setContent(contact.toString() + " <" + contactId + ">", MessageInfo.MESSAGE_TYPE_CONTACT);
		if (code > 0) {
			message.setCode(code);
		}
		sendMessage(message, session);
	}

	public void changePassword(String oldpass, String newpass) throws Exception {
		// The server change comes first. The connector keeps the new password only when it is not
		// registered with the terminal id. The key store is then saved under the new password, so
		// one must be loaded.
		Map params = new HashMap();
		params.put("password", newpass);
		params.put("oldpass", oldpass);
		sendCommand("setUserPassword", params);

		ConnectionInfo connInfo = server.getConnectionInfo();
		if (!connInfo.getAuthName().equals(client.getTerminalId())) {
			connInfo.setPassword(newpass);
		}
		fileLoader.setPassword(newpass);

		File file = new File(filedir, ".k");
		saveKeystore(file, newpass.toCharArray());
	}

	public void addUserContact(Map params) throws Exception {
		Map reply = (Map)sendCommand("addUserContact", params);
		// A reply code other than 0 throws with the server's message.
		int code = ((Integer)reply.get("code")).intValue();
		if (code != 0) {
			throw new Exception((String)reply.get("message"));
		}
	}

	public void updateUserContact(Map params) throws Exception {
		sendIndication("updateUserContact", params);
	}

	public void removeUserContact(Map params) throws Exception {
		sendIndication("removeUserContact", params);
	}

	public void updatePersonalInfo(Map params) throws Exception {
		// file is taken out of params so it is not sent as user info. The other fields are sent
		// and applied to the profile, and the file is uploaded as the owner's avatar and copied to
		// the avatars directory.
		File file = (File)params.remove("file");
		toLog("setUserInfo " + params);
		if (!params.isEmpty()) {
			sendIndication("setUserInfo", params);
			myInfo.updateUserDetails(params);
		}
		if (file != null) {
			putFile("$AVATAR$", file);
			setAvatar(myInfo, file);
		}
		saveObjects();
	}

	public void setUserProperties(Map params) throws Exception {
		sendIndication("setUserProperties", params);
	}

	public List<Map> getDevices() throws Exception {
		List<Map> devices = new Vector<Map>();
		List reply = (List<Map>) sendCommand("getDevices", new HashMap());
		for (int i = 0; i < reply.size(); i++) {
			devices.add((Map)reply.get(i));
		}
		return devices;
	}

	public Map getUserInfo(String userid) throws Exception {
		Map params = new HashMap();
		params.put("userid", userid);
		return (Map)sendCommand("getUserInfo", params);
	}

	public ContactInfo getContactInfo(ContactInfo contact) throws Exception {
		Map params = new HashMap();
		// Lookup key, in order: global id, then user id, else a hash with the contact's details.
		// An empty reply returns the given contact. Otherwise the server contact keeps the local
		// id, takes local details through update, and is merged into the cache.
		String globalid = contact.getGlobalId();
		if (globalid != null && globalid.length() > 0) {
			params.put("id", globalid);
		} else {
			String userId = contact.getUserID();
			if (userId != null && userId.length() > 0) {
				params.put("userid", userId);
			} else {
				contact.setHash();
				String name = contact.getName();
				if (name != null && name.length() > 0) {
					params.put("name", name);
				}
				params.put("extid", contact.getLocalId());
				params.put("usinfo", contact.getCustomDetailsMap());
				params.put("country", client.getCountryCode());
				params.put("status", contact.getStatus());
				params.put("hash", contact.getHash());
			}
		}
		Map reply = (Map)sendCommand("getContact", params);
		if (reply.isEmpty()) {
			return contact;
		} else {
			ContactInfo serverContact = new ContactInfo(reply);
			serverContact.setLocalId(contact.getLocalId());
			serverContact.update(contact);
			serverContact = addContactInfo(serverContact, true);
			return serverContact;
		}
	}

	public void updateContactStatus(ContactInfo contact, int status) throws Exception {
		// Server first, then the local status and a delayed save.
		Map params = new HashMap();
		params.put("id", contact.getGlobalId());
		params.put("userid", contact.getUserID());
		params.put("name", contact.getName());
		params.put("status", status);
		sendIndication("updateContact", params);
		contact.setStatus(status);
		saveObjects();
	}

	public List<ContactInfo> findContacts(Map query) throws Exception {
		List<ContactInfo> result = new Vector<ContactInfo>();
		List reply = (List) sendCommand("findContacts", query);
		for (int i = 0; i < reply.size(); i++) {
			Map entry = (Map) reply.get(i);
			// Matches are resolved to cached contacts by user id and updated in place. Unknown
			// ones are returned uncached.
			ContactInfo contact = findContactByUserId((String) entry.get("userid"));
			if (contact != null) {
				contact.updateProperties(entry);
			} else {
				contact = new ContactInfo(entry);
			}
			result.add(contact);
		}
		return result;
	}

	public List<ContactInfo> findContactsByTag(String text) {
		// Example: #red #blue yields the tags red and blue. Empty pieces are dropped, and no tags
		// gives an empty list.
		List<String> tagList = new Vector<String>();
		String parts[] = text.split("#");
		for (int i = 0; i < parts.length; i++) {
			String tag = parts[i].trim();
			if (tag.length() > 0) {
				tagList.add(tag);
			}
		}
		if (tagList.isEmpty()) {
			return new ArrayList<ContactInfo>();
		}

		try {
			Map params = new HashMap();
			params.put("tags", tagList);
			return findContacts(params);
		} catch (Exception ex) {
			// If the server search fails, the cached contacts are filtered with hasTag instead.
			ResourceStore.error("findContactsByTag " + text, ex);

			List<ContactInfo> matches = new ArrayList<ContactInfo>();
			for (Iterator<ContactInfo> iterator = contactsIterator(); iterator.hasNext();) {
				ContactInfo contact = iterator.next();
				if (contact.hasTag(tagList)) {
					matches.add(contact);
				}
			}
			return matches;
		}
	}

	public ContactInfo mergeContacts(ContactInfo first, ContactInfo second) throws Exception {
		Map params = new HashMap();
		params.put("cid1", first.getUserID());
		params.put("cid2", second.getUserID());
		Map reply = (Map)sendCommand("mergeContacts", params);
		// The merged contact comes from the cache by the user id in the reply, and is null if it
		// isn't indexed.
		return numbers.get(reply.get("userid"));
	}

	public String createContact(ContactInfo contact) throws Exception {
		// A local contact is cached under its local id before the request, so it is known even if
		// the request fails. setHash stores the hash and returns it for the request. Returns the
		// new global id.
		String localId = contact.getLocalId();
		if (localId != null) {
			contacts.put(localId, contact);
		}

		Map params = new HashMap();
		params.put("id", contact.getGlobalId());
		params.put("name", contact.getName());
		params.put("extid", localId);
		params.put("userid", contact.getUserID());
		params.put("usinfo", contact.getCustomDetailsMap());
		params.put("country", client.getCountryCode());
		params.put("hash", contact.setHash());
		params.put("status", contact.getStatus());

		return (String)sendCommand("createContact", params);
	}

	public void updateContact(ContactInfo contact) throws Exception {
		Map params = new HashMap();
		params.put("id", contact.getGlobalId());
		params.put("userid", contact.getUserID());
		params.put("name", contact.getName());
		params.put("hash", contact.setHash());
		params.put("usinfo", contact.getCustomDetailsMap());
		int status = contact.getStatus();
		// Updating a disabled contact unblocks it. Users get approved status and others get -1.
		if (status == ContactInfo.STATUS_DISABLED) {
			status = contact.isUser() ? ContactInfo.STATUS_APPROVED : -1;
		}
		params.put("status", status);

		sendIndication("updateContact", params);
		contact.setStatus(status);
	}

	public void deleteContact(ContactInfo contact) throws Exception {
		// Local removal comes first. The server is told only when the contact has a global id.
		removeContactInfo(contact);
		if (contact.getGlobalId() != null) {
			Map params = new HashMap();
			params.put("id", contact.getGlobalId());
			params.put("userid", contact.getUserID());
			sendIndication("deleteContact", params);
		}
	}

	public void blockContact(ContactInfo contact) throws Exception {
		// Server first, then the local status and a delayed save. unblockContact reverses this
		// with approved or -1.
		Map params = new HashMap();
		params.put("id", contact.getGlobalId());
		params.put("userid", contact.getUserID());
		params.put("status", ContactInfo.STATUS_DISABLED);
		sendIndication("updateContact", params);
		contact.setStatus(ContactInfo.STATUS_DISABLED);
		saveObjects();
	}

	public void unblockContact(ContactInfo contact) throws Exception {
		int status = contact.isUser() ? ContactInfo.STATUS_APPROVED : -1;
		Map params = new HashMap();
		params.put("id", contact.getGlobalId());
		params.put("userid", contact.getUserID());
		params.put("status", status);
		sendIndication("updateContact", params);
		contact.setStatus(status);
		saveObjects();
	}

	public List<MessageInfo> getMessageQueue(String filter) {
		// Collects messages whose code is exactly 32 from channel sessions and tags each with its
		// session id. getChatRequest maps the same code to request status.
		List<MessageInfo> result = new ArrayList<MessageInfo>();
		for (Iterator<SessionInfo> iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo session = iterator.next();
			if (!session.isChannel()) {
				continue;
			}
			// A session matches when any space-separated word of its text contains filter. A null or
			// empty filter matches all.
			if (filter != null && filter.length() > 0) {
				boolean matched = false;
				String words[] = session.toString().split(" ");
				for (int i = 0; i < words.length; i++) {
					if (words[i].contains(filter)) {
						matched = true;
						break;
					}
				}
				if (!matched) {
					continue;
				}
			}
			List<MessageInfo> messages = session.getMessages();
			for (int j = 0; j < messages.size(); j++) {
				MessageInfo message = messages.get(j);
				if (message.getCode() == 32) {
					message.setSessionId(session.getSessionId());
					result.add(message);
				}
			}
		}
		return result;
	}

	public List<MessageInfo> getArcMessages(String filter) {
		return getMessages(MessageInfo.MESSAGE_ATTRIBUTE_ARC, filter);
	}

	private List<MessageInfo> getMessages(int code, String filter) {
		// Messages from sessions with status 1 or higher whose code has every bit of code set.
		// Example: code 4 matches a message with code 6 (6 & 4 = 4) but not one with code 2.
		List<MessageInfo> result = new ArrayList<MessageInfo>();
		for (Iterator<SessionInfo> iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo session = iterator.next();
			if (session.getStatus() < 1) {
				continue;
			}
			if (filter != null && filter.length() > 0) {
				boolean matched = false;
				String words[] = session.toString().split(" ");
				for (int i = 0; i < words.length; i++) {
					if (words[i].contains(filter)) {
						matched = true;
						break;
					}
				}
				if (!matched) {
					continue;
				}
			}
			List<MessageInfo> messages = session.getMessages();
			for (int j = 0; j < messages.size(); j++) {
				MessageInfo message = messages.get(j);
				if ((message.getCode() & code) == code) {
					message.setSessionId(session.getSessionId());
					result.add(message);
				}
			}
		}
		return result;
	}

	protected List<SessionInfo> getChannelSessions(String filter) {
		// Channel sessions whose text contains the filter anywhere, sorted. A sort failure keeps
		// insertion order.
		List<SessionInfo> result = new ArrayList<SessionInfo>();
		for (Iterator<SessionInfo> iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo session = iterator.next();
			if (session.isChannel() && (filter == null || filter.length() == 0 || session.toString().contains(filter))) {
				result.add(session);
			}
		}
		try {
			Collections.sort((List)result);
		} catch (Exception ex) {}
		return result;
	}

	protected List<SessionInfo> getExternalSessions(int callstatus, String filter) {
		// filter must not be null. Sessions without messages are skipped.
		filter = filter.toLowerCase();
		List<SessionInfo> result = new ArrayList<SessionInfo>();
		for (Iterator<SessionInfo> iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo session = iterator.next();
			if (session.getMessages().isEmpty()) {
				continue;
			}
			String text = session.toString().toLowerCase();
			int status = session.getStatus();
			if ((callstatus == 0 && (status == SessionInfo.SESSION_STATUS_EXT_CHAT || status == SessionInfo.SESSION_STATUS_EXT)) ||
				(callstatus == 1 && status == SessionInfo.SESSION_STATUS_EXT_CHAT)) {
				// The filter matches the start of the text or the start of any word after a space.
				// filter must not be null.
				if (filter.length() == 0 || text.startsWith(filter) || text.contains(" " + filter)) {
					result.add(session);
				}
			} else if (status == SessionInfo.SESSION_STATUS_EXT) {
				if (filter.length() == 0 || text.startsWith(filter) || text.contains(" " + filter)) {
					// External sessions outside the first case are returned as clones holding only
					// their last message for callstatus. The cached session keeps all of its
					// messages.
					MessageInfo last = session.getLastMessage(callstatus);
					if (last != null) {
						try {
							SessionInfo copy = session.clone();
							List<MessageInfo> messages = new ArrayList<MessageInfo>();
							messages.add(last);
							copy.setMessages(messages);
							result.add(copy);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		try {
			Collections.sort((List)result);
		} catch (Exception ex) {}
		return result;
	}

	protected List<SessionInfo> getCalls(String filter) {
		// Only non-group sessions with exactly one party and a call message. Each result is a
		// clone holding only that last call, and the filter also matches any part of the call
		// party number.
		filter = filter.toLowerCase();
		List<SessionInfo> result = new ArrayList<SessionInfo>();
		for (Iterator<SessionInfo> iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo session = iterator.next();
			if (session.getMessages().isEmpty()) {
				continue;
			}
			String text = session.toString().toLowerCase();
			if (!session.isGroup() && session.getParties().size() == 1) {
				MessageInfo lastCall = session.getLastCall();
				if (lastCall == null) {
					continue;
				}
				String num = lastCall.getCallPartyNumber();
				if (filter.length() == 0 || text.startsWith(filter) || text.contains(" " + filter) || (num != null && num.contains(filter))) {
					try {
						SessionInfo copy = session.clone();
						List<MessageInfo> messages = new ArrayList<MessageInfo>();
						messages.add(lastCall);
						copy.setMessages(messages);
						result.add(copy);
					} catch (Exception ex) {
						toLog(ex);
					}
				}
			}
		}
		try {
			Collections.sort((List)result);
		} catch (Exception ex) {}
		return result;
	}

	protected void initSessions(List sessionMaps) throws Exception {
		// Cached sessions first get their parties replaced by the current contact objects from
		// numbers and are registered as listeners on them, so contact changes reach the sessions.
		for (Iterator iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo session = (SessionInfo)iterator.next();
			List<ContactInfo> parties = session.getParties();
			for (int i = 0; i < parties.size(); i++) {
				ContactInfo party = parties.get(i);
				ContactInfo known = numbers.get(party.getUserID());
				if (known != null) {
					parties.set(i, known);
					party = known;
				}
				party.addListener(session);
			}
		}

		// Each server session is then built and put, replacing any cached one with the same id.
		for (int j = 0; j < sessionMaps.size(); j++) {
			Map entry = (Map)sessionMaps.get(j);
			SessionInfo session = createSession(entry);
			Map top = (Map)entry.get("top");
			if (top != null) {
				session.addMessage(getMessageInfo(top, session));
			}
			sessions.put(session.getSessionId(), session);
		}
	}

	public List getFiles(String userid, String fnames[]) throws Exception {
		// The local folder is documents when sharedocs is true, else files. A null userid asks for
		// all users' files with *.
		Boolean shareDocs = (Boolean) localProperties.get("sharedocs");
		File dir = shareDocs != null && shareDocs.booleanValue() ? client.getDocumentsDir() : client.getFilesDir();

		Map params = new HashMap();
		params.put("userid", userid == null ? "*" : userid);
		if (fnames != null) {
			params.put("filters", fnames);
		}
		List<Map> reply = (List<Map>) sendCommand("getFiles", params);

		Vector<CloudFile> files = new Vector<CloudFile>();
		for (int i = 0; i < reply.size(); i++) {
			Map entry = reply.get(i);
			String id = (String)entry.get("id");
			String owner = (String)entry.get("owner");
			// The owner flag is true for the user's own files, and getUserId must not be null.
			CloudFile cloudFile = new CloudFile(dir, id, owner, getUserId().equals(owner));
			cloudFile.setSize(((Number)entry.get("size")).longValue());
			cloudFile.setTimestamp((Long)entry.get("time"));
			files.add(cloudFile);
		}
		return files;
	}

	private int loadMessages(SessionInfo session, long since, long till, int limit) {
		// Remote page request. Group and public sessions also send their dialog id, and till and
		// limit bound the page.
		Map params = new HashMap();
		if (session != null) {
			params.put("sessionid", session.getSessionId());
			if (session.isGroup() || session.isPublic()) {
				params.put("groupid", session.getDialogId());
			}
		}
		params.put("since", since);
		if (till > 0) {
			params.put("till", till);
		}
		params.put("limit", limit);
		toLog(session + " loadMessages: since=" + since + " limit=" + limit);
		try {
			List<Map> reply = getMessages(params);
			// With a session, new messages are added and stored unless it is an external channel,
			// and the number added is returned. Without a session, the reply spans many sessions
			// and goes to processMessages without restore handling.
			if (!reply.isEmpty()) {
				if (session != null) {
					List<MessageInfo> messages = new Vector<MessageInfo>();
					for (int i = 0; i < reply.size(); i++) {
						messages.add(getMessageInfo(reply.get(i), session));
					}
					messages = session.addMessages(messages);
					if (session.getStatus() != SessionInfo.SESSION_STATUS_EXT_CHANNEL) {
						saveSessionMessages(session, messages);
					}
					toLog(session + " loadMessages: since=" + since + " limit=" + limit + " new=" + reply.size() + " loaded=" + messages.size() + " total=" + session.getMessages().size());
					return messages.size();
				} else {
					processMessages(reply, false);
				}
			}
		} catch (Exception ex) {
			// A failure marks the session as not loaded and returns 0.
			if (session != null) session.messageNotLoaded();
			toLog(session + " loadMessages - " + ex.getMessage());
		}
		return 0;
	}

	public List<Map> getMessages(Map params) throws Exception {
		return (List<Map>) sendCommand("getMessages", params);
	}

	public List<MessageInfo> getMessages(SessionInfo session) {
		List<MessageInfo> messages = session.getMessages();
		// Fetches an older page in the background only when nothing came from disk and the session
		// asks for more.
		if (!localstored && session.needMore()) {
			loadPreviousMessages(session, 0);
		}
		return messages;
	}

	public void loadPreviousMessages(final SessionInfo session, final long till) {
		// Unsaved sessions have nothing on the server. A positive till removes the page limit, as
		// in loadMessages(SessionInfo, long).
		if (session.getSessionId() == null) return;
		(new Thread() {
			public void run() {
				loadMessages(session, till);
			}
		}).start();
	}

	public void sendReminder(SessionInfo session, String text, long time) {
		MessageInfo message = new MessageInfo();
		message.setContent(text, MessageInfo.MESSAGE_TYPE_REMINDER);
		// Lifetime in seconds until the reminder time. Example: 90,000 ms ahead gives 90.
		message.setLifetime((time - System.currentTimeMillis()) / 1000);
		sendMessage(message, session);
	}

	public SessionInfo sendSMS(String number, String content, String type) {
		ContactInfo contact = findContactByPhoneNumber(number);
		// The session with this number's contact is reused. Otherwise an unregistered one is
		// built, and it is created on the server when the message is sent.
		SessionInfo session = findSession(contact);
		toLog("sendSMS findContactByPhoneNumber " + number + " contact=" + contact + " valid=" + contact.isValid() + " session=" + session);

		if (session == null) {
			session = new SessionInfo();
			List<ContactInfo> parties = new ArrayList<ContactInfo>();
			parties.add(contact);
			session.setParties(parties);
		}
		sendSMS(session, number, content, type);
		return session;
	}

	public void sendSMS(SessionInfo session, String phone_number, String content, String type) {
		MessageInfo message = new MessageInfo();
		Map m = new HashMap();
		// Content is JSON with the normalized number, the text and, when type names one of the
		// profile's trunks, its oid. The last trunk with that name wins, and a non-null type needs
		// the trunk list.
		m.put("number", Utils.normalizePhoneNumber(phone_number));
		m.put("text", content);
		if (type != null) {
			List<Map> trunks = (List)myInfo.getProperty("trunks");
			for (int i=0; i<trunks.size(); i++) {
				Map trunk = trunks.get(i);
				if (type.equals(trunk.get("name"))) {
					m.put("trunkid", trunk.get("oid"));
				}
			}
		}
		message.setContent(new JSONObject(m).toString(), MessageInfo.MESSAGE_TYPE_SMS);
		sendMessage(message, session);
	}

	/**
	 * Sends a message to an email.
	 * @param session SessionInfo
	 * @param fromAddress usually a screen name, e.g. the part <code>My Name</code> of the email <code>My Name
	&lt;myname@mail.example&gt;</code>
	 * @param fromMail E-mail, e.g. the part <code>myname@mail.example</code> of the email <code>My Name
	&lt;myname@mail.example&gt;</code>
	 * @param toAddress a screen name, e.g. the part <code>My Name</code> of the email <code>My Name
	&lt;myname@mail.example&gt;</code>.
	 * @param toMail E-mail address, e.g. the part <code>myname@mail.example</code> of the email <code>My Name
	&lt;myname@mail.example&gt;</code>.
	 * @param subject message subject
	 * @param content the message itself
	 * @param attachments a list of mail's attachments
	 * @throws Exception
	 */
	public SessionInfo sendMail(SessionInfo session, String fromAddress, String fromMail,
			String toAddress, String toMail, String subject, String content,
			String messageId, List<File> attachments,
			FileTransferListener listener) throws Exception {
		EmailInfo email = new EmailInfo(fromAddress, fromMail, toAddress, toMail,
				subject, content, messageId, attachments);
		return sendMail(session, email);
	}
	
	public SessionInfo sendMail(SessionInfo session, EmailInfo email) throws Exception {
		// The email goes to a .eml file in the cache directory, named by the current time in ms,
		// and becomes the message file. Without a session, the recipient's one-to-one session is
		// used.
		String fileName = System.currentTimeMillis()+".eml";
		File f = new File(client.getCacheDir(), fileName);
		email.writeTo(f);
		email.setFile(f);
		if (session == null) {
			session = getSession(email);
		}
		sendMessage(email, session);
		return session;
	}

	protected void saveMessage(MessageInfo message,
			SessionInfo dialog) throws Exception {
		// Stores a draft locally only, with status draft, lifetime -1, a new GUID and the current
		// server time. Nothing goes to the server.
		if (dialog == null) {
			dialog = getSession((EmailInfo)message);
		}
		message.setStatus(MessageInfo.MESSAGE_DRAFT);
		message.setTime(getServerTime());
		message.setLifetime(-1L);
		message.setSenderId(getUserId());
		message.setId(Utils.generateGUID(getServerTime()));
		dialog.addMessage(message);
		toLog("saveMessage "+message+" time="+message.getTime()+" sid="+dialog.getSessionId()+" status="+dialog.getStatus());
		saveSessionMessage(dialog, message);
	}
	
	protected void sendMessage(final MessageInfo message,
			final SessionInfo dialog) {
		// The message is marked not sent and added to the session first, so callers see it at
		// once. Reminders keep the lifetime set by sendReminder, and others take the session's
		// message lifetime.
		message.setStatus(MessageInfo.MESSAGE_NOT_SENT);
		message.setTime(getServerTime());
		message.setSenderId(getUserId());
		message.setId(Utils.generateGUID(getServerTime()));
		if (message.getType() != MessageInfo.MESSAGE_TYPE_REMINDER)
					message.setLifetime(dialog.getMessageLifetime());
		dialog.addMessage(message);
		// Online, the send runs on a new thread. InvalidSession or ChatClosed removes the message
		// and marks the session removed, and any other error retries after 5 s. Offline, the
		// message is stored and a retry is scheduled for 5 s.
		if (online) {
			new Thread() {
				public void run() {
					try {
						sendMessage_(message, dialog);
					} catch (Exception e) {
						toLog("sendMessage - "+e);
						String errorMessage = e.getMessage();
						if ("InvalidSession".equals(errorMessage) || "ChatClosed".equals(errorMessage)) {
							dialog.removeMessage(message.getId());
							dialog.setStatus(SessionInfo.SESSION_STATUS_REMOVED);
						} else {
							setUnsentTask(5000);
						}
					}
				}
			}.start();
		} else {
			toLog("sendMessage "+message+" state=offline time="+message.getTime());
			saveSessionMessage(dialog, message);
			setUnsentTask(5000);
		}
	}
	
	private void sendMessage_(MessageInfo message,
			SessionInfo dialog) throws Exception {
		// An unsaved session is created on the server first. The session returned may be an
		// existing one.
		if (dialog.getSessionId() == null) {
			dialog = getSessionInfo(dialog);
		}
		Map m = message.getMap();
		m.put("sessionid", dialog.getSessionId());
		
		// Sessions with status -1 also send the user ids of all parties as destinations.
		if (dialog.getStatus() == -1) {
			List<String> dests = new ArrayList();
			List<ContactInfo> parties = dialog.getParties();
			for (int i=0; i<parties.size(); i++) {
				dests.add(parties.get(i).getUserID());
			}
			m.put("dest", dests);
		}

		// Files other than links are uploaded before the indication, and a status other than 200
		// cancels the transfer.
		if (message instanceof FileInfo && message.getType() != MessageInfo.MESSAGE_TYPE_FILE_LINK) {
			FileInfo file = (FileInfo)message;
			toLog("sendingFile "+file.getFile());
			if (file.getFile() == null)
				return;
			file.addTransfrerListener(dialog);
			file.setLoading(true); 
			try {
				int status = putFile(file);
				if (status != 200) {
					file.cancel("Error "+status);
				} else {
					// mark the transfer as complete
					file.setLoaded();
				}
			} catch (Exception e) {
				toLog(e.toString());
				file.cancel(e.getLocalizedMessage());
				// give up on missing files and on files older than one day
				if (e instanceof FileNotFoundException || getServerTime() - message.getTime() > 86400000L) {
					file.removeTransfrerListener(dialog);
					return;
				}
			}
			// A cancelled transfer throws, which makes callers keep retrying. The early return
			// above ends the attempt without an exception or an indication, so no retry is
			// requested for it.
			file.removeTransfrerListener(dialog);
			if (file.isCancelled()) {
				throw new Exception(file.getErrorMessage());
			}
			if (message instanceof EmailInfo) {
				// update eml file's name
				String fileName = getUserId()+"-"+file.getFile().getName();
				Map content = (Map)m.get("content");
				content.put("file", fileName);
			}
			// With encryption on, the uploaded file is kept locally only as an encrypted copy
			// named @<name> in the cache directory. The plain original is deleted only when it
			// lives in that directory too. Encryption errors are only logged.
			File content = file.getFile();
			File encrypted = new File(client.getCacheDir(), "@"+content.getName());
			String key = (String)localProperties.get("encrypt_data");
			if (key != null) {
				try {
					saveFile(content, encrypted, key);
					file.setFile(encrypted);
					file.setLoadedBytes(encrypted.length());
					file.setProperty("file-encrypted", Boolean.TRUE);
				} catch (Exception e) {
					toLog("saveFile "+content+" - "+e);
				}
				if (content.getParentFile().equals(encrypted.getParentFile()))
					content.delete();
			}
		}
		sendIndication("sendMessage_", m);
		// The status moves to outgoing only from not sent, so a status that changed meanwhile is
		// kept.
		if (message.getStatus() == MessageInfo.MESSAGE_NOT_SENT) {
			message.setStatus(MessageInfo.MESSAGE_OUTGOING);
		}
		toLog("sendMessage "+message);
	}
	
	private void setUnsentTask(long timeout) {
		// Only one retry is pending at a time. Calls made while one is pending keep its original
		// timeout.
		if (unsentTask == null) {
			unsentTask = new TimerTask() {
				public void run() {
					new Thread() {
						public void run() {
							// unsentTask is cleared before checking, so a retry requested during
							// the check is scheduled.
							unsentTask = null;
							checkUnsentMessages();
						}
					}.start();
				}
			};
			Utils.getTimer().schedule(unsentTask, timeout);
		}
	}

	private void checkUnsentMessages() {
		toLog("checkUnsentMessages online="+online);
		// Offline, nothing happens and no retry is scheduled. connectionSet schedules one after
		// reconnecting.
		if (!online)
			return;
		boolean keepTask = false;
		Iterator iter = sessionsIterator();
		while (iter.hasNext()) {
			SessionInfo dialog = (SessionInfo)iter.next();
			List<MessageInfo> messages = dialog.getMessages();
			// Messages are scanned newest first within each session.
			for (int i=messages.size()-1; i>=0; i--) {
				MessageInfo message = messages.get(i);
				if (message.getStatus() == MessageInfo.MESSAGE_NOT_SENT)
					try {
						sendMessage_(message, dialog);
					} catch (Exception e) {
						toLog("sendMessage: "+e);
						String errorMessage = e.getMessage();
						if ("InvalidSession".equals(errorMessage) || "ChatClosed".equals(errorMessage)) {
							dialog.removeMessage(message.getId());
							dialog.setStatus(SessionInfo.SESSION_STATUS_REMOVED);
						} else {
							keepTask = true;
						}
					}
			}
			// A pending read report is sent again once no new messages remain.
			if (dialog.hasRead() && dialog.getNewMessagesCount() == 0) {
				try {
					sendRead(dialog);
				} catch (Exception e) {
				}
			}
		}
		// Other failures retry every 30 s.
		if (keepTask) {
			setUnsentTask(30000);
		}
	}

	/**
	 * Returns new events since a specific time. This method is used to get events in polling style.
	 * @param timestamp time, in milliseconds since 1970
	 * @return Map events
	 * @throws Exception
	 */
	public Map getEvents(long timestamp) throws Exception {
		Map params = new HashMap();
		params.put("since", timestamp);
		// now is the local clock. The terminal type and id are sent only when a terminal type is
		// set.
		params.put("now", System.currentTimeMillis());
		Integer type = (Integer)localProperties.get("terminalType");
		if (type != null) {
			params.put("type", type);
			params.put("termid", client.getTerminalId());
		}
		return (Map)sendCommand("getEvents", params);
	}
	
	private Map loadSession(String sessionId) throws Exception {
		Map params = new HashMap();
		params.put("sessionid", sessionId);
		return (Map)sendCommand("getSession", params);
	}

	private Map loadGroupSession(String groupId) throws Exception {
		Map params = new HashMap();
		params.put("groupid", groupId);
		return (Map)sendCommand("getSession", params);
	}
	
	public SessionInfo getSession(EmailInfo email) throws Exception {
		String to = email.getTo();
		int end = to.indexOf((int)' ');
		if (end == -1)
			end = to.indexOf((int)',');
		if (end == -1)
			end = to.indexOf((int)';');
		if (end != -1)
			to = to.substring(0,end);
		ContactInfo contact = null;
		// A cached contact with that address is used. Otherwise a new, uncached contact with an
		// Email detail is built.
		Iterator iter = contactsIterator();
		while (iter.hasNext()) {
			ContactInfo c = (ContactInfo)iter.next();
			if (c.hasEmail(to)) {
				contact = c;
				break;
			}
		}
		if (contact == null) {
			contact = new ContactInfo();
			contact.addCustomDetail("Email", to);
		}
		return getSession(contact);
	}
	
	public SessionInfo getSession(ContactInfo contact) {
		// A missing or left session is replaced by an unregistered one with this contact. An
		// undefined state gives it external status.
		SessionInfo session = findSession(contact);
		if (session == null || session.getStatus() == SessionInfo.SESSION_STATUS_LEFT) {
			session = new SessionInfo();
			session.addParty(contact);
			if (contact.getState() == ContactInfo.STATE_UNDEFINED)
				session.setStatus(SessionInfo.SESSION_STATUS_EXT);
		}
		toLog(contact+" getSession="+session+" STATUS="+session.getStatus());
		return session;
	}
	
	public SessionInfo getSession(Collection<ContactInfo> contacts) throws Exception {
		// More than one contact creates a session with status 1. One contact goes through
		// createSession(contacts, subject).
		SessionInfo session = findSession(contacts);
		if (session == null) {
			if (contacts.size() > 1) {
				session = createSession(contacts, null, 1);
			} else {
				session = createSession(contacts, null);
			}
		}
		return session;
	}

	public SessionInfo createSession(Collection<ContactInfo> contacts, String subject) throws Exception {
		// An empty collection throws after printing the stack trace.
		if (contacts.isEmpty()) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		int status = 0;
		// Several contacts make a group master session. A single contact with undefined state
		// whose user id is not a key in contacts gets an unregistered local session; when it is a
		// key, external status.
		if (contacts.size() != 1) {
			status = SessionInfo.SESSION_STATUS_GROUP_MASTER;
		} else {
			ContactInfo contact = contacts.iterator().next();
			if (contact.getState() == ContactInfo.STATE_UNDEFINED) {
				if (!this.contacts.containsKey(contact.getUserID())) {
					SessionInfo session = new SessionInfo();
					session.addParty(contact);
					return session;
				}
				status = SessionInfo.SESSION_STATUS_EXT;
			}
		}
		return createSession(contacts, subject, status);
	}
	
	private SessionInfo getSessionInfo(final SessionInfo session) throws Exception {
		// Creates on the server a session built locally. An empty party list throws after printing
		// the stack trace.
		if (session.getParties().isEmpty()) {
			try {throw new Exception();
			} catch (Exception e) {e.printStackTrace();
				throw e;
			}
		}
		List parties = new Vector();
		Iterator iter = session.getParties().iterator();
		while (iter.hasNext()) {
			ContactInfo contact = (ContactInfo)iter.next();
			String userId = contact.getUserID();
			// Each party with a user id goes through findContact, and the others through a server
			// lookup.
			contact = userId != null ? findContact(userId) : getContactInfo(contact);
			parties.add(contact.getUserID());
		}
		
		int status = session.getStatus();
		// A multi-party session still at status 0 is created as group master.
		if (parties.size() > 1 && status == 0) {
			status = SessionInfo.SESSION_STATUS_GROUP_MASTER;
		}
		Map params = new HashMap();
		params.put("parties", parties);
		params.put("status", status);
		params.put("myname", myInfo.toString());
		Map reply = (Map)sendCommand("createSession", params);
		String sessionId = (String)reply.get("id");
		// If the server returns a session already cached, the local messages and listeners move
		// into it and the cached one is returned. Otherwise the local object gets the id and is
		// registered. Only new sessions are reported to the client.
		SessionInfo existSession = sessions.get(sessionId);
		boolean newSession = (existSession == null);
		if (newSession) {
			session.setSessionId(sessionId);
			session.setCreated(getServerTime());
			sessions.put(sessionId, session);
			existSession = session;
		} else {
			existSession.addMessages(session.getMessages());
			existSession.setSessionEventListeners(session.getSessionEventListeners());
		}
		if (reply.get("dialogid") != null)
			existSession.setDialogId((String)reply.get("dialogid"));
		String description = (String)reply.get("description");
		if (description != null)
			existSession.setDescription(description);
		String subject = (String)reply.get("subject");
		if (subject != null)
			existSession.setSubject(subject);
		if (newSession)
			client.sessionCreated(session);
		return existSession;
	}
	
	protected SessionInfo createSession(Collection<ContactInfo> contacts, String subject, int status) throws Exception {
		List parties = new Vector();
		Iterator iter = contacts.iterator();
		while (iter.hasNext()) {
			ContactInfo contact = (ContactInfo)iter.next();
			// Contacts without a user id are looked up on the server first. Those that still have
			// none are left out.
			String userId = contact.getUserID();
			if (userId == null) {
				getContactInfo(contact);
				userId = contact.getUserID();
			}
			if (userId != null)
				parties.add(userId);
		}

		// With no user ids at all, an unregistered local session is returned and nothing is sent.
		if (parties.isEmpty()) {
			SessionInfo session = new SessionInfo();
			iter = contacts.iterator();
			while (iter.hasNext()) {
				ContactInfo contact = (ContactInfo)iter.next();
				session.addParty(contact);
			}
			session.setStatus(status);
			return session; // empty party
		}
		
		Map params = new HashMap();
		params.put("parties", parties);
		// Status -1 is not sent, and a non-empty subject is sent as the name.
		if (status != -1)
			params.put("status", status);
		if (subject != null && subject.length() > 0)
			params.put("name", subject);
		params.put("myname", myInfo.toString());
		Map reply = (Map)sendCommand("createSession", params);
		SessionInfo session = createSessionInfo(reply, contacts, subject, status);
		client.sessionCreated(session);
		return session;
	}

	protected SessionInfo createPublic(String name, final Collection<ContactInfo> members, String description, File image) throws Exception {
		String iconId = null;
		long t = getServerTime();
		// The image is uploaded first under a fresh GUID and referenced as <userId>-<GUID> only
		// when the status is 200.
		if (image != null) {
			String fileName = Utils.generateGUID(t);
			int status = putFile(fileName, image);
			if (status == 200) {
				iconId = getUserId()+"-"+fileName;
			}
		}
		if (description == null)
			description = "";
		Map params = new HashMap();
		params.put("name", name);
		params.put("image", iconId);
		params.put("description", description);
		if (members != null && !members.isEmpty()) {
			// Members are sent as a set of user ids.
			Collection memberIds = new HashSet();
			Iterator iter = members.iterator();
			while (iter.hasNext()) {
				ContactInfo c = (ContactInfo)iter.next();
				memberIds.add(c.getUserID());
			}
			params.put("members", memberIds);
		}
		Map reply = (Map)sendCommand("createPublic", params);
		// The session starts with no parties, as group master with the public dialog type.
		SessionInfo session = createSessionInfo(reply, new ArrayList(), name, SessionInfo.SESSION_STATUS_GROUP_MASTER);
		session.setDialogType(SessionInfo.DIALOG_TYPE_PUBLIC);
		session.setDescription(description);
		if (iconId != null) {
			setAvatar(session, image);
		}
		client.sessionCreated(session);
		return session;
	}
	
	protected List<SessionInfo> getPublicSessions() throws Exception {
		// Sessions built here are not put in sessions.
		List<SessionInfo> result = new ArrayList();
		Map params = new HashMap();
		List reply = (List)sendCommand("getPublicSessions", params);
		for (int i = 0; i < reply.size(); i++) {
			SessionInfo session = createSession((Map)reply.get(i));
			result.add(session);
			if (session.getImageId() != null)
				loadAvatar(session);
		}
		return result;
	}
	
	protected void setPublicStatus(SessionInfo session, boolean signed) throws Exception {
		Map params = new HashMap();
		params.put("id", session.getSessionId());
		params.put("signed", signed);
		// Subscribing to a public session the user administers also asks for admin rights. The
		// local status becomes group client or left.
		if (signed && session.isPublic() && session.getAdmins().contains(getUserId())) {
			params.put("admin", true);
		}
		sendIndication("setPublicStatus", params);
		session.setStatus(signed ? SessionInfo.SESSION_STATUS_GROUP_CLIENT : SessionInfo.SESSION_STATUS_LEFT);
		saveObjects();
	}

	protected void deletePublic(SessionInfo session) throws Exception {
		toLog("deletePublic "+session+" admins="+session.getAdmins()+" userid="+getUserId());
		// Only admins may delete, and others get an exception. The local session is not removed
		// here.
		if (!session.getAdmins().contains(getUserId()))
			throw new Exception("InsuffiencePermissions");
		Map params = new HashMap();
		params.put("dialogid", session.getDialogId());
		sendIndication("deletePublic", params);
		saveObjects();
	}

	protected List<ContactInfo> getPublicMembers(SessionInfo session) throws Exception {
		Map params = new HashMap();
		params.put("dialogid", session.getDialogId());
		List reply = (List)sendCommand("getPublicMembers", params);
		List<ContactInfo> members = new ArrayList();
		for (int i = 0; i < reply.size(); i++) {
			// findContact may fetch and cache unknown members.
			members.add(findContact((String)reply.get(i)));
		}
		return members;
	}

	public void setSessionProperty(SessionInfo session, String key, Object value) throws Exception {
		// nodisturb on a public session unsubscribes when true and subscribes when false.
		// Elsewhere it goes out with a session update. messageTTL is sent with updateSession
		// before the local lifetime changes. Other keys stay local.
		if (key.equals("nodisturb")) {
			if (session.isPublic()) {
				setPublicStatus(session, !(Boolean)value);
			} else {
				updateSessionProperty(session, key, value);
			}
		} else if (key.equals("messageTTL")) {
			Map params = new HashMap();
			params.put("sessionid", session.getSessionId());
			params.put("messagettl", value);
			sendCommand("updateSession", params);
			session.setMessageLifetime((Integer)value);
			saveObjects();
		} else {
			session.setProperty(key, value);
			saveObjects();
		}
	}

	public void updateSessionProperty(SessionInfo session, String key, Object value) throws Exception {
		// The property is set first because sendSessionUpdate sends all properties. On failure the
		// old value is put back.
		Object oldValue = session.getProperty(key);
		try {
			session.setProperty(key, value);
			sendSessionUpdate(session, -1, null, false);
		} catch (Exception e) {
			session.setProperty(key, oldValue);
			throw e;
		}
	}
	
	private SessionInfo createSessionInfo(Map reply, Collection<ContactInfo> contacts, String subject, int status) {
		// The id may come as id or as sessionid.
		String sessionId = (String)reply.get("id");
		if (sessionId == null)
			sessionId = (String)reply.get("sessionid");
		SessionInfo session = new SessionInfo();
		session.setSessionId(sessionId);
		String dialogId = (String)reply.get("dialogid");
		if (dialogId != null)
			session.setDialogId(dialogId);
		String description = (String)reply.get("description");
		if (description != null)
			session.setDescription(description);
		String replySubject = (String)reply.get("subject");
		if (replySubject != null)
			session.setSubject(replySubject);
		if (subject != null)
			session.setName(subject);
		session.setStatus(status);
		// Created and last-updated times are both set to the current server time.
		long t = getServerTime();
		session.setCreated(t);
		session.setLastUpdated(t);

		List parties = (List)reply.get("parties");
		// Only given contacts whose user id appears in the reply's parties are added.
		if (parties != null && !parties.isEmpty()) {
			Iterator iter = contacts.iterator();
			while (iter.hasNext()) {
				ContactInfo contact = (ContactInfo)iter.next();
				if (parties.contains(contact.getUserID())) {
					session.addParty(contact);
				}
			}
		}

		// The session is registered in sessions before it is returned.
		sessions.put(session.getSessionId(), session);
		return session;
	}
	
	/**
	 * Changes session's parties
	 * @param session SessionInfo
	 * @param event the session change operation: 0 replaces the parties, 1 adds,
	 * any other value removes; -1 leaves the parties unchanged
	 * @param requested a collection of contacts the operation applies to
	 * @param sendIcon whether to upload the session's avatar
	 * @throws Exception
	 */
	public void sendSessionUpdate(SessionInfo session, int event, Collection<ContactInfo> requested, boolean sendIcon) throws Exception {
		String iconId = null;
		// With sendIcon, the avatar is uploaded under the session id and referenced as
		// <userId>-<sessionId>.
		if (sendIcon && session.hasAvatar()) {
			int status = putFile(session.getSessionId(), getAvatar(session)); 
			toLog("uploadIcon "+session+" len="+session.getImageFile().length()+" status="+status);
			iconId = getUserId()+"-"+session.getSessionId();
		}
		// An unsaved session is created on the server first, and all later steps use the returned
		// one.
		if (session.getSessionId() == null)
			session = getSessionInfo(session);
		Map params = new HashMap();
		params.put("sessionid", session.getSessionId());
		String name = session.getName();
		if (name != null && name.length() > 0)
			params.put("name", name);
		if (iconId != null)
			params.put("image", iconId);
		// All session properties and admins are always sent.
		params.put("properties", session.getProperties());
		List<String> admins = session.getAdmins();
		if (admins != null)
			params.put("admins", admins);
		if (requested != null && event != -1) {
			List parties = new Vector();
			Iterator iter = requested.iterator();
			while (iter.hasNext()) {
				ContactInfo currContact = (ContactInfo)iter.next();
				parties.add(currContact.getUserID());
			}
			params.put("event", event);
			if (event == 0)
				params.put("parties", parties);
			else 
			if (event == 1)
				params.put("add", parties);
			else
				params.put("remove", parties);
		}
		sendCommand("updateSession", params);
		if (iconId != null) {
			session.setImageId(iconId);
			session.setImageTimestamp(getServerTime());
		}
		// After the command succeeds, the local party list follows: event 0 clears it and adds the
		// contacts, 2 removes them by user id, and 1 adds them.
		if (requested != null && event != -1) {
			if (event == 0) {
				session.getParties().clear();
			}
			Iterator iter = requested.iterator();
			while (iter.hasNext()) {
				if (event == 2)
					session.removeParty(((ContactInfo)iter.next()).getUserID());
				else
					session.addParty((ContactInfo)iter.next());
			}
		}
		saveObjects();
	}
	
	public void openSession(SessionInfo session) throws Exception {
		// Reopens on the server, and the local status becomes 0.
		if (session.getSessionId() == null)
			session = getSessionInfo(session);
		Map params = new HashMap();
		params.put("sessionid", session.getSessionId());
		sendCommand("openSession", params);
		session.setStatus(0);
		saveObjects();
	}

	public void closeSession(SessionInfo session, boolean removeParticipant) throws Exception {
		// Unsaved sessions need no close. Deleting one's own public session is refused with
		// PublicHasSubscribers while anyone else is a member.
		if (session.getSessionId() == null)
			return;
		if (removeParticipant && session.getStatus() == SessionInfo.SESSION_STATUS_GROUP_MASTER && session.isPublic()) {
			List<ContactInfo> members = getPublicMembers(session);
			if (members.size() > 1) {
				throw new Exception("PublicHasSubscribers");
			}
		}
		Map params = new HashMap();
		params.put("sessionid", session.getSessionId());
		params.put("delete", removeParticipant);
		sendIndication("closeSession", params);
		// Marked left locally, so processMessage and processMessages ignore further messages for
		// it.
		session.setStatus(SessionInfo.SESSION_STATUS_LEFT);
	}
	
	public MessageInfo getMessage(String messageId, SessionInfo dialog) throws Exception {
		Map params = new HashMap();
		params.put("id", messageId);
		return getMessageInfo((Map)sendCommand("getMessage", params), dialog);
	}
	
	/**
	 * Returns the delivery status of a message for every participant
	 * other than the current user.
	 *
	 * @param messageId the id of the message to query for status
	 * @return	Map of user id to delivery time
	 * @throws Exception
	 */
	public Map getMessageStatus(String messageId) throws Exception {
		Map params = new HashMap();
		params.put("messageid", messageId);
		List reply = (List)sendCommand("getMessageStatus", params);
		Map statuses = new HashMap();
		for (int i=0; i<reply.size(); i++) {
			Map entry = (Map)reply.get(i);
			String userid = (String)entry.get("userid");
			// The user's own entry is skipped. Each value is a delivery time as a long.
			if (!userid.equals(getUserId()))
				statuses.put(userid, ((Number)entry.get("delivered")).longValue());
		}
		return statuses;
	}
	
	private void sendDeliveryReport(SessionInfo dialog, MessageInfo message) throws Exception {
		// Only an explicit false turns delivery reports off. Unset counts as on.
		Boolean senddeliveryreport = (Boolean)localProperties.get("senddeliveryreport");
		if (senddeliveryreport != null && !senddeliveryreport.booleanValue())
			return;
		Map params = new HashMap();
		params.put("messageid", message.getId());
		params.put("sessionid", dialog.getSessionId());
		sendIndication("messageDelivered", params);
		message.setDeliveryTime(getServerTime());
	}
	
	private void sendDeliveryReport(SessionInfo dialog, List<MessageInfo> messages) throws Exception {
		Boolean senddeliveryreport = (Boolean)localProperties.get("senddeliveryreport");
		if (senddeliveryreport != null && !senddeliveryreport.booleanValue())
			return;
		// Reports all ids in one indication, then stamps each message with the current server
		// time.
		List<String> messageIds = new ArrayList();
		for (int i=0; i<messages.size(); i++)
			messageIds.add(messages.get(i).getId());
		toLog(dialog+" sendDeliveryReport: messageIds="+messageIds);
		Map params = new HashMap();
		params.put("messageid", messageIds);
		params.put("sessionid", dialog.getSessionId());
		sendIndication("messageDelivered", params);
		for (int i=0; i<messages.size(); i++)
			messages.get(i).setDeliveryTime(getServerTime());
	}
	
	public void sendRead(final SessionInfo session) {
		// setRead marks unread messages at the given time and returns them. With none and no
		// pending read report, nothing is sent.
		final List<MessageInfo> messages = session.setRead(getServerTime());
		toLog(session+" sendRead messages="+messages);
		if (messages.isEmpty() && !session.hasRead()) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					Map params = new HashMap();
					// The report covers the whole session. readSent clears the pending state, and
					// the changed messages are stored.
					params.put("sessionid", session.getSessionId());
					sendIndication("messageRead", params);
					session.readSent();
					if (!messages.isEmpty())
						saveSessionMessages(session, messages);
				} catch (Exception e) {
					toLog(session+" sendRead - "+e);
				}
			}
		}.start();
	}


	public void clearMissedCallsIndication() {
		// Missed calls are cleared and stored per session under the sessions lock, then one
		// delayed save follows.
		synchronized (sessions) {
			Iterator iter = sessions.values().iterator();
			while (iter.hasNext()) {
				SessionInfo session = (SessionInfo)iter.next();
				List<MessageInfo> missedCalls = session.clearMissedCalls();
				if (!missedCalls.isEmpty())
					saveSessionMessages(session, missedCalls);
			}
		}
		saveObjects();
	}

            /// sendTypingIndication
        public void sendTypingIndication(String sessionId, boolean typing) throws Exception {
            Map p = new HashMap();
            p.put("sessionid", sessionId);
            p.put("typing", typing);

            sendIndication("messageTyped", p);
        }
    
            /// updateMessage
        public void updateMessage(SessionInfo sessInfo, MessageInfo message) throws Exception {
            Map p = new HashMap();
            p.put("sessionid", sessInfo.getSessionId());
            p.put("id", message.getId());
            // Content is sent only for the user's own messages, while the code is always sent.
            if (getUserId().equals(message.getSenderId()))
                p.put("content", message.getContent());
            p.put("code", message.getCode());
            sendIndication("updateMessage", p);
        }
    
            /// deleteMessage
        public void deleteMessage(SessionInfo sessInfo, MessageInfo message) throws Exception {
            // Deletable messages are deleted on the server when their status is above -1, then
            // removed in memory and from the file. Others go through removeMessages.
            if (message.canBeDeleted()) {
                if (message.getStatus() > -1) {
                    Map p = new HashMap();
                    p.put("id", message.getId());

                    sendIndication("deleteMessage", p);
                }

                sessInfo.removeMessage(message.getId());
                removeSessionMessage(sessInfo, message);
            }
            else {
                List<MessageInfo> messages = new Vector<MessageInfo>();
                messages.add(message);

                removeMessages(sessInfo, messages);
            }
        }
    
            /// deleteMessages
        public void deleteMessages(SessionInfo sessInfo) throws Exception {
            Map p = new HashMap();
            p.put("sessionid", sessInfo.getSessionId());

            // Clears the session on the server, in memory and in its stored file.
            sendIndication("deleteMessages", p);

            sessInfo.removeAllMessages();

            File dbfile = new File(filedir, sessInfo.getSessionId());
            dbfile.delete();
        }
    
            /// removeMessages
        public void removeMessages(SessionInfo sessInfo, List<MessageInfo> messages) throws Exception {
            Map p = new HashMap();

            // With no session, or a request session, the group or channel session holding the
            // first message is used instead.
            if ((sessInfo == null || sessInfo.getStatus() == SessionInfo.SESSION_STATUS_EXT_REQUEST) &&
                 messages != null && !messages.isEmpty()) {
                MessageInfo message = messages.get(0);

                for (Iterator i = sessionsIterator(); i.hasNext();) {
                    SessionInfo session = (SessionInfo)i.next();

                    if ((session.isGroup() || session.isChannel()) && session.getMessage(message.getId()) != null) {
                        sessInfo = session;
                        break;
                    }
                }
            }

            if (sessInfo != null)
                p.put("sessionid", sessInfo.getSessionId());

            List ids = new Vector();

            // With messages null, no ids are sent and the whole session is cleared locally.
            if (messages != null) {
                for (int i=0; i<messages.size(); i++) {
                    MessageInfo message = messages.get(i);
                    ids.add(message.getId());
                }

                p.put("messages", ids);
            }

            sendIndication("removeMessages", p);

            // Without any session, every session's messages are removed locally.
            if (sessInfo != null) {
                if (messages == null) {
                    sessInfo.removeAllMessages();
                }
                else {
                    for (int i=0; i<ids.size(); i++)
                        sessInfo.removeMessage((String)ids.get(i));
                }

                removeSessionMessages(sessInfo, messages);
            }
            else
                removeAllMessages();
        }
    
            /// markMessages
        public void markMessages(SessionInfo sessInfo, List<MessageInfo> messages, int code) throws Exception {
            Map p = new HashMap();

            // Without a session, the group or channel session holding the first message is used.
            // messages must then be non-empty and that session must be found.
            if (sessInfo == null) {
                for (Iterator i = sessionsIterator(); i.hasNext();) {
                    SessionInfo session = (SessionInfo)i.next();

                    if ((session.isGroup() || session.isChannel()) && session.getMessage(messages.get(0).getId()) != null) {
                        sessInfo = session;
                        break;
                    }
                }
            }

            p.put("sessionid", sessInfo.getSessionId());
            p.put("code", code);

            if (messages != null) {
                // A single deletable message with code 1 is sent as updateMessage, and the call
                // ends there.
                if (code == 1 && messages.size() == 1) {
                    MessageInfo message = messages.get(0);

                    if (message.canBeDeleted()) {
                        p.put("id", message.getId());
                        sendIndication("updateMessage", p);
                        return;
                    }
                }

                List ids = new Vector();

                for (int i=0; i<messages.size(); i++) {
                    MessageInfo message = messages.get(i);
                    ids.add(message.getId());

                    // Code 128 also sets status 2 on each local message.
                    if (code == 128)
                        message.setStatus(2);
                }

                p.put("messages", ids);
            }

            sendIndication("markMessages", p);
        }
    
            /// removeCallHistory
        protected void removeCallHistory(String sessionId) throws Exception {
            // The session must be cached. removeCallHistory returns the removed ids, and nothing
            // is sent when there are none.
            SessionInfo sessInfo = sessions.get(sessionId);
            List ids = sessInfo.removeCallHistory();

            if (ids.isEmpty())
                return;

            Map p = new HashMap();
            p.put("sessionid", sessionId);
            p.put("messages", ids);
            sendIndication("removeMessages", p);
        }
    
            /// sendState
        public void sendState(int state, String note, String termId) throws Exception {
            toLog("sendState " + state + " termid=" + termId);

            // State 0 unregisters. Offline, a sign-in to the client's server is tried unless a
            // reconnect is running, and NotConnected is thrown if still offline after 100 ms.
            // Online, the state is sent.
            if (state == 0) {
                unregister();
            }
            else if (!online) {
                if (!server.isReconnecting()) {
                    signIn(client.getServerAddress());

                    try {
                        Thread.sleep(100);
                    }
                    catch (Exception e) {
                    }
                }

                if (!online && state != 0) {
                    throw new Exception("NotConnected");
                }
            }
            else
                sendStateIndication(state, note, termId);
        }
    
            /// sendStateIndication
        public void sendStateIndication(int state, String note, String termId) throws Exception {
            Map p = new HashMap();
            p.put("state", state);
            p.put("note", note);
            p.put("termid", termId);

            sendIndication("setState", p);
        }
    
            /// getPostSession
        protected SessionInfo getPostSession(Map p) {
            String sessionId = (String)p.get("sessionid");
            SessionInfo sessInfo = sessions.get(sessionId);

            // Unknown post sessions are built as external channel sessions. The owner joins as
            // second party unless it is the user. They are not registered.
            if (sessInfo == null) {
                sessInfo = new SessionInfo();
                sessInfo.setSessionId(sessionId);

                ContactInfo ci = findContact((String)p.get("userid"));

                sessInfo.setName((String)p.get("name"));
                sessInfo.addParty(ci);
                sessInfo.setSubject((String)p.get("subject"));
                sessInfo.setDescription((String)p.get("serviceid"));

                String ownerId = (String)p.get("owner");

                if (ownerId != null && !ownerId.equals(getUserId()))
                    sessInfo.addParty(findContact(ownerId));

                sessInfo.setProperty("post", p.get("post"));
                sessInfo.setProperty("postid", p.get("postid"));

                sessInfo.setStatus(SessionInfo.SESSION_STATUS_EXT_CHANNEL);
            }

            return sessInfo;
        }
    
            /// getSession
        protected SessionInfo getSession(ContactInfo contact, Activity activity) {
            String sessionId = activity.getSessionId();
            SessionInfo sessInfo = sessions.get(sessionId);

            // Same construction for an activity's session, named after the contact.
            if (sessInfo == null) {
                sessInfo = new SessionInfo();
                sessInfo.setSessionId(sessionId);
                sessInfo.setName(contact.toString());
                sessInfo.addParty(contact);

                String ownerId = activity.getOwnerId();

                if (ownerId != null && !ownerId.equals(getUserId()))
                    sessInfo.addParty(findContact(ownerId));

                sessInfo.setStatus(SessionInfo.SESSION_STATUS_EXT_CHANNEL);
            }

            return sessInfo;
        }
    
            /// getChatRequest
        protected SessionInfo getChatRequest(MessageInfo message) throws Exception {
            ContactInfo contact = findContact(message.getSenderId());

            // Code 32 gives a request session and any other code an external channel session. The
            // session is not registered.
            int status = (message.getCode() == 32)? SessionInfo.SESSION_STATUS_EXT_REQUEST : SessionInfo.SESSION_STATUS_EXT_CHANNEL;
            SessionInfo sessInfo = new SessionInfo();
            sessInfo.addParty(contact);
            sessInfo.addMessage(message);
            sessInfo.setStatus(status);

            return sessInfo;
        }
    
            /// acceptChatRequest
        protected SessionInfo acceptChatRequest(MessageInfo message) throws Exception {
            Map p = new HashMap();
            String id = message.getId();
            p.put("id", id);

            // A channel session holding the message must exist. The message gets bit 0x10 in its
            // code and the channel is notified before the reply is checked, so this happens even
            // when the request fails.
            Map reply = (Map)sendCommand("acceptChatRequest", p);
            SessionInfo channelInfo = null;

            for (Iterator i = sessionsIterator(); i.hasNext();) {
                channelInfo = (SessionInfo)i.next();

                if (channelInfo.isChannel() && channelInfo.getMessage(id) != null)
                    break;

                channelInfo = null;
            }

            toLog("acceptChatRequest channel=" + channelInfo);

            message.setCode(message.getCode() | 0x10);
            channelInfo.notifyMessageUpdated(message);

            // An empty reply throws RequestAlreadyAssigned.
            if (reply.isEmpty()) {
                throw new Exception("RequestAlreadyAssigned");
            }

            String sessionId = (String)reply.get("id");
            SessionInfo sessInfo = sessions.get(sessionId);

            toLog("acceptChatRequest session=" + sessInfo);

            // A new session from the reply is registered. The accepted message and the other
            // listed messages found in the channel are added to it.
            if (sessInfo == null) {
                sessInfo = createSession(reply);
                sessions.put(sessInfo.getSessionId(), sessInfo);
            }

            sessInfo.addMessage(message);

            List messages = (List)reply.get("messages");
            if (messages != null) {
                for (int i=0; i<messages.size(); i++) {
                    String messageId = (String)messages.get(i);
                    if (!messageId.equals(message.getId())) {
                        MessageInfo msgInfo = channelInfo.getMessage(messageId);
                        if (msgInfo != null)
                            sessInfo.addMessage(msgInfo);
                    }
                }
            }

            return sessInfo;
        }
    
            /// getActivitySession
        protected SessionInfo getActivitySession(MessageInfo message) throws Exception {
            Map p = new HashMap();
            p.put("messageid", message.getId());
            Map reply = (Map)sendCommand("getActivitySession", p);
            return getSession((String)reply.get("sessionid"));
        }
    
            /// transferSession
        public void transferSession(SessionInfo sessInfo, ContactInfo member) throws Exception {
            Map p = new HashMap();
            p.put("sessionid", sessInfo.getSessionId());
            p.put("userid", member.getUserID());

            sendIndication("transferSession", p);
        }
    
            /// getActivitySubjects
        protected List getActivitySubjects(int categoryFilter) {
            try {
                Map p = new HashMap();

                // -1 means no category filter. Failures give an empty list, which is also kept in
                // subjects.
                if (categoryFilter != -1)
                    p.put("category", categoryFilter);

                subjects = (List)sendCommand("getActivitySubjects", p);
            }
            catch (Exception e) {
                subjects = new Vector();
            }

            return subjects;
        }
    
            /// getTags
        protected List<String> getTags() {
            try {
                // Failures give an empty list, which is also kept in tags.
                tags = (List)sendCommand("getTags", new HashMap());
            }
            catch (Exception e) {
                tags = new Vector();
            }

            return tags;
        }
    
            /// getActivities
        protected void getActivities(ContactInfo contactInfo) throws Exception {
            // Offline, nothing happens. The last-updated time of the first stored activity is sent
            // as since. Activities without an owner are dropped, and owner names come from the
            // profile or findContact.
            if (!online)
                return;

            Map p = new HashMap();
            p.put("userid", contactInfo.getUserID());

            List<Activity> activities = contactInfo.getActivities();

            if (!activities.isEmpty())
                p.put("since", activities.get(0).getLastUpdatedTime());

            List reply = (List)sendCommand("getActivities", p);

            if (reply.isEmpty())
                return;

            activities = new ArrayList<Activity>();

            for (int i=0; i<reply.size(); i++) {
                Activity activity = new Activity((Map)reply.get(i));

                String ownerId = activity.getOwnerId();

                if (ownerId != null) {
                    ContactInfo owner = ownerId.equals(getUserId())? myInfo : findContact(ownerId);
                    activity.setOwnerName(owner.toString());

                    activities.add(activity);
                }
            }

            contactInfo.addActivities(activities);
            saveObjects();
        }
    
            /// createActivity
        protected void createActivity(ContactInfo contactInfo, String subject, String comment, long timedue) throws Exception {
            Map p = new HashMap();
            p.put("userid", contactInfo.getUserID());
            p.put("comment", comment);

            if (timedue != 0L)
                p.put("timedue", timedue);

            Map reply = (Map)sendCommand("createActivity", p);

            String id = (String)reply.get("id");
            // timestart must be in the reply. A timedue of 0 is not sent.
            long timestart = (Long)reply.get("timestart");

            Activity activity = new Activity(subject);
            activity.setId(id);
            activity.setComment(comment);
            activity.setTimedue(timedue);
            activity.setTimestart(timestart);

            contactInfo.addActivity(activity);
        }
    
            /// updateActivity
        protected void updateActivity(Activity activity, boolean last) throws Exception {
            Map p = new HashMap();
            p.put("id", activity.getId());
            p.put("subject", activity.getSubject());
            p.put("comment", activity.getComment());

            // The last update stamps the stop time with the current server time. Otherwise a
            // positive due time is sent.
            if (last) {
                long value = getServerTime();
                activity.setTimestop(value);

                p.put("timestop", value);
            }
            else {
                long value = activity.getTimedue();

                if (value > 0)
                    p.put("timedue", value);
            }

            sendIndication("updateActivity", p);
            saveObjects();
        }
    
            /// updateCallInfo
        protected void updateCallInfo(Activity activity) throws Exception {
            Map p = new HashMap();

            String activityId = activity.getId();
            // activityid is sent only when the activity has one.
            if (activityId != null)
                p.put("activityid", activityId);

            p.put("subject", activity.getSubject());
            p.put("comment", activity.getComment());
            p.put("timestart", activity.getTimestart());
            p.put("ref", activity.getRef());

            sendIndication("updateCallInfo", p);

            saveObjects();
        }
    
            /// sendCallInfo
        protected void sendCallInfo(Map callinfo, String userId) throws Exception {
            Map p = new HashMap();
            p.put("callinfo", callinfo);
            p.put("userid", userId);

            sendIndication("sendCallInfo", p);
        }
    
            /// processCallInfo
        private void processCallInfo(Map p) {
            ResourceStore.toLog("processCallInfo " + p);

            // The first line that accepts the call info takes it. A run entry reaches the client
            // as a runApplication command with its url.
            Iterator i = lines.iterator();

            while (i.hasNext()) {
                LineInfo line = (LineInfo)i.next();

                if (line.setCallInfo(p)) {
                    ResourceStore.toLog("processCallInfo line=" + line + " activity=" + line.getActivity());
                    break;
                }
            }

            String app = (String)p.get("run");

            if (app != null) {
                Map args = new HashMap();
                args.put("url", app);
                client.commandReceived("runApplication", args);
            }
        }
    
            /// processConferenceStart
        protected void processConferenceStart(Map p) {
            String id = (String)p.get("id");
            // Conference state 2 for video and 1 for audio, and processConferenceStop sets 0. The
            // session is found or fetched by dialog id and must exist.
            boolean video = (Boolean)p.get("video");
            SessionInfo sessInfo = findSessionByDialogId(id);
            sessInfo.setConferenceState(video? 2 : 1);
        }
    
            /// processConferenceStop
        protected void processConferenceStop(Map p) {
            String id = (String)p.get("id");
            SessionInfo sessInfo = findSessionByDialogId(id);
            sessInfo.setConferenceState(0);
        }
    
            /// processConferenceUpdate
        protected void processConferenceUpdate(Map p) {
            toLog("processConferenceUpdate " + p);
            String id = (String)p.get("id");
            SessionInfo sessInfo = findSessionByDialogId(id);
            sessInfo.processConferenceUpdate(p);
        }
    
            /// conferenceCreated
        private void conferenceCreated(Map p) {
            String conferenceId = (String)p.get("id");
            String ownerId = (String)p.get("owner");
            List parties = (List)p.get("parties");
            String userId = getUserId();

            // Conferences the user owns are ignored. The first line with the owner as party gets
            // every other party and the conference id.
            if (userId.equals(ownerId))
                return;

            for (int i=0; i<lines.size(); i++) {
                LineInfo line = lines.get(i);

                if (line.containsParty(ownerId)) {
                    for (int j=0; j<parties.size(); j++) {
                        String partyId = (String)parties.get(j);
                        if (!partyId.equals(userId))
                            line.addContactInfo(findContact(partyId));
                    }

                    line.setConferenceId(conferenceId, ownerId);
                    break;
                }
            }
        }
    
            /// conferenceUpdated
        private void conferenceUpdated(Map p) {
            String conferenceId = (String)p.get("id");
            String userId = (String)p.get("party");
            int event = (Integer)p.get("event");
            String myUserId = getUserId();

            // Events about the user are ignored. On the line with this conference,
            // EVENT_CONFERENCE_ADD adds the party and any other event removes it.
            if (userId.equals(myUserId))
                return;

            for (int i=0; i<lines.size(); i++) {
                LineInfo line = lines.get(i);

                if (conferenceId.equals(line.getConferenceId())) {
                    if (event == EVENT_CONFERENCE_ADD)
                        line.addContactInfo(findContact(userId));
                    else
                        line.removeContactInfo(findContact(userId));

                    line.notifyListeners();
                    break;
                }
            }
        }
    
            /// conferenceDeleted
        private void conferenceDeleted(Map p) {
            toLog("conferenceStop");

            // Clears the conference id on the first line holding it.
            String conferenceId = (String)p.get("id");
            String ownerId = (String)p.get("owner");

            for (int i=0; i<lines.size(); i++) {
                LineInfo line = lines.get(i);

                if (conferenceId.equals(line.getConferenceId())) {
                    line.setConferenceId(null, null);
                    break;
                }
            }
        }
    
            /// conferenceUpdateRequest
        protected void conferenceUpdateRequest(Map p) {
            String conferenceId = (String)p.get("id");
            String userId = (String)p.get("user");
            String partyId = (String)p.get("party");
            String action = (String)p.get("action");

            for (int i=0; i<lines.size(); i++) {
                LineInfo line = lines.get(i);

                // The requested party is called with the line's video setting.
                if (conferenceId.equals(line.getConferenceId())) {
                    makeCall(findContact(partyId), line.isVideoEnabled());
                    break;
                }
            }
        }
    
            /// sendConferenceUpdateRequest
        public void sendConferenceUpdateRequest(String conferenceId, String party) throws Exception {
            Map p = new HashMap();
            p.put("id", conferenceId);
            p.put("party", party);
            p.put("action", "add");

            sendIndication("conferenceUpdateRequest", p);
        }
    
            /// sendConferenceCreated
        public String sendConferenceCreated(List parties, boolean video) throws Exception {
            Map p = new HashMap();
            p.put("parties", parties);
            p.put("owner", getUserId());
            p.put("media", video? 1 : 0);

            return (String)sendCommand("conferenceCreated", p);
        } 
    
            /// sendConferenceDeleted
        public void sendConferenceDeleted(String conferenceId) throws Exception {
            Map p = new HashMap();
            p.put("id", conferenceId);

            sendIndication("conferenceDeleted", p);
        }
    
            /// sendConferenceUpdated
        public void sendConferenceUpdated(String conferenceId, String partyId, int event) throws Exception {
            Map p = new HashMap();
            p.put("id", conferenceId);
            p.put("owner", getUserId());
            p.put("party", partyId);
            p.put("event", event);

            sendIndication("conferenceUpdated", p);
        } 
    
            /// dropFromConference
        public void dropFromConference(ContactInfo contact) throws Exception {
            // In local mode, the party is dropped on the device and the removal is reported for
            // the first line holding it. Otherwise a drop request goes out for every line with a
            // conference id.
            if (localConfmode) {
                server.dropConnectedParty(contact.getNumber());

                for (int j=0; j<lines.size(); j++) {
                    LineInfo line = lines.get(j);

                    if (line.removeContactInfo(contact)) {
                        conferenceUpdated(line, contact.getNumber(), EVENT_CONFERENCE_REMOVE);
                        break;
                    }
                }
            }
            else {
                for (int i=0; i<lines.size(); i++) {
                    LineInfo line = lines.get(i);
                    String conferenceId = line.getConferenceId();

                    if (conferenceId != null && conferenceId.length() > 0) {
                        conferenceDropParty(conferenceId, contact.getNumber());
                    }
                }
            }
        }
    
            /// isConferenceOwner
        public boolean isConferenceOwner() {
            // True when any line's conference has no owner or is owned by the user.
            for (int i=0; i<lines.size(); i++) {
                LineInfo line = lines.get(i);
                if (line.getConferenceId() != null) {
                    String owner = line.getConferenceOwner();

                    if (owner == null || owner.equals(getUserId()))
                        return true;
                }
            }

            return false;
        }
    
            /// contactStatusChanged
        private void contactStatusChanged(ContactInfo contactInfo) {
            // In server mode, a contact whose state is 1 or lower is removed from the first
            // conference line holding it and the removal is reported. The client is notified in
            // every case.
            if (!localConfmode && contactInfo.getState() <= 1) {
                for (int i=0; i<lines.size(); i++) {
                    LineInfo line = lines.get(i);

                    if (line.getConferenceId() != null && line.removeContactInfo(contactInfo)) {
                        conferenceUpdated(line, contactInfo.getUserID(), EVENT_CONFERENCE_REMOVE);
                        break;
                    }
                }
            }

            client.contactStatusChanged(contactInfo);
        }
    
            /// setLineSession
        protected void setLineSession(LineInfo line, String number) {
            SessionInfo sessInfo = getSessionByPhoneNumber(number);

            line.setSessionInfo(sessInfo);

            // Sessions with status 1 to 3 bind the line to their dialog id as its conference. The
            // user is owner when dialing, and otherwise the owner is empty.
            if (sessInfo.getStatus() > 0 && sessInfo.getStatus() < 4)
                line.setConferenceId(sessInfo.getDialogId(), (line.getState() == Line.DIALING)? getUserId() : "");

            toLog(line.getName() +
                  " setSession=" + sessInfo +
                  " status=" + sessInfo.getStatus() +
                  " confid=" + line.getConferenceId());
        }
    
            /// lineStateChanged
        public void lineStateChanged(int state, String number, String description, Line phoneline) {
            LineInfo line = (LineInfo)phoneline.getLinePane();

            toLog("lineStateChanged state=" + state + " number=" + number + " description=" + description + " line=" +  line.getName() + " confid=" + line.getConferenceId() + " mode=" + localConfmode);

            // Dialing and ringing lines get a session by number, once per line.
            if (state == Line.DIALING || state == Line.RINGING) {
                if (line.getSessionInfo() == null) {
                    setLineSession(line, number);
                }
            }
            else if (state == Line.TERMINATED) {
                line.setStateDescription(description);
            }
            else if (state == Line.DISCONNECTED) {
                // A conference line that disconnects in server mode reports the drop.
                if (line.getConferenceId() != null && !localConfmode) {
                    try {
                        sendConferenceUpdated(line.getConferenceId(), getUserId(), EVENT_CONFERENCE_DROPPED);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (state == Line.CONFERENCE_START) {
                if (line.getConferenceId() == null) {
                    conferenceCreated(line, description.equals("videoconference"));
                }
            }
            else if (state == Line.CONFERENCE_ADDED) {
                // A party added on the device is resolved by number and added to the line. It is
                // then reported to the existing conference, or it starts one.
                ContactInfo contactInfo = findContactByPhoneNumber(number);

                toLog("findContactByPhoneNumber " + number + " contact=" + contactInfo + " valid=" + contactInfo.isValid());

                line.addContactInfo(contactInfo);

                if (line.getConferenceId() != null)
                    conferenceUpdated(line, contactInfo.getUserID(), EVENT_CONFERENCE_ADD);
                else
                    conferenceCreated(line, line.isVideoEnabled());
            }
            else if (state == Line.CONFERENCE_REMOVED) {
                ContactInfo contactInfo = findContactByPhoneNumber(number);
                if (line.removeContactInfo(contactInfo)) {
                    conferenceUpdated(line, number, EVENT_CONFERENCE_DROPPED);
                }
            }
            else if (state == Line.CONFERENCE_STOP) {
                conferenceDeleted(line.getConferenceId());
            }
        }
    
            /// conferenceCreated
        protected void conferenceCreated(LineInfo line, boolean video) {
            try {
                String ownerId = getUserId();
                // Parties are the user followed by the line's contacts. The returned conference id
                // is stored with the user as owner. Errors are only printed.
                List parties = new Vector();
                parties.add(ownerId);

                Iterator i = line.getContacts().iterator();
                while (i.hasNext()) {
                    ContactInfo contact = (ContactInfo)i.next();
                    parties.add(contact.getUserID());
                }

                String conferenceId = sendConferenceCreated(parties, video);

                line.setConferenceId(conferenceId, ownerId);

                toLog("conferenceCreated line=" + line + " conf=" + conferenceId + " parties=" + parties);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    
            /// conferenceDeleted
        protected void conferenceDeleted(String conferenceId) {
            toLog("conferenceDeleted conf=" + conferenceId);

            try {
                sendConferenceDeleted(conferenceId);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    
            /// conferenceUpdated
        protected void conferenceUpdated(LineInfo line, String partyId, int event) {
            try {
                sendConferenceUpdated(line.getConferenceId(), partyId, event);

                toLog("conferenceUpdated line=" + line + " conf=" + line.getConferenceId() + " party=" + partyId + " event=" + event);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    
            /// sendRecordingStateRequest
        public void sendRecordingStateRequest(boolean rec) throws Exception {
            Map p = new HashMap();
            p.put("rec", rec);

            sendIndication("setRecordingState", p);
        }
    
            /// setRecordingIndication
        protected void setRecordingIndication(Map p) {
            Boolean rec = (Boolean)p.get("rec");
            String partyNum = (String)p.get("party");

            for (int i=0; i<lines.size(); i++) {
                LineInfo line = lines.get(i);
                Iterator it = line.getContacts().iterator();

                while (it.hasNext()) {
                    ContactInfo contact = (ContactInfo)it.next();
                    if (contact.hasPhoneNumber(partyNum)) {
                        line.setRecording(rec);
                        break;
                    }
                }
            }
        }
    
            /// deleteRecord
        public void deleteRecord(String id) throws Exception {
            Map p = new HashMap();
            p.put("id", id);

            sendIndication("deleteFile", p);
        }
    
            /// getTrunkNumber
        protected String getTrunkNumber(String number, String service) {
            // With no service, numbers containing @, a * after the first character, or CHANNEL are
            // returned as is.
            if (service == null) {
                boolean channel = number.indexOf('@') > -1 || number.indexOf('*') > 0 || number.contains("CHANNEL");

                if (channel)
                    return number;
            }

            String serviceTrunkName = (String)getProperty("serviceTrunkName");
            List trunks = null;

            if (myInfo != null)
                trunks = (List)myInfo.getProperty("trunks");

            // Only the normalized number is returned when the service is the configured service
            // trunk, or there is no service but a service trunk is set, or there are no trunks.
            if (service != null && service.equals(serviceTrunkName))
                return Utils.normalizePhoneNumber(number, client.getCountryCode());

            if ((service == null && serviceTrunkName != null) || trunks == null || trunks.isEmpty())
                return Utils.normalizePhoneNumber(number, client.getCountryCode());

            // No service and several trunks give a TRUNK* prefix without a trunk id.
            if (service == null && trunks.size() > 1)
                return "TRUNK*" + Utils.normalizePhoneNumber(number, client.getCountryCode());

            // Otherwise the first trunk matching the service, or the first trunk when there is no
            // service, prefixes TRUNK<oid>*. Example: oid 7, country US and 5551234 give TRUNK7*
            // followed by the number normalized for US. With no match, the number is returned
            // unchanged.
            for (int i=0; i<trunks.size(); i++) {
                Map trunk = (Map)trunks.get(i);

                if (service == null || service.equals(trunk.get("name"))) {
                    String country = (String)trunk.get("country");
                    if (country == null)
                        country = client.getCountryCode();

                    number = "TRUNK" + trunk.get("oid") + "*" + Utils.normalizePhoneNumber(number, country);
                    break;
                }
            }

            return number;
        }
    
            /// makeCall
        public void makeCall(String number) {
            if (number.length() == 0)
                return;

            // A number that is exactly a known contact's user id is dialed as is. Anything else
            // goes through getTrunkNumber.
            ContactInfo contactInfo = numbers.get(number);

            if (contactInfo == null || !number.equals(contactInfo.getUserID()))
                number = getTrunkNumber(number, null);

            makeCall(number, false);
        }
    
            /// makeVideoCall
        public void makeVideoCall(String number) {
            if (number.length() == 0)
                return;

            ContactInfo contactInfo = numbers.get(number);

            if (contactInfo == null || !number.equals(contactInfo.getUserID()))
                number = getTrunkNumber(number, null);

            makeCall(number, true);
        }

    /**
     * Executed on outgoing call request.
     * @param trunk cloud PBX trunk name, empty string means no call is made
     * @param number called party number
     * @param conf call option passed to the server
     */
    public void makeCall(String trunk, String number, boolean conf) {
        if (trunk.length() == 0) {
            return;
        }
        makeCall(getTrunkNumber(trunk, number), conf);
    }
            
    private void makeCall(String to, boolean conf) {
        server.makeCall(to, conf);
    }
    
    /**
     * Executed to get available SIP trunks.
     * @param number called party number
     * @return list of trunks names
    */
    public List getTrunks(String number) {
        return getSIPTrunks();
    }
    
    /**
     * Executed to get default SIP trunk name.
     * @return default trunk name
     */
    public String getDefaultSIPTrunk() {
        // The last trunk flagged default wins. Without one, the service trunk name is returned.
        String trunkName = null;
        
        if (myInfo != null) {
            List trunks = (List) myInfo.getProperty("trunks");
            if (trunks != null) {
                Map trunk = null;
                for (int i = 0; i < trunks.size(); i++) {
                    trunk = (Map) trunks.get(i);
                    if (Boolean.TRUE.equals(trunk.get("default"))) {
                        trunkName = (String) trunk.get("name");
                    }
                }
            }
        }
        if (trunkName == null) {
            trunkName = (String) localProperties.get("serviceTrunkName");
        }
        return trunkName;
    }
    
    /**
     * Executed to set default SIP trunk name.
     * @param trunkName default trunk name
     */
    public void setDefaultSIPTrunk(String trunkName) {
        // Only trunks with this name are flagged default and all others are unflagged. With no
        // trunk list, nothing happens.
        List trunks = (List) myInfo.getProperty("trunks");
        if (trunks == null) {
            return;
        }
        for (int i = 0; i < trunks.size(); i++) {
            Map trunk = (Map) trunks.get(i);
            if (trunkName.equals(trunk.get("name"))) {
                trunk.put("default", true);
            } else {
                trunk.remove("default");
            }
        }
        saveObjects();
    }

    /**
     * Executed to get list for available SIP trunk names.
     * @return list of trunk names
     */
    public List getSIPTrunks() {
        // The service trunk comes first, then profile trunks with state 1.
        List trunkNames = new ArrayList();

        String trunkName = (String) getProperty("serviceTrunkName");
        if (trunkName != null) {
            trunkNames.add(trunkName);
        }
        if (myInfo != null) {
            List trunks = (List) myInfo.getProperty("trunks");
            if (trunks != null) {
                for (int i = 0; i < trunks.size(); i++) {
                    Map trunk = (Map) trunks.get(i);
                    if (new Integer(1).equals(trunk.get("state"))) {
                        trunkNames.add(trunk.get("name"));
                    }
                }
            }
        }
        return trunkNames;
    }

    /**
     * Executed to get list for available SIP trunk names with SMS enabled.
     * @return list of trunk names
     */
    public List getSIPTrunksForSMS() {
        List trunkNames = new ArrayList();

        if (myInfo != null) {
            List trunks = (List) myInfo.getProperty("trunks");
            if (trunks != null) {
                for (int i = 0; i < trunks.size(); i++) {
                    Map trunk = (Map) trunks.get(i);
                    if (new Integer(1).equals(trunk.get("state")) &&
                            new Boolean(true).equals(trunk.get("sms"))) {
                        trunkNames.add(trunk.get("name"));
                    }
                }
            }
        }
        return trunkNames;
    }

    /**
     * Get list of user's SIP accounts from server, or the locally stored list.
     */
    public List getSIPAccounts() throws Exception {
        List trunks = null;
        Object response = sendCommand("getSIPAccounts", new HashMap());
        // A list reply replaces the profile's trunks. Any other reply keeps the cached list, or
        // gives an empty one.
        if (response instanceof List) {
            trunks = (List) response;
            myInfo.setProperty("trunks", trunks);
        } else {
            trunks = (List) myInfo.getProperty("trunks");
            if (trunks == null) {
                trunks = new ArrayList();
            }
        }
        return trunks;
    }

    /**
     * Add new SIP account to the server.
     */
    public Map setSIPAccount(Map trunk) throws Exception {
        Map response = (Map) sendCommand("setSIPAccount", trunk);
        if (response == null) {
            throw new Exception("CommunicationError");
        }

        // A missing state or -1 throws with the server's description.
        Integer state = (Integer) response.get("state");
        if (state == null || state.intValue() == -1) {
            throw new Exception((String) response.get("description"));
        }

        // The caller's map is changed in place, then cached and saved only after the server
        // accepted it. An edited account that is already cached is not added again.
        trunk.put("oid", response.get("id"));
        trunk.put("state", state);

        List trunks = (List) myInfo.getProperty("trunks");
        if (trunks == null) {
            trunks = new ArrayList();
            myInfo.setProperty("trunks", trunks);
        }
        if (!trunks.contains(trunk))
            trunks.add(trunk);

        saveObjects();

        return trunk;
    }

    /**
     * Update SIP account enable/disable state on the server.
     * @param oid SIP account id
     * @param state new account state
     */
    public void setSIPAccountState(String oid, int state) throws Exception {
        Map args = new HashMap();
        args.put("oid", oid);
        // A non-zero state is sent as enabled, and the cached trunk gets the state value itself.
        args.put("enabled", state != 0);
        sendIndication("setSIPAccountState", args);

        List trunks = (List) myInfo.getProperty("trunks");
        for (int i = 0; i < trunks.size(); i++) {
            Map trunk = (Map) trunks.get(i);
            if (oid.equals(trunk.get("oid"))) {
                trunk.put("state", state);
                break;
            }
        }

        saveObjects();
    }

    /**
     * Delete SIP account from the server and local cache.
     * @param oid SIP account id
     */
    public void deleteSIPAccount(String oid) throws Exception {
        Map args = new HashMap();
        args.put("oid", oid);
        // Server first, then the first cached trunk with this oid is removed.
        sendCommand("deleteSIPAccount", args);

        List trunks = (List) myInfo.getProperty("trunks");
        for (int i = 0; i < trunks.size(); i++) {
            Map trunk = (Map) trunks.get(i);
            if (oid.equals(trunk.get("oid"))) {
                trunks.remove(i);
                break;
            }
        }

        saveObjects();
    }

    /**
     * Get user SIP credentials from the server.
     */
    public Map getSIPCredentials(boolean reset) throws Exception {
        Map args = new HashMap();
        args.put("reset", reset);
        return (Map) sendCommand("getSIPCredentials", args);
    }

    /**
     * Get list of configured email channels.
     */
    public List getEmailChannels() {
        List channels = new Vector();
        // The primary email is offered as a private channel unless the server already lists it,
        // compared case-insensitively. Offline or on failure, only that entry can appear.
        boolean addPrimaryEmail = false;
        String primaryEmail = myInfo.getPrimaryEmail();
        if (primaryEmail != null && primaryEmail.length() > 0) {
            addPrimaryEmail = true;
        }
        if (online) {
            try {
                Map args = new HashMap();
                args.put("type", "Email");
                List reply = (List) sendCommand("getChannels", args);
                for (int i = 0; i < reply.size(); i++) {
                    Map channel = (Map) reply.get(i);
                    channels.add(channel);
                    if (primaryEmail != null && primaryEmail.equalsIgnoreCase(
                            (String) channel.get("profileid"))) {
                        addPrimaryEmail = false;
                    }
                }
            } catch (Exception ex) {
                ResourceStore.error("getChannels", ex);
            }
        }
        if (addPrimaryEmail) {
            Map channel = new HashMap();
            channel.put("profileid", primaryEmail);
            channel.put("private", true);
            channel.put("name", myInfo.toString());
            channels.add(channel);
        }
        return channels;
    }

    /**
     * Update email channel.
     */
    public String setEmailChannel(Map channel) throws Exception {
        Map args = new HashMap();
        args.put("type", "Email");
        args.put("name", channel.get("name"));
        // The channel's username is sent as profile id, and the whole map goes as properties.
        args.put("profileid", channel.get("username"));
        args.put("enabled", channel.get("enabled"));
        args.put("properties", channel);
        return (String) sendCommand("setChannel", args);
    }

    /**
     * Delete email channel.
     */
    public void deleteEmailChannel(String oid) throws Exception {
        Map args = new HashMap();
        args.put("oid", oid);
        sendCommand("deleteChannel", args);
    }

    /**
     * Save user email signature to profile.
     * @param key signature key
     * @param value signature body
     */
    public void setEmailSignature(String key, String value) {
        // The signature is stored in the profile and the full signature map is sent.
        // saveProperties writes the local properties, and server errors are only logged.
        Map signatures = (Map) myInfo.getProperty("email_signatures");
        if (signatures == null) {
            signatures = new HashMap();
            myInfo.setProperty("email_signatures", signatures);
        }
        signatures.put(key, value);
        saveProperties();
        try {
            Map args = new HashMap();
            args.put("email_signatures", signatures);
            sendIndication("setProfile", args);
        } catch (Exception ex) {
            ResourceStore.error("setEmailSignature", ex);
        }
    }

    /**
     * Retrieve email signature from user profile.
     * @param key signature key
     */
    public String getEmailSignature(String key) {
        Map signatures = (Map) myInfo.getProperty("email_signatures");
        return (signatures != null) ? (String) signatures.get(key) : null;
    }

    /**
     * Executed on email message read notification.
     */
    public void mailRead(EmailInfo email, SessionInfo session) {
        String sessionId = session.getSessionId();
        // An unsaved session is replaced by the cached one for the email's session id.
        if (sessionId == null) {
            sessionId = email.getSessionId();
            session = sessions.get(sessionId);
        }
        Map args = new HashMap();
        args.put("sessionid", sessionId);
        args.put("messageid", email.getId());
        try {
            sendIndication("mailRead", args);
        } catch (Exception ex) {
            // If the indication fails, the message is marked read locally and stored, and the
            // client is notified.
            saveSessionMessage(session, (MessageInfo) session.messageRead(args));
            client.sessionUpdated(session);
        }
    }

    /**
     * Executed on message read notification.
     */
    public void adRead(MessageInfo message, SessionInfo session) throws Exception {
        Map args = new HashMap();
        args.put("sessionid", session.getSessionId());
        List messageIds = new ArrayList();
        messageIds.add(message.getId());
        args.put("messages", messageIds);
        sendIndication("messageRead", args);
    }

    /**
     * Executed on message spam report.
     */
    public void markSpam(MessageInfo message) throws Exception {
        // Status 2 is set locally before the report is sent.
        message.setStatus(2);
        Map args = new HashMap();
        args.put("messageid", message.getId());
        sendIndication("markSpam", args);
    }

    /**
     * Add given party to conference.
     */
    public void conferenceAddParty(String confid, String party) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        args.put("party", party);
        sendIndication("conferenceAddParty", args);
    }

    /**
     * Drop given party from conference.
     */
    public void conferenceDropParty(String confid, String party) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        args.put("party", party);
        sendIndication("conferenceDropParty", args);
    }

    /**
     * Set given party as conference current speaker.
     */
    public void conferenceSetSpeaker(String confid, String party) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        args.put("party", party);
        sendIndication("conferenceSetSpeaker", args);
    }

    /**
     * Add given party as conference speaker.
     */
    public void conferenceAddSpeaker(String confid, String party) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        args.put("party", party);
        sendIndication("conferenceAddSpeaker", args);
    }

    /**
     * Remove given party as conference speaker.
     */
    public void conferenceRemoveSpeaker(String confid, String party) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        args.put("party", party);
        sendIndication("conferenceRemoveSpeaker", args);
    }

    /**
     * Close conference for given id.
     */
    public void conferenceClose(String confid) throws Exception {
        Map args = new HashMap();
        args.put("confid", confid);
        sendIndication("conferenceClose", args);
    }

    /**
     * Update conference options.
     */
    public void conferenceSetOptions(Map args) throws Exception {
        sendIndication("conferenceSetOptions", args);
    }

    //--- utility methods -----------------------------

    private Object loadObject(File file) throws Exception {
        // Plain read without decryption, used for properties.ser.
        return loadObject(new FileInputStream(file));
    }

    private Object loadObject(InputStream input) throws Exception {
        // The whole stream is read into memory and closed before deserializing.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int len = -1; (len = input.read(buf)) != -1; ) {
            baos.write(buf, 0, len);
        }
        input.close();

        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));
        Object o = ois.readObject();
        ois.close();

        return o;
    }

    /**
     * Serialize object to file.
     * @param file destination file
     * @param o object to write
     */
    public void saveObject(File file, Object o) throws Exception {
        saveObject(new FileOutputStream(file), o);
    }

    /**
     * Serialize object to OutputStream.
     * Closes the stream after writing.
     */
    public void saveObject(OutputStream outputStream, Object o) throws Exception {
        // Serializes into memory while holding o's monitor, so code locking the same object can't
        // change it mid-write. The bytes then go out in one buffered write, and closing the stream
        // also finishes a cipher stream.
        synchronized (o) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(o);
            oos.flush();
            byte[] b = baos.toByteArray();
            oos.close();

            BufferedOutputStream bos = new BufferedOutputStream(outputStream, 500 * 1024);
            bos.write(b);
            bos.close();
        }
    }

    /**
     * Deserialize object from file.
     * @param file object source file
     * @param transformation cipher transformation or null
     * @return deserialized object
     */
    public Object loadObject(File file, String transformation) throws Exception {
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        // A non-null transformation decrypts with the key from the key store.
        if (transformation != null) {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, transformation);
            input = new CipherInputStream(input, cipher);
        }
        return loadObject(input);
    }

    /**
     * Serialize object to file.
     * @param file destination file
     * @param o object to write
     * @param transformation cipher transformation or null
     */
    public void saveObject(File file, Object o, String transformation) throws Exception {
        OutputStream output = new FileOutputStream(file);
        // A CipherOutputStream writes its final block only when closed, which
        // saveObject(OutputStream, Object) does.
        if (transformation != null) {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, transformation);
            output = new CipherOutputStream(output, cipher);
        }
        saveObject(output, o);
    }

    /**
     * Deserialize object from local file storage.
     */
    public Object loadObject(String fileName) throws Exception {
        // The name is relative to filedir, with the configured transformation.
        String transformation = (String) localProperties.get("encrypt_data");
        return loadObject(new File(filedir, fileName), transformation);
    }

    /**
     * Serialize object to local file storage.
     */
    public void saveObject(String fileName, Object o) throws Exception {
        String transformation = (String) localProperties.get("encrypt_data");
        saveObject(new File(filedir, fileName), o, transformation);
    }

    protected Cipher getCipher(int mode, String transformation) throws Exception {
        // The fkey entry is protected by the terminal id, and the store file by the pin or
        // password. keyStore must be loaded.
        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(
                client.getTerminalId().toCharArray());
        KeyStore.SecretKeyEntry pk = (KeyStore.SecretKeyEntry)
                keyStore.getEntry("fkey", pp);

        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, pk.getSecretKey());
        return cipher;
    }

    /**
     * Loads user keystore for local resource encryption.
     * @param password keystore password
     */
    protected void loadKeyStore(char[] password) throws Exception {
        // Opens filedir/.k with the password or creates it. A wrong password makes KeyStore.load
        // fail.
        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

        File file = new File(filedir, ".k");
        if (file.exists()) {
            loadKeystore(file, password);
        } else {
            createKeyStore(file, password);
        }
    }

    private void loadKeystore(File file, char[] password) throws Exception {
        InputStream input = new FileInputStream(file);
        keyStore.load(input, password);
        input.close();
    }

    private void createKeyStore(File file, char[] password) throws Exception {
        // A new store holds one AES key built from Utils.generateCryptoKey(128), kept as fkey and
        // saved at once.
        keyStore.load(null, password);

        byte[] key = Utils.generateCryptoKey(128);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        KeyStore.SecretKeyEntry ssk = new KeyStore.SecretKeyEntry(keySpec);
        KeyStore.PasswordProtection pp = new KeyStore.PasswordProtection(
                client.getTerminalId().toCharArray());
        keyStore.setEntry("fkey", ssk, pp);

        saveKeystore(file, password);
    }

    private void saveKeystore(File file, char[] password) throws Exception {
        FileOutputStream outputStream = new FileOutputStream(file);
        keyStore.store(outputStream, password);
        outputStream.close();
    }

    //--- data loading --------------------------------

    private void loadAvatars() {
        // Sessions first, then contacts, each in natural sort order.
        List sorted = getSorted(sessions.values());
        for (int i = 0; i < sorted.size(); i++) {
            loadAvatar((SessionInfo) sorted.get(i));
        }

        sorted = getSorted(contacts.values());
        for (int i = 0; i < sorted.size(); i++) {
            loadAvatar((ContactInfo) sorted.get(i));
        }
    }

    /**
     * Load conversation messages by session.
     * @param session session to load messages for
     * @param to timestamp to load messages back to, or 0
     */
    public void loadMessages(SessionInfo session, long to) {
        // A positive to removes the page limit with Integer.MAX_VALUE, and to is passed on as the
        // since bound.
        int count = (to > 0) ? Integer.MAX_VALUE : messagesByRequest;
        loadMessages(session, count, to);
    }

    public void loadMessages(SessionInfo session, int count, long to) {
        loadMessages(session, count, false, to);
    }

    private void loadMessages(SessionInfo session, int count, boolean add, long since) {
        // Fills a session from its stored file and then, when needed, from the server. add true
        // reads only the disk. add false loads the page before the oldest in-memory message.
        int localCount = 0;
        long loadEnd = 0;
        List localMessages = loadSessionMessages(session);

        // walk local storage
        if (localMessages != null && localMessages.size() > 0) {
            try {
                List collected = new Vector();
                long now = System.currentTimeMillis();

                // Startup: the newest count stored messages, skipping typing notices and expired
                // ones, then older ones while they are still new incoming or new missed. Example:
                // with 50 stored and count 20, indices 49 to 30 are taken, then 29 downward while
                // unread.
                if (add) {
                    int from = Math.max(localMessages.size() - count, 0);
                    for (int i = localMessages.size() - 1; i >= from; i--) {
                        MessageInfo message = (MessageInfo) localMessages.get(i);
                        if (message.getType() != MessageInfo.MESSAGE_TYPE_TYPING && message.getExpired() - now > 0) {
                            if (message instanceof FileInfo) {
                                checkFileInfo((FileInfo) message);
                            }
                            collected.add(message);
                        }
                    }

                    for (int i = from - 1; i >= 0; i--) {
                        MessageInfo message = (MessageInfo) localMessages.get(i);
                        if (message.getStatus() != MessageInfo.MESSAGE_INCOMING_NEW && message.getStatus() != MessageInfo.MESSAGE_CALL_MISSED_NEW) {
                            break;
                        }
                        if (message.getExpired() - now > 0) {
                            if (message instanceof FileInfo) {
                                checkFileInfo((FileInfo) message);
                            }
                            collected.add(message);
                        }
                    }
                    localCount = session.addMessages(collected).size();

                    // The newest stored message's accepted time ends the local range. count 0 and
                    // the return below mean no server request.
                    loadEnd = ((MessageInfo) localMessages.get(localMessages.size() - 1)).getAcceptedTime();
                    count = 0;

                } else {
                    // Paging with no message in memory takes nothing from disk and ends the server
                    // range now. If memory already reaches the oldest stored message, the server
                    // range ends at the first in-memory message.
                    MessageInfo firstMessage = session.getFirstMessage();
                    if (firstMessage == null) {
                        loadEnd = System.currentTimeMillis();
                    } else if (firstMessage.getTime() <= ((MessageInfo) localMessages.get(0)).getTime()) {
                        loadEnd = firstMessage.getTime();
                    } else {
                        // to becomes the number of stored messages strictly older than the first
                        // in-memory one. Example: stored times 10, 20, 30, 40 and first 30 give to
                        // 2, so the walk starts at time 20.
                        long firstMessageTime = firstMessage.getTime();
                        int to = localMessages.size();
                        while (to > 0 && firstMessageTime <= ((MessageInfo) localMessages.get(to - 1)).getTime()) {
                            to--;
                        }
                        int i = to - 1;
                        for (; i >= 0;  i--) {
                            MessageInfo message = (MessageInfo) localMessages.get(i);
                            if (message.getType() == MessageInfo.MESSAGE_TYPE_TYPING) {
                                continue;
                            }
                            if (message.getExpired() - now > 0) {
                                if (message instanceof FileInfo) {
                                    checkFileInfo((FileInfo) message);
                                }
                                collected.add(message);
                            }
                            // Stops once a message is older than since, or with since 0 once count
                            // messages are collected. The message at the stop has already been
                            // added.
                            if (message.getTime() < since) {
                                break;
                            }
                            if (since == 0 && collected.size() >= count) {
                                break;
                            }
                        }
                        localCount = session.addMessages(collected).size();
                        // older local messages remain, no remote request needed
                        if (i > 0) {
                            return;
                        }
                        // With the disk exhausted, the server is asked for messages before the
                        // oldest stored one.
                        loadEnd = ((MessageInfo) localMessages.get(0)).getTime();
                    }
                }
            } catch (Exception ex) {
                // Errors fall back to a server request bounded by the first in-memory message.
                loadEnd = 0;
                localCount = 0;
                toLog(session + " loadMessages - "  + ex.getMessage());
                toLog(ex);
            }
        }

        if (loadEnd == 0) {
            MessageInfo firstMessage = session.getFirstMessage();
            loadEnd = (firstMessage != null) ? firstMessage.getTime() : System.currentTimeMillis();
        }

        // load remote conversation history
        if (add) {
            return;
        }
        int remoteCount = 0;
        // The server is asked only after a completed online start. Otherwise the local count
        // decides whether the session is marked as not loaded.
        if (startedOnline && online) {
           remoteCount = loadMessages(session, since, loadEnd, count);
        } else {
           remoteCount = localCount;
        }

        if (remoteCount == 0) {
            session.messageNotLoaded();
        }
    }

    private void checkFileInfo(FileInfo messageInfo) {
        // A stored path that no longer exists is moved to the client's folder for this message,
        // under its file name.
        File file = messageInfo.getFile();
        if (file != null && !file.exists()) {
            File fileFolder = client.getFileDir(messageInfo);
            messageInfo.setFile(new File(fileFolder, messageInfo.getFilename()));
        }
    }

    /**
     * Search for messages on server and in the local session by given search options map.
     * @param session session to search for
     * @param options search options
     */
    public List<MessageInfo> findMessages(SessionInfo session, Map options) throws Exception {
        List found = new Vector();

        String find = (String) options.get("find");
        String orig = (String) options.get("orig");
        Integer code = (Integer) options.get("code");
        Integer type = (Integer) options.get("type");
        Long since = (Long) options.get("since");
        // since defaults to now.
        if (since == null) {
            since = System.currentTimeMillis();
        }
        long end = since;

        MessageInfo firstMessage = session.getFirstMessage();
        if (firstMessage != null && end > firstMessage.getTime()) {
            end = firstMessage.getTime();
        }

        if (online) {
            options.put("sessionid", session.getSessionId());
            options.put("since", end);
            options.put("limit", messagesByRequest);

            List responseList = getMessages(options);
            // Server results are added in reverse reply order.
            for (int i = responseList.size() - 1; i >= 0; i--) {
                MessageInfo message = getMessageInfo((Map) responseList.get(i), session);
                found.add(message);
            }
        }

        List localMessages = session.getMessages();
        for (int i = 0; i < localMessages.size(); i++) {
            MessageInfo message = (MessageInfo) localMessages.get(i);
            if (message.getTime() >= since) {
                continue;
            }
            if (find != null) {
                if (message.getContent().toLowerCase().contains(find.toLowerCase())) {
                    found.add(message);
                }
            } else {
                if (type != null) {
                    if (message.getType() == type.intValue()) {
                        found.add(message);
                    }
                } else if (orig != null) {
                    if (message.getSenderId().equals(orig)) {
                        found.add(message);
                    }
                } else if (code != null) {
                    if ((message.getCode() & code.intValue()) != 0) {
                        found.add(message);
                    }
                }
            }
        }

        toLog("findMessages since=" + since + " list=" + found.size());

        return found;
    }

    /*
     * Creates message object by given exchange parameters Map.
     */
    private MessageInfo getMessageInfo(Map msg, SessionInfo session) {
        return getMessageInfo(msg, session, null);
    }

    private MessageInfo getMessageInfo(Map msg, SessionInfo session, Map messages) {
        // Status comes from event or else status, and the id from id or else mid. A missing sender
        // becomes empty. time and type must be present.
        MessageInfo messageInfo = null;
        Integer status = (Integer) msg.get("event");
        if (status == null) {
            status = (Integer) msg.get("status");
        }
        long time = ((Long) msg.get("time")).longValue();
        String oid = (String) msg.get("id");
        if (oid == null) {
            oid = (String) msg.get("mid");
        }
        String sender = (String) msg.get("orig");
        if (sender == null) {
            sender = "";
        }
        int type = ((Integer) msg.get("type")).intValue();
        String content = (String) msg.get("content");

        // Type selects the class: file, audio, photo and file link give FileInfo, email gives
        // EmailInfo with its length, menu gives MenuInfo, and anything else MessageInfo.
        if (type == MessageInfo.MESSAGE_TYPE_FILE || type == MessageInfo.MESSAGE_TYPE_AUDIO || type == MessageInfo.MESSAGE_TYPE_PHOTO || type == MessageInfo.MESSAGE_TYPE_FILE_LINK) {
            messageInfo = new FileInfo(oid, sender, content, type, status.intValue(), time);
            Number fileLen = (Number) msg.get("length");
            if (fileLen != null) {
                ((FileInfo) messageInfo).setFileLength(fileLen.longValue());
            }

        } else if (type == MessageInfo.MESSAGE_TYPE_EMAIL) {
            messageInfo = new EmailInfo(oid, sender, content, type, status.intValue(), time);
            Number fileLen = (Number) msg.get("length");
            if (fileLen != null) {
                ((FileInfo) messageInfo).setFileLength(fileLen.longValue());
            }

        } else if (type == MessageInfo.MESSAGE_TYPE_MENU) {
            messageInfo = new MenuInfo(oid, sender, content, type, status.intValue(), time);

        } else {
            messageInfo = new MessageInfo(oid, sender, content, type, status.intValue(), time);
        }

        messageInfo.setSessionId(session.getSessionId());

        // optional parameters
        Integer expireTimeout = (Integer) msg.get("lifetime");
        // Only positive lifetimes are applied.
        if (expireTimeout != null && expireTimeout.intValue() > 0) {
            messageInfo.setLifetime(expireTimeout.intValue());
        }
        Integer code = (Integer) msg.get("code");
        if (code != null) {
            messageInfo.setCode(code);
        }
        Number deliveryTimestamp = (Number) msg.get("delivery");
        if (deliveryTimestamp != null) {
            messageInfo.setDeliveryTime(deliveryTimestamp.longValue());
        }
        List recepients = (List) msg.get("dest");
        if (recepients != null) {
            messageInfo.setRecepients(recepients);
        }

        List mentions = (List) msg.get("mentions");
        if (mentions != null) {
            messageInfo.setMentions(mentions);
        }

        // update status and content
        if (!sender.equals(getUserId()) || !(messageInfo instanceof FileInfo)) {
            // Content rewriting runs for every message except the user's own files. The external
            // channel id is taken only from others' messages.
            checkUpdateContent(session, messageInfo);
        }

        // check external gateway
        if (!sender.equals(getUserId())) {
            String extid = (String) msg.get("extid");
            if (extid != null) {
                messageInfo.setChannel(extid);
            }
        }

        // get proxy parameters
        String subjectId = (String) msg.get("subjid");
        if (subjectId != null) {
            messageInfo.setSubjectId(subjectId);
        }

        // get replied message
        String repliedId = (String) msg.get("replied");
        // The replied message is looked up in the current batch, then in the session. Failing
        // both, it is fetched on a thread and set later.
        if (repliedId != null) {
            MessageInfo replied = null;
            if (messages != null)
                replied = (MessageInfo) messages.get(repliedId);
            if (replied == null) {
                replied = getMessageInfo(repliedId, session);
            }
            if (replied != null) {
                messageInfo.setRepliedMessage(replied);
            } else {
                loadRepliedMessage(messageInfo, repliedId, session);
            }
        }

        return messageInfo;
    }
	
	/**
	 * Fetches the replied message on a new thread. Failures are only reported.
	 */
	private void loadRepliedMessage(final MessageInfo messageInfo, final String repliedId, final SessionInfo sessionInfo)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					messageInfo.setRepliedMessage(getMessage(repliedId, sessionInfo));
				}
				catch (Exception e)
				{
					ResourceStore.error("getMessage", e);
				}
			}
		}.start();
	}
	
	protected void loadAvatar(ContactInfo contactInfo)
	{
		loadAvatar(contactInfo, false);
	}
	
	protected void loadAvatar(ContactInfo contactInfo, boolean reload)
	{
		// Reload deletes the cached image first. A zero timestamp means no avatar, so nothing more
		// happens.
		File cachedImage = new File(client.getAvatarsDir(), contactInfo.getImageId());
		if (reload)
		{
			cachedImage.delete();
		}
		if (contactInfo.getImageTimestamp() == 0)
		{
			return;
		}
		if (cachedImage.exists())
		{
			long imageTimestamp = contactInfo.getImageTimestamp();
			// the cached image is considered current within one second of the known timestamp
			if (cachedImage.lastModified() >= imageTimestamp - 1000)
			{
				if (!cachedImage.equals(contactInfo.getImageFile()))
					contactInfo.setImageFile(cachedImage);
				return;
			}
		}
		// A new image can only be requested online.
		if (!online)
		{
			return;
		}
		String resourceName;
		// Custom contacts use the uploaded resource <userId>-<globalId> and need a global id.
		// Others use $AVATAR$?userid=<id>, with the 7-character prefix stripped for channels.
		if (contactInfo.isCustom())
		{
			if (contactInfo.getGlobalId() == null)
			{
				return;
			}
			resourceName = getUserId() + "-" + contactInfo.getGlobalId();
		}
		else
		{
			String userId = contactInfo.getUserID();
			if (contactInfo.isChannel())
				userId = userId.substring(7);
			resourceName = "$AVATAR$?userid=" + userId;
		}
		loadFile(resourceName, cachedImage, contactInfo);
	}
	
	private void loadAvatar(ContactGroup group)
	{
		// Unnamed groups have no avatar. Others use <userId>-<groupId>, cached under the group id.
		if (group.getName() == null)
			return;
		String resourceName = getUserId() + "-" + group.getId();
		File cachedImage = new File(client.getAvatarsDir(), group.getId());
		loadFile(resourceName, cachedImage, group);
	}
	
	protected void loadAvatar(SessionInfo sessionInfo)
	{
		// Online with a timestamp, a non-empty cached file at least as new is used, else the image
		// id is downloaded. Online without one, a one-to-one session shows its party's avatar.
		// Offline, any non-empty cached file is used.
		if (online)
		{
			if (sessionInfo.getImageTimestamp() > 0)
			{
				File cachedImage = new File(client.getAvatarsDir(), sessionInfo.getSessionId());
				if (cachedImage.exists() && cachedImage.length() > 0 && cachedImage.lastModified() >= sessionInfo.getImageTimestamp())
				{
					sessionInfo.setImageFile(cachedImage);
				}
				else if (sessionInfo.getImageId() != null)
					loadFile(sessionInfo.getImageId(), cachedImage, sessionInfo);
			}
			else if (!sessionInfo.isGroup() && sessionInfo.getParties().size() == 1)
			{
				loadAvatar(sessionInfo.getParties().get(0));
			}
		}
		else
		{
			File cachedImage = new File(client.getAvatarsDir(), sessionInfo.getSessionId());
			if (cachedImage.exists() && cachedImage.length() > 0)
			{
				sessionInfo.setImageFile(cachedImage);
			}
		}
	}
	
	private void imageChanged(Map params)
	{
		// Reloads the avatar of the user, or of a cached contact whose image changed.
		String userId = (String) params.get("userid");
		if (userId != null)
		{
			ContactInfo contact;
			if (userId.equals(getUserId()))
				contact = this.myInfo;
			else
				contact = findContactByUserId(userId);
			if (contact != null)
				loadAvatar(contact);
		}
	}
	
	protected void loadFile(File cachedFile, Object tag)
	{
		String name;
		// Cloud files carry their own resource name. Other files use their file name.
		if (cachedFile instanceof CloudFile)
			name = ((CloudFile) cachedFile).getResourceName();
		else
			name = cachedFile.getName();
		loadFile(name, cachedFile, tag);
	}

	protected void loadFile(String resourceName, File cachedFile, Object tag)
	{
		fileLoader.load(resourceName, cachedFile, tag);
	}
	
	protected void fileLoaded(FileInfo file)
	{
		// The stale decrypted copy is forgotten, and the message is stored in the first session
		// holding it before the client is notified.
		tmpFiles.remove(file.getFile().getPath());
		Iterator it = sessionsIterator();
		while (it.hasNext())
		{
			SessionInfo session = (SessionInfo) it.next();
			if (session.containsMessage(file))
			{
				saveSessionMessage(session, file);
				break;
			}
		}
		client.fileLoaded(file);
	}

	protected void avatarLoaded(ContactInfo contact, File cachedImage)
	{
		tmpFiles.remove(cachedImage.getPath());
		contact.setImageFile(cachedImage);
		// The image timestamp becomes now in server time, so loadAvatar treats the file as
		// current.
		contact.setImageTimestamp(getServerTime());
		client.contactImageChanged(contact);
	}
	
	protected void avatarLoaded(SessionInfo sess, File avatar)
	{
		tmpFiles.remove(avatar.getPath());
		sess.setImageFile(avatar);
		sess.setImageTimestamp(getServerTime());
		client.sessionUpdated(sess);
	}
	
	protected void setAvatar(ContactInfo contact, File avatar) throws Exception
	{
		// null deletes the current file and clears the avatar. Otherwise the file is copied into
		// the avatars directory under the image id, always when encryption is on, even if it is
		// already that file.
		if (avatar == null)
		{
			if (contact.hasAvatar())
			{
				contact.getImageFile().delete();
			}
			contact.setImageFile(null);
		}
		else
		{
			File futureFile = new File(client.getAvatarsDir(), contact.getImageId());
			String transformation = (String) localProperties.get("encrypt_data");
			if (!futureFile.equals(avatar) || transformation != null)
			{
				saveFile(avatar, futureFile, transformation);
			}
			contact.setImageFile(futureFile);
		}
	}
	
	protected void setAvatar(SessionInfo sess, File avatar) throws Exception
	{
		if (avatar == null)
		{
			if (sess.hasAvatar())
			{
				sess.getImageFile().delete();
			}
			sess.setImageFile(null);
		}
		else
		{
			// Session avatars keep the source file's name inside the avatars directory.
			File futureFile = new File(client.getAvatarsDir(), avatar.getName());
			String transformation = (String) localProperties.get("encrypt_data");
			if (!futureFile.equals(avatar) || transformation != null)
			{
				saveFile(avatar, futureFile, transformation);
			}
			sess.setImageFile(futureFile);
		}
	}

	/**
	 * Copies orig to dest, encrypting it when a password is given.
	 * When both are the same file, the original is first moved to a temporary file.
	 */
	private void saveFile(File orig, File dest, String transformation) throws Exception
	{
		File tmp = null;
		// When input and output are the same file, the original is renamed to a temp file first
		// and read from there. A failed rename is only logged.
		if (orig.equals(dest))
		{
			tmp = new File(client.getCacheDir(), System.currentTimeMillis() + ".tmp");
			if (orig.renameTo(tmp))
			{
				orig = tmp;
			}
			else
				toLog("Could not rename "+orig+" to "+tmp);
		}
		OutputStream fos = new FileOutputStream(dest);
		if (transformation != null)
		{
			fos = new CipherOutputStream(fos, getCipher(Cipher.ENCRYPT_MODE, transformation));
		}
		InputStream is = new FileInputStream(orig);
		byte[] buf = new byte[4096];
		// Copies exactly orig.length() bytes in chunks of at most 4096. Example: 10,000 bytes go
		// as 4096, 4096 and 1808.
		long len = orig.length();
		int c;
		do
		{
			c = is.read(buf, 0, (int) Math.min(len, 4096));
			if (c == -1)
				break;
			fos.write(buf, 0, c);
			len -= c;
		} while (len > 0);
		is.close();
		fos.close();
		if (tmp != null)
		{
			tmp.delete();
		}
		// Any decrypted copy of dest is forgotten, so the next read decrypts the new content.
		tmpFiles.remove(dest.getPath());
		toLog("saveFile "+orig+" len="+orig.length()+" to "+dest+" len="+dest.length());
	}
	
	private void sessionUpdated(Map params) throws Exception
	{
		String sid = (String) params.get("id");
		// The id may come as id or sessionid. An unknown session is fetched from the server first.
		if (sid == null)
			sid = (String) params.get("sessionid");
		if (sid != null)
		{
			SessionInfo info = getSession(sid);
			if (info != null)
				sessionUpdated(info, params);
		}
	}
	
	private void sessionUpdated(SessionInfo info, Map params) throws Exception
	{
		// Only the fields present are applied. An image name starts a download into the avatars
		// directory under the session id, with imgdate as the timestamp.
		String name = (String) params.get("name");
		if (name != null)
			info.setName(name);
		String description = (String) params.get("description");
		if (description != null)
			info.setDescription(description);
		String subject = (String) params.get("subject");
		if (subject != null)
			info.setSubject(subject);
		String image = (String) params.get("imgfile");
		if (image == null)
			image = (String) params.get("image");
		if (image != null)
		{
			loadFile(image, new File(client.getAvatarsDir(), info.getSessionId()), info);
			Long imgdate = (Long) params.get("imgdate");
			if (imgdate != null)
				info.setImageTimestamp(imgdate);
		}
		List admins = (List) params.get("admins");
		// A new admin list sets status 1 when the user is an admin and 2 otherwise, unless the
		// status is 3.
		if (admins != null)
		{
			info.setAdmins(admins);
			if (info.getStatus() != 3)
			{
				if (info.getAdmins().contains(getUserId()))
					info.setStatus(1);
				else
					info.setStatus(2);
			}
		}
		List parties = (List) params.get("parties");
		// Parties are resolved to contacts, fetching unknown ones, and replace the current list.
		// The user's own id is normally skipped.
		if (parties != null)
		{
			List<ContactInfo> partiesList = new ArrayList<>();
			for (int p=0; p<parties.size(); p++)
			{
				String partyName = (String) parties.get(p);
				if (!partyName.equals(getUserId()) || info.getParties().isEmpty() && partiesList.size() == 2 && p >= partiesList.size() - 1)
				{
					ContactInfo party = findContactByUserId(partyName);
					if (party == null)
						party = getContactInfo(new ContactInfo(partyName));
					partiesList.add(party);
				}
			}
			info.setParties(partiesList);
		}
		Integer status = (Integer) params.get("status");
		if (status != null)
			info.setStatus(status);
		Integer ttl = (Integer) params.get("messagettl");
		if (ttl != null)
			info.setMessageLifetime(ttl);
		// The client is notified after all fields are applied.
		client.sessionUpdated(info);
		toLog(info+" sessionUpdated params="+params+" STATUS="+info.getStatus());
	}
	
	private void sessionDeleted(Map params)
	{
		sessionDeleted((String) params.get("id"));
	}

	private void sessionDeleted(String sessId)
	{
		SessionInfo info;
		// Removed from the map under its lock. For a known session, the client is told, its
		// message file is deleted and a save is scheduled.
		synchronized (sessions)
		{
			info = sessions.remove(sessId);
		}
		if (info != null)
		{
			client.sessionDeleted(info);
			File f = new File(filedir, sessId);
			f.delete();
			saveObjects();
		}
	}

	/**
	 * @return the number of new messages per session status; channels are counted under -6
	 */
	protected Map getNewMessagesCount()
	{
		Map totalNewMessages = new HashMap();
		for (Iterator it = sessionsIterator(); it.hasNext();)
		{
			SessionInfo sess = (SessionInfo) it.next();
			int status = sess.getStatus();
			// Only statuses -4 to 3 count, and channel sessions are counted under the external
			// channel status. Zero counts add no key.
			if (status >= -4 && status <= 3)
			{
				if (sess.isChannel())
				{
					status = SessionInfo.SESSION_STATUS_EXT_CHANNEL;
				}
				int cnt = sess.getNewMessagesCount();
				if (cnt > 0)
				{
					Integer sum = (Integer) totalNewMessages.get(status);
					if (sum == null)
						sum = 0;
					totalNewMessages.put(status, sum + cnt);
				}
			}
		}
		return totalNewMessages;
	}
	
	protected int getTotalNewMessagesCount()
	{
		synchronized (sessions)
		{
			int total = 0;
			for (Iterator it = sessionsIterator(); it.hasNext();)
			{
				SessionInfo sess = (SessionInfo) it.next();
				total += sess.getNewMessagesCount();
			}
			return total;
		}
	}

	protected Cipher getCipher(File f) throws Exception
	{
		String transformation = (String) localProperties.get("encrypt_data");
		// Files in the cache or avatars directories get an encryption cipher when encryption is
		// on. null means the file is written plain.
		if (transformation != null)
		{
			File dir = f.getParentFile();
			if (dir.equals(client.getCacheDir()) || dir.equals(client.getAvatarsDir()))
			{
				return getCipher(Cipher.ENCRYPT_MODE, transformation);
			}
		}
		return null;
	}
	
	protected File getFile(FileInfo fi) throws Exception
	{
		File file = fi.getFile();
		// Encrypted message files are decrypted into the temp directory, reusing a cached
		// non-empty copy. Decrypted WAV files also set the media duration, and errors there are
		// ignored.
		if (file != null && Boolean.TRUE.equals(fi.getProperty("file-encrypted")))
		{
			File decrypted = tmpFiles.get(file.getPath());
			if (decrypted != null)
			{
				if (decrypted.exists() && decrypted.length() > 0)
				{
					return decrypted;
				}
			}
			String transformation = (String) localProperties.get("encrypt_data");
			file = decrypt(file, transformation);
			
			if (file.getName().toLowerCase().endsWith(".wav"))
				try
				{
					fi.setMediaDuration(AudioConverter.getMediaDuration(file));
				}
				catch (Exception e)
				{
				}
		}
		return file;
	}

	public File getAvatar(ContactInfo contact)
	{
		// A failed decryption deletes the stored avatar and clears it. Locking the contact keeps
		// this check and clear together.
		synchronized (contact)
		{
			File avatar = contact.getImageFile();
			avatar = getAvatar(avatar);
			if (avatar == null && contact.hasAvatar())
			{
				contact.getImageFile().delete();
				contact.setImageFile(null);
			}
			return avatar;
		}
	}
	
	public File getAvatar(SessionInfo sess)
	{
		// Same handling as getAvatar(ContactInfo), locked on the session.
		synchronized (sess)
		{
			File avatar = sess.getImageFile();
			avatar = getAvatar(avatar);
			if (avatar == null && sess.hasAvatar())
			{
				sess.getImageFile().delete();
				sess.setImageFile(null);
			}
			return avatar;
		}
	}

	/**
	 * @param avatar the stored avatar file
	 * @return the decrypted avatar when local data is encrypted, otherwise the file itself;
	 *         null when decryption fails
	 */
	public File getAvatar(File avatar)
	{
		String transformation = (String) localProperties.get("encrypt_data");
		if (avatar == null || transformation == null)
		{
			return avatar;
		}
		// A non-empty decrypted copy from earlier is reused.
		File decrypted = tmpFiles.get(avatar.getPath());
		if (decrypted != null)
		{
			if (decrypted.exists() && decrypted.length() > 0)
			{
				return decrypted;
			}
		}
		try
		{
			return decrypt(avatar, transformation);
		}
		catch (Exception e)
		{
			toLog("getAvatar - " + e);
		}
		return null;
	}

	/**
	 * Decrypts the file into the temp directory and remembers the result.
	 */
	private File decrypt(File file, String transformation) throws Exception
	{
		long t = System.currentTimeMillis();
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, transformation);
		// The temp copy is named after the source file, so sources with the same name share one
		// path. It is logged when decryption takes over 25 ms.
		File decrypted = new File(client.getTempDir(), file.getName());
		FileOutputStream fos = new FileOutputStream(decrypted);
		InputStream is = new CipherInputStream(new FileInputStream(file), cipher);
		int c;
		byte[] b = new byte[1024];
		while ((c = is.read(b)) != -1)
		{
			fos.write(b, 0, c);
		}
		is.close();
		fos.close();
		tmpFiles.put(file.getPath(), decrypted);
		t = System.currentTimeMillis() - t;
		if (t > 25)
			toLog("decrypt " + file.getName() + " len=" + file.length() + " out=" + decrypted.length() + " t=" + t);
		return decrypted;
	}
	
	private void processEvents(Map params) throws Exception
	{
		// Applies a catch-up batch in order: contact states, contacts, sessions, messages,
		// conference states. Contacts come before sessions so parties resolve, and sessions before
		// messages so messages find their session.
		List states = (List) params.get("states");
		if (states != null)
		{
			for (int i = 0; i < states.size(); i++)
				setContactState((Map) states.get(i));
		}
		List contacts = (List) params.get("contacts");
		if (contacts != null)
		{
			for (Iterator it = contacts.iterator(); it.hasNext();)
				addContactInfo(new ContactInfo((Map) it.next()), true);
		}
		List sessionList = (List) params.get("sessions");
		if (sessionList != null)
		{
			for (Map sessParams : (List<Map>) sessionList)
			{
				// Known sessions are updated in place. Unknown ones are built, registered and
				// reported.
				SessionInfo info = sessions.get(sessParams.get("id"));
				if (info != null)
				{
					sessionUpdated(info, sessParams);
					continue;
				}
				SessionInfo created = createSession(sessParams);
				sessions.put(created.getSessionId(), created);
				client.sessionCreated(created);
			}
		}
		List messages = (List) params.get("messages");
		if (messages != null)
			processMessages(messages, true);
		List confs = (List) params.get("confs");
		if (confs != null)
			setConferenceStates(confs);
	}
	
	private void setConferenceStates(List confs)
	{
		for (int i = 0; i < confs.size(); i++)
		{
			Map conf = (Map) confs.get(i);
			// Unknown conference ids are skipped.
			SessionInfo info = sessions.get(conf.get("id"));
			if (info != null)
				info.setConferenceState(conf);
		}
	}
	
	private void processMessages(List messages, boolean restore)
	{
		// Groups the batch by session and skips left sessions. addedMessages lets a reply refer to
		// an earlier message in the same batch.
		Map bySession = new HashMap<>();
		Map addedMessages = new HashMap<>();
		boolean reloadAccounts = false;
		for (int m = 0; m < messages.size(); m++)
		{
			Map msg = (Map) messages.get(m);
			SessionInfo session = getSession((String) msg.get("sessionid"));
			if (session != null && session.getStatus() != SessionInfo.SESSION_STATUS_LEFT)
			{
				MessageInfo messageInfo = getMessageInfo(msg, session, addedMessages);
				List sessionMessages = (List) bySession.get(session);
				if (sessionMessages == null)
				{
					sessionMessages = new Vector<>();
					bySession.put(session, sessionMessages);
				}
				sessionMessages.add(messageInfo);
				addedMessages.put(messageInfo.getId(), messageInfo);
				// One trunk-related message is enough to reload the SIP accounts once after the
				// batch.
				if (!reloadAccounts && messageInfo.getCode() == MessageInfo.MESSAGE_ATTRIBUTE_TRUNK_RELATED)
					reloadAccounts = true;
			}
		}
		for (SessionInfo info : (Set<SessionInfo>) bySession.keySet())
		{
			List sessionMessages = (List) bySession.get(info);
			// addMessages returns only messages not already present, and only those are announced.
			List<MessageInfo> added = info.addMessages(sessionMessages);
			List<MessageInfo> toReport = new Vector<>();
			for (int m = 0; m < added.size(); m++)
			{
				MessageInfo msg = added.get(m);
				// New incoming messages reach the client, and TTS and command messages are then
				// set to incoming. Delivery is reported for all but calls and emails, in one batch
				// per session.
				if (msg.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW)
				{
					client.messageReceived(msg, info);
					if (msg.getType() == MessageInfo.MESSAGE_TYPE_TTS || msg.getType() == MessageInfo.MESSAGE_TYPE_COMMAND)
						msg.setStatus(MessageInfo.MESSAGE_INCOMING);
					if (msg.getType() != MessageInfo.MESSAGE_TYPE_CALL && msg.getType() != MessageInfo.MESSAGE_TYPE_EMAIL)
						toReport.add(msg);
				}
				else if (restore && msg.getStatus() == MessageInfo.MESSAGE_CALL_INCOMING && msg.getContent().contains("\"duration\":0"))
				{
					// In a catch-up batch, an incoming call with duration 0 in its content becomes
					// a new missed call.
					msg.setStatus(MessageInfo.MESSAGE_CALL_MISSED_NEW);
					client.messageReceived(msg, info);
				}
			}
			if (!toReport.isEmpty())
			{
				try
				{
					sendDeliveryReport(info, toReport);
				}
				catch (Exception e)
				{
					toLog(info + " sendDeliveryReport: " + e.toString());
				}
			}
			// Every touched session is reported and its messages are stored, even when nothing was
			// new.
			client.sessionUpdated(info);
			saveSessionMessages(info, sessionMessages);
		}
		if (reloadAccounts)
		{
			try
			{
				getSIPAccounts();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	private void processMessage(Map params)
	{
		SessionInfo session = getSession((String) params.get("sessionid"));
		// A single pushed message. Left or unknown sessions ignore it.
		if (session != null && session.getStatus() != SessionInfo.SESSION_STATUS_LEFT)
		{
			MessageInfo messageInfo = getMessageInfo(params, session);
			// addMessage returns false for a message that is already present, and the cached
			// version is stored again.
			if (session.addMessage(messageInfo))
			{
				int status = messageInfo.getStatus();
				if (status == MessageInfo.MESSAGE_INCOMING_NEW)
				{
					client.messageReceived(messageInfo, session);
					if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_TTS || messageInfo.getType() == MessageInfo.MESSAGE_TYPE_COMMAND)
						messageInfo.setStatus(MessageInfo.MESSAGE_INCOMING);
					// Delivery is reported only online and only while the status is still new
					// incoming, so TTS and command messages are not reported.
					if (messageInfo.getType() != MessageInfo.MESSAGE_TYPE_CALL && messageInfo.getType() != MessageInfo.MESSAGE_TYPE_EMAIL && online
							&& messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW)
					{
						try
						{
							sendDeliveryReport(session, messageInfo);
						}
						catch (Exception e)
						{
							toLog(session + " sendDeliveryReport: " + e.toString());
						}
					}
					if (messageInfo.getCode() == MessageInfo.MESSAGE_ATTRIBUTE_TRUNK_RELATED)
					{
						try
						{
							getSIPAccounts();
						}
						catch (Exception e)
						{
						}
					}
				}
				else if (status == MessageInfo.MESSAGE_CALL_INCOMING)
				{
					// A zero-duration incoming call becomes a new missed call.
					if (messageInfo.getContent().contains("\"duration\":0"))
					{
						messageInfo.setStatus(MessageInfo.MESSAGE_CALL_MISSED_NEW);
						client.messageReceived(messageInfo, session);
					}
				}
				else if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_COMMAND && messageInfo.getContent().contains("#yourphoto$"))
				{
					// Command messages containing #yourphoto$ reach the client even when not new.
					client.messageReceived(messageInfo, session);
				}
				// The message is stored and a delayed save of the objects is scheduled.
				saveSessionMessage(session, messageInfo);
				saveObjects();
			}
			else
			{
				MessageInfo existing = session.getMessage(messageInfo.getId());
				if (existing != null)
					saveSessionMessage(session, existing);
			}
		}
	}
	
	protected void setMessage(Map params)
	{
		SessionInfo session = getSession((String) params.get("sessionid"));
		if (session != null && session.getStatus() != SessionInfo.SESSION_STATUS_LEFT)
		{
			MessageInfo messageInfo = getMessageInfo(params, session);
			// Adds and stores the message without notifications.
			session.addMessage(messageInfo);
			saveSessionMessage(session, messageInfo);
		}
	}
	
	private void processCommand(Map params)
	{
		// Wraps the payload as a message in a throwaway session for the client.
		SessionInfo info = new SessionInfo();
		client.messageReceived(getMessageInfo(params, info), info);
	}
	
	/**
	 * Updates the session parties from membership messages and replaces the
	 * user ids in their content with display names.
	 */
	private void checkUpdateContent(SessionInfo session, MessageInfo message)
	{
		// File messages may start a download, and contact messages are left alone. Membership
		// messages update the parties and get names instead of ids.
		if (message instanceof FileInfo)
		{
			checkNeedLoadFile((FileInfo) message, session);
		}
		else if (message.getType() != MessageInfo.MESSAGE_TYPE_CONTACT)
		{
			int type = message.getType();
			String names = "";
			if (type == MessageInfo.MESSAGE_TYPE_CONF_REMOVE)
			{
				// Ids are comma-separated. Example: u1,u2, neither the user nor the sender,
				// becomes "Name1, Name2". The user's own id marks the session removed and keeps
				// only the user's name. The sender's id removes that party and leaves an empty
				// text.
				String[] ids = message.getContent().split(",");
				String removed = "";
				int i = 0;
				while (true)
				{
					if (i >= ids.length)
					{
						names = removed;
						break;
					}
					if (ids[i].equals(getUserId()))
					{
						session.setStatus(SessionInfo.SESSION_STATUS_REMOVED);
						names = myInfo.getName();
						client.sessionUpdated(session);
						break;
					}
					if (ids[i].equals(message.getSenderId()))
					{
						session.removeParty(ids[i]);
						break;
					}
					ContactInfo party = session.removeParty(ids[i]);
					if (party == null)
						party = findContact(ids[i]);
					if (removed.length() > 0)
						removed = removed + ", ";
					removed = removed + party.toString();
					i++;
				}
				message.setContent(names, MessageInfo.MESSAGE_TYPE_CONF_REMOVE);
				return;
			}
			if (message.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD)
			{
				// Each added party is looked up, added and named. The user's own id ends the loop
				// with only the user's name.
				String[] ids = message.getContent().split(",");
				for (int i = 0; i < ids.length; i++)
				{
					if (ids[i].equals(getUserId()))
					{
						names = myInfo.getName();
						break;
					}
					ContactInfo party = findContact(ids[i]);
					session.addParty(party);
					if (names.length() > 0)
						names = names + ", ";
					names = names + party.toString();
				}
				message.setContent(names, MessageInfo.MESSAGE_TYPE_CONF_ADD);
				return;
			}
			if (message.getType() == MessageInfo.MESSAGE_TYPE_CONF_CHANGE)
			{
				// content format: "added:<ids> removed:<ids>"
				String content = message.getContent();
				// Example: for "added:a,b removed:c", addedStart is 6 and removedIndex is 9, so
				// removed ids start at index 18 (c) and added ids are a,b. Removed ids are handled
				// first. The user's id in either list turns the message into a plain remove or add
				// with the user's name.
				int addedStart = content.indexOf("added:") + 6;
				int removedIndex = content.indexOf(" removed:");
				String[] removedIds = content.substring(removedIndex + 9).split(",");
				String removed = "";
				for (int i = 0; i < removedIds.length; i++)
				{
					if (removedIds[i].equals(getUserId()))
					{
						message.setContent(myInfo.getName(), MessageInfo.MESSAGE_TYPE_CONF_REMOVE);
						return;
					}
					ContactInfo party = session.removeParty(removedIds[i]);
					if (party == null)
						party = findContact(removedIds[i]);
					if (removed.length() > 0)
						removed = removed + ",";
					removed = removed + party.toString();
				}
				String[] addedIds = content.substring(addedStart, removedIndex).split(",");
				for (int i = 0; i < addedIds.length; i++)
				{
					if (addedIds[i].equals(getUserId()))
					{
						message.setContent(myInfo.getName(), MessageInfo.MESSAGE_TYPE_CONF_ADD);
						return;
					}
					ContactInfo party = findContact(addedIds[i]);
					session.addParty(party);
					if (names.length() > 0)
						names = names + ",";
					names = names + party.toString();
				}
				message.setContent("added:" + names + " removed:" + removed, MessageInfo.MESSAGE_TYPE_CONF_CHANGE);
			}
		}
	}
	
	private void checkNeedLoadFile(FileInfo file, SessionInfo session)
	{
		// Only new incoming files that are not loaded and have an extension in their name are
		// fetched.
		if (!file.isLoaded() && file.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW)
		{
			String filename = file.getFilename();
			if (filename == null)
				return;
			if (filename.lastIndexOf('.') == -1)
				return;
			if (file.getType() == MessageInfo.MESSAGE_TYPE_AUDIO)
			{
				// Audio goes to the cache directory under its own name. A name whose canonical
				// path leaves that directory, such as ../x.wav, is skipped.
				File cachedFile = new File(client.getCacheDir(), filename);
				if (!isInDir(client.getCacheDir(), cachedFile))
					return;
				// Sessions with auto playback play the audio once its download has finished.
				if (session.isAutoPlayback())
				{
					// play the file as soon as it has been loaded
					file.addTransfrerListener(new FileTransferListener()
					{
						@Override
						public void transferEnded(FileInfo info)
						{
							if (info.isLoaded())
							{
								try
								{
									server.playFile(info.getFile());
								}
								catch (Exception e)
								{
									toLog("backplayFile: " + e);
								}
							}
						}

						@Override
						public void transferProgress(FileInfo info)
						{
						}

						@Override
						public void transferStarted(FileInfo info)
						{
						}
					});
				}
				file.setLoading(true);
				loadFile(cachedFile, file);
			}
			else if (file.isImage())
			{
				// Images get a preview named <name>.jpg unless preview is false.
				Boolean preview = (Boolean) localProperties.get("preview");
				if (preview == null || preview)
				{
					File cacheDir = client.getCacheDir();
					File previewFile = new File(cacheDir, filename + ".jpg");
					if (!isInDir(cacheDir, previewFile))
						return;
					file.setLoading(true);
					loadFile(previewFile, file);
				}
			}
		}
	}
	
	private static boolean isInDir(File dir, File f)
	{
		try
		{
			// Compares canonical paths. The trailing separator keeps /data/cache2/x from matching
			// the base /data/cache. IO errors count as outside.
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return f.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	private void messageRead(Map params)
	{
		String sessionId = (String) params.get("sessionid");
		// A known session is asked directly. Otherwise sessions are tried until one reports read
		// messages. The result is stored and the session reported.
		SessionInfo info = sessions.get(sessionId);
		List read;
		if (info == null)
		{
			// unknown session id: look for the session holding the messages
			Iterator it = sessionsIterator();
			read = null;
			while (it.hasNext())
			{
				info = (SessionInfo) it.next();
				read = info.messageRead(params);
				if (!read.isEmpty())
					break;
			}
		}
		else
		{
			read = info.messageRead(params);
		}
		saveSessionMessages(info, read);
		client.sessionUpdated(info);
	}
	
	private void messageDelivered(Map params) {
		Object delivered;
		// Stops at the first session that reports a delivered message or a non-empty list, and
		// stores the change.
		for (Iterator iter = sessionsIterator(); iter.hasNext();) {
			SessionInfo si = (SessionInfo) iter.next();
			delivered = si.messageDelivered(params);
			if (delivered instanceof MessageInfo) {
				saveSessionMessage(si, (MessageInfo) delivered);
				break;
			} else if (delivered instanceof List) {
				List messages = (List) delivered;
				if (!messages.isEmpty()) {
					saveSessionMessages(si, messages);
					break;
				}
			}
		}
	}
	
	private void messageUpdated(Map params) {
		// The id may be one id or a list. Without a known session, sessions are tried until one
		// updates something. Updated messages with code bit 32 set, or code exactly 128, are also
		// reported to the queue view.
		Object msgid = params.get("id");
		MessageInfo mi;
		String sid = (String) params.get("sessionid");
		SessionInfo si = sid != null ? sessions.get(sid) : null;
		Iterator iter;
		List<MessageInfo> updated;
		if (si == null) {
			for (iter = sessionsIterator(); iter.hasNext();) {
				si = (SessionInfo) iter.next();
				if (msgid instanceof List) {
					updated = si.messageUpdated(params, (List) msgid);
					if (updated.size() > 0) {
						for (int i = 0; i < updated.size(); i++) {
							mi = updated.get(i);
							if (((mi.getCode() & 32) != 0) || (mi.getCode() == 128)) {
								client.messageQueueUpdated(mi);
							}
						}
						saveSessionMessages(si, updated);
						break;
					}
				} else {
					mi = si.messageUpdated(params, (String) msgid);
					if (mi != null) {
						if (((mi.getCode() & 32) != 0) || (mi.getCode() == 128)) {
							client.messageQueueUpdated(mi);
						}
						saveSessionMessage(si, mi);
						break;
					}
				}
			}
		} else if (msgid instanceof List) {
			updated = si.messageUpdated(params, (List) msgid);
			if (updated.size() > 0) {
				for (int i = 0; i < updated.size(); i++) {
					mi = updated.get(i);
					if (((mi.getCode() & 32) != 0) || (mi.getCode() == 128)) {
						client.messageQueueUpdated(mi);
					}
				}
				saveSessionMessages(si, updated);
			}
		} else {
			mi = si.messageUpdated(params, (String) msgid);
			if (mi != null) {
				if (((mi.getCode() & 32) != 0) || (mi.getCode() == 128)) {
					client.messageQueueUpdated(mi);
				}
				saveSessionMessage(si, mi);
			}
		}
	}
	
	private void messageDeleted(Map params) {
		Object msgid = params.get("id");
		// A single id is removed from the first session holding it, in memory and on disk, and the
		// client is told.
		if (msgid instanceof String) {
			String id = (String) msgid;
			SessionInfo si;
			MessageInfo mi;
			for (Iterator iter = sessionsIterator(); iter.hasNext();) {
				si = (SessionInfo) iter.next();
				if ((mi = si.removeMessage(id)) != null) {
					if ((mi.getCode() & 32) != 0) {
						client.messageQueueUpdated(mi);
					}
					removeSessionMessage(si, mi);
					client.messageDeleted(mi, si);
					break;
				}
			}
		} else if (msgid instanceof List) {
			MessageInfo mi;
			List ids = (List) msgid; 
			List<MessageInfo> removed;
			for (Iterator iter = sessionsIterator(); iter.hasNext();) {
				SessionInfo si = (SessionInfo) iter.next();
				removed = new ArrayList<MessageInfo>();
				// Walks backwards so that ids.remove(i) never shifts ids not yet visited. Found ids
				// leave the list, so later sessions skip them; this empties the list taken from
				// the map.
				for (int i = ids.size() - 1; i >= 0; i--) {
					mi = si.removeMessage((String) ids.get(i));
					if (mi != null) {
						removed.add(mi);
						ids.remove(i);
						if ((mi.getCode() & 32) != 0) {
							client.messageQueueUpdated(mi);
						}
						client.messageDeleted(mi, si);
					}
				}
				removeSessionMessages(si, removed);
			}
		} else {
			// With no id, a session id clears that session and its file, and no session id clears
			// every session.
			String sessionId = (String) params.get("sessionid");
			if (sessionId != null) {
				SessionInfo si = sessions.get(sessionId);
				si.removeAllMessages();
				new File(filedir, si.getSessionId()).delete();
			} else {
				removeAllMessages();
			}
		}
	}
	
	private void messageTyped(Map params) {
		String from = (String) params.get("userid");				
		String sid = (String) params.get("sessionid");
		// Unknown sessions ignore typing. A missing flag counts as typing.
		SessionInfo info = sessions.get(sid);
		if (info != null) {
			Boolean typing = (Boolean) params.get("typing");
			info.messageTyped(from, typing == null ? true : typing.booleanValue());
		}
	}
	
	private void processState(Map params) {
		String contact = (String) params.get("userid");
		String termId = (String) params.get("termid");
		// Events about the user or this terminal are handled here. Another terminal of the user
		// goes to assistantStateChanged, and kind null or user updates the profile and the client.
		// Anything else is a contact state.
		if ((contact != null && contact.equals(getUserId())) ||
			(termId != null && termId.equals(client.getTerminalId()))) {			
			Integer state = (Integer) params.get("state");
			if (state == null) return;
			toLog("processState user=" + contact + " uid=" + getUserId() + " tid=" + 
				  termId + " termid=" + client.getTerminalId() + " map=" + params);
			if (termId != null && !termId.equals(client.getTerminalId())) {
				client.assistantStateChanged(state.intValue());
			} else {
				String kind = (String) params.get("kind");
				if (kind == null || "user".equals(kind)) {
					if (myInfo != null) myStateChanged(params);
					client.stateChanged(state.intValue());											
				}				
			}
		} else {
			toLog("processState " + params);
			ContactInfo ci = setContactState(params);
			if (ci != null) contactStatusChanged(ci);
		}	
	}	
	
	protected void myStateChanged(Map params) {
		Integer state = (Integer) params.get("state");
		// States above 5 are ignored. A note is kept when present.
		if (state.intValue() > 5) return;
		String note = (String) params.get("note");
		if (note != null) myInfo.setNote(note);
		myInfo.setState(state);
	}
	
	private SessionInfo createSession(Map params) throws Exception {
		// Builds a session from a server map without registering it. Callers put it in sessions.
		SessionInfo si = new SessionInfo();
		String sessionId = (String) params.get("id");
		si.setSessionId(sessionId);
		si.setDialogId((String) params.get("dialogid"));
		Integer status = (Integer) params.get("status");
		if (status != null) si.setStatus(status.intValue());
		Integer type = (Integer) params.get("type");
		if (type != null) si.setDialogType(type.intValue());
		List parties = (List) params.get("parties");
		if (parties != null && !parties.isEmpty()) {
			ContactInfo ci;
			String user;
			for (int i = 0; i < parties.size(); i++) {
				user = (String) parties.get(i);
				// The user's own id is skipped, except in a two-entry list where it is last and no
				// party was added yet. A list of the user's id twice yields the user as sole
				// party. A disabled contact marks the session left, and unknown users are fetched.
				if (!user.equals(getUserId()) ||
					(si.getParties().isEmpty() && parties.size() == 2 && 
					 i >= parties.size() - 1)) {
					ci = findContactByUserId(user);
					if (ci != null) {
						if (ci.getStatus() == ContactInfo.STATUS_DISABLED) {
							si.setStatus(SessionInfo.SESSION_STATUS_LEFT);
						}
					} else {
						ci = getContactInfo(new ContactInfo(user));
					}
					si.addParty(ci);
				}
			}
		}
		Object properties = params.get("properties");
		if (properties != null) {
			si.setProperties((Map) properties);
		}
		Number created = (Number) params.get("created");
		if (created != null) si.setCreated(created.longValue());
		String value  = (String) params.get("createdby");
		if (value != null) si.setCreatedBy(value);
		value = (String) params.get("description");
		if (value != null) si.setDescription(value);
		value = (String) params.get("subject");
		if (value != null) si.setSubject(value);
		Long lastUpdated = (Long) params.get("updated");
		// The last-update time falls back to created.
		if (lastUpdated != null) {
			si.setLastUpdated(lastUpdated);
		} else if (created != null) {
			si.setLastUpdated(created.longValue());
		}		
		value = (String) params.get("name");
		if (value != null && value.length() > 0) {
			si.setName(value);
		}
		List admins = (List) params.get("admins");
		if (admins != null) {
			si.setAdmins(admins);
		}
		Object top = params.get("top");
		if (top != null) {
			si.addMessage(getMessageInfo((Map) top, si));
		}
		Long imgdate = (Long) params.get("imgdate");
		// No imgdate gives timestamp 0. An image file name starts a download into the avatars
		// directory under the session id.
		si.setImageTimestamp(imgdate == null ? 0L : imgdate.longValue());
		String imgfile = (String) params.get("imgfile");		
		if (imgfile != null && imgfile.length() > 0) {
			si.setImageId(imgfile);
			loadFile(imgfile, new File(client.getAvatarsDir(), sessionId), si);
		}
		Integer messageTtl = (Integer) params.get("messagettl");
		if (messageTtl != null) si.setMessageLifetime(messageTtl.intValue());
		// Badge counts: tm for total messages, nm for new messages, mc for missed calls.
		Integer badges = (Integer) params.get("tm");
		if (badges != null) si.setMessagesCount(badges.intValue());		
		badges = (Integer) params.get("nm");
		if (badges != null) si.setNewMessagesCount(badges.intValue());
		badges = (Integer) params.get("mc");
		if (badges != null) si.setMissesCallsCount(badges.intValue());		
		return si;
	}		
	
	private ContactInfo setContactState(Map params) {
		String contact = (String) params.get("userid");
		// Finds the contact by userid, else ext, both through numbers, else by oid in contacts.
		// Unknown contacts return null.
		if (contact == null) contact = (String) params.get("ext");
		ContactInfo ci;
		if (contact != null) {
			ci = findContactByUserId(contact);
		} else {
			contact = (String) params.get("oid");
			ci = contact != null ? contacts.get(contact) : null;
		}
		if (ci == null) return null;
		Boolean enabled;
		Integer state = (Integer) params.get("state");
		// Without a state, enabled true gives 1 and anything else gives 0.
		if (state == null) {
			enabled = (Boolean) params.get("enabled");
			state = enabled == null || !enabled.booleanValue() ? 0 : 1; 
		}
		String note = (String) params.get("note");
		Number timestamp = (Number) params.get("stime");
		ci.setState(state.intValue());
		// A missing stime uses the current server time. State 0 clears the location, and a new
		// imgdate refreshes the avatar.
		ci.setStateTime(timestamp != null ? timestamp.longValue() : getServerTime());
		if (note != null) {
			ci.setNote(note);
		}
		if (state.intValue() == 0) {
			ci.setProperty("location", null);
		}
		timestamp = (Number) params.get("imgdate");
		if (timestamp != null) {
			ci.setImageTimestamp(timestamp.longValue());
			loadAvatar(ci);
		}
		return ci;
	}
	
	private ContactInfo addContactInfo(String userId, boolean dispatch) {
		ContactInfo ci = new ContactInfo(userId);
		// Looks the user up on the server. On failure, a bare contact with this id is merged into
		// the cache.
		try {
			return getContactInfo(ci);
		} catch (Exception e) {
			toLog("getContactInfo: " + e);
		}
		return addContactInfo(ci, dispatch);
	}
	
	/**
	 * Merges ci into an existing entry so that each contact stays a single shared object. Lookup
	 * goes by id, then local id, then (without a user id) any normalized phone number, then user
	 * id. Own info is never merged. With dispatch false the caller must notify and save.
	 */
	protected ContactInfo addContactInfo(ContactInfo ci, boolean dispatch) {
		String id = ci.getId();
		String localId = ci.getLocalId();
		String userId = ci.getUserID();
		// The status is read from the incoming contact before merging, and later compared with the
		// cached one to detect a change.
		int status = ci.getStatus();
		ContactInfo contact = contacts.get(id);
		if (contact != null) {
			if (contact != ci) {
				// Old number keys are removed before update, and setNumbers below adds the current
				// ones.
				removeNumbers(contact);
				contact.update(ci);
				ci = contact;
			}
		} else {
			if (localId != null) {
				contact = contacts.get(localId);
				if (contact == null && userId == null) { 
					List phoneNumbers = ci.getPhoneNumbers();
					for (int i = 0; i < phoneNumbers.size(); i++) {
						if ((contact = numbers.get(Utils.normalizePhoneNumber((String) phoneNumbers.get(i), client.getCountryCode()))) != null) {
							break;	
						}
					}	
				}
				if (contact != null && contact != ci) {
					contact.update(ci);
					ci = contact;
				}
			}
			if (contact == null && userId != null) {
				// Lookup by user id finds the user's own profile too, but it is never merged.
				contact = findContactByUserId(userId);
				if (contact != null && contact != ci && contact != myInfo) {
					removeNumbers(contact);
					contact.update(ci);
					ci = contact;
					contact = ci;
				}
			}
			if (id != null) {
				synchronized (contacts) {
					contacts.put(id, ci);				
				}
			}
		}
		setNumbers(ci);
		// The local id key is repointed only if it already exists.
		if (localId != null && contacts.containsKey(localId)) {
			contacts.put(localId, ci);
		}
		// dispatch reports a new contact, or a status change of a known one, loads its avatar and
		// schedules a save.
		if (dispatch) {
			if (contact == null) {
				client.contactAdded(ci);
			} else if (status != contact.getStatus()) {
				contactStatusChanged(ci);
			}
			loadAvatar(ci);
			saveObjects();
		}
		return ci;
	}
	
	protected void removeContactInfo(ContactInfo info) {
		// Removed under both ids, from the number index and from the first low-status session
		// containing it. The client is told and a save is scheduled.
		synchronized (contacts) {
			contacts.remove(info.getGlobalId());
			contacts.remove(info.getLocalId());
		}
		removeNumbers(info);
		removeFromSessions(info);
		client.contactRemoved(info);
		saveObjects();
	}
		
	protected ContactInfo findContact(String userId) {
		ContactInfo info = null;
		// Never returns null. An unknown user id is fetched from the server, or cached as a bare
		// contact.
		if (userId != null) {
			info = findContactByUserId(userId);
		}		
		return info == null ? addContactInfo(userId, true) : info;
	}
	
	protected ContactInfo findContactByUserId(String userid) {
		// Null before the cache is loaded. The user's own id gives the profile.
		if (userid == null || numbers == null) return null;
		if (userid.equals(getUserId())) return myInfo;
		return numbers.get(userid);
	}	
	
	protected ContactInfo findContactByPhoneNumber(String number) {
		// Lookup order: branch prefix plus number, raw number, normalized number, the client's own
		// lookup, then a new uncached contact with a phone detail. Needs the profile.
		String branch = (String) myInfo.getProperty("branch");
		ContactInfo ci = branch != null ? numbers.get(branch + number) : null; 
		if (ci == null) {
			ci = numbers.get(number);
		}
		if (ci == null) {
			number = Utils.normalizePhoneNumber(number, client.getCountryCode());
			ci = numbers.get(number);
		}
		if (ci == null) {
			ci = client.findContact(number);
		}
		if (ci == null) {
			ci = ContactInfo.createContact(null);
			ci.addCustomDetail("phone", number);
		}
		toLog("findContactByPhoneNumber number=" + number + " contact=" + ci);
		return ci;
	}
	
	protected void uploadContacts(Collection<ContactInfo> contactList) {
		// The first call schedules a task 500 ms later. Later calls before it runs only replace
		// its list.
		if (ucTask == null) {
			ucTask = new UploadContactsTask();
			Utils.getTimer().schedule(ucTask, 500);
		}
		ucTask.setContactList(contactList);
	}
	
	protected void setContacts(Collection<ContactInfo> contactList, boolean sync) throws Exception {
		// Unset export counts as off. A changed hash replaces details and queues an export when
		// the contact has a global id, and contacts without one are always queued when exporting.
		// New entries are cached under their local id and queued, or merged locally when not
		// exporting.
		Boolean exportSetting = (Boolean) getProperty("exportContacts");
		boolean exportContacts = exportSetting == null ? false : exportSetting;
		Collection export = new HashSet();
		Set<String> lids = new HashSet<String>();
		String lid;
		ContactInfo globalEntry;
		ContactInfo old;
		// find or add
		for (ContactInfo info : contactList) {
			info.setCountryCode(client.getCountryCode());
			lid = info.getLocalId();
			lids.add(lid);
			old = contacts.get(lid);
			if (old != null) {
				old.setLocalId(lid);				
				if (info.calculateHash() != old.getHash()) {
					old.setCustomDetails(info.getCustomDetails());
					old.setHash();
					if (exportContacts && old.getGlobalId() != null) {							
						export.add(old);	
					}
				}
				if (exportContacts && old.getGlobalId() == null) {
					export.add(old);
				}
			} else {
				info.setHash();
				contacts.put(lid, info);
				if (exportContacts) {
					export.add(info);
				} else {
					addContactInfo(info, false);
				}				
			}
		}
		toLog("setContacts sync=" + sync + ": contactList=" + contactList.size() + 
			  " exported=" + export.size());
				
		// remove not in list
		if (sync) {
			// Stale keys are null keys and entries keyed neither by their global id nor by a local
			// id in the list. Each is unmapped, and fully removed only with status 0 or lower when
			// no global entry keeps it under another local id.
			Set<ContactInfo> remove = new HashSet<ContactInfo>();
			Map<String, ContactInfo> stale = new HashMap<String, ContactInfo>();
			synchronized (contacts) {
				for (String key : contacts.keySet()) {
					old = contacts.get(key);
					if (key == null || !(key.equals(old.getGlobalId()) || lids.contains(old.getLocalId()))) {
						stale.put(key, old);
					}
				}
			}
			for (String key : stale.keySet()) {
				contacts.remove(key);
				old = stale.get(key);
				globalEntry = contacts.get(old.getGlobalId());
				if (old.getStatus() <= 0 && 
					(globalEntry == null || key == null || key.equals(globalEntry.getLocalId()))) {
					remove.add(old);
				}
			}
			List remids = new ArrayList();
			for (ContactInfo info : remove) {
				removeContactInfo(info);
				if ((lid = info.getGlobalId()) != null) {
					remids.add(lid);
				}
			}			
			// When exporting, the removed contacts' global ids are deleted on the server in one
			// indication.
			if (exportContacts && !remids.isEmpty()) {
				Map out = new HashMap();
				out.put("id", remids);				
				sendIndication("deleteContacts", out);
			}
		}
		// export
		if (!export.isEmpty()) {
			// Each export entry carries id, name, local id, user id, details and hash. Reply items
			// are matched back by extid and merged. If the global id was held by another local id,
			// the entry moves to the new one.
			List icons = new Vector();
			List exported = new Vector();
			for (ContactInfo info : (Collection<ContactInfo>) export) {
				Map entry = new HashMap();
				entry.put("id", info.getGlobalId());
				entry.put("name", info.getName());
				entry.put("extid", info.getLocalId());
				entry.put("userid", info.getUserID());
				entry.put("usinfo", info.getCustomDetailsMap());
				entry.put("hash", info.getHash());
				exported.add(entry);					 
			}
			Map out = new HashMap();
			out.put("list", exported);
			out.put("country", client.getCountryCode());
			exported = (List) sendCommand("exportContacts", out);
			Map item;
			String prevLid;
			ContactInfo last = null;
			for (int i = 0; i < exported.size(); i++) {
				item = (Map) exported.get(i);
				lid = (String) item.get("extid");
				old = contacts.get(lid);
				if (old != null) {
					old.updateProperties(item);
					globalEntry = contacts.get(item.get("id"));
					prevLid = globalEntry != null ? globalEntry.getLocalId() : null;
					last = addContactInfo(old, false);
					if (prevLid != null && !lid.equals(prevLid)) {
						contacts.remove(prevLid);
						contacts.put(lid, last);
					}
					// Contacts with a non-empty local image but no server image timestamp get
					// their avatars uploaded.
					if (last.getImageFile() != null &&
						(old.getImageTimestamp() <= 0 && last.getImageFile().length() > 0)) {
						icons.add(last);
					}
				}
			}
			if (!icons.isEmpty()) {
				uploadIcons(icons);				
			}
			// Only the last merged contact is reported through contactAdded.
			if (last != null) {
				client.contactAdded(last);
			}
		}
		// A save is scheduled in every case.
		saveObjects();
	}
	
	private void uploadIcons(final List icons) {
		// Uploads each avatar on one background thread. Failures are logged per contact.
		new Thread() {
			public void run() {
				int status;
				ContactInfo contact;
				for (Iterator iter = icons.iterator(); iter.hasNext(); ) {
					contact = (ContactInfo) iter.next();
					try {
						status = putContactImage(contact);
						toLog("uploadIcon " + contact + " len=" + contact.getImageFile().length() + " status=" + status);
					} catch (Exception e) {
						toLog("uploadIcon " + contact + ": " + e);
					}
				}				
			}
		}.start();
	}
	
	protected void removeContacts() throws Exception {
		// Bypasses the online check of sendIndication.
		server.sendIndication("removeContacts", new HashMap());
	}
	
	protected void setUserInfo(ContactInfo info, boolean uploadAvatar) throws Exception {
		// Sends name and details, schedules a save, and optionally uploads or deletes the avatar.
		Map out = new HashMap();
		out.put("name", info.getName());
		out.put("info", info.getUserDetailsMap());
		sendIndication("setUserInfo", out);
		saveObjects();
		if (uploadAvatar) setAvatar(info);
	}
	
	protected void setContactInfo(ContactInfo info, boolean uploadAvatar) throws Exception {
		ContactInfo ci;
		// The owner updates user info. A contact with a global id is updated. Otherwise a cached
		// contact with the same user id or local id lends its global id, or a new contact is
		// created.
		if (info.equals(myInfo)) {
			sendIndication("setUserInfo", info.getUserDetailsMap());
			myInfo.setUserDetails(info.getUserDetails());
		} else if (info.getGlobalId() != null) {
			updateContact(info);
		} else {
			ci = findContactByUserId(info.getUserID());
			if (ci == null) {
				ci = contacts.get(info.getLocalId());
			}
			if (ci != null && ci.getGlobalId() != null) {
				info.setGlobalId(ci.getGlobalId());
				updateContact(info);
			} else {
				createContact(info);
			}
		}
		saveObjects();
		if (uploadAvatar) setAvatar(info);
	}
	
	private void setAvatar(ContactInfo info) throws Exception {
		// A contact with an avatar uploads it. The owner without one deletes it on the server.
		if (info.hasAvatar()) {
			List icons = new Vector();
			icons.add(info);
			uploadIcons(icons);
		} else if (info.equals(myInfo)) {
			deleteAvatar();
		}
	}
	
	protected Collection<ContactInfo> importContacts(String serviceId) throws Exception {
		Map out = new HashMap();
		out.put("service_id", serviceId);
		List reply = (List) sendCommand("importContacts", out);
		// Results are deduplicated by user id, and the last one wins.
		Map byUserId = new HashMap();
		ContactInfo ci;
		for (int i = 0; i < reply.size(); i++) {
			ci = new ContactInfo((Map) reply.get(i));
			byUserId.put(ci.getUserID(), ci);
		}
		return byUserId.values();
	}
	
	public List getContacts(String prefix) {
		boolean isNumber;
		// A prefix that parses as a long also matches phone numbers. Names match at the start or
		// after a space, ignoring case, so jo matches John and Mary Jones. An empty prefix returns
		// all named contacts, and unnamed ones never match.
		try {
			Long.parseLong(prefix);
			isNumber = true;
		} catch (Exception e) {
			isNumber = false;
		}
		prefix = prefix.toLowerCase();
		Set<ContactInfo> matches = new HashSet<ContactInfo>();
		String name;
		for (Iterator iter = contactsIterator(); iter.hasNext();) {
			ContactInfo info = (ContactInfo) iter.next();
			name = info.getName();
			if (name.length() == 0) {
				continue;
			} else if (prefix.length() == 0) {
				matches.add(info);
				continue;
			}
			name = name.toLowerCase();
			if (name.startsWith(prefix) || name.contains(" " + prefix)) {
				matches.add(info);
			} else if (isNumber) {
				if (info.findPhoneNumber(prefix) != null) {
					 matches.add(info);
				}
			}
		}
		ArrayList sorted = new ArrayList(matches);
		try {
			Collections.sort(sorted);
		} catch (Exception e) {}
		return sorted;
	}
	
	public List getSessions(String prefix) {
		// Deleted sessions are skipped. Names match as in getContacts.
		prefix = prefix.toLowerCase();
		List matches = new ArrayList();
		String name;
		Set<ContactInfo> uset = new HashSet<ContactInfo>();
		for (Iterator iter = sessionsIterator(); iter.hasNext();) {
			SessionInfo info = (SessionInfo) iter.next();
			if (info.getStatus() == SessionInfo.SESSION_STATUS_DELETED) {
				continue;
			} else if (prefix.length() == 0) {
				matches.add(info);
				continue;
			}
			name = info.toString().toLowerCase();
			if (name.startsWith(prefix) || name.contains(" " + prefix)) {
				matches.add(info);
				if (info.getParties().size() == 1) {
					uset.add(info.getParties().get(0));
				}
			}
		}
		try {
			Collections.sort(matches);
		} catch (Exception e) {}		
		return matches;
	}
	
	private List getSorted(Collection coll) {
		// Copies into a list and sorts by natural order. A sort failure keeps iteration order.
		List sorted = new ArrayList();
		for (Iterator iter = coll.iterator(); iter.hasNext();) {
			sorted.add(iter.next());
		}
		try {
			Collections.sort(sorted);
		} catch (Exception e) {}
		return sorted;
	}
    
    public int inviteContact(ContactInfo ci, String message) throws Exception {
   		Map args = new HashMap();
   		args.put("userid", ci.getUserID());
   		args.put("destname", ci.getName());
   		args.put("origname", getOwner().getName()); // our name
   		if(message!=null) {
   			args.put("message", message);
   		}
    	Map result = (Map)sendCommand("inviteContact", args);
    	Integer status = (Integer)result.get("status");
    	String contactId = (String)result.get("contactid");
    	// Without a contact id in the reply, only the status is returned. Otherwise the contact is
    	// updated and cached and its session reopened or created. An outgoing message is added
    	// when the reply has a message id, with the server's text as default.
    	if(contactId==null) {
        	return status.intValue(); // no contact was created
    	}
    	String sessionId = (String)result.remove("sessionid");
    	String messageId = (String)result.remove("messageid");
    	String replyMessage = (String)result.remove("message");
        ci.updateProperties(result);
        ci = addContactInfo(ci, true);
    	if(sessionId!=null) {
        	Long time = (Long)result.get("created");
        	if(time==null) {
            	time = getServerTime();
        	}
        	Long expired = (Long)result.get("expired");
        	SessionInfo session = sessions.get(sessionId);
        	if(session!=null) {
        		session.setStatus(0);
        	}
        	else {
	        	session = new SessionInfo();
	        	session.setSessionId(sessionId);
	        	session.setStatus(0);
	        	session.addParty(ci);
	        	session.setCreated(time);
		    	sessions.put(sessionId, session);
		        client.sessionCreated(session);
        	}
        	if(messageId!=null) {
        		if(message==null) {
        			message = replyMessage;
        		}
            	MessageInfo mi = new MessageInfo(messageId, getUserId(), message, MessageInfo.MESSAGE_TYPE_TEXT, MessageInfo.MESSAGE_OUTGOING_NEW, time.longValue());
            	if(expired!=null) {
            		mi.setExpired(expired);
            	}
            	session.addMessage(mi);
            	client.messageReceived(mi, session);
    		}
    	}
    	return status.intValue();
	}
    
    protected void sendContactAccept(String userId, String message) throws Exception {
   		Map args = new HashMap();
   		args.put("userid", userId);
   		args.put("message", message);
    	Map result = (Map)sendCommand("contactAccept", args);
    	String sessionId = (String)result.remove("sessionid");
    	String messageId = (String)result.remove("messageid");
    	String replyMessage = (String)result.remove("message");
    	ContactInfo ci = new ContactInfo(result);
    	ci = addContactInfo(ci, true);
    	SessionInfo session = sessions.get(sessionId);
    	// The accepted contact becomes the only party of the known session, and the message is
    	// added as outgoing.
    	if(session!=null) {
    		session.getParties().clear();
    		session.addParty(ci);
    		session.setStatus(0);
    		if(message==null) {
    			message = replyMessage;
    		}
            MessageInfo mi = new MessageInfo(messageId, getUserId(), message, MessageInfo.MESSAGE_TYPE_TEXT, MessageInfo.MESSAGE_OUTGOING_NEW, System.currentTimeMillis());
            session.addMessage(mi);
            client.messageReceived(mi, session);
    	}
	}
    
    protected void sendContactReject(String userId) throws Exception {
    	Map args = new HashMap();
   		args.put("userid", userId);
		// Server first. A cached contact then becomes disabled and the change is reported.
		sendIndication("contactReject", args);

		ContactInfo ci = findContactByUserId(userId);
		if(ci!=null) {
			ci.setStatus(ContactInfo.STATUS_DISABLED);
			contactStatusChanged(ci);
		}
	}
	
	private void contactRequested(Map params) {
   		String userId = (String)params.get("userid");
		// Known disabled contacts are rejected and approved ones accepted automatically. Otherwise
		// the contact is marked requested, a session is created when missing, and the request text
		// is added as a new incoming message and stored.
		ContactInfo ci = findContactByUserId(userId);
		if(ci!=null) {
			if(ci.getStatus()==ContactInfo.STATUS_DISABLED) {
				try {
					sendContactReject(userId);
				}
				catch(Exception e) {
				}
				return;
			}
			if(ci.getStatus()>=ContactInfo.STATUS_APPROVED) {
				try {
					sendContactAccept(userId, null);
				}
				catch(Exception e) {
				}
				return;
			}
		}
		else {
			ci = new ContactInfo(params);
			ci = addContactInfo(ci, true);
		}
		
		ci.setStatus(ContactInfo.STATUS_REQUESTED);
   		String messageId = (String)params.get("messageid");
   		String message = (String)params.get("message");
		long time = ((Long)params.get("time")).longValue();
		
		String sessionId = (String)params.get("sessionid");
    	SessionInfo session = sessions.get(sessionId);
      	if(session==null) {
    		session = new SessionInfo();
            session.setSessionId(sessionId);
            session.setDialogId((String)params.get("dialogid"));
            session.setStatus(0);
            session.addParty(ci);
            session.setCreated(time);
            session.setLastUpdated(time);
            String name = (String)params.get("name");
            if(name==null || name.length()==0) {
                name = ci.toString();
            }
            session.setName(name);
            sessions.put(sessionId, session);
			client.sessionCreated(session);
      	}
  		MessageInfo mi = new MessageInfo(messageId, userId, message, MessageInfo.MESSAGE_TYPE_TEXT, MessageInfo.MESSAGE_INCOMING_NEW, time);
  		Integer lifetime = (Integer)params.get("lifetime");
  		if(lifetime!=null && lifetime.intValue()>0) {
  			mi.setLifetime(lifetime.intValue());
  		}
        session.addMessage(mi);
        client.contactAdded(ci);
		client.messageReceived(mi, session);
		saveSessionMessage(session, mi);
    }
    
	private void contactAccepted(Map params) {
		// Unknown users are ignored. The contact becomes approved, with the sent state and an
		// optional global id, and the session reopens.
		ContactInfo ci = findContactByUserId((String)params.get("userid"));
		if(ci==null) {
			return;
		}
		ci.setStatus(ContactInfo.STATUS_APPROVED);
    	ci.setState((Integer)params.get("state"));
		String contactId = (String)params.get("contactid");
    	if(contactId!=null) {
	    	ci.setGlobalId(contactId);
    	}
		contactStatusChanged(ci);
		
		String sessionId = (String)params.get("sessionid");
    	SessionInfo session = sessions.get(sessionId);
    	if(session!=null) {
    		session.setStatus(0);
    	}
	}
	
	private void contactRejected(Map params) {
		ContactInfo ci = findContactByUserId((String)params.get("userid"));
		if(ci==null) {
			return;
		}
		// Rejected contacts get status -1 and offline state.
		ci.setStatus(-1);
    	ci.setState(ContactInfo.STATE_OFFLINE);
		contactStatusChanged(ci);
	}
	
	private void contactCreated(Map params) {
		// Created and updated events both merge with notification.
		addContactInfo(new ContactInfo(params), true);
	}
	
	private void contactUpdated(Map params) {
		addContactInfo(new ContactInfo(params), true);
	}

	protected void contactDeleted(Map params) {
		String id = (String)params.get("id");
		// By contact id if present, else by user id through numbers.
		if(id!=null) {
			removeContact(id);
		}
		else {
			String userId = (String)params.get("userid");
			if(userId!=null) {
				ContactInfo ci = numbers.get(userId);
				if(ci!=null) {
					removeContactInfo(ci);
				}
			}
		}
	}
    
    protected void removeContact(String contactId) {
    	ContactInfo ci = contacts.get(contactId);
		if(ci!=null) {
			removeContactInfo(ci);
		}
    }
    
    private void removeFromSessions(ContactInfo ci) {
    	String userId = ci.getUserID();
    	if(userId==null) {
    		return;
    	}
		Iterator it = sessionsIterator();
		while(it.hasNext()) {
			SessionInfo si = (SessionInfo)it.next();
			if(si.getStatus()<=0 && si.getParty(userId)!=null) {
				sessionDeleted(si.getSessionId());
				break;
			}
    	}
    }
	
	private void terminate(Map params) {
		String termId = (String)params.get("termid");
		toLog("terminate "+params+" tid="+client.getTerminalId());
		if(termId==null || termId.equals(client.getTerminalId())) {
			unregister();
			deleteCache();
			filedir.delete();
			new File(homedir, "properties.ser").delete();
			System.exit(0);
        }
   	}
    
    protected void setLocation(double latitude, double longitude) throws Exception {
		Map args = new HashMap();
		if(latitude!=-1) {
			args.put("latitude", latitude);
		}
		if(longitude!=-1) {
			args.put("longitude", longitude);
		}
		args.put("termid", client.getTerminalId());
    	sendIndication("setLocation", args);
    }
    
    protected List<ContactInfo> findNearbyUsers(double latitude, double longitude, int skip, int limit, int gender) throws Exception {
    	List<ContactInfo> users = new Vector<ContactInfo>();
		Map args = new HashMap();
		args.put("termid", client.getTerminalId());
		if(skip!=-1) {
			args.put("skip", skip);
		}
		if(limit>0) {
			args.put("limit", limit);
		}
		if(gender!=-1) {
			args.put("gender", gender);
		}
		if(latitude!=-1) {
			args.put("latitude", latitude);
		}
		if(longitude!=-1) {
			args.put("longitude", longitude);
		}
		List result = (List)sendCommand("findUsers", args);
		for(int i = 0; i < result.size(); i++) {
			ContactInfo ci = new ContactInfo((Map)result.get(i));
			ContactInfo prev = numbers.get(ci.getUserID());
			if(prev!=null) {
				prev.updateProperties(ci.getProperties());
				users.add(prev);
				loadAvatar(prev);
			}
			else {
				ci.setState(4);
				ci.setStatus(0);
				users.add(ci);
				loadAvatar(ci);
			}
		}
		return users;
    }
    
    protected void makeCall(SessionInfo si, boolean video) {
    	if(si.isGroup()) {
    		makeConferenceCall(si.getSessionId(), video);
        	return;
    	}
		Iterator it = si.getParties().iterator();
		while(it.hasNext()) {
        	makeCall((ContactInfo)it.next(), video);
    	}
    }
    
    protected List<ContactInfo> getChannels(int skip, int limit) throws Exception {
    	List<ContactInfo> channels = new Vector<ContactInfo>();
		Map args = new HashMap();
		if(skip!=-1) {
			args.put("skip", skip);
		}
		if(limit>0) {
			args.put("limit", limit);
		}
		List result = (List)sendCommand("getChannels", args);
		for(int i = 0; i < result.size(); i++) {
			ContactInfo ci = new ContactInfo((Map)result.get(i));
			ci.setNumber(ci.getUserID());
			ci.setStatus(ContactInfo.STATUS_CHANNEL);
			channels.add(ci);
			loadAvatar(ci);
		}
		return channels;
    }
    
    protected List getComments(String streamId) throws Exception {
		Map args = new HashMap();
		args.put("postid", streamId);
		return (List)sendCommand("getComments", args);
    }
    
    private void setTerminalType(int type) throws Exception {
		Map args = new HashMap();
		args.put("type", type);
		args.put("termid", client.getTerminalId());
    	sendIndication("setTerminalType", args);
    	
		server.setAutoanswerMode(type<2 ? 0 : 2);
    }
    
    protected void setDeviceToken(String service, String token, int deviceType) throws Exception {
		Map args = new HashMap();
		args.put("service", service);
		args.put("termid", client.getTerminalId());
		args.put("token", token);
		args.put("type", deviceType);
    	sendIndication("setDeviceToken", args);
    }

   public String hash(String message) throws Exception {
        String algorithm = "HmacSHA256";
		Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(client.getTerminalId().getBytes("UTF-8"), algorithm));
        mac.update(message.getBytes());
        byte[] bytes = new byte[32];
        mac.doFinal(bytes, 0);
        return Utils.encodeBase64String(bytes);
    }
    
    public PhoneDevice getDevice() {
    	return server.getDevice();
    }
    
    public List getProviders() {
    	return providers;
    }
    
    public Map getOffer(String name) throws Exception {
		Map args = new HashMap();
		args.put("provider", name);
		Locale locale = Locale.getDefault();
		args.put("language", locale.getLanguage());
		args.put("country", locale.getCountry());
    	return (Map)sendCommand("getOffer", args);
    }
    
    public Collection getPackagesList(String name) throws Exception {
		Map args = new HashMap();
		args.put("provider", name);
		return (Collection)sendCommand("getPackagesList", args);
	}
    
    public Collection getPhoneNumbers(String name, String country, String city) throws Exception {
		Map args = new HashMap();
		args.put("provider", name);
		args.put("country", country);
		args.put("city", city);
    	return (Collection)sendCommand("getPhoneNumbers", args);
    }
    
    public Map getPhoneNumber(String name, String number, String pkgId) throws Exception {
		Map args = new HashMap();
		args.put("provider", name);
		args.put("package_id", pkgId);
		args.put("phone_number", number);
    	return (Map)sendCommand("getPhoneNumber", args);
    }
    
    public Map connectPhoneNumber(String name, String number, String pkgId, String code) throws Exception {
		Map args = new HashMap();
		args.put("provider", name);
		args.put("package_id", pkgId);
		args.put("phone_number", number);
		args.put("code", code);
    	return (Map)sendCommand("connectPhoneNumber", args);
	}
    
    public Map getPhoneNumberBalance(String name, String number) throws Exception {
		Map args = new HashMap();
		args.put("provider", name);
		args.put("phone_number", number);
    	return (Map)sendCommand("getPhoneNumberBalance", args);
	}
    
    public void toLog(Throwable t) {
    	String message = t.getLocalizedMessage();
    	StackTraceElement[] seq = t.getStackTrace();
    	for(int i = 0; i < seq.length; i++) {
    		message += "\n"+seq[i].toString();
    	}
    	toLog(message);
    }

	public void toLog(String message) {
		synchronized(ResourceStore.LOG_FILE) {
			ResourceStore.toLog(message);
		}
    	if(ResourceStore.LOG_FILE.length()>LOG_SIZE && logTask==null) {
    		logTask = new TimerTask() {
				public void run() {
					new Thread() {
						public void run() {
							sendLog();
							logTask = null;
						}
					}.start();
				}
			};
			Utils.getTimer().schedule(logTask, 3000); // send log if log grows
    	}
	}

	private void sendLog() {
		if(online && startedOnline && !hasActiveCalls()) {
			File file = ResourceStore.getLog();
			if(file==null) {
				toLog("sending log "+file);
				return;
			}
			String path = "bugreport/"+getUserId()+"-"+client.getTerminalId()+".txt";
			try {
				toLog("sending log "+path+" ("+file.length()+" bytes)");
	    		fileLoader.putFile(path, file, null);
	    		toLog("sendLog "+file.length()+" bytes OK");
	    	}
	    	catch(Exception e) {
				toLog("sendLog: "+e);
			}
			file.delete();
		}
	}
    
	protected List<ContactGroup> getGroups() {
		return new ArrayList<ContactGroup>();
	}
	
	protected ContactGroup getGroup(String groupId) {
		return null;
	}
	
    public List<String> checkUpdates(File libdir) throws Exception {
  		String os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("windows")!=-1) {
			os = "windows";
		}
		String arch = System.getProperty("os.arch").toLowerCase();

		List<String> result = new Vector<String>();
  		Map args = new HashMap();
  		args.put("os", os);
  		args.put("arch", arch);
  		List reply = (List)sendCommand("checkUpdates", args);
  		for(int i = 0; i < reply.size(); i++) {
  			Map item = (Map)reply.get(i);
  			String fname = (String)item.get("file");
  			long lastModified = ((Long)item.get("date")).longValue();
  			File file = new File(libdir, new File(fname).getName());
  			if(!file.exists() || file.lastModified()<lastModified) {
      			result.add(fname);
  				toLog("checkUpdates: file="+fname+" date="+lastModified+" localModified="+file.lastModified());
  			}
  		}
  		return result;
	}
	
	public void loadUpdates(List<String> updates, File libdir, String cmd) {
		toLog("loadUpdates: "+updates);
		String os = System.getProperty("os.name").toLowerCase();
        int windows = os.indexOf("windows");
        try {
          	if(windows!=-1) {
        		os = "windows";
         	}
           	boolean processUpdated = false;
          	for(int i = 0; i < updates.size(); i++) {
        		String fname = updates.get(i);
	         	File file = new File(fname);
          		File tmpFile = File.createTempFile("xxx", ".tmp");
        		int code = fileLoader.getFile("updates/"+fname, tmpFile, null, new HashMap()); // load file from download server
        		if(code!=200) {
        			throw new Exception("Error status="+code);
        		}
        		File newFile = new File(libdir, file.getName());
        		File backup = File.createTempFile("xxx", ".bak");
        		if(newFile.exists() && !newFile.renameTo(backup)) {
        			ResourceStore.error("Could not rename "+newFile+" to "+backup);
        		}
        		if(tmpFile.renameTo(newFile)) {
        			Thread.sleep(3000);
        			backup.delete();
                   	processUpdated = true;
        		}
        		else {
        			FileOutputStream output = null;
    	        	try {
         	           	FileInputStream input = new FileInputStream(tmpFile);
        	        	byte[] bytes = new byte[input.available()];
        	        	input.read(bytes);
        	        	input.close();
						output = new FileOutputStream(newFile);
						output.write(bytes);
						output.close();
                       	processUpdated = true;
					}
					catch (Exception e) {
						ResourceStore.error(e.toString());
						if(output!=null) {
							output.close();
						}
					}
        			if(!newFile.exists() && backup.exists()) {
        				backup.renameTo(newFile);
        			}
            		tmpFile.delete();
        		}
                newFile.setLastModified(getServerTime());
                toLog("Save "+newFile+" lastModified="+newFile.lastModified());
         	}
           	if(processUpdated) {
            	unregister();
              	server.closeAudioLines();
               	if(os.equals("windows")) {
           	        Utils.setWindowsAllPermissions(new File(System.getProperty("user.dir"), "bin"));
               	}
               	Runtime run = Runtime.getRuntime();
               	String[] cmdarray = new String[3];
       	        if(os.indexOf("windows")!=-1) {
       	           	cmdarray[0] = "cmd";
    	           	cmdarray[1] = "/c";
       	           	cmdarray[2] = "\""+System.getProperty("user.dir")+"\\"+cmd+".exe\"";
            	}
             	else {
           	        cmdarray[0] = "/bin/sh";
               	   	cmdarray[1] = "-c";
            	  	cmdarray[2] = "\""+System.getProperty("user.dir")+"/"+cmd+"\"";
             	}
               	toLog("Restart path="+cmdarray[2]);
             	try {
                  	run.exec(cmdarray);
               	}
             	catch(Throwable t) {
                  	toLog(t.toString());
               	}
              	System.exit(0);
          	}
       	}
		catch(Exception e) {
         	e.printStackTrace();
      	}
   	}

    public Iterator getSessionInfos() {
    	return sessionsIterator();
	}
	
	public Iterator getContactInfos() {
		return contactsIterator();
 	}
	
	public void clear() {
        if(contacts!=null) {
        	contacts.clear();
        }
        if(sessions!=null) {
        	sessions.clear();
        }
	}
	
	public static String getCauseDescription(int cause) {
		// decode ITU-T Q.850 standard
		switch(cause & 0x7F) {
			case 1:
				return "UserAbsent";
			case 2:
			case 3:
				return "NoRouteToDestination";
			case 16:
				return "NoAnswer";
			case 17:
				return "UserBusy";
			case 19:
				return "NoAnswer";
			case 20:
				return "SubscriberAbsent";
			case 21:
				return "CallRejected";
			case 22:
			case 23:
				return "NumberChanged";
			case 28:
				return "InvalidNumberFormat";
			case 27:
				return "DestinationOutOfOrder";
			case 31:
				return "UserAbsent";
			case 34:
				return "NoChannelAvailable";
			case 55:
				return "UserBusy";
			case 63:
				return "ServiceNotAvailable";
		 	default:
		 		return "CommunicationError";
		}
	}
}
