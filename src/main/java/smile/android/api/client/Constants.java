/*
 * Holds shared integer codes and string identifiers that other classes use as event names, keys
 * and tracking labels. Most strings are built once, while the class initializes, by appending a
 * suffix to the application's package name from ClientApplication.getMyApplicationContext(), so
 * builds with different package names produce different strings from the same code. The
 * application context must therefore be available before the first read of any field that is not a
 * compile-time constant. Fields that are static final and set from a literal are copied into
 * callers at compile time, so reading them does not initialize this class.
 */
package smile.android.api.client;

public class Constants {
    /**
     * These are plain int literals, so they are compile-time constants copied into each caller.
     * After changing a value here, the callers must be recompiled to see it.
     */
    public static final int ACTION_MANAGE_OVERLAY_PERMISSION = 7575;
    public static final int ACTION_BATTARY_OPTIMIZATION = 7576;

    /**
     * The codes in this group are 0 to 5, 7 to 10 and 16, and no two are equal, so a switch over
     * them is unambiguous. A new code needs a value outside this set to keep that true.
     */
    public static final int NEW_COUNT = 5;
    public static final int NAME_CHANGED = 7;
	public final static int UPDATE_STATUS = 1;
	public final static int LOAD_NEW_AVATAR = 4;
	public final static int UPDATE_LAST_MESSAGE = 2;
	public final static int UPDATE_AVATAR = 0;
	public final static int UPDATE_STATE = 3;
	public final static int UPDATE_IMAGE = 8;
	public static final int UPDATE_NAME = 9;
	public static final int UPDATE_BIND = 10;
	public static final int NO_DISTURB = 16;

	/**
	 * This is a final literal, so reading it neither initializes the class nor touches the
	 * application context.
	 */
	public final static String IS_FAVORITE = "isFavorite";

	// Events
	public static String INIT_APPLICATION = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ "smile.uccproject.initApplication";
	/**
	 * A suffix that starts with a dot gives a dotted name, for example
	 * com.example.app.onStartLogin.
	 */
	public static String START_LOGIN = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".onStartLogin";
	public static String ON_EXIT = ClientApplication.getMyApplicationContext()
			.getPackageName() + ".onExit";
	public static String DATA_LOADED = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ "smile.uccproject.dataLoaded";
	public static String ALERT_MESSAGE = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ "smile.uccproject.alertMessage";

	public static String PUSHSTARTED_INIT_OK = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ "smile.uccproject.pushStartedInitOk";
	public static String SESSION_LISTENER_SET = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".sessionListenerSet";
	/**
	 * Fields declared public static but not final can be reassigned at run time by any class. Each
	 * reader sees the current value, not a copy made at compile time.
	 */
	public static String OPEN_SESSION = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".openSession";
	public static String LEAVE_SESSION = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ "smile.uccproject.listener.leaveSession";
	public static String SESSION_CLEARE = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".sessionCleare";
	public static String OPEN_SESSIONS_FRAGMENT = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".openSessionsFragment";
	public static String GIF_AVATAR_LOAD = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".ifAvatarLoad";

	public static String PHONE_CONTACTS_UPDATED = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".phoneContactUpdated";
	public static String SHOW_WAIT_LAYOUT = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".showWaitLayout";
	public static String HIDE_WAIT_LAYOUT = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".hideWaitLayout";
	public static String LINE_CONNECTED = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".main.LineConnected";
	public static String LINE_DISCONNECTED = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".main.LineDisConnected";
	public static String CALL_REPORT = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".main.callReport";
	public static String RELOAD_PHONEBOOK_CONTACTS = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".main.reloadPhoneBookContacts";
	public static String RELOAD_CONTACTS = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".main.reloadContacts";

	public static String EXIT_DIALOG = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".main.exitDialog";

	public static String ON_BACK_PRESSED = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".onBackPressed";

	public static String CHECK_NEW_MESSAGES = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".ocheckNewMessages";

	public static String SET_NEW_MESSAGES = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".setNewMessages";

	/**
	 * This uses the same suffix as IntentConstants.FILE_LOADED, so the two fields hold equal
	 * strings.
	 */
	public static String FILE_LOADED = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".fileLoaded";

	public static String ADD_HIDEN_MESSAGE = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".addHidenMessage";
	public static String REMOVE_HIDEN_MESSAGE = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".removeHidenMessage";

	public static String PUSH_CALL_DISCONNECTED = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".disconnectedPushCall";
	public static String PUSH_CALL_CONNECTED = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".connectedPushCall";

	public static String SIP_CRENENTIAL_STATE = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ "smile.uccproject.SipCredencials";

	public static String CANCEL_CALL = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ "smile.uccproject.cancelCall";
	public static String VIDEOCALL_SWITCH_MICROPHONE = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ "smile.uccproject.activities.VideoCall.switchMicrophone";
	public static String VIDEOCALL_DISCONNECT = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ "smile.uccproject.activities.VideoCall.disconnectCall";
	public static String VIDEOCALL_REINIT_VIDEOPLAYER = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ "smile.uccproject.activities.VideoCall.reinitVideoPlayer";
	public static String GROUP_REMOVED = ClientApplication.getMyApplicationContext().
			getPackageName() + "smile.uccproject.GroupRemoved";

	public static String GROUP_UPDATED = ClientApplication.getMyApplicationContext()
			.getPackageName() + "smile.uccproject.GroupUpdated";

	public static String REPAINT_CHAT_MESSAGE = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".repaintChatMessage";
	public static String REPAINT_ORIGINATOR = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".repaintOriginator";

	public static String LINE_INFO_HASH = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".lineInfoHashCode";

	public static String IS_CONFERENCE_MODE = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".isConferenceMode";

	public static String LINE_INFO = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".LineInfo";

	/**
	 * This uses the same suffix as IntentConstants.CONTACT_IMAGE_LOAD, so both fields hold equal
	 * strings. A filter built from either one matches an intent sent with the other.
	 */
	public static String IMAGE_LOAD = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".contactImadeLoad";
	public static String LIVE_TV_CONNECTED = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".liveTVConnected";
	public static String LIVE_TV_DISCONNECTED = ClientApplication
			.getMyApplicationContext().getPackageName()
			+ ".liveTVDisconnected";
	
	/**
	 * The prefixed strings from here on are final, but they still depend on a method call. They
	 * are therefore not compile-time constants, and reading any of them runs the whole static
	 * initializer.
	 */
	public final static String BIG_SIZE = ClientApplication.getMyApplicationContext().
			getPackageName() + ".setBigSize";
	public final static String ADD_CONTACT_LAYOUT = ClientApplication.getMyApplicationContext().
			getPackageName() + ".addContactLayout";
	public final static String REMOVE_CONTACT_LAYOUT = ClientApplication.getMyApplicationContext().
			getPackageName() + ".removeContactLayout";
	public final static String RELOAD_CALL_LAYOUT = ClientApplication.getMyApplicationContext().
			getPackageName() + ".reloadCallLayout";
	public final static String ADD_CALL_LAYOUT = ClientApplication.getMyApplicationContext().
			getPackageName() + ".addCallLayout";
	public final static String ADD_CODE_LAYOUT = ClientApplication.getMyApplicationContext().
			getPackageName() + ".addCodeLayout";
	public final static String UPDATE_CODE_LAYOUT = ClientApplication.getMyApplicationContext().
			getPackageName() + ".updateCodeLayout";
	public final static String REMOVE_CODE_LAYOUT = ClientApplication.getMyApplicationContext().
			getPackageName() + ".removeCodeLayout";
	public final static String CHAT_GO_TO_BOTTOM_LIST = ClientApplication.getMyApplicationContext().
			getPackageName() + ".goToBottomList";
	public final static String CALL_DROPPED = ClientApplication.getMyApplicationContext().
			getPackageName() + ".callDropped";
	public final static String CALL_ANSWERED = ClientApplication.getMyApplicationContext().
			getPackageName() + ".callAnswered";
	public final static String SEND_REGISTRATION_CODE = ClientApplication.getMyApplicationContext().
			getPackageName() + ".sendRegistrationLayout";
	public final static String START_VIDEOTRANSMIT = ClientApplication.getMyApplicationContext().
			getPackageName() + ".startVideoChanelTransmit";
	public final static String STOP_VIDEOTRANSMIT = ClientApplication.getMyApplicationContext().
			getPackageName() + ".stopVideoChanelTransmit";	
	public final static String SET_LOCATION = ClientApplication.getMyApplicationContext().
			getPackageName() + ".setLocation";
	public final static String LOCATION_PROVIDER = ClientApplication.getMyApplicationContext().
			getPackageName() + ".locationProviderEnable";		
	public final static String FIND_CONTACT_BY = ClientApplication.getMyApplicationContext().
			getPackageName() + ".findContactBy";		
	public final static String REFRESH_ALL = ClientApplication.getMyApplicationContext().
			getPackageName() + ".refreshAll";	
	public final static String HIDE_KEYBOARD = ClientApplication.getMyApplicationContext().
			getPackageName() + ".hideKeyboard";
	
	public final static String WIFI_IS_ON = ClientApplication.getMyApplicationContext().
			getPackageName() + ".wifiIsOn";
	public final static String WIFI_IS_OFF = ClientApplication.getMyApplicationContext().
			getPackageName() + ".wifiIsOff";
	
	/**
	 * These use a hash sign after the package name instead of a dot. GEO_REQUEST (pkg#yourgeo) is
	 * a prefix of GET_LOCATION_REQUEST (pkg#yourgeolocation). A startsWith or contains test
	 * against GEO_REQUEST also matches the location request, so only equals tells the two apart.
	 */
	public static String GEO_REQUEST = ClientApplication.getMyApplicationContext().
			getPackageName() + "#yourgeo";
	public static String GEO_DISABLE = ClientApplication.getMyApplicationContext().
			getPackageName() + "#geodisabled";
	
	/**
	 * The front and back variants share the prefix pkg#yourphoto and differ only after the dollar
	 * sign, so the text after $ decides which one a string is.
	 */
	public static String CAM1_PHOTO_REQUEST = ClientApplication.getMyApplicationContext().
			getPackageName() + "#yourphoto$front";
	public static String CAM2_PHOTO_REQUEST = ClientApplication.getMyApplicationContext().
			getPackageName() + "#yourphoto$back";
	
	public static String GET_LOCATION_REQUEST = ClientApplication.getMyApplicationContext().
			getPackageName() + "#yourgeolocation";	
	public static String PHONE_CONTACT_ACCEPTED = ClientApplication.getMyApplicationContext().
			getPackageName() + ".phoneContactAccepted";
	
	public static String ADDRESS_LOCATOR = ClientApplication.getMyApplicationContext().
			getPackageName() + ".addressLocatior";
	
	public static String START_RINGTONE = ClientApplication.getMyApplicationContext().
			getPackageName() + ".startRingTone";
	public static String STOP_RINGTONE = ClientApplication.getMyApplicationContext().
			getPackageName() + ".stopRingTone";
	public static String ERROR_RINGTONE = ClientApplication.getMyApplicationContext().
			getPackageName() + ".errorRingTone";
	public static String CONTACTS_EXPORTED = ClientApplication.getMyApplicationContext().
			getPackageName() + ".contactsWasExported";
	public static String IS_DARK_THEME = ClientApplication.getMyApplicationContext().
			getPackageName() + "is.dark.ThemeMode";
	
	/**
	 * These are unprefixed literals, so their values do not depend on the package name. They are
	 * not final, though, so reading them still runs the static initializer with all its context
	 * calls.
	 */
	public static String SWITCH_TO_CONTACTS = "switchToContacts";
	public static String SWITCH_TO_SESSIONS = "switchToSessions";
	
	public final static String LOADING_PROGRESS_MESSAGE = ClientApplication.getMyApplicationContext().
			getPackageName() + ".loadingProgressMessage";
	
	public final static String ADD_FILE_TO_LOAD = ClientApplication.getMyApplicationContext().
			getPackageName() + ".addFileToLoad";
	public final static String ADD_AVATAR_TO_LOAD = ClientApplication.getMyApplicationContext().
			getPackageName() + ".addAvatarToLoad";
	public final static String ADD_FILE_NEXT = ClientApplication.getMyApplicationContext().
			getPackageName() + ".addFileToNextLoad";
	public final static String ADD_AVATAR_NEXT = ClientApplication.getMyApplicationContext().
			getPackageName() + ".addAvatarToNextLoad";
	
	/**
	 * These are fixed final literals, independent of the package name and copied into callers, so
	 * reading them leaves the class uninitialized.
	 */
	public static final String RING_DEVICE = "smile.ringotel.RING_DEVICE";
	public static final String SPEAKER_DEVICE = "smile.ringotel.SPEAKER_DEVICE";
	
	
	/**
	 * The TRACKER_ strings form two groups by name: three ending in ACTION and nine TRACKER_TYPE_
	 * values. All are final literals independent of the package name.
	 */
	public static final String TRACKER_TRUNK_ACTION = "it_trunkAction";
	public static final String TRACKER_MESSENGER_ACTION = "it_messengerAction";
	public static final String TRACKER_NUMBER_ACTION = "it_number_action";
	/**
	 * All nine TRACKER_TYPE_ values are distinct strings, so any one of them identifies a single
	 * type.
	 */
	public static final String TRACKER_TYPE_ADD_TRUNK = "add_sip_trunk";
	public static final String TRACKER_TYPE_DELETE_TRUNK = "delete_sip_trunk";
	public static final String TRACKER_TYPE_SEND_SMS = "send_SMS";
	public static final String TRACKER_TYPE_GET_NUMBER = "get_number";
	public static final String TRACKER_TYPE_SEND_MESSAGE = "send_message";
	public static final String TRACKER_TYPE_SEND_FILE = "send_file";
	public static final String TRACKER_TYPE_AUTH_CALL = "call_to_authorized";
	public static final String TRACKER_TYPE_NOTAUTH_CALL = "call_to_not_authorized";
	public static final String TRACKER_TYPE_TOPUP_NUMBER = "top_up_number";
	
}
