/*
 * Acts as a single process-wide entry point that a user interface uses to reach a messaging,
 * calling and conferencing back end. getInstance builds one instance. Its constructor picks one of
 * three ServiceManager implementations by mode and prepares cache and temp directories under that
 * manager's home directory. Almost every public method then hands its arguments to that manager,
 * sometimes adding the stored server address or terminal id. Protected notification methods go the
 * other way, passing events to the registered ClientEventListener and dropping them when none is
 * set. The signingIn flag, shared by init and the sign-in callbacks, stops overlapping sign-ins,
 * and setServerAddress must run before the sign-in, sign-up and password methods, which pass the
 * stored address and see null until then.
 */
package smile.cti.client;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;
import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Only one instance can exist, because the constructor is private and both getInstance overloads
 * create it only while the static connector field is still null.
 */
public class ClientConnector {

    public static final String BILLING_BALANCE = "AccountBalance";
    public static final String BILLING_HISTORY = "AccountHistory";
    public static final String BILLING_PAYMENTS = "AccountPayments";
    public static final String BILLING_TARIFFS = "AccountTariffs";
    
    //service states
    public static final int NEED_SIGNUP = 0;
    public static final int NEED_SIGNIN = 1;
    public static final int SIGNED_IN = 2;
    
    /**
     * Becomes true when init gets result 3 from the manager, and stays true until connectionSet,
     * initOk, initError or onExit(boolean) clears it. While it is true, init answers 3 without
     * contacting the manager.
     */
    private boolean signingIn;

    /**
     * Assigned only inside the synchronized getInstance methods and never reset here, so the first
     * caller's application name and mode hold for the rest of the process.
     */
    private static ClientConnector connector;
    /**
     * Read only by the constructor; any value other than IVIE_MODE or PBX_MODE falls through to
     * the unified manager, so SIP_TV_MODE is simply the default branch.
     */
    public static final int SIP_TV_MODE = 0;
    public static final int IVIE_MODE = 1;
    public static final int PBX_MODE = 2;
    
    /**
     * Read directly by deleteDevice, setState and getProductTitle, so those see null until
     * setTerminalId or getTerminalId has filled it.
     */
    private String terminalId;
    private String terminalInfo;
    private String productTitle;
    private String appname;
    /**
     * Kept here as well as in the manager because codeRequest, resetPassword, findLogin, signUp,
     * both public signIn forms and init pass it explicitly; it is null until setServerAddress
     * runs.
     */
    private String serverAddress;
    private String countryCode;

    /**
     * The constructor points every content directory at cache_dir. The setters replace them one at
     * a time, and most getters fall back to cache_dir when a field is null.
     */
    private File cache_dir;
    private File files_dir;
    private File audio_dir;
    private File video_dir;
    private File images_dir;
    private File avatars_dir;
    private File docs_dir;
    private File temp_dir;

    /**
     * May be null at any time; each forwarding method checks it before calling.
     */
    private ClientEventListener uiClient;
    /**
     * Set once in the constructor and never replaced; nearly all public methods delegate to it.
     */
    private ServiceManager service;

    /**
     * Creates the instance in SIP_TV_MODE on the first call only. Later calls return the existing
     * instance and ignore appname, even when it differs. The class-level lock keeps two threads
     * from both running the constructor.
     */
    public static synchronized ClientConnector getInstance(String appname) 
    	throws Exception
    {
        if(connector == null) 
            connector = new ClientConnector(appname, SIP_TV_MODE);
        return connector;
    }

    /**
     * Matches the mode string by its first letter, ignoring case: a string starting with "p"
     * selects PBX_MODE and anything else selects IVIE_MODE, so the SIP_TV_MODE start value of m is
     * always overwritten. For example "PBX" gives PBX_MODE, while "ivie" or "tv" gives IVIE_MODE.
     * A null mode throws NullPointerException, but only when no instance exists yet, since the
     * string is not touched otherwise.
     */
    public static synchronized ClientConnector getInstance(String appname, String mode) 
    	throws Exception
    {
        if(connector == null) {
            int m = SIP_TV_MODE;
            if(mode.toLowerCase().startsWith("p")) 
            	m = PBX_MODE;
            else
            	m = IVIE_MODE;
            connector = new ClientConnector(appname, m);
        }
        return connector;
    }

    /**
     * The manager must be built first because the cache directory is placed under
     * service.getHomeDir(). An exception from a manager constructor propagates to getInstance and
     * leaves connector null, so a later getInstance call tries again.
     */
    private ClientConnector(String appname, int mode) 
    	throws Exception
    {
    	this.appname = appname;
        if(mode == IVIE_MODE) {
            productTitle = "iVie";
            service = new IvieServiceManager(this);
        }
        else if(mode == PBX_MODE) {
            productTitle = "Smile UC Client";
            service = new PbxServiceManager(this);
        }
        else {
            productTitle = "Ringotel";
            service = new UnifiedServiceManager(this);
        }
        // File.mkdir creates only the last path element and its result is not checked. If the home
        // directory is absent, the cache directory is not created and no error is raised here.
        cache_dir = new File(service.getHomeDir(), "cache");
        if(!cache_dir.exists()) 
        	cache_dir.mkdir();
        // One chained assignment makes all six content fields refer to the cache directory, so
        // every kind of file lands in cache until a setter runs.
        files_dir = images_dir = audio_dir = video_dir = avatars_dir = docs_dir = cache_dir;
        // Created inside the cache directory, so it can exist only if the cache directory exists
        // first.
        temp_dir = new File(cache_dir, "tmp");
        if(!temp_dir.exists())
        	temp_dir.mkdir();
    }

    protected String getApplicationName() 
    {
    	return appname;
    }

    /**
     * The null fallback matters only after a setter has been given null, since the constructor
     * fills every field. setCacheDir does not touch these fields, so after it runs they still
     * return the directory they held before.
     */
    protected File getFilesDir() 
    {
    	return files_dir == null ? cache_dir : files_dir;
    }

    protected File getVideoDir() 
    {
    	return video_dir == null ? cache_dir : video_dir;
    }

    protected File getAudioDir() 
    {
    	return audio_dir == null ? cache_dir : audio_dir;
    }

    protected File getAvatarsDir() 
    {
    	return avatars_dir == null ? cache_dir : avatars_dir;
    }

    protected File getDocumentsDir() 
    {
    	return docs_dir == null ? cache_dir : docs_dir;
    }
    
    public File getImagesDir() 
    {
    	return images_dir == null ? cache_dir : images_dir;
    }

    public File getCacheDir() 
    {
    	return cache_dir;
    }

    protected File getTempDir() 
    {
    	return temp_dir;
    }

    /**
     * Picks the directory for a FileInfo by kind. The tests run in order and the first match wins,
     * so a file reported as sound goes to cache_dir even if it is also audio, and a file matching
     * none of the four tests goes to files_dir. Unlike the getters, it reads the fields directly,
     * so a field set to null yields null here.
     */
    protected File getFileDir(FileInfo fi) 
    {
    	File dir = files_dir;
    	if(fi.isSound()) 
    		dir = cache_dir;
    	else if(fi.isAudio()) 
    		dir = audio_dir;
    	else if(fi.isVideo()) 
    		dir = video_dir;
    	else if(fi.isImage()) 
    		dir = images_dir;
    	return dir;
    }

    /**
     * Stores the directory as given without creating it, unlike the constructor's tmp setup.
     */
    public void setTempDir(File dir) 
    {
        this.temp_dir = dir;
    }

    /**
     * Replaces only cache_dir: the other directory fields keep the directory they held, and no
     * folder is created.
     */
    public void setCacheDir(File dir) 
    {
    	cache_dir = dir;
    }

    public void setFilesDir(File dir) 
    {
        files_dir = dir;
    }

    public void setVideoDir(File dir) 
    {
        video_dir = dir;
    }

    /**
     * Besides storing the folder, hands it to the phone device through service.server as its
     * messages directory. The manager's server and its device must already exist when this is
     * called, or a NullPointerException results.
     */
    public void setAudioDir(File dir) 
    {
        audio_dir = dir;
        service.server.getDevice().setMessagesDir(dir);
    }

    public void setImagesDir(File dir) 
    {
        images_dir = dir;
    }

    public void setAvatarsDir(File dir) 
    {
    	avatars_dir = dir;
    }

    public void setDocumentsDir(File dir) 
    {
    	docs_dir = dir;
    }

    public void setSystemSoundsDir(String dir)
    {
    	service.setSystemSoundsDir(dir);
    }
    
    public String getServerAddress() 
    {
        return serverAddress;
    }

    /**
     * Updates both the local copy used by the sign-in and account methods and the manager's own
     * address.
     */
    public void setServerAddress(String address) 
    {
        this.serverAddress = address;
        service.setServerAddress(address);
    }

    public void setClientEventListener(ClientEventListener listener) 
    {
        this.uiClient = listener;
    }

    public ClientEventListener getClientEventListener() 
    {
        return uiClient;
    }

    /**
     * Joins the mode title, the terminal id in brackets and the device info, reading both fields
     * directly. With neither field set, a title T comes out as "T (null) null".
     */
    public String getProductTitle() 
    {
        return productTitle+" ("+terminalId+") "+terminalInfo;
    }

    public void setDeviceInfo(String info) 
    {
        this.terminalInfo = info;
    }

    public void setTerminalId(String id) 
    {
        this.terminalId = id;
    }

    public void setCountryCode(String code) 
    {
        this.countryCode = code;
    }
    public void applicationStateChanged(boolean active) 
    {
    	service.applicationStateChanged(active);
    }
    
    public void networkConnectionChanged() 
    {
    	service.networkConnectionChanged();
    }
    
    public List<Map> getDevices() throws Exception
    {
    	return service.getDevices();
    }
    
    /**
     * The three delete methods differ only in the id given to service.deleteUser: the stored
     * terminal id (read directly, so possibly null), an explicit device id, or null.
     */
    public void deleteDevice() throws Exception 
    {
        service.deleteUser(terminalId);
    }

    public void deleteDevice(String devid) throws Exception 
    {
        service.deleteUser(devid);
    }

    public void deleteUser() throws Exception 
    {
        service.deleteUser(null);
    }

    public String getUserId() 
    {
        return service.getUserId();
    }

    public ContactInfo getUserInfo() 
    {
        return getUserInfo(true);
    }

    /**
     * getUserInfo() is this call with update set to true.
     */
    public ContactInfo getUserInfo(boolean update) 
    {
        return service.getUserInfo(update);
    }

    public void setUserInfo(ContactInfo info, boolean update) 
    	throws Exception
    {
        service.setUserInfo(info, update);
    }

    public List<LineInfo> getLines() 
    {
        return service.getLines();
    }

    public List<String> getLineNames() 
    {
        return service.getLineNames();
    }

    public LineInfo getLine(String lineName) 
    {
        return service.getLine(lineName);
    }

    public List<ContactGroup> getGroups() 
    {
        return service.getGroups();
    }
    
    /**
     * The no-argument forms of getContacts and getSessions pass an empty string as the domain or
     * session type.
     */
    public List<ContactInfo> getContacts() 
    {
        return service.getContacts("");
    }
    
    public List getContacts(String domain) 
    {
        return service.getContacts(domain);
    }
    
    public List<SessionInfo> getSessions()
    {
        return service.getSessions("");
    }
    
    public List getSessions(String sessionType) 
    {
        return service.getSessions(sessionType);
    }

    public Object getServiceProperty(String prop) 
    {
    	return service.getServiceProperty(prop);
    }
    
    public Map getProperties() 
    {
    	return service.getProperties();
    }
    
    public Object getProperty(String prop) 
    {
    	return service.getProperty(prop);
    }

    /**
     * Sends a single change to the manager with the third argument true. setProperties instead
     * passes false for each key, then calls setDeviceProperties and saveProperties once for the
     * whole batch.
     */
    public void setProperty(String prop, Object val) 
    	throws Exception
    {
        service.setProperty(prop, val, true);
    }

    /**
     * Exceptions from individual keys are swallowed, so the remaining keys are still applied and
     * the two closing calls always run. With keys a, b and c where b fails, a and c are set and
     * the properties are then saved. Each key is cast to String outside the try, so a non-string
     * key throws ClassCastException and stops the loop. A null map throws NullPointerException
     * before anything is set.
     */
    public void setProperties(Map props) 
    	throws Exception
    {
        for(Iterator<String> i = props.keySet().iterator(); i.hasNext(); ) {
            String prop = i.next();
            try {
                service.setProperty(prop, props.get(prop), false);
            } 
            catch(Exception ex) {
            }
        }
    	service.setDeviceProperties();
    	service.saveProperties();
    }

    public void setOptions(Map options)
    	throws Exception
    {
        service.setOwnerProperties(options);
    }

    public Map getOptions() 
    {
        return service.getOwnerProperties();
    }

    public void setAssistentPhone(String phone) 
    	throws Exception
    {
        service.setAssistentPhone(phone);
    }

    public void getContactInfo(ContactInfo contact) 
    	throws Exception
    {
        service.getContactInfo(contact);
    }

    /**
     * Looks up through the manager's findContact, unlike the protected findContact further down,
     * which asks the listener.
     */
    public ContactInfo getContactInfo(String cid) 
    {
    	return service.findContact(cid);
    }

    public ContactInfo getContact(String userid, String domain) 
    	throws Exception
    {
        return service.getContact(userid, domain);
    }

    public void changePassword(String oldpass, String newpass) 
        throws Exception
    {
        service.changePassword(oldpass, newpass);
    }

    public void updateUserInfo(Map info) 
    	throws Exception
    {
        service.updatePersonalInfo(info);
    }

    /**
     * These account calls pass the stored server address rather than relying on the one the
     * manager holds.
     */
    public Map codeRequest(Map data)
    	throws Exception
    {
        return service.codeRequest(serverAddress, data);
    }

    public Map resetPassword(Map data) 
    	throws Exception
    {
        return service.resetPassword(serverAddress, data);
    }

    public void addUserContact(Map data) 
        throws Exception
    {
        service.addUserContact(data);
    }

    public void updateUserContact(Map data) 
    	throws Exception
    {
        service.updateUserContact(data);
    }

    public void removeUserContact(Map data) 
    	throws Exception
    {
        service.removeUserContact(data);
    }

    public Map findLogin(String email) 
        throws Exception
    {
        return service.findLogin(serverAddress, email);
    }

    public Map signUp(Map data) 
    	throws Exception
    {
        return service.signUp(serverAddress, data);
    }

    public boolean signIn() 
        throws Exception
    {
        return service.signIn(serverAddress);
    }

    /**
     * Forwards with the stored server address; workspace becomes the domain argument of the
     * protected form, which accepts any address.
     */
    public void signIn(String login, char[] password, String workspace, boolean relogin) 
    	throws Exception
    {
        signIn(serverAddress, login, password, workspace, relogin);
    }

    protected void signIn(String serverAddress, String login, char[] password, String domain, boolean relogin) 
    	throws Exception
    {
        service.signIn(serverAddress, login, password, domain, relogin);
    }

    public void signOut()
    {
        service.signOut(true);
    }
    
    /**
     * Clears signingIn before shutting down so a later init is not refused. onExit() passes true
     * and leaves the flag as it is.
     */
    public void onExit(boolean isActiveCalls)
    {
    	signingIn = false;
        service.onExit(isActiveCalls);
    }

    public void onExit()
    {
        service.onExit(true);
    }

    public void reconnect()
    {
        service.reconnect();
    }

    public void setState(int state, String status)
    	throws Exception
    {
        service.sendState(state, status, terminalId);
    }

    /**
     * Synchronized on the instance, so concurrent callers run one at a time. Otherwise it asks the
     * manager to sign in with the stored address, true and force, and sets signingIn only when the
     * result is 3. Any other result, or an exception, leaves the flag unchanged, so a caller gets
     * 3 both when a sign-in starts and when one is already running. For example, a first call that
     * gets 3, followed by a second call before initOk arrives, returns 3 twice but starts only one
     * sign-in.
     */
    public synchronized int init(boolean force) 
        throws Exception
    {
    	// 3: sign-in already in progress
    	if(signingIn) 
    		return 3;
        int etype = service.signIn(serverAddress, true, force);
        if(etype == 3)
       		signingIn = true;
        return etype;
    }

    public List<MessageInfo> getMessages(SessionInfo session) 
    {
        return service.getMessages(session);
    }

    /**
     * Uses id 0 when no starting message id is given.
     */
    public void loadPreviousMessages(SessionInfo session) 
    {
        loadPreviousMessages(session, 0);
    }

    public void loadPreviousMessages(SessionInfo session, long id) 
    {
        service.loadPreviousMessages(session, id);
    }

    public List<MessageInfo> findMessages(SessionInfo session, Map params) 
    	throws Exception
    {
        return service.findMessages(session, params);
    }

    public SessionInfo getSession(ContactInfo contact) 
    {
        return service.getSession(contact);
    }

    public SessionInfo getSession(Collection<ContactInfo> participants) 
    	throws Exception
    {
        return service.getSession(participants);
    }

    public SessionInfo getSession(ContactGroup group) 
    {
        return service.getSession(group);
    }

    public SessionInfo getSession(String sessionId) 
    {
        return service.getSession(sessionId);
    }

    public long getLocalTime(long time) 
    {
        return service.getLocalTime(time);
    }

    public long getServerTime() 
    {
        return service.getServerTime();
    }
    
    public long getLocalTimeOffset() 
    {
        return service.getLocalTimeOffset();
    }

    public void setRecordingState(boolean rec) 
        throws Exception
    {
        service.sendRecordingStateRequest(rec);
    }

    public void uploadContacts(Collection<ContactInfo> contacts) 
    {
    	service.uploadContacts(contacts);
    }

    /**
     * Runs on a new thread for each call and returns at once, so callers cannot see completion,
     * and two calls can overlap. Failures go only to ResourceStore.error. The thread passes the
     * same collection object to the manager, so changes the caller makes afterwards can be seen
     * there.
     */
    public void setContacts(final Collection<ContactInfo> contacts) 
    {
    	new Thread() {
    		public void run() {
    			try {
    				service.setContacts(contacts, false);
    			}
    			catch(Exception ex) {
    				ResourceStore.error("setContacts", ex);
    			}
    		}
    	}.start();
    }
    
    public void setContactInfo(ContactInfo contact, boolean update) 
    	throws Exception
    {
        service.setContactInfo(contact, update);
    }

    /**
     * Finds the one-to-one session holding only this contact and deletes it through closeSession
     * with true before deleting the contact itself. A contact with no such session is deleted
     * directly.
     */
    public void deleteContact(ContactInfo contact)
        throws Exception
    {
        List<ContactInfo> participants = new Vector<ContactInfo>();
        participants.add(contact);
        SessionInfo session = service.findSession(participants);
        if(session != null) 
        	deleteSession(session);
        service.deleteContact(contact);
    }

    /**
     * Blocks first, then closes the contact's one-to-one session without the delete flag. An
     * exception from blockContact therefore leaves the session untouched.
     */
    public void blockContact(ContactInfo contact)
        throws Exception
    {
        service.blockContact(contact);
        List<ContactInfo> participants = new Vector<ContactInfo>();
        participants.add(contact);
        SessionInfo session = service.findSession(participants);
        if(session != null) 
        	closeSession(session);
    }

    /**
     * After unblocking, reopens the existing one-to-one session and returns. If reopening throws,
     * the error is logged and a new session without a subject is created instead, just as when no
     * session exists.
     */
    public void unblockContact(ContactInfo contact)
        throws Exception
    {
        service.unblockContact(contact);
        List<ContactInfo> participants = new Vector<ContactInfo>();
        participants.add(contact);
        SessionInfo session = service.findSession(participants);
        if(session != null) {
        	try {
        		service.openSession(session);
        		return;
        	}
        	catch(Exception ex) {
        		service.toLog("openSession "+session+" - "+ex);
        	}
        }
        createSession(participants, null);
    }

    public ContactInfo findContactByPhoneNumber(String phoneNumber)
    {
        return service.findContactByPhoneNumber(phoneNumber);
    }

	public List<ContactInfo> findContacts(Map params) 
		throws Exception 
	{
		return service.findContacts(params);
	}
	
	public List<ContactInfo> findContactsByTag(String tag) 
	{
		return service.findContactsByTag(tag);
	}
	
	public ContactInfo getContact(String userid) 
	{
		return service.findContactByUserId(userid);
	}
	
	public List<String> getTags()
	{
		return service.getTags();
	}
	
	public List<String> getActivitySubjects(int type) 
	{
		return service.getActivitySubjects(type);
	}
	
	public void getActivities(ContactInfo contact)
		throws Exception
	{
		service.getActivities(contact);
	}
	
	public void createActivity(ContactInfo contact, String subject, String description, long size)
		throws Exception
	{
		service.createActivity(contact, subject, description, size);
	}

	/**
	 * Activity types "inbound", "outbound", "missed" and "callback", matched exactly and
	 * case-sensitively, go to updateCallInfo. Every other type goes to updateActivity with false,
	 * while closeActivity uses true. A null type throws NullPointerException.
	 */
	public void updateActivity(Activity activity)
		throws Exception
	{
		String type = activity.getType();
		if(type.equals("inbound") || type.equals("outbound") || 
				type.equals("missed") || type.equals("callback")) {
			service.updateCallInfo(activity);
		}
		else
			service.updateActivity(activity, false);
	}
	
	public void closeActivity(Activity activity)
		throws Exception
	{
		service.updateActivity(activity, true);
	}
	
	public ContactGroup getGroup(String gid) 
	{
		return service.getGroup(gid);
	}
	
    public void updateContactStatus(ContactInfo contact, int status)
    	throws Exception
    {
    	service.updateContactStatus(contact, status);
    }
    
    /**
     * connectionSet, initOk and initError all clear signingIn before anything else, so a listener
     * that calls init from inside initOk or initError is not refused.
     */
    protected void connectionSet() 
    {
    	signingIn = false;
    }
    
    protected void initOk()
    {
    	signingIn = false;
    	if(uiClient != null) 
    		uiClient.initOk();
    }
    
    protected void initError(String description)
    {
    	signingIn = false;
    	if(uiClient != null) 
    		uiClient.initError(description);
    }
    
    /**
     * These protected notifications pass each event straight to the listener; when no listener is
     * registered, the event is dropped, not queued.
     */
    protected void commandReceived(String command, Map params)
    {
    	if(uiClient != null) 
    		uiClient.commandReceived(command, params);
    }
    
    protected void contactAdded(ContactInfo contact)
    {
    	if(uiClient != null) 
    		uiClient.contactAdded(contact);
    }
    
    protected void contactStatusChanged(ContactInfo contact)
    {
    	if(uiClient != null) 
    		uiClient.contactStatusChanged(contact);
    }
    
    protected void contactImageChanged(ContactInfo contact)
    {
    	if(uiClient != null) 
    		uiClient.contactImageChanged(contact);
    }
    
    protected void stateChanged(int state)
    {
    	if(uiClient != null) 
    		uiClient.stateChanged(state);
    }
    
    protected void assistantStateChanged(int state)
    {
    	if(uiClient != null) 
    		uiClient.assistantStateChanged(state);
    }
    
    protected void sessionCreated(SessionInfo session)
    {
    	if(uiClient != null) 
    		uiClient.sessionCreated(session);
    }
    
    protected void sessionUpdated(SessionInfo session)
    {
    	if(uiClient != null) 
    		uiClient.sessionUpdated(session);
    }
    
    /**
     * Also prints the message content and the listener to standard error on every call. The
     * message must therefore be non-null even when no listener is registered.
     */
    protected void messageReceived(MessageInfo message, SessionInfo session)
    {
        System.err.println("messageReceived messageInfo="+message.getContent()+" uiClient="+uiClient);
        if(uiClient != null) 
            uiClient.messageReceived(message, session);
    }
    
    protected void messageDeleted(MessageInfo message, SessionInfo session)
    {
    	if(uiClient != null) 
    		uiClient.messageDeleted(message, session);
    }
    
    protected void messageQueueUpdated(MessageInfo message)
    {
    	if(uiClient != null) 
    		uiClient.messageQueueUpdated(message);
    }
    
    protected void fileLoaded(FileInfo file)
    {
    	if(uiClient != null) 
    		uiClient.fileLoaded(file);
    }
    
    protected void groupAdded(ContactGroup group)
    {
    	if(uiClient != null) 
    		uiClient.groupAdded(group);
    }
    
    protected void contactRemoved(ContactInfo contact)
    {
    	if(uiClient != null) 
    		uiClient.contactRemoved(contact);
    }
    
    protected void groupRemoved(ContactGroup group)
    {
    	if(uiClient != null) 
    		uiClient.groupRemoved(group);
    }
    
    protected void sessionDeleted(SessionInfo session)
    {
    	if(uiClient != null) 
    		uiClient.sessionDeleted(session);
    }
    
    /**
     * Resolved by the listener, not the manager, and null when no listener is set.
     */
    protected ContactInfo findContact(String uid)
    {
    	return uiClient != null ? uiClient.findContact(uid) : null;
    }
    
    /**
     * Treats text starting with "#" as a tag search and passes it on with the "#" kept, so "#vip"
     * calls findContactsByTag("#vip"). Anything else becomes a search with count -1 and start
     * index 0. A null text throws NullPointerException.
     */
    public List<ContactInfo> findContacts(String text)
    	throws Exception
    {
    	if(text.startsWith("#")) 
    		return findContactsByTag(text);
    	return findContacts(text, -1, 0);
    }
    
	public List<ContactInfo> findContacts(String text, int count, int startIndex)
		throws Exception
	{
		return service.findContacts(text, count, startIndex);
	}
	
	public int inviteContact(ContactInfo contact, String message)
		throws Exception
	{
		return service.inviteContact(contact, message);
	}
	
	public void sendContactAccept(String contactId, String message)
		throws Exception
	{
		service.sendContactAccept(contactId, message);
	}
	
	public void sendContactReject(String contactId)
		throws Exception
	{
		service.sendContactReject(contactId);
	}
	
	public void sendReminder(SessionInfo session, String text, long when)
	{
		service.sendReminder(session, text, when);
	}
	
	/**
	 * The short forms fill in flags 0, no mentions and no replied message.
	 */
	public void sendMessage(String text, SessionInfo session)
	{
		sendMessage(text, session, 0, null);
	}

	public void sendMessage(String text, SessionInfo session, int flags, Collection mentions)
	{
		sendMessage(text, session, flags, mentions, null);
	}

	public void sendMessage(String text, SessionInfo session, int flags, Collection mentions, MessageInfo repliedMessage)
	{
        MessageInfo message = new MessageInfo();
        message.setContent(text, MessageInfo.MESSAGE_TYPE_TEXT);
        // mark messages containing links
        if(text.indexOf("://") != -1 || text.indexOf("www.") != -1)
        	flags |= MessageInfo.MESSAGE_ATTRIBUTE_LINK;
        if(flags > 0) 
        	message.setCode(flags);
        if(repliedMessage != null) 
        	message.setRepliedMessage(repliedMessage);
        message.setMentions(mentions);
        service.sendMessage(message, session);
	}

	public void sendMessage(MessageInfo message, SessionInfo session)
	{
	    service.sendMessage(message, session);
	}

	/**
	 * Resolves the contact's session through getSession(contact) first.
	 */
	public void sendMessage(MessageInfo message, ContactInfo contact)
	{
	    service.sendMessage(message, getSession(contact));
	}
	
	/**
	 * getSession(contact) must return a session, because its message lifetime is read to choose
	 * the flags: -1 when the lifetime is positive, otherwise 0.
	 */
	public void sendMessage(String text, ContactInfo contact)
	{
		SessionInfo session = getSession(contact);
		sendMessage(text, session, session.getMessageLifetime() > 0 ? -1 : 0, null);
	}
	
	/**
	 * Uses the same link test as sendMessage but starts from no flags and has no mentions or
	 * reply. The content type is the literal 19 rather than MESSAGE_TYPE_TEXT.
	 */
	public void sendAdminMessage(String text, SessionInfo session)
	{
        MessageInfo message = new MessageInfo();
        message.setContent(text, 19);
        int flags = 0;
        if(text.contains("://") || text.contains("www."))
        	flags |= MessageInfo.MESSAGE_ATTRIBUTE_LINK;
        if(flags > 0) 
        	message.setCode(flags);
		service.sendMessage(message, session);
	}
	
	public void sendContact(ContactInfo contact, SessionInfo session, int type)
		throws Exception
	{
		service.sendContact(contact, session, type);
	}
	
	/**
	 * Uploads through putFile with the listener attached to a new FileInfo; no session or message
	 * is involved.
	 */
	public void sendFile(File file, FileTransferListener listener) 
		throws Exception
	{
		FileInfo fi = new FileInfo();
		fi.setFile(file);
		fi.addTransfrerListener(listener);
		service.putFile(fi);
	}

	public int sendFile(String url, File file) 
		throws Exception
	{
		return service.putFile(url, file);
	}

	/**
	 * Works like the first sendFile, except the manager gets the fixed "$AVATAR$" string together
	 * with the file and its FileInfo.
	 */
	public void sendAvatar(File file, FileTransferListener listener) 
		throws Exception
	{
		FileInfo fi = new FileInfo();
		fi.setFile(file);
		fi.addTransfrerListener(listener);
		service.putFile("$AVATAR$", file, fi);
	}
	
	/**
	 * Announces a CloudFile as a file link under its resource name, and any other file as a file
	 * under its local name. Both go out through sendMessage, unlike the listener-based sendFile.
	 */
	public void sendFile(File file, SessionInfo session)
	{
		FileInfo fi = new FileInfo();
		fi.setFile(file);
		if(file instanceof CloudFile) 
			fi.setContent(((CloudFile) file).getResourceName(), MessageInfo.MESSAGE_TYPE_FILE_LINK);
		else
			fi.setContent(file.getName(), MessageInfo.MESSAGE_TYPE_FILE);
		service.sendMessage(fi, session);
	}
	
	/**
	 * Works like sending a file to a session, but uses the audio content type and always the local
	 * name.
	 */
	public void sendVoiceMessage(File file, SessionInfo session) 
		throws Exception
	{
		FileInfo fi = new FileInfo();
		fi.setFile(file);
		fi.setContent(file.getName(), MessageInfo.MESSAGE_TYPE_AUDIO);
		service.sendMessage(fi, session);
	}
	
	/**
	 * Sends only a link to an existing resource; no local file is set on the FileInfo.
	 */
	public void shareFile(String resource, SessionInfo session) 
	{
		FileInfo fi = new FileInfo();
		fi.setContent(resource, MessageInfo.MESSAGE_TYPE_FILE_LINK);
		service.sendMessage(fi, session);
	}
	
	/**
	 * Works on the object returned by clone, setting recipients to an empty list, code to 0 and
	 * type to file link before sending. Those fields therefore start fresh in the shared message.
	 */
	public void shareFile(FileInfo file, SessionInfo session)
		throws Exception
	{
		FileInfo fi = (FileInfo)file.clone();
		fi.setRecepients(new ArrayList());
		fi.setCode(0);
		fi.setType(MessageInfo.MESSAGE_TYPE_FILE_LINK);
		service.sendMessage(fi, session);
	}
	
	public void sendRead(SessionInfo session)
	{
		service.sendRead(session);
	}
	
	public void clearMissedCallsIndication()
	{
		service.clearMissedCallsIndication();
	}
	
	/**
	 * Reads the session id on the calling thread, so session must be non-null. The send itself
	 * runs on a new thread, and its exceptions are only printed.
	 */
	public void sendTypingIndication(SessionInfo session, final boolean typing)
	{
		final String sessionid = session.getSessionId();
		new Thread() {
			public void run() {
				try {
					service.sendTypingIndication(sessionid, typing);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}				
			}
		}.start();
	}

    public void updateMessage(SessionInfo session, MessageInfo message)
		throws Exception
	{
    	service.updateMessage(session, message);
	}
	
    public void deleteMessage(SessionInfo session, MessageInfo message)
		throws Exception
	{
    	service.deleteMessage(session, message);
	}
	
    public void deleteMessages(SessionInfo session)
		throws Exception
	{
    	service.deleteMessages(session);
	}

    public void removeMessages(SessionInfo session, List<MessageInfo> messages)
		throws Exception
	{
    	service.removeMessages(session, messages);
	}

    public void markMessages(SessionInfo session, List<MessageInfo> messages, int mark)
		throws Exception
	{
    	service.markMessages(session, messages, mark);
	}
	
    public void removeCallHistory(String callId)
		throws Exception
	{
    	service.removeCallHistory(callId);
	}

    public Map getMessageStatus(String messageId) 
    	throws Exception
    {
    	return service.getMessageStatus(messageId);
    }
    
	public SessionInfo createSession(Collection<ContactInfo> participants, String subject) 
		throws Exception
	{
		return service.createSession(participants, subject);
	}

	public SessionInfo createSession(Collection<ContactInfo> participants, String subject, int type) 
		throws Exception
	{
		return service.createSession(participants, subject, type);
	}

	public SessionInfo createPublic(String name, Collection<ContactInfo> members, String topic, File avatar) 
		throws Exception
	{
		return service.createPublic(name, members, topic, avatar);
	}

	public List<SessionInfo> getPublicSessions() 
		throws Exception
	{
		return service.getPublicSessions();
	}

	public List<ContactInfo> getPublicMembers(SessionInfo session) 
		throws Exception
	{
		return service.getPublicMembers(session);
	}

	public void setSessionProperty(SessionInfo session, String name, Object value)
		throws Exception
	{
		service.setSessionProperty(session, name, value);
	}
	
	/**
	 * Has three outcomes. A session that is null or has no id is replaced by
	 * getSession(participants), and action and notice are not consulted on that path. A session
	 * with client status and action 0 or 1 becomes a new type 1 session built from the old and
	 * added parties, with no duplicate check; for example, parties A and B plus C give
	 * createSession([A, B, C], null, 1). Otherwise the update is sent for the given session. The
	 * returned session can differ from the one passed in, so callers should use the result.
	 */
	public SessionInfo updateSession(SessionInfo session, int action, Collection<ContactInfo> participants, boolean notice)
		throws Exception
	{
		if(session == null || session.getSessionId() == null) {
			session = getSession(participants);
		}
		else if(session.getStatus() == SessionInfo.SESSION_STATUS_CLIENT && (action == 0 || action == 1)) {
			// build a new group session from the current and the added parties
			List newParts = new Vector();
			Collection oldParts = session.getParties();
			for(Iterator pit = oldParts.iterator(); pit.hasNext(); ) {
				newParts.add(pit.next());
			}
			for(Iterator pit = participants.iterator(); pit.hasNext(); ) {
				newParts.add(pit.next());
			}
			session = createSession(newParts, null, 1);
		}
		else {
			service.sendSessionUpdate(session, action, participants, notice);
		}
		return session;
	}
	
	/**
	 * Close and delete both call closeSession and differ only in the final flag: false here, true
	 * in deleteSession.
	 */
	public void closeSession(SessionInfo session)
		throws Exception
	{
		service.closeSession(session, false);
	}
	
	public void deleteSession(SessionInfo session)
		throws Exception
	{
		service.closeSession(session, true);
	}
	
	public void openSession(SessionInfo session)
		throws Exception
	{
		service.openSession(session);
	}
	
	
	public void makePushCall(SessionInfo session)
	{
		service.makePushCall(session);
	}
	
    /**
     * Responds to an incoming push by forcing init; if a sign-in is already running, init returns
     * 3 without a new attempt. Exceptions are logged rather than thrown.
     */
    public void incomingPushCall(Map data)
    {
        try {
            init(true);
        }
        catch(Exception ex) {
            service.toLog(ex);
        }
    }


    /**
     * answerCall, holdCall, resumeCall, setActiveLine and the LineInfo form of joinToConference
     * pass only the line name, so line must be non-null.
     */
    public void answerCall(LineInfo line, boolean video)
	{
		service.answerCall(line.getName(), video);
	}

	public void answerCall(String line, boolean video)
	{
		service.answerCall(line, video);
	}

	public void dropCall(LineInfo line)
	{
		service.dropCall(line);
	}

	public void dropCall(LineInfo line, String reason)
	{
		service.dropCall(line, reason);
	}
	
	public void makeCall(String phone)
	{
		service.makeCall(phone);
	}
	
    public void makeVideoCall(String phone)
	{
		service.makeVideoCall(phone);
	}
    
	/**
	 * The line-based call forms share one manager method and differ only in the final video flag.
	 */
	public void makeCall(String phone, String line)
	{
		service.makeCall(phone, line, false);
	}

    public void makeVideoCall(String phone, String line)
	{
		service.makeCall(phone, line, true);
	}
	
	public void makeCall(ContactInfo contact)
	{
		service.makeCall(contact, false);
	}

	public void makeVideoCall(ContactInfo contact)
	{
		service.makeCall(contact, true);
	}

	public void transferCall(LineInfo line1, LineInfo line2)
	{
		service.transferCall(line1.getName(), line2.getName());
	}
	
	public void transferCall(String phone, String line)
	{
		service.transferCall(phone, line);
	}
	
    public void transferCall(String phone, LineInfo line)
	{
		service.transferCall(phone, line);
	}
	
	public void transferCall(LineInfo line)
	{
		service.transferCall(line);
	}
	
	public void holdCall(LineInfo line)
	{
		service.holdCall(line.getName());
	}

    public void holdCall()
	{
		service.holdCall();
	}

	public void resumeCall(LineInfo line)
	{
		service.resumeCall(line.getName());
	}
	
	public void resumeCall()
	{
		service.resumeCall();
	}

    public void makeCall(SessionInfo session, boolean isVideo)
    {
    	service.makeCall(session, isVideo);
    }
    
	public void joinToConference(LineInfo line)
	{
		service.joinToConference(line.getName());
	}
	
	/**
	 * Unlike the other overloads, dials a conference id through callToConference.
	 */
	public void joinToConference(String conferenceId)
	{
		service.callToConference(conferenceId);
	}

	public void joinToConference(ContactInfo contact)
	{
		service.joinToConference(contact);
	}
	
	public void dropFromConference(ContactInfo contact) 
		throws Exception
	{
		service.dropFromConference(contact);
	}
	
	public boolean isConferenceOwner() 
	{
		return service.isConferenceOwner();
	}
	
	/**
	 * Each check needs both the contact's permission and the owner's capability, so getOwner must
	 * return an object.
	 */
	public boolean canPickup(ContactInfo contact) 
	{
		return contact.callPickupAllowed() && service.getOwner().canCallPickup();
	}

	public boolean canBargein(ContactInfo contact) 
	{
		return contact.callBargeinAllowed() && service.getOwner().canCallBargein();
	}

	public boolean canMonitor(ContactInfo contact) 
	{
		return contact.callMonitorAllowed() && service.getOwner().canCallMonitor();
	}

	/**
	 * Pickup, barge-in and monitoring exist only on PbxServiceManager; with any other manager,
	 * these calls do nothing and report nothing.
	 */
	public void callPickup(ContactInfo contact) 
	{
		if(service instanceof PbxServiceManager) 
			((PbxServiceManager)service).callPickup(contact);
	}

	public void callBargein(ContactInfo contact) 
	{
		if(service instanceof PbxServiceManager) 
			((PbxServiceManager)service).callBargein(contact);
	}

    public void callMonitor(ContactInfo contact)
    {
        if (service instanceof PbxServiceManager)
            ((PbxServiceManager) service).callMonitor(contact);
    }

    public void setActiveLine(LineInfo line)
	{
		service.setActiveLine(line.getName());
	}

	public void sendDigit(char action)
	{
		service.processActionKey(action);
	}

	public void setAudioSessionState(boolean active) 
	{
		service.setAudioSessionState(active);
	}
	
	public void setAudioPlaybackChannel(String channel) 
		throws Exception
	{
		service.setAudioPlaybackChannel(channel);
	}

	public String getAudioPlaybackChannel() 
	{
		return service.getAudioPlaybackChannel();
	}

    public void setAudioPagingChannel(String channel) 
        throws Exception
    {
        service.setAudioPagingChannel(channel);
    }

    public String getAudioPagingChannel() 
    {
        return service.getAudioPagingChannel();
    }

    public void setAudioCaptureChannel(String channel)
		throws Exception
	{
		service.setAudioCaptureChannel(channel);
	}
	
	public String getAudioCaptureChannel() 
	{
		return service.getAudioCaptureChannel();
	}

	public boolean playFile(File f, int dur, int vol, String chan) 
		throws Exception
	{
		return service.playFile(f, dur, vol, chan);
	}
	
	/**
	 * callWaiting plays the named tone with false, while playTone passes true.
	 */
	public void callWaiting()
	{
		service.playTone("Call Waiting", false);
	}

	public void playTone(String tone)
	{
		service.playTone(tone, true);
	}
	
	public void stopPlay(String tone)
	{
		service.stopPlay(tone);
	}
	
	public void stopPlayRing()
	{
		service.stopPlayRing();
	}
	
	public void startRecord(OutputStream out)
	{
		service.startRecord(out);
	}
	
	public void stopRecord()
	{
		service.stopRecord();
	}

	public void startVideo()
	{
		service.startVideo();
	}
	
	public void stopVideo()
	{
		service.stopVideo();
	}
	
	public boolean isCapturing() 
	{
		return service.isCapturing();
	}

	public void setCapturing(boolean val) 
	{
		service.setCapturing(val);
	}
	
	public void setVideoMode(int val)
	{
		service.setVideoMode(val);
	}

	public int getVideoMode()
	{
		return service.getVideoMode();
	}
	
    public void setMute(boolean mute)
    {
    	service.setMute(mute);
    }

    public boolean getMute()
    {
        return service.getMute();
    }

    public void setVAD(boolean vad)
    {
    	service.setVAD(vad);
    }

    public void setPlaybackLevel(float level)
	{
		service.setPlaybackLevel(level);
	}

	public float getPlaybackLevel()
	{
		return service.getPlaybackLevel();
	}

	public float getRingLevel()
	{
		return service.getRingLevel();
	}

	public void setRingLevel(float val)
	{
		service.setRingLevel(val);
	}

    public void setRecordLevel(float level)
    {
    	service.setRecordLevel(level);
    }

	public float getRecordLevel()
	{
		return service.getRecordLevel();
	}

    public void setDisplayChannel(DisplayPane dp)
    {
    	service.setDisplayChannel(dp);
    }

    public void setLocalView(DisplayPane dp)
    {
    	service.setLocalView(dp);
    }

	public List getCameraFormats(String res) 
	{
		return service.getCameraFormats(res);
	}
	
	public String getCaptureFormat() 
	{
		return service.getCaptureFormat();
	}
	
	public String setCaptureChannel(String type, boolean adjust) 
		throws Exception
	{
		return service.setCaptureChannel(type, adjust);
	}
	
	public void setCaptureChannel(String type, String codec, String video) 
		throws Exception
	{
		service.setCaptureChannel(type, codec, video);
	}
	
	public List getFiles(String type, String[] exts) 
		throws Exception
    {
		return service.getFiles(type, exts);
	}
    
    public List<SessionInfo> getCalls(String lineid)
    {
        return service.getCalls(lineid);
    }
    
	public List<SessionInfo> getExternalSessions(int count, String type)
	{
		return service.getExternalSessions(count, type);
	}
	
	/**
	 * Keeps only the part after the last "/", so "a/b/rec1" becomes "rec1", and looks for that
	 * file in audio_dir. If the local file is missing or empty, a load of "records/" plus the name
	 * is scheduled on the shared timer 3000 ms later, with the listener attached to the FileInfo.
	 * If the file exists, it is marked loaded and transferEnded runs at once on the caller's
	 * thread, so the listener is called synchronously only in the local case.
	 */
	public void getRecord(String name, FileTransferListener listener)
	{
		int k = name.lastIndexOf("/");
		if(k != -1) 
			name = name.substring(k+1);
		final File f = new File(audio_dir, name);
		FileInfo fi = new FileInfo();
		final String resource = "records/"+name;
		if(!f.exists() || f.length() <= 0) {
			fi.setFileName(resource);
			fi.addTransfrerListener(listener);
			final FileInfo finfo = fi;
			// load the record from the server after a short delay
			TimerTask fileTask = new TimerTask() {
				public void run() {
					service.loadFile(resource, f, finfo);
				}
			};
			Utils.getTimer().schedule(fileTask, 3000);
		}
		else {
			fi.setFile(f);
			fi.setLoaded();
			listener.transferEnded(fi);
		}
	}
	
	/**
	 * Names the FileInfo after a CloudFile's resource name or the local file name, and hands f to
	 * the manager together with it.
	 */
	public void loadFile(File f, FileTransferListener listener)
	{
		FileInfo fi = new FileInfo();
		fi.setFileName(f instanceof CloudFile ? ((CloudFile)f).getResourceName() : f.getName());
		fi.addTransfrerListener(listener);
		service.loadFile(f, fi);
	}
	
	/**
	 * Builds the target path from the directory that getFileDir chooses for the file's kind plus
	 * its file name.
	 */
	public void loadFile(FileInfo fi)
	{
		service.loadFile(new File(getFileDir(fi), fi.getFilename()), fi);
	}
	
	/**
	 * Removes a CloudFile from the server first; if that throws, the local file is kept. The
	 * result of File.delete is ignored, so a missing local file gives no error.
	 */
	public void deleteFile(File f)
		throws Exception
	{
		if(f instanceof CloudFile) 
			service.deleteFile(((CloudFile)f).getResourceName());
		f.delete();
	}
	
	/**
	 * Follows the same steps for the file held by the FileInfo, which must not be null.
	 */
	public void deleteFile(FileInfo fi)
		throws Exception
	{
		File f = fi.getFile();
		if(f instanceof CloudFile) 
			service.deleteFile(((CloudFile)f).getResourceName());
		f.delete();
	}
	
	public File getFile(FileInfo fi) 
		throws Exception
	{
		return service.getFile(fi);
	}
	
	public void setAvatar(ContactInfo contact, File avatar)
		throws Exception
	{
		service.setAvatar(contact, avatar);
	}
	
	public void setAvatar(SessionInfo session, File avatar)
		throws Exception
	{
		service.setAvatar(session, avatar);
	}
	
	public File getAvatar(ContactInfo contact)
	{
		return service.getAvatar(contact);
	}
	
	public File getAvatar(SessionInfo session)
	{
		return service.getAvatar(session);
	}
	
	public void loadAvatar(ContactInfo contact)
	{
		service.loadAvatar(contact, true);
	}
	
	public void loadAvatar(SessionInfo session)
		throws Exception
	{
		service.loadAvatar(session);
	}
	
	public void deleteAvatar()
		throws Exception
	{
		service.deleteAvatar();
	}
	
	public void deleteFiles()
		throws Exception
	{
		service.deleteFiles();
	}
	
    public SessionInfo getSessionInfo(String sessionId)
    {
    	return service.getSessionInfo(sessionId);
    }
    
    public SessionInfo getSessionInfoByMessageId(String messageId)
    {
    	return service.getSessionInfoByMessageId(messageId);
    }
    
    public MessageInfo getMessageInfo(String msgId)
    {
    	return service.getMessageInfo(msgId);
    }

    /**
     * The manager's method takes the message id first, so the arguments are swapped here.
     */
    public MessageInfo getMessageInfo(String sessionId, String msgId)
    {
    	return service.getMessageInfo(msgId, sessionId);
    }

    public void removeMessageInfo(String messageId)
    {
    	service.removeMessageInfo(messageId);
    }

    public SessionInfo getPostSession(Map post) 
    {
    	return service.getPostSession(post);
    }

    public SessionInfo getSession(ContactInfo contact, Activity activity)
    {
    	return service.getSession(contact, activity);
    }
	
    public List<MessageInfo> getMessageQueue(String contactId)
    {
    	return service.getMessageQueue(contactId);
    }

    public SessionInfo getChatRequest(MessageInfo mi)
		throws Exception
	{
    	return service.getChatRequest(mi);
	}
	
    public SessionInfo acceptChatRequest(MessageInfo mi) 
    	throws Exception
    {
    	return service.acceptChatRequest(mi);
    }

    public SessionInfo getActivitySession(MessageInfo mi)
		throws Exception
	{
    	return service.getActivitySession(mi);
	}
	
    public void transferSession(SessionInfo session, ContactInfo here)
		throws Exception
	{
    	service.transferSession(session, here);
	}
	
    /**
     * Builds the EmailInfo with the signature first and two null fields, then adds cc and bcc
     * through setCopies before handing it to sendMail.
     */
    public SessionInfo sendMail(SessionInfo session, String to, String cc, String bcc, String subj, String body, String replyTo, String signature, List<File> files, FileTransferListener listener)
		throws Exception
	{
    	EmailInfo email = new EmailInfo(signature, null, null, to, subj, body, replyTo, files);
    	email.setCopies(cc, bcc);
    	return service.sendMail(session, email);
	}
	
    public String startSelectorConference(String selectorId, boolean joinNow)
    {
    	return service.startSelectorConference(selectorId, joinNow);
    }

    public void conferenceAddParty(String conferenceId, String phone)
	    throws Exception
	{
    	service.conferenceAddParty(conferenceId, phone);
	}
	
    public void conferenceDropParty(String conferenceId, String partyId)
	    throws Exception
	{
    	service.conferenceDropParty(conferenceId, partyId);
	}
	
    public void conferenceSetSpeaker(String conferenceId, String partyId)
	    throws Exception
	{
    	service.conferenceSetSpeaker(conferenceId, partyId);
	}
	
    public void conferenceAddSpeaker(String conferenceId, String partyId)
	    throws Exception
	{
    	service.conferenceAddSpeaker(conferenceId, partyId);
	}
	
    public void conferenceRemoveSpeaker(String conferenceId, String partyId)
	    throws Exception
	{
    	service.conferenceRemoveSpeaker(conferenceId, partyId);
	}
	
    public void conferenceClose(String conferenceId)
	    throws Exception
	{
    	service.conferenceClose(conferenceId);
	}
	
    public void conferenceSetOptions(Map info)
        throws Exception
	{
        service.conferenceSetOptions(info);
	}

    public void addConferenceSpeaker(String conferenceId, String number) 
	{
    	service.addConferenceSpeaker(conferenceId, number);
    }
    
    public void removeConferenceSpeaker(String conferenceId, String number) 
	{
    	service.removeConferenceSpeaker(conferenceId, number);
    }
    
    public void setConferenceMainSpeaker(String conferenceId, String number) 
	{
    	service.setConferenceMainSpeaker(conferenceId, number);
    }
    
    public void setConferenceSpeakersMode(int mode, String conferenceId) 
	{
    	service.setConferenceSpeakersMode(mode, conferenceId);
    }
    
    public void setConferencePromptMode(int mode, String conferenceId) 
    {
    	service.setConferencePromptMode(mode, conferenceId);
    }
    
    public void setConferenceLayoutMode(int mode, String conferenceId) 
    {
    	service.setConferenceLayoutMode(mode, conferenceId);
    }
    
    public void setConferenceViewMode(int mode, String conferenceId) 
    {
    	service.setConferenceViewMode(mode, conferenceId);
    }
    
    public void setConferenceLayout(int layout, String conferenceId) 
    {
    	service.setConferenceLayout(layout, conferenceId);
    }
    
    public int getConferenceControlActions(int mode, int control, String conferenceId) 
    {
    	return service.getConferenceControlActions(mode, control, conferenceId);
    }
    
    public void setConferenceControl(int control, String conferenceId) 
    {
    	service.setConferenceControl(control, conferenceId);
    }
    
    public void setConferenceBitrate(int bitrate, String conferenceId) 
    {
    	service.setConferenceBitrate(bitrate, conferenceId);
    }
    
    public void conferenceUpdateRequest(String conferenceId, String requestId)
        throws Exception
    {
        service.sendConferenceUpdateRequest(conferenceId, requestId);
    }
    
    public void sendLineControl(String lineType, String action) 
    {
    	service.processActionCommand(lineType, action);
    }

	public List getTrunks(String domain) 
	{
		return service.getTrunks(domain);
	}
	

	/**
	 * Passes uri as the line argument of makeCall(phone, line), which places a call without video.
	 */
	public void makeSIPCall(String callee, String uri) 
	{
		makeCall(callee, uri);
	}
	
	public String getDefaultSIPTrunk() 
	{
		return service.getDefaultSIPTrunk();
	}
	
	public void setDefaultSIPTrunk(String trunk) 
	{
		service.setDefaultSIPTrunk(trunk);
	}
	
	public List<String> getSIPTrunks()
	{
		return service.getSIPTrunks();
	}
	
	public List<Map> getSIPAccounts()
		throws Exception
	{
		return service.getSIPAccounts();
	}
	
	public Map setSIPAccount(Map props)
		throws Exception
	{
		return service.setSIPAccount(props);
	}
	
	public void setSIPAccountState(String id, int state)
		throws Exception
	{
		service.setSIPAccountState(id, state);
	}
	
	public void deleteSIPAccount(String id) 
		throws Exception
	{
		service.deleteSIPAccount(id);
	}
	
	
	public List getSIPTrunksForSMS() 
	{
		return service.getSIPTrunksForSMS();
	}
	
	public Map getSIPCredentials(boolean isReg)
		throws Exception
	{
		return service.getSIPCredentials(isReg);
	}
	
	public List getEmailChannels() 
	{
		return service.getEmailChannels();
	}
	
	public String setEmailChannel(Map props) 
		throws Exception
	{
		return service.setEmailChannel(props);
	}
	
	public void deleteEmailChannel(String channelId) 
		throws Exception
	{
		service.deleteEmailChannel(channelId);
	}
	
	public void setEmailSignature(String name, String signature) 
	{
		service.setEmailSignature(name, signature);
	}
	
	public String getEmailSignature(String name) 
	{
		return service.getEmailSignature(name);
	}
	
	/**
	 * Saves on a new thread and returns at once; failures are only logged.
	 */
	public void saveMessage(final MessageInfo message, final SessionInfo session) 
	{
		new Thread() {
			public void run() {
				try {
					service.saveMessage(message, session);
				} 
				catch (Exception e) {
					service.toLog("saveMessage - "+e);
				}				
			}
		}.start();
	}
	
	public SessionInfo sendMail(SessionInfo session, EmailInfo email) 
		throws Exception
	{
		return service.sendMail(session, email);
	}
	
	/**
	 * Runs on a new thread. Nothing here catches exceptions, so one ends that thread and goes to
	 * its uncaught-exception handler.
	 */
	public void mailRead(final EmailInfo message, final SessionInfo session)
	{
		new Thread() {
			public void run() {
				service.mailRead(message, session);
			}
		}.start();
	}
	
	public void adRead(MessageInfo message, SessionInfo session) 
		throws Exception
	{
		service.adRead(message, session);
	}
	
	public void markSpam(MessageInfo message) 
		throws Exception
	{
		service.markSpam(message);
	}

	public List<MessageInfo> getArcMessages(String contactId) 
    {
    	return service.getArcMessages(contactId);
    }
    
    public List<SessionInfo> getChannelSessions(String providerId)
    {
    	return service.getChannelSessions(providerId);
    }
    
	public SessionInfo sendSMS(String number, String text, String provider) 
	{
		return service.sendSMS(number, text, provider);
	}

	public void sendSMS(SessionInfo session, String number, String text, String provider) 
	{
		service.sendSMS(session, number, text, provider);
	}
    
	/**
	 * Adds the method name under the "method" key, creating a map when none is given. A map passed
	 * by the caller is changed in place. For example, getBillingInfo(BILLING_BALANCE, null) sends
	 * a map holding only method = "AccountBalance".
	 */
	public Object getBillingInfo(String method, Map params) 
		throws Exception
	{
		if(params == null) 
			params = new HashMap();
		params.put("method", method);
		return service.getBillingInfo(params);
	}
	
    public void sendDeviceInfo(Map params) 
    	throws Exception
    {
    	service.sendDeviceInfo(params);
    }
    
    public Object getCustomInfo(Map params) 
    	throws Exception
    {
    	return service.getCustomInfo(params);
    }
    
    public void sendCustomInfo(Map params) 
    	throws Exception
    {
    	service.sendCustomInfo(params);
    }
    
    /**
     * Logs failures rather than throwing them, unlike most setters here.
     */
    public void setLocation(double latitude, double longitude) 
    {
        try {
            service.setLocation(latitude, longitude);
        }
        catch(Exception ex) {
            service.toLog("setLocation "+ex);
        }
    }
    
    /**
     * The parameter named service hides the field, hence this.service. The manager receives the
     * service name first and the token second, the reverse of this method's order.
     */
    public void setDeviceToken(String token, String service, int env) 
    	throws Exception
    {
        this.service.setDeviceToken(service, token, env);
    }
    
    public List<ContactInfo> findNearbyUsers(double latitude, double longitude, int radius, int count, int offset) 
    	throws Exception
    {
    	return service.findNearbyUsers(latitude, longitude, radius, count, offset);
    }

    public List<ContactInfo> getChannels(int count, int offset) 
	throws Exception
	{
		return service.getChannels(count, offset);
	}
	
    public List getComments(String key) 
        throws Exception
    {
        return service.getComments(key);
    }
    
    public Map getNewMessagesCount() 
    {
    	return service.getNewMessagesCount();
    }
    
    public int getTotalNewMessagesCount() 
    {
    	return service.getTotalNewMessagesCount();
    }
    
    protected String getTerminalInfo() 
    {
    	return terminalInfo;
    }
    
    /**
     * Fills terminalId from Utils.getTerminalId on first use and keeps it, so later direct reads
     * in deleteDevice, setState and getProductTitle see that value.
     */
    public String getTerminalId() 
    {
    	if(terminalId == null) 
    		terminalId = Utils.getTerminalId();
    	return terminalId;
    }
    
    public String getCountryCode() 
    {
    	return countryCode;
    }


	public String getConsentLink(ContactInfo contact, String locale) 
	{
		return service.getConsentLink(contact, locale);
	}


	public void uploadCustomerConsent(ContactInfo contact, int duration, File signature) 
		throws Exception
	{
		service.uploadCustomerConsent(contact, duration, signature);
	}


	public File downloadCustomerConsent(ContactInfo contact) 
		throws Exception
	{
		return service.downloadCustomerConsent(contact);
	}


	public PhoneDevice getPhoneDevice() 
	{
		return service.getDevice();
	}


	public Collection<ContactInfo> importContacts(String type) 
			throws Exception 
	{
		return service.importContacts(type);
	}

	public ContactInfo mergeContacts(ContactInfo contact_1, ContactInfo contact_2) 
			throws Exception 
			{
				return service.mergeContacts(contact_1, contact_2);
			}
	
	public List<String> checkUpdates(File dir) 
		throws Exception
	{
		return service.checkUpdates(dir);
	}
	
	

	public void loadUpdates(List<String> exes, File dir, String key)
	{
		service.loadUpdates(exes, dir, key);	
	}
	
	public Object loadObject(String name) 
		throws Exception 
	{
		return service.loadObject(name);
	}
	
	public void saveObject(String name, Object obj) throws Exception
	{
		service.saveObject(name, obj);
	}
	public void setMessage(Map message) 
	{
		service.setMessage(message);
	}


	public List getProviders() 
	{
		return service.getProviders();
	}


	public Map getOffer(String code) 
		throws Exception 
	{
		return service.getOffer(code);
	}


	public Map getPhoneNumber(String region, String country, String code) 
			throws Exception 
	{
		return service.getPhoneNumber(region, country, code);
	}


	public Map connectPhoneNumber(String phoneNumber, String providerId, String privateKey, String code) 
			throws Exception 
			{
				return service.connectPhoneNumber(phoneNumber, providerId, privateKey, code);
			}


	public Map getPhoneNumberBalance(String providerId, String privateKey) 
			throws Exception 
	{
		return service.getPhoneNumberBalance(providerId, privateKey);
	}


	public Iterator getSessionInfos() 
	{
		return service.getSessionInfos();
	}


	public Iterator getContactInfos() 
	{
		return service.getContactInfos();
	}
	
	/**
	 * Public, unlike the other notifications, but it forwards to the listener in the same way and
	 * drops the event when none is set.
	 */
	public void dataLoaded(int type)
	{
		if(uiClient != null) 
			uiClient.dataLoaded(type);
	}
	
	/**
	 * Performs the same lookup as getContact(String), through the manager.
	 */
	public ContactInfo findContactByUserId(String uid)
	{
		return service.findContactByUserId(uid);
	}
	
	/**
	 * Delegates clearing to the manager; this object's directories, listener, terminal data and
	 * signingIn flag are left as they are.
	 */
	public void clear() 
	{
		service.clear();
	}
}
