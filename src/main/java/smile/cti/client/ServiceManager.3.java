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
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;
import smile.util.ResourceStore;

public abstract class ServiceManager {

	public static final String NAME_AVATAR;

	private Map<String, SessionInfo> sessions;

	protected FileLoader fileLoader;
	private Map<String, ContactInfo> numbers;

	protected ClientConnector client;
	protected ServerConnector server;

	private Map serviceProperties;
	private boolean online;

	private Map localProperties; // device local properties

	private File homedir;
	private ContactInfo myInfo;
	private String userlogin;

	private long deltaTime;
	private long lastSavedTime;
	private long lastSavedTimeBak;
	private TimerTask saveTask;

	/**
	 * Stores connection settings and persists them at once. Removing "signout" clears the flag
	 * that onExit sets. The password hash is keyed by the current userlogin field. A hashing
	 * failure is printed and everything else is still saved.
	 */
	public void saveCredentials(String server, String login, char password[], String proxy, boolean saveOnDisk) {
		localProperties.put("server", server);
		localProperties.put("proxy", proxy);
		localProperties.put("login", login);
		localProperties.put("savepass", saveOnDisk);
		localProperties.remove("signout");

		Map map = (Map) localProperties.get("passwords");
		if (map == null) {
			map = new HashMap();
			localProperties.put("passwords", map);
		}
		try {
			map.put(userlogin, hash(new String(password)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveProperties();
	}

	/**
	 * The map entry must be removed before userlogin is nulled, because userlogin is the key.
	 */
	private void removeCredentials() {
		localProperties.remove("login");
		localProperties.remove("password");
		Map map = (Map) localProperties.get("passwords");
		if (map != null) {
			map.remove(userlogin);
		}
		userlogin = null;
		saveProperties();
	}

	public SessionInfo getSessionInfo(String id) {
		return sessions.get(id);
	}

	/**
	 * Uses the cached session when the contact carries a known session id. Otherwise it loads a
	 * group session for permanent contacts or a plain session for others, caches it and tells the
	 * client. On failure the stack trace is printed and null is returned.
	 */
	public SessionInfo getSession(ContactGroup contact) {
		String id = contact.getSessionId();
		SessionInfo session = (id != null) ? sessions.get(id) : null;
		if (session == null) {
			try {
				session = createSession((contact.isPermanent()) ? loadGroupSession(contact.getId()) : loadSession(contact
						.getId()));
				// Cached under the id reported by the loaded session, which can differ from the
				// contact's own session id.
				sessions.put(session.getSessionId(), session);

				client.sessionCreated(session);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return session;
	}

	/**
	 * A null id not found in the map throws inside the try, so it is printed and null is returned
	 * instead of propagating.
	 */
	protected SessionInfo getSession(String id) {
		SessionInfo session = sessions.get(id);
		if (session == null) {
			try {
				if (id == null) {
					throw new NullPointerException();
				}
				session = createSession(loadSession(id));
				// Cached under the requested id, not the id held by the session.
				sessions.put(id, session);

				client.sessionCreated(session);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return session;
	}

	/**
	 * Resolves a number or id to a session. If the owner profile is not loaded yet, this waits up
	 * to 1.5 s on this object's monitor, so a notify on this object ends the wait early. An
	 * interrupt just ends the wait.
	 */
	protected SessionInfo getSessionByPhoneNumber(String number) {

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
		// After the 7-character "CHANNEL" prefix the rest is the key, so "CHANNEL42" looks up
		// "42". The session built here is returned without being stored in sessions.
		if (number.startsWith("CHANNEL")) {
			number = number.substring(7);
			contact = (ContactInfo) numbers.get(number);
			if (contact != null) {
				try {
					// The clone keeps setStatus(10) below from changing the entry cached in
					// numbers. If cloning fails, the shared entry itself is changed.
					contact = (ContactInfo) contact.clone();
				} catch (Exception ex) {
				}
			} else {
				contact = findContact(number);
			}
			contact.setStatus(10);

			session = new SessionInfo();
			session.addParty(contact);
			return session;
		}

		// Values longer than 20 characters are looked up as session ids, then as dialog ids, after
		// one leading "P" is dropped.
		if (number.length() > 20) {
			if (number.startsWith("P")) {
				number = number.substring(1);
			}
			session = (SessionInfo) sessions.get(number);
			if (session == null) {
				session = findSessionByDialogId(number);
			}
		}

		if (session == null) {
			contact = (ContactInfo) findContactByPhoneNumber(number);

			toLog("findContactByPhoneNumber " + number + " contact=" + contact + " valid=" + contact.isValid() + " global="
					+ contact.isGlobal());
			// Only non-global contacts are refreshed from the server. A failed refresh is logged
			// and the local contact is kept.
			if (!contact.isGlobal()) {
				try {
					contact = getContactInfo(contact);
				} catch (Exception ex) {
					toLog("getSessionByPhoneNumber: " + ex);
				}
			}
			session = findSession(contact);
			if (session == null) {
				// A contact whose state is -1 gets a session with status -3, otherwise 0.
				int status = (contact.getState() != -1) ? 0 : -3;
				List group = new ArrayList();
				group.add(contact);

				try {
					// If the server cannot create the session, a local one with the same party and
					// status is built instead. That one is not added to sessions.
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

	/**
	 * Cached sessions are searched first. Otherwise the server is asked and the result is cached
	 * under its session id. Returns null when the server call fails.
	 */
	protected SessionInfo findSessionByDialogId(String dialogId) {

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

	/**
	 * Scans every message of every session and returns the first match. Messages with a null id
	 * never match.
	 */
	protected SessionInfo getSessionInfoByMessageId(String id) {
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
		return getMessageInfo(id, (SessionInfo) sessions.get(sessionId));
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

	/**
	 * Removes the message only from the first session that holds it, then stops.
	 */
	protected void removeMessageInfo(String id) {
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

	/**
	 * The first session for which equalsContacts accepts the group wins.
	 */
	protected SessionInfo findSession(Collection<ContactInfo> group) {
		for (Iterator it = sessionsIterator(); it.hasNext();) {

			SessionInfo session = (SessionInfo) it.next();
			if (session.equalsContacts(group)) {
				return session;
			}
		}
		return null;
	}

	/**
	 * Skips sessions with a positive status other than 6. Only sessions with exactly one party
	 * equal to the contact match.
	 */
	protected SessionInfo findSession(ContactInfo contact) {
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
		File file = fi.getFile();
		return fileLoader.putFile(file.getName(), file, fi);
	}

	public int putFile(String name, File file) throws Exception {
		return fileLoader.putFile(name, file, null);
	}

	public int putFile(String name, File file, FileInfo fi) throws Exception {
		return fileLoader.putFile(name, file, fi);
	}

	/**
	 * The owner's own image is stored under NAME_AVATAR, other contacts under their global id.
	 */
	public int putContactImage(ContactInfo contact) throws Exception {
		String id = (contact.equals(myInfo)) ? NAME_AVATAR : contact.getGlobalId();
		File file = getAvatar(contact);
		int statusUpgrade = putFile(id, file);
		return statusUpgrade;
	}

	public void deleteAvatar() throws Exception {
		String id = getUserId() + "-$AVATAR$";

		deleteFile(id);
	}

	public void deleteFile(String id) throws Exception {
		Map map = new HashMap();
		map.put("id", id);
		server.sendIndication("deleteFile", map);
	}

	public void deleteFiles() throws Exception {
		server.sendIndication("deleteFiles", new HashMap());
	}

	public void setOwnerProperties(Map map) throws Exception {
		myInfo.setProperty("features", map);
		sendIndication("setProfile", myInfo.getProperties());
	}

	public Map getOwnerProperties() {
		return myInfo.getPropertiesMap("features");
	}

	/**
	 * A null number falls back to the owner's own number.
	 */
	public void setAssistentPhone(String number) throws Exception {
		Map map = new HashMap();
		if (number == null) {
			number = myInfo.getNumber();
		}
		map.put("followme", number);
		sendIndication("setProfile", map);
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

	/**
	 * Users, phones and channels go through makeCall(number, video). Other contacts use the
	 * separate video or voice call methods.
	 */
	protected void makeCall(ContactInfo contact, boolean video) {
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
		makeCall("wss:P" + session.getSessionId(), false);
	}

	public void setActiveLine(String lineName) {
		server.setActiveLine(lineName);
	}

	public void processActionCommand(String command, String lineName) {
		server.processMenuCommand(command, lineName);
	}

	public boolean processActionKey(char key) {
		return server.processKey(key);
	}

	public void showLineActionMenu(String lineName, int x, int y) {
		server.lineActionMenu(lineName, x, y);
	}

	// BASIC CONFERENCE

	public void callToConference(String number) {
		server.callToConference(getTrunkNumber(number, null));
	}

	/**
	 * Contacts with status 4 or more are called by their number. Others are called by their
	 * primary phone number mapped through getTrunkNumber.
	 */
	public void joinToConference(ContactInfo contact) {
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
		return serviceProperties.get(key);
	}

	// CLIENT AND SERVICE PROPERTIES

	public void setDeviceProperties() throws Exception {
		server.setDeviceProperties(localProperties);
	}

	public Map getProperties() {
		return localProperties;
	}

	/**
	 * "showavatar" is read from the owner's settings and defaults to true when absent. Every other
	 * key comes from local properties.
	 */
	public Object getProperty(String key) {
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
	 * when u is true.
	 */
	public void setProperty(String key, Object value, boolean u) throws Exception {
		localProperties.put(key, value);
		checkPropertyAction(key, value);
		if (key.equals("showstatus")) {
			// true sends state 1, false sends state 4.
			sendStateIndication((((Boolean) value).booleanValue()) ? 1 : 4, "",
					(String) localProperties.get("termid"));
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
			if (value.equals(Boolean.FALSE)) {
				removeContacts();
			}
		} else if (key.equals("showavatar")) {
			setUserProperty(key, value);
		} else if (key.equals("localcopy")) {
			if (Boolean.FALSE.equals(value)) {
				deleteCache();
			} else {
				// Saving all messages runs on its own thread, so this call returns without waiting
				// for it.
				new Thread() {
					public void run() {
						saveAllMessages();
					}
				}.start();
			}
		}
		if (u) {
			saveProperties();
		}
	}

	/**
	 * Changes the setting locally and sends the whole settings map. If sending fails, the previous
	 * value is put back and the exception is rethrown. A key that was absent is restored as null
	 * rather than removed.
	 */
	private void setUserProperty(String key, Object value) throws Exception {
		Map settings = myInfo.getSettings();
		Object val = settings.get(key);
		settings.put(key, value);
		Map map = new HashMap();
		map.put("settings", settings);
		try {
			sendIndication("setUserInfo", map);
		} catch (Exception ex) {
			settings.put(key, val);
			throw ex;
		}
	}

	/**
	 * These side effects also run from loadProperties, once for each stored key.
	 */
	private void checkPropertyAction(String key, Object value) throws Exception {
		if (key.equals("Autoanswer")) {
			setAllowAutoanswer();
		} else if ((key.equals("Autoanswer On")) || (key.equals("Autoanswer Off"))) {
			setTimerTask(key, value);
			setAllowAutoanswer();
		} else if (key.equals("terminalType")) {
			server.setAutoanswerMode(((Integer) value).intValue());
		}
	}

	/**
	 * Nothing moves when documents and files share one directory. When sharing is turned off, each
	 * document is renamed into the files directory under the same name.
	 */
	private void setShareDocs(boolean share) {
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

	/**
	 * setWritable(true, true) limits write permission to the owner. Failures are only logged.
	 */
	public void saveProperties() {
		File file = new File(homedir, "properties.ser");
		try {
			saveObject(file, localProperties);
			file.setWritable(true, true);
		} catch (Exception ex) {
			toLog("saveProperties - " + ex.getLocalizedMessage());
		}
	}

	/**
	 * Actions are replayed before timestamp and delta are read. If either entry is missing, the
	 * unboxing throws and is logged, but the replayed actions stay applied. If the file cannot be
	 * read, localProperties keeps its earlier value.
	 */
	public void loadProperties() {
		try {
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

	/**
	 * Temp files are always cleared, and the cache too when localcopy is false. Without
	 * unregister, or before a profile exists, this only calls unregister(false) and returns.
	 * Otherwise signout is saved to disk before the server is told.
	 */
	public void onExit(boolean unregister) {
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
		if ((!unregister) || (myInfo == null)) {
			server.unregister(false);
			return;
		}
		localProperties.put("signout", Boolean.valueOf(true));
		saveProperties();

		if (online) {
			if (saveTask != null) {
				saveTask.cancel();
			}
			// The previous timestamp is kept in lastSavedTimeBak before server time becomes the
			// new last-saved time.
			lastSavedTimeBak = lastSavedTime;
			lastSavedTime = getServerTime();
			server.unregister(unregister);
			fileLoader.setUsername(null);
		}
		// Runs whether or not the client was online.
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

	/**
	 * A reload keeps the previous image file and trunks. On failure myInfo is left as it was,
	 * which can be null.
	 */
	public ContactInfo getUserInfo(boolean reload) {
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

	/**
	 * The host is the "server" value stored by saveCredentials.
	 */
	public String getConsentLink(ContactInfo contact, String profileId) {
		return "https://" + localProperties.get("server") + "/public/consent.html?basis=2&profileid=" + profileId
				+ "&customerid=" + contact.getUserID() + "&userid=" + getUserId();
	}

	public void uploadCustomerConsent(ContactInfo contact, int basis, File file) throws Exception {
		Map map = new HashMap();
		map.put("customerid", contact.getUserID());
		map.put("basis", basis);
		map.put("file", file);
		fileLoader.postFile("setCustomerConsent", map);
		getContactInfo(contact);
	}

	public File downloadCustomerConsent(ContactInfo contact) throws Exception {
		String path = "consent?customerid=" + contact.getUserID();
		File file = File.createTempFile("aaa", "xxx");
		Map map = new HashMap();
		fileLoader.getFile(path, file, null, map);
		String fileName = (String) map.get("filename");
		// No filename from the server means null is returned and the downloaded temp file is left
		// in place.
		if (fileName == null) {
			return null;
		}
		// keep only the last path element of the name sent by the server
		File target = new File(file.getParent(), new File(fileName).getName());
		file.renameTo(target);
		return target;
	}
}
