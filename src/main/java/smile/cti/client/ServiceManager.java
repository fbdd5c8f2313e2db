package smile.cti.client;
import java.io.File;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import net.calrora.client.ios.CallKitAdapter;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Client-side state for one user: lines, contacts, sessions and properties. It keeps a local cache
 * under <home>/.ucc/<host>/<server>, encrypted when ENCRYPT_DATA is set.
 */
public abstract class ServiceManager
{
	public static final String NAME_AVATAR = "$AVATAR$";

	public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("MM.dd HH.mm.ss");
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
	public final static int LOG_SIZE = 2500;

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
	 * These three reuse the values 1 to 3, which the message events also use. They form a separate
	 * code set and cannot share one switch with the others.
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

	private boolean startingOnline;

	protected ServerConnector server;
	protected FileLoader fileLoader;
	protected ClientConnector client;
	private LineEventListener lineEventListener;

	private List<LineInfo> lines;

	private boolean online;
	private boolean startedOnline;

	private String userlogin;

	private Map<String, ContactInfo> contacts;
	private Map<String, ContactInfo> numbers;
	private Map<String, SessionInfo> sessions;

	private Map timerTasks;
	private Map localProperties;
	private Map serviceProperties;
	private Map<String, File> tmpFiles;

	private File homedir;
	private File filedir;

	private long lastSavedTime;
	private long lastSavedTimeBak;
	private long deltaTime;
	private boolean localstored;
	private ContactInfo myInfo;

	private KeyStore keyStore;
	private TimerTask saveTask;
	private TimerTask unsentTask;
	private TimerTask logTask;
	private UploadContactsTask ucTask;
	protected boolean localConfmode;

	private List providers;

	private int messagesByRequest = 15;

	private List subjects;

	private List tags;

	public ServiceManager(ClientConnector client)
	{
		this.client = client;

		lines = new Vector<LineInfo>();

		timerTasks = new HashMap();
		localProperties = new HashMap();
		serviceProperties = new HashMap();

		fileLoader = new FileLoader(this, 1);
		homedir = new File(System.getProperty("user.home") + "/.ucc");
		// mkdir creates only the last level, so user.home must already exist.
		if (!homedir.exists()) homedir.mkdir();
		contacts = new HashMap<String, ContactInfo>();
		sessions = new HashMap<String, SessionInfo>();
		tmpFiles = new HashMap<String, File>();

		String os = System.getProperty("os.name").toLowerCase();

		// CallKitAdapter is attached only when os.name contains "ios". On other systems
		// lineEventListener stays null.
		if (os.indexOf("ios") != -1)
		{
			lineEventListener = new CallKitAdapter(this);
		}

		toLog(this+" created");
	}

	protected void setServerAddress(String address)
	{
		fileLoader.setServer(address, null);
	}

	protected void setServerConnector(ServerConnector connector)
	{
		server = connector;
		// Properties are loaded as soon as a connector is set.
		loadProperties();
	}

	protected void applicationStateChanged(boolean active)
	{
		if (active)
		{
			for (int i = 0; i < lines.size(); i++)
			{
				LineInfo line = (LineInfo)lines.get(i);

				// When the application becomes active, lines in state 4 move to state 9. Other
				// states are left alone.
				if (line.getState() == 4)
				{
					line.setState(9);
				}
			}
		}
	}

	protected void networkConnectionChanged()
	{
		// Reconnect is skipped while any call is active.
		if (!hasActiveCalls()) reconnect();
	}

	protected File getHomeDir()
	{
		return homedir;
	}

	private void setUserDir(String userlogin, String server)
	{
		String hostname;
		// Only the part before the first ':' names the directory. For example, login "h:5060" with
		// server "s" gives <home>/h/s.
		int pos = userlogin.indexOf(':');
		if (pos != -1) hostname = userlogin.substring(0, pos);
		else hostname = userlogin;

		filedir = new File(homedir, hostname + "/" + server);
		if (!filedir.exists()) filedir.mkdirs();
	}

	public void userRegistered(String pin)
	{
		// numbers works as the loaded flag. It stays null until loadObjects fills or resets it, so
		// repeated registrations load once, and an early return for a missing PIN lets a later
		// call retry.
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
			if (algorithm != null)
			{
				// Encrypted data cannot be read without a PIN. Returning here leaves numbers null,
				// so userRegistered will try again.
				if (pin == null) return;
				loadKeyStore(pin);
			}

			// Only an explicit FALSE skips the file and uses empty tables. With the property
			// absent the file is still read.
			if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY)))
			{
				contacts = new HashMap<String, ContactInfo>();
				sessions = new HashMap<String, SessionInfo>();
				numbers = new HashMap<String, ContactInfo>();
				lastSavedTime = 0;
				return;
			}
			Map objects = (Map)loadObject(file, algorithm);

			myInfo = (ContactInfo)objects.get("profile");
			contacts = (Map<String,ContactInfo>)objects.get("contacts");
			sessions = (Map<String,SessionInfo>)objects.get("sessions");

			// remove() takes these bookkeeping entries out of the loaded map. When they are
			// absent, the current lastSavedTime and deltaTime are kept.
			Number tm = (Number)objects.remove("timestamp");
			if (tm != null) lastSavedTime = tm.longValue();
			Number delta = (Number)objects.remove("delta");
			if (delta != null) deltaTime = delta.longValue();
			buildNumbersTable();
			// Wakes one thread waiting on this manager once the contact tables are ready.
			synchronized (this)
			{
				notify();
			}
			toLog(this+": loadObjects: timestamp="+lastSavedTime+" deltaTime="+deltaTime+" t="+tm);

			List list = getSorted(sessions.values());

			for (int i = 0; i < list.size(); i++)
			{
				SessionInfo session = (SessionInfo)list.get(i);
				loadMessages(session, 20, true, 0L);

				String sessionId = session.getSessionId();
				if (sessionId != null)
				{
					File f = new File(client.getAvatarsDir(), sessionId);

					// Zero-length avatar files are treated as missing.
					if (f.exists() && f.length() > 0) session.setImageFile(f);
				}
			}

			Iterator it = contacts.values().iterator();
			while (it.hasNext())
			{
				ContactInfo ci = (ContactInfo)it.next();

				File f = new File(client.getAvatarsDir(), ci.getImageId());
				if (f.exists() && f.length() > 0) ci.setImageFile(f);
			}
			localstored = true;

			toLog("loadSessions sessions="+list.size());
		}
		catch(Throwable t)
		{
			toLog(this+": loadObjects: "+t);
			// Any Throwable from the key store, reading or casting deletes the cache and starts
			// from empty tables with timestamps cleared, so the next save writes a fresh file.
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
		// keyStore is dropped before reloading, so a failed reload leaves none. The error is only
		// logged.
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
		// Rebuilt from scratch from contacts, so stale keys do not survive.
		numbers = new HashMap<String, ContactInfo>();
		Iterator it = contacts.values().iterator();
		while (it.hasNext()) setNumbers((ContactInfo)it.next());
	}

	private void setNumbers(ContactInfo info)
	{
		String userID = info.getUserID();
		if (userID != null) numbers.put(userID, info);
		String number = info.getNumber();
		// A contact is reachable by user ID, by number when it differs from the ID, and by every
		// phone number, both raw and normalized with the client's country code. A later contact
		// overwrites an earlier one on a shared key.
		if (number != null && !number.equals(userID)) numbers.put(number, info);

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
		// Only the user ID and phone-number keys are removed here.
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
		// The previous value is kept so a failed write can roll lastSavedTime back.
		lastSavedTimeBak = lastSavedTime;
		lastSavedTime = getServerTime();

		// Saves are coalesced. While a task is pending, further calls only advance lastSavedTime,
		// and the write happens 3000 ms after the first call.
		if (saveTask == null && !Boolean.FALSE.equals(localProperties.get(LOCAL_COPY)))
		{
			saveTask = new TimerTask()
			{
				public void run()
				{
					// The write runs on its own thread rather than the shared timer thread.
					// saveTask is cleared only after the write finishes, so calls during the write
					// schedule nothing new.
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
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) return;

		Map objects = new HashMap();
		objects.put("profile", myInfo);
		objects.put("contacts", contacts);
		objects.put("sessions", sessions);
		// The timestamp goes into the file only when savesessions is true. On success it is always
		// written to localProperties below.
		if (savesessions) objects.put("timestamp", new Long(lastSavedTime));

		toLog("saveObjects timestamp="+lastSavedTime+" dir="+filedir);
		try
		{
			File file = new File(filedir, "objects.ser");
			saveObject(file, objects, (String)localProperties.get(ENCRYPT_DATA));

			toLog("saveObjects file size="+file.length());

			localProperties.put("timestamp", new Long(lastSavedTime));
			localProperties.put("delta", new Long(deltaTime));
			saveProperties();
		}
		catch(Exception e)
		{
			toLog("saveObjects: "+e);
			// On failure localProperties are left untouched and lastSavedTime returns to its value
			// before saveObjects.
			lastSavedTime = lastSavedTimeBak;
		}
	}

	private Iterator contactsIterator()
	{
		// The copy is taken under the map's lock, so iteration is unaffected by later puts and
		// removes. HashMap.clone is shallow, so the values are the same ContactInfo objects. The
		// map must be a HashMap for the cast.
		synchronized(contacts)
		{
			return ((Map)((HashMap)contacts).clone()).values().iterator();
		}
	}

	private Iterator sessionsIterator()
	{
		// Same snapshot rule as contactsIterator, for sessions.
		synchronized(sessions)
		{
			return ((Map)((HashMap)sessions).clone()).values().iterator();
		}
	}

	private void saveAllMessages()
	{
		saveObjects_(false);

		// Holds the sessions lock for all writes. One session's failure is logged and the rest are
		// still written.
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
		// null means nothing stored: no session id, no file, or a read error.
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
		// Nothing is written when local copies are disabled, the list is empty, or the session is
		// not registered under its id.
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY)) || messages.isEmpty() || !sessions.containsKey(session.getSessionId())) return;

		synchronized(session)
		{
			List stored = loadSessionMessages(session);
			// Without a stored file, the session's own list is written as is and the given
			// messages are not merged into it.
			if (stored == null) stored = session.getMessages();
			else
			{
				for (int i = 0; i < messages.size(); i++)
				{
					MessageInfo message = (MessageInfo)messages.get(i);
					// Removal and replacement go through MessageInfo.equals, so a message matches
					// its stored copy by equality, not identity.
					if (message.getStatus() == 8) stored.remove(messages.get(i));
					else
					{
						int idx = stored.indexOf(message);
						if (idx == -1) stored.add(message);
						else stored.set(idx, message);
					}
				}
				try
				{
					// If the merged list cannot be sorted, nothing is written and the stored file
					// keeps its previous content.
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
	 * Applies a contact list locally and, when online, uploads it unless the local apply accepted
	 * the list as given.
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
			// Stays null unless setContacts returns normally. contactList.equals(null) is false,
			// so when online a skipped or failed local apply always ends in an upload.
			Collection<ContactInfo> contacts = null;

			// The list is applied locally only with no active call, and then only when online or
			// when the EXPORT_CONTACTS property is not TRUE.
			if (!hasActiveCalls() && (online || !Boolean.TRUE.equals(getProperty(EXPORT_CONTACTS))))
			{
				try
				{
					contacts = contactList;
					setContacts(contacts, true);
				}
				catch (Exception e)
				{
					ResourceStore.error("setContacts", e);
					contacts = null;
				}
			}

			// Cleared before uploading, so ucTask is already null while uploadContacts runs.
			ucTask = null;
			// upload when the list could not be applied locally
			if (online && !contactList.equals(contacts)) uploadContacts(contactList);
		}
	}
}
