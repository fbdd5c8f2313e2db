package smile.cti.client;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import smile.util.ConnectionInfo;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager {

	public static final SimpleDateFormat DAYTIME_FORMAT;

	private boolean localstored;

	private ContactInfo myInfo;

	private Map<String, ContactInfo> numbers;

	private Map<String, ContactInfo> contacts;

	private Map<String, SessionInfo> sessions;

	protected ServerConnector server;

	protected ClientConnector client;

	private File filedir;

	private Map localProperties;

	protected FileLoader fileLoader;

	private Map timerTasks;

	class MyTimerTask extends TimerTask {
		private String key;

		MyTimerTask(String key) {
			this.key = key;
		}

		public void run() {
			if (key.equals("Autoanswer On")) {
				Boolean b = (Boolean) localProperties.get("Autoanswer");
				// A missing "Autoanswer" property counts as enabled. It is read at run time, so
				// turning it off also suppresses scheduled "On" runs. "Off" always applies.
				if (b == null ? true : b.booleanValue()) {
					server.setAutoanswerMode(1);
				}
			} else if (key.equals("Autoanswer Off")) {
				server.setAutoanswerMode(0);
			}
		}
	}

	// Autoanswer is on only between the "Autoanswer On" and "Autoanswer Off" times (the range may wrap past midnight)
	private void setAllowAutoanswer() {
		Boolean b = (Boolean) localProperties.get("Autoanswer");
		boolean flag = b == null ? true : b.booleanValue();
		if (flag) {
			Object obj1 = localProperties.get("Autoanswer On");
			Object obj2 = localProperties.get("Autoanswer Off");
			if (obj1 instanceof String) {
				String s2 = DAYTIME_FORMAT.format(new Date());
				String s3 = (String)obj1;
				// "Autoanswer Off" must hold the same type as "Autoanswer On". A missing Off value
				// fails in the compare below.
				String s4 = (String)obj2;
				// When Off sorts after On the window lies within one day, so now must fall
				// strictly between them. Otherwise it wraps midnight, so now only needs to be
				// after On or before Off. Both ends are exclusive, so at exactly the On time
				// autoanswer is off. The strings are compared as text, so this only orders times
				// correctly while DAYTIME_FORMAT yields fixed-width text.
				flag = s4.compareTo(s3) > 0 ? s2.compareTo(s3) > 0 && s2.compareTo(s4) < 0 : s2.compareTo(s3) > 0 || s2.compareTo(s4) < 0;
			} else if (obj1 instanceof Number) {
				try {
					// Formatting and re-parsing now keeps only the time-of-day fields, so l1 is on
					// the same scale as the stored numeric On and Off values.
					long l1 = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
					long l2 = ((Number)obj1).longValue();
					long l3 = ((Number)obj2).longValue();
					flag = l3 > l2 ? l1 > l2 && l1 < l3 :  l1 > l2 || l1 < l3;
				} catch (ParseException ex) {
					throw new IllegalArgumentException(ex.getLocalizedMessage());
				}
			}
		}
		server.setAutoanswerMode(flag ? 1 : 0);
	}

	protected void setAllowAutoanswer(boolean flag) {
		server.setAutoanswerMode(flag ? 1 : 0);
	}

	// Schedules a daily task at the given time of day, replacing any previous task for the key
	private void setTimerTask(String key, Object obj) {
		// A cancelled TimerTask cannot be scheduled again, so any earlier task is cancelled and a
		// new instance is always built. A null obj only cancels.
		TimerTask timertask = (TimerTask)timerTasks.remove(key);
		if (timertask != null) {
			timertask.cancel();
		}
		if (obj != null) {
			try {
				timertask = new MyTimerTask(key);
				long l1 = obj instanceof Number ? ((Number)obj).longValue() : DAYTIME_FORMAT.parse((String)obj).getTime();
				long l2 = l1 - DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
				// If the time has already passed today, the first run moves to tomorrow. For
				// example, a target one hour earlier than now gives -1h + 24h = 23h.
				if (l2 < 0) {
					l2 += 24 * 3600 * 1000L;
				}
				Utils.getTimer().schedule(timertask, l2, 24 * 3600 * 1000L);
				timerTasks.put(key, timertask);
			} catch (ParseException ex) {
				// A value that fails to parse is dropped from localProperties, and the old task
				// for the key is already cancelled, so nothing stays scheduled for it.
				localProperties.remove(key);
				throw new IllegalArgumentException(ex.getLocalizedMessage());
			}
		}
	}

	public Object getBillingInfo(Map map) throws Exception {
		return this.sendCustomCommand("billingExtension", map);
	}

	public void sendDeviceInfo(Map map) throws Exception {
		this.sendIndication("deviceInfo", map);
	}
	
	public void sendCustomInfo(Map map) throws Exception {
		this.sendIndication("customExtension", map);
	}

	public Object getCustomInfo(Map map) throws Exception {
		return this.sendCustomCommand("customExtension", map);
	}

	private Object sendCustomCommand(String s1, Map map) throws Exception {
		return sendCommand(s1, map);
	}

	protected Map getProfile(Map map) throws Exception {
		return (Map)sendCommand("getProfile", map);
	}

	protected void initContacts(List list) {
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			ContactInfo contactinfo = new ContactInfo((Map)iterator.next());
			addContactInfo(contactinfo, false);
		}
	}

	public List<ContactInfo> findContacts(String s1, int skip, int limit) throws Exception {
		List<ContactInfo> list = new Vector<ContactInfo>();
		Map map = new HashMap();
		map.put("user", s1);
		// A skip of -1 and a limit of 0 or less leave those keys out of the request.
		if (skip != -1) map.put("skip", skip);
		if (limit > 0) map.put("limit", limit);

		List list1 = (List)sendCommand("findContact", map);
		for (int i = 0; i < list1.size(); i++) {
			ContactInfo contactinfo = new ContactInfo((Map)list1.get(i));
			// A contact already held in numbers is updated in place and returned instead of the
			// new object. A status of -1 is raised to 0 so it shows as found.
			ContactInfo contactinfo1 = numbers.get(contactinfo.getUserID());
			if (contactinfo1 != null) {
				contactinfo1.updateProperties(contactinfo.getProperties());
				if (contactinfo1.getStatus() == -1) {
					contactinfo1.setStatus(0);
				}
			} else {
				contactinfo1 = contactinfo;
				contactinfo1.setStatus(0);
			}
			list.add(contactinfo1);
			// The avatar is loaded unless showavatar is explicitly FALSE. A missing setting loads
			// it.
			if (!Boolean.FALSE.equals(contactinfo1.getSettings().get("showavatar"))) {
				loadAvatar(contactinfo1);
			}
		}
		return list;
	}

	public ContactInfo getContact(String s1, String s2) throws Exception {
		Map map = new HashMap();
		map.put("id", s1);
		map.put("owner", s2);
		map.put("country", client.getCountryCode());
		Map map1 = (Map)sendCommand("getContact", map);
		ContactInfo contactinfo = new ContactInfo(map1);
		contactinfo = addContactInfo(contactinfo, true);
		return contactinfo;
	}

	public void sendContact(ContactInfo contactinfo, SessionInfo sessioninfo, int code) throws Exception {
		String contactId = contactinfo.getGlobalId();
		// A contact without a global id is created on the server first. createContact also
		// registers it locally under its local id.
		if (contactId == null) {
			contactId = createContact(contactinfo);
		}
		MessageInfo msginfo = new MessageInfo();
		msginfo.setContent(contactinfo.toString() + " <" + contactId + ">", 10);
		if (code > 0) {
			msginfo.setCode(code);
		}
		sendMessage(msginfo, sessioninfo);
	}

	public void changePassword(String oldpass, String newpass) throws Exception {
		Map map = new HashMap();
		map.put("password", newpass);
		map.put("oldpass", oldpass);
		sendCommand("setUserPassword", map);

		// The server password change goes first, so if it throws, no local credentials change. The
		// stored connection password is updated only when the auth name differs from the terminal
		// id.
		ConnectionInfo connectioninfo = server.getConnectionInfo();
		if (!connectioninfo.getAuthName().equals(client.getTerminalId())) {
			connectioninfo.setPassword(newpass);
		}
		fileLoader.setPassword(newpass);

		// The keystore is re-saved under the new password.
		File file = new File(filedir, ".k");
		saveKeystore(file, newpass.toCharArray());
	}

	public void addUserContact(Map map) throws Exception {
		Map map1 = (Map)sendCommand("addUserContact", map);
		// A non-zero code throws with the server message. The reply must contain an Integer
		// "code".
		int code = ((Integer)map1.get("code")).intValue();
		if (code != 0) {
			throw new Exception((String)map1.get("message"));
		}
	}

	public void updateUserContact(Map map) throws Exception {
		sendIndication("updateUserContact", map);
	}

	public void removeUserContact(Map map) throws Exception {
		sendIndication("removeUserContact", map);
	}

	public void updatePersonalInfo(Map map) throws Exception {
		// The avatar file is taken out of the map so it is not sent as user info. If nothing else
		// remains, no setUserInfo is sent, but objects are still saved.
		File file = (File)map.remove("file");
		toLog("setUserInfo " + map);
		if (!map.isEmpty()) {
			sendIndication("setUserInfo", map);
			myInfo.updateUserDetails(map);
		}
		if (file != null) {
			putFile("$AVATAR$", file);
			setAvatar(myInfo, file);
		}
		saveObjects();
	}

	public void setUserProperties(Map map) throws Exception {
		sendIndication("setUserProperties", map);
	}

	public List<Map> getDevices() throws Exception {
		List<Map> list = new Vector<Map>();
		List list1 = (List<Map>) sendCommand("getDevices", new HashMap());
		for (int i = 0; i < list1.size(); i++) {
			list.add((Map)list1.get(i));
		}
		return list;
	}

	public Map getUserInfo(String userid) throws Exception {
		Map map = new HashMap();
		map.put("userid", userid);
		return (Map)sendCommand("getUserInfo", map);
	}

	public ContactInfo getContactInfo(ContactInfo contactinfo) throws Exception {
		Map map = new HashMap();
		String globalid = contactinfo.getGlobalId();
		// Lookup order is the global id, then the user id, and only then name, details and hash.
		// setHash runs before getHash is read.
		if (globalid != null && globalid.length() > 0) {
			map.put("id", globalid);
		} else {
			String s2 = contactinfo.getUserID();
			if (s2 != null && s2.length() > 0) {
				map.put("userid", s2);
			} else {
				contactinfo.setHash();
				String s3 = contactinfo.getName();
				if (s3 != null && s3.length() > 0) {
					map.put("name", s3);
				}
				map.put("extid", contactinfo.getLocalId());
				map.put("usinfo", contactinfo.getCustomDetailsMap());
				map.put("country", client.getCountryCode());
				map.put("status", contactinfo.getStatus());
				map.put("hash", contactinfo.getHash());
			}
		}
		Map map1 = (Map)sendCommand("getContact", map);
		// An empty reply means the server knows no such contact, and the argument is returned
		// unchanged.
		if (map1.isEmpty()) {
			return contactinfo;
		} else {
			ContactInfo contactinfo1 = new ContactInfo(map1);
			// The local id is carried over before registering. addContactInfo may return a
			// different instance, and callers must use the returned one.
			contactinfo1.setLocalId(contactinfo.getLocalId());
			contactinfo1.update(contactinfo);
			contactinfo1 = addContactInfo(contactinfo1, true);
			return contactinfo1;
		}
	}

	public void updateContactStatus(ContactInfo contactinfo, int status) throws Exception {
		Map map = new HashMap();
		map.put("id", contactinfo.getGlobalId());
		map.put("userid", contactinfo.getUserID());
		map.put("name", contactinfo.getName());
		map.put("status", status);
		sendIndication("updateContact", map);
		contactinfo.setStatus(status);
		saveObjects();
	}

	public List<ContactInfo> findContacts(Map map) throws Exception {
		List<ContactInfo> list = new Vector<ContactInfo>();
		List list1 = (List) sendCommand("findContacts", map);
		for (int i = 0; i < list1.size(); i++) {
			Map map2 = (Map) list1.get(i);
			ContactInfo contactinfo = findContactByUserId((String) map2.get("userid"));
			if (contactinfo != null) {
				contactinfo.updateProperties(map2);
			} else {
				contactinfo = new ContactInfo(map2);
			}
			list.add(contactinfo);
		}
		return list;
	}

	public List<ContactInfo> findContactsByTag(String s1) {
		List<String> list = new Vector<String>();
		// Tags are split on '#' and blanks are dropped, so "#a # #b" gives [a, b]. No tags returns
		// an empty list without a server call.
		String as[] = s1.split("#");
		for (int i = 0; i < as.length; i++) {
			String s2 = as[i].trim();
			if (s2.length() > 0) {
				list.add(s2);
			}
		}
		if (list.isEmpty()) {
			return new ArrayList<ContactInfo>();
		}

		try {
			Map map = new HashMap();
			map.put("tags", list);
			return findContacts(map);
		} catch (Exception ex) {
			ResourceStore.error("findContactsByTag " + s1, ex);

			// If the server search fails, tags are matched against the locally held contacts
			// instead.
			List<ContactInfo> list1 = new ArrayList<ContactInfo>();
			for (Iterator<ContactInfo> iterator = contactsIterator(); iterator.hasNext();) {
				ContactInfo contactinfo = iterator.next();
				if (contactinfo.hasTag(list)) {
					list1.add(contactinfo);
				}
			}
			return list1;
		}
	}

	public ContactInfo mergeContacts(ContactInfo contactinfo, ContactInfo contactinfo1) throws Exception {
		Map map = new HashMap();
		map.put("cid1", contactinfo.getUserID());
		map.put("cid2", contactinfo1.getUserID());
		Map map1 = (Map)sendCommand("mergeContacts", map);
		Object s3 =  map1.get("userid");
		// Returns null when the merged user id is not held in numbers.
		return (ContactInfo)numbers.get(s3);
	}

	public String createContact(ContactInfo contactinfo) throws Exception {
		String s1 = contactinfo.getLocalId();
		if (s1 != null) {
			contacts.put(s1, contactinfo);
		}

		Map map = new HashMap();
		map.put("id", contactinfo.getGlobalId());
		map.put("name", contactinfo.getName());
		map.put("extid", s1);
		map.put("userid", contactinfo.getUserID());
		map.put("usinfo", contactinfo.getCustomDetailsMap());
		map.put("country", client.getCountryCode());
		map.put("hash", contactinfo.setHash());
		map.put("status", contactinfo.getStatus());

		return (String)sendCommand("createContact", map);
	}

	public void updateContact(ContactInfo contactinfo) throws Exception {
		Map map = new HashMap();
		map.put("id", contactinfo.getGlobalId());
		map.put("userid", contactinfo.getUserID());
		map.put("name", contactinfo.getName());
		map.put("hash", contactinfo.setHash());
		map.put("usinfo", contactinfo.getCustomDetailsMap());
		int i = contactinfo.getStatus();
		// Status 3 is the blocked state set by blockContact. Updating a blocked contact clears it
		// the same way unblockContact does.
		if (i == 3) {
			i = contactinfo.isUser() ? 4 : -1;
		}
		map.put("status", i);

		sendIndication("updateContact", map);
		contactinfo.setStatus(i);
	}

	public void deleteContact(ContactInfo contactinfo) throws Exception {
		// The contact is removed locally first. The server is told only if it has a global id.
		removeContactInfo(contactinfo);
		if (contactinfo.getGlobalId() != null) {
			Map map = new HashMap();
			map.put("id", contactinfo.getGlobalId());
			map.put("userid", contactinfo.getUserID());
			sendIndication("deleteContact", map);
		}
	}

	public void blockContact(ContactInfo contactinfo) throws Exception {
		Map map = new HashMap();
		map.put("id", contactinfo.getGlobalId());
		map.put("userid", contactinfo.getUserID());
		map.put("status", 3);
		sendIndication("updateContact", map);
		contactinfo.setStatus(3);
		saveObjects();
	}

	public void unblockContact(ContactInfo contactinfo) throws Exception {
		int i = contactinfo.isUser() ? 4 : -1;
		Map map = new HashMap();
		map.put("id", contactinfo.getGlobalId());
		map.put("userid", contactinfo.getUserID());
		map.put("status", i);
		sendIndication("updateContact", map);
		contactinfo.setStatus(i);
		saveObjects();
	}

	public List<MessageInfo> getMessageQueue(String s1) {
		List<MessageInfo> list = new ArrayList<MessageInfo>();
		for (Iterator<SessionInfo> iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo sessioninfo = iterator.next();
			if (!sessioninfo.isChannel()) {
				continue;
			}
			// A session matches when any space-separated word of its text contains s1. A null or
			// empty s1 matches all.
			if (s1 != null && s1.length() > 0) {
				boolean flag = false;
				String as[] = sessioninfo.toString().split(" ");
				for (int i = 0; i < as.length; i++) {
					if (as[i].contains(s1)) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					continue;
				}
			}
			List<MessageInfo> list2 = sessioninfo.getMessages();
			for (int j = 0; j < list2.size(); j++) {
				MessageInfo msginfo = (MessageInfo)list2.get(j);
				// Only an exact code of 32 counts here, unlike the bitmask test in getMessages.
				if (msginfo.getCode() == 32) {
					msginfo.setSessionId(sessioninfo.getSessionId());
					list.add(msginfo);
				}
			}
		}
		return list;
	}

	public List<MessageInfo> getArcMessages(String s1) {
		return getMessages(128, s1);
	}

	private List<MessageInfo> getMessages(int code, String s1) {
		List<MessageInfo> list = new ArrayList<MessageInfo>();
		for (Iterator<SessionInfo> iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo sessioninfo = iterator.next();
			// Sessions with a status below 1 are skipped.
			if (sessioninfo.getStatus() < 1) {
				continue;
			}
			if (s1 != null && s1.length() > 0) {
				boolean flag = false;
				String as[] = sessioninfo.toString().split(" ");
				for (int i = 0; i < as.length; i++) {
					if (as[i].contains(s1)) {
						flag = true;
						break;
					}
				}
				if (!flag) {
					continue;
				}
			}
			List<MessageInfo> list2 = sessioninfo.getMessages();
			for (int j = 0; j < list2.size(); j++) {
				MessageInfo msginfo = (MessageInfo)list2.get(j);
				// All bits of code must be set, so other flags may also be present. With code 128,
				// a message code of 130 matches and 2 does not.
				if ((msginfo.getCode() & code) == code) {
					msginfo.setSessionId(sessioninfo.getSessionId());
					list.add(msginfo);
				}
			}
		}
		return list;
	}

	protected List<SessionInfo> getChannelSessions(String s1) {
		List<SessionInfo> vector = new ArrayList<SessionInfo>();
		for (Iterator<SessionInfo> iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo sessioninfo = iterator.next();
			if (sessioninfo.isChannel() && (s1 == null || s1.length() == 0 || sessioninfo.toString().contains(s1))) {
				vector.add(sessioninfo);
			}
		}
		try {
			// If sorting fails, the list is returned unsorted.
			Collections.sort((List)vector);
		} catch (Exception ex) {}
		return vector;
	}

	protected List<SessionInfo> getExternalSessions(int callstatus, String s) {
		s = s.toLowerCase();
		List<SessionInfo> vector = new ArrayList<SessionInfo>();
		for (Iterator<SessionInfo> iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo sessioninfo = iterator.next();
			if (sessioninfo.getMessages().isEmpty()) {
				continue;
			}
			String s1 = sessioninfo.toString().toLowerCase();
			int status = sessioninfo.getStatus();
			// Callstatus 0 takes whole sessions with status -4 or -3, and 1 takes only -4. Other
			// -3 sessions contribute a clone holding just their last message for callstatus, so
			// the stored session's message list is untouched.
			if ((callstatus == 0 && (status == -4 || status == -3)) ||
				(callstatus == 1 && status == -4)) {
				// The filter matches the start of the text or the start of any word after a space.
				// s must not be null.
				if (s.length() == 0 || s1.startsWith(s) || s1.contains(" " + s)) {
					vector.add(sessioninfo);
				}
			} else if (status == -3) {
				if (s.length() == 0 || s1.startsWith(s) || s1.contains(" " + s)) {
					MessageInfo msginfo = sessioninfo.getLastMessage(callstatus);
					if (msginfo != null) {
						try {
							SessionInfo sessioninfo1 = (SessionInfo) sessioninfo.clone();
							List<MessageInfo> vector1 = new ArrayList<MessageInfo>();
							vector1.add(msginfo);
							sessioninfo1.setMessages(vector1);
							vector.add(sessioninfo1);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
		try {
			Collections.sort((List)vector);
		} catch (Exception ex) {}
		return vector;
	}

	protected List<SessionInfo> getCalls(String s) {
		s = s.toLowerCase();
		List<SessionInfo> vector = new ArrayList<SessionInfo>();
		for (Iterator<SessionInfo> iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo sessioninfo = iterator.next();
			if (sessioninfo.getMessages().isEmpty()) {
				continue;
			}
			String s1 = sessioninfo.toString().toLowerCase();
			// Only one-to-one, non-group sessions are listed, each reduced to a clone holding its
			// last call. The number is matched against the lowered filter as it is.
			if (!sessioninfo.isGroup() && sessioninfo.getParties().size() == 1) {
				MessageInfo msginfo1 = sessioninfo.getLastCall();
				if (msginfo1 == null) {
					continue;
				}
				String num = msginfo1.getCallPartyNumber();
				if (s.length() == 0 || s1.startsWith(s) || s1.contains(" " + s) || (num != null && num.contains(s))) {
					try {
						SessionInfo sessioninfo1 = (SessionInfo) sessioninfo.clone();
						List<MessageInfo> vector1 = new ArrayList<MessageInfo>();
						vector1.add(msginfo1);
						sessioninfo1.setMessages(vector1);
						vector.add(sessioninfo1);
					} catch (Exception ex) {
						toLog(ex);
					}
				}
			}
		}
		try {
			Collections.sort((List)vector);
		} catch (Exception ex) {}
		return vector;
	}

	protected void initSessions(List list) throws Exception {
		// Each party is swapped for the instance held in numbers, so sessions and the contact map
		// share one object per user. Each session is then registered as that contact's listener.
		for (Iterator iterator = sessionsIterator(); iterator.hasNext();) {
			SessionInfo sessioninfo = (SessionInfo)iterator.next();
			List<ContactInfo> list1 = sessioninfo.getParties();
			for (int i = 0; i < list1.size(); i++) {
				ContactInfo contactinfo = (ContactInfo)list1.get(i);
				ContactInfo contactinfo2 = (ContactInfo)numbers.get(contactinfo.getUserID());
				if (contactinfo2 != null) {
					list1.set(i, contactinfo2);
					contactinfo = contactinfo2;
				}
				contactinfo.addListener(sessioninfo);
			}
		}

		for (int j = 0; j < list.size(); j++) {
			Map map = (Map)list.get(j);
			SessionInfo sessioninfo1 = createSession(map);
			Map map1 = (Map)map.get("top");
			if (map1 != null) {
				MessageInfo msginfo = getMessageInfo(map1, sessioninfo1);
				sessioninfo1.addMessage(msginfo);
			}
			// A server session replaces any local session with the same id.
			sessions.put(sessioninfo1.getSessionId(), sessioninfo1);
		}
	}

	public List getFiles(String userid, String fnames[]) throws Exception {
		Boolean b = (Boolean) localProperties.get("sharedocs");
		File file = b != null && b.booleanValue() ? client.getDocumentsDir() : client.getFilesDir();

		Map map = new HashMap();
		// A null userid asks for files of all users as "*".
		map.put("userid", userid == null ? "*" : userid);
		if (fnames != null) {
			map.put("filters", fnames);
		}
		List<Map> list = (List<Map>) sendCommand("getFiles", map);

		Vector<CloudFile> vector = new Vector<CloudFile>();
		for (int i = 0; i < list.size(); i++) {
			Map map1 = (Map)list.get(i);
			String s1 = (String)map1.get("id");
			String s3 = (String)map1.get("owner");
			CloudFile cloudfile = new CloudFile(file, s1, s3, getUserId().equals(s3));
			cloudfile.setSize(((Number)map1.get("size")).longValue());
			// "time" must arrive as a Long, since any other Number type fails this cast.
			cloudfile.setTimestamp((Long)map1.get("time"));
			vector.add(cloudfile);
		}
		return vector;
	}

	private int loadMessages(SessionInfo session, long since, long till, int limit) {
		Map map = new HashMap();
		if (session != null) {
			map.put("sessionid", session.getSessionId());
			if (session.isGroup() || session.isPublic()) {
				map.put("groupid", session.getDialogId());
			}
		}
		map.put("since", since);
		// A till of 0 or less sends no upper bound.
		if (till > 0) {
			map.put("till", till);
		}
		map.put("limit", limit);
		toLog(session + " loadMessages: since=" + since + " limit=" + limit);
		try {
			List<Map> list = getMessages(map);
			if (!list.isEmpty()) {
				if (session != null) {
					List<MessageInfo> list1 = new Vector<MessageInfo>();
					for (int i = 0; i < list.size(); i++) {
						Map map1 = (Map)list.get(i);
						list1.add(getMessageInfo(map1, session));
					}
					list1 = session.addMessages(list1);
					// Messages of sessions with status -6 are added but not saved.
					if (session.getStatus() != -6) {
						saveSessionMessages(session, list1);
					}
					toLog(session + " loadMessages: since=" + since + " limit=" + limit + " new=" + list.size() + " loaded=" + list1.size() + " total=" + session.getMessages().size());
					return list1.size();
				} else {
					// Without a session, messages are handled globally and 0 is returned, as it is
					// on an empty reply or a failure.
					processMessages(list, false);
				}
			}
		} catch (Exception ex) {
			if (session != null) session.messageNotLoaded();
			toLog(session + " loadMessages - " + ex.getMessage());
		}
		return 0;
	}

	public List<Map> getMessages(Map map) throws Exception {
		return (List<Map>) sendCommand("getMessages", map);
	}

	public List<MessageInfo> getMessages(SessionInfo sessioninfo) {
		List<MessageInfo> list = sessioninfo.getMessages();
		// Older messages load on a background thread, so the returned list does not yet include
		// them.
		if (!localstored && sessioninfo.needMore()) {
			loadPreviousMessages(sessioninfo, 0);
		}
		return list;
	}

	public void loadPreviousMessages(final SessionInfo session, final long till) {
		// A session without an id is never loaded. Each call starts a new thread.
		if (session.getSessionId() == null) return;
		(new Thread() {
			public void run() {
				loadMessages(session, till);
			}
		}).start();
	}

	public void sendReminder(SessionInfo sessioninfo, String s1, long l) {
		MessageInfo msginfo = new MessageInfo();
		msginfo.setContent(s1, 22);
		// Lifetime is in seconds from now, so a time 90000 ms ahead gives 90. A past time gives a
		// negative value.
		msginfo.setLifetime((l - System.currentTimeMillis()) / 1000);
		sendMessage(msginfo, sessioninfo);
	}

	public SessionInfo sendSMS(String number, String s1, String s2) {
		ContactInfo contactinfo = findContactByPhoneNumber(number);
		SessionInfo sessioninfo = findSession(contactinfo);
		// findContactByPhoneNumber must not return null here, since isValid is called on the
		// result.
		toLog("sendSMS findContactByPhoneNumber " + number + " contact=" + contactinfo + " valid=" + contactinfo.isValid() + " session=" + sessioninfo);

		if (sessioninfo == null) {
			sessioninfo = new SessionInfo();
			List<ContactInfo> list = new ArrayList<ContactInfo>();
			list.add(contactinfo);
			sessioninfo.setParties(list);
		}
		sendSMS(sessioninfo, number, s1, s2);
		return sessioninfo;
	}

}
