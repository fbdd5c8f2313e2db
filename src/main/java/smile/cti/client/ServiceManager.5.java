package smile.cti.client;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import org.json.smile.JSONObject;
import smile.util.Utils;

public abstract class ServiceManager {

	private TimerTask unsentTask;
	private ContactInfo myInfo;
	private Map<String, ContactInfo> contacts;
	private Map<String, SessionInfo> sessions;

	protected ClientConnector client;

	private boolean online;

	private Map localProperties;

	public void sendSMS(SessionInfo session, String phone_number, String content, String type) {
		MessageInfo message = new MessageInfo();
		Map m = new HashMap();
		m.put("number", Utils.normalizePhoneNumber(phone_number));
		m.put("text", content);
		if (type != null) {
			List<Map> trunks = (List)myInfo.getProperty("trunks");
			// The trunk whose name matches the type sets "trunkid". With several matches the last
			// one wins, and with none no trunk is sent.
			for (int i=0; i<trunks.size(); i++) {
				Map trunk = trunks.get(i);
				if (type.equals(trunk.get("name"))) {
					m.put("trunkid", trunk.get("oid"));
				}
			}
		}
		message.setContent(new JSONObject(m).toString(), 20);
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
		// Named by the current time in ms in the cache dir. The file is written before sending so
		// the upload step finds it.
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
		if (dialog == null) {
			// With no dialog the message must be an EmailInfo, since the session is looked up by
			// its recipient.
			dialog = getSession((EmailInfo)message);
		}
		// Status -2 keeps the message stored locally only. The retry loop sends only status -1
		// messages, so it never sends this one.
		message.setStatus(-2);
		message.setTime(getServerTime());
		message.setLifetime(-1L);
		message.setSenderId(getUserId());
		message.setId(Utils.generateGUID(getServerTime()));
		dialog.addMessage(message);
		toLog("saveMessage "+message+" time="+message.getTime()+" sid="+dialog.getSessionId()+" status="+dialog.getStatus());
		saveSessionMessage(dialog, message);
	}
	
	/**
	 * Stamps and stores the message in the dialog before any network call, so it shows at once
	 * with status -1 (pending). The same status marks it for checkUnsentMessages if the send fails
	 * or the client is offline.
	 */
	protected void sendMessage(final MessageInfo message,
			final SessionInfo dialog) {
		message.setStatus(-1);
		message.setTime(getServerTime());
		message.setSenderId(getUserId());
		message.setId(Utils.generateGUID(getServerTime()));
		// Type-22 messages keep their own lifetime; all others take the dialog's.
		if (message.getType() != 22)
					message.setLifetime(dialog.getMessageLifetime());
		dialog.addMessage(message);
		if (online) {
			new Thread() {
				public void run() {
					try {
						sendMessage_(message, dialog);
					} catch (Exception e) {
						toLog("sendMessage - "+e);
						String errorMessage = e.getMessage();
						// These two errors mean the session is gone on the server. The message is
						// dropped and the dialog set to status 4 instead of being retried. Any
						// other error schedules a retry in 5 s.
						if ("InvalidSession".equals(errorMessage) || "ChatClosed".equals(errorMessage)) {
							dialog.removeMessage(message.getId());
							dialog.setStatus(4);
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
	
	/**
	 * Throws on failure, leaving the message at status -1 for the retry loop. It is moved to
	 * status 0 only after the indication is sent, and status -2 (saved-only) is left unchanged.
	 */
	private void sendMessage_(MessageInfo message,
			SessionInfo dialog) throws Exception {
		if (dialog.getSessionId() == null) {
			// A dialog without a session id is first registered on the server. The returned
			// session may be a different, already known object.
			dialog = getSessionInfo(dialog);
		}
		Map m = message.getMap();
		m.put("sessionid", dialog.getSessionId());
		
		// A dialog still at status -1 sends its party ids as "dest" along with the message.
		if (dialog.getStatus() == -1) {
			List<String> dests = new ArrayList();
			List<ContactInfo> parties = dialog.getParties();
			for (int i=0; i<parties.size(); i++) {
				dests.add(parties.get(i).getUserID());
			}
			m.put("dest", dests);
		}

		if (message instanceof FileInfo && message.getType() != 7) {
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
			File content = file.getFile();
			// The encrypted copy lives in the cache dir under the original name with a leading
			// "@". The original is deleted only when it also lives in the cache dir, so files
			// picked from elsewhere are kept.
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
		if (message.getStatus() == -1) {
			message.setStatus(0);
		}
		toLog("sendMessage "+message);
	}
	
	private void setUnsentTask(long timeout) {
		// Only one retry task is pending at a time. Further requests while one is scheduled are
		// dropped, not queued.
		if (unsentTask == null) {
			unsentTask = new TimerTask() {
				public void run() {
					// The work runs on its own thread so network calls never hold up the shared
					// timer thread.
					new Thread() {
						public void run() {
							// Cleared before the check runs, so checkUnsentMessages can schedule
							// the next retry through setUnsentTask.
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
		if (!online)
			return;
		boolean keepTask = false;
		Iterator iter = sessionsIterator();
		while (iter.hasNext()) {
			SessionInfo dialog = (SessionInfo)iter.next();
			List<MessageInfo> list = dialog.getMessages();
			// Walks the list from the newest message back to the oldest, so a removeMessage call
			// after a fatal error cannot shift the indexes still to be visited.
			for (int i=list.size()-1; i>=0; i--) {
				MessageInfo message = list.get(i);
				if (message.getStatus() == -1)
					try {
						sendMessage_(message, dialog);
					} catch (Exception e) {
						toLog("sendMessage: "+e);
						String errorMessage = e.getMessage();
						if ("InvalidSession".equals(errorMessage) || "ChatClosed".equals(errorMessage)) {
							dialog.removeMessage(message.getId());
							dialog.setStatus(4);
						} else {
							keepTask = true;
						}
					}
			}
			// A read report is sent once a dialog has no new messages left. Failures are ignored
			// and retried on a later pass.
			if (dialog.hasRead() && dialog.getNewMessagesCount() == 0) {
				try {
					sendRead(dialog);
				} catch (Exception e) {
				}
			}
		}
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
		params.put("now", System.currentTimeMillis());
		Integer type = (Integer)localProperties.get("terminalType");
		// Terminal type and id are sent only when a terminal type is set locally.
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
		int j = to.indexOf((int)' ');
		if (j == -1)
			j = to.indexOf((int)',');
		if (j == -1)
			j = to.indexOf((int)';');
		if (j != -1)
			to = to.substring(0,j);
		ContactInfo contact = null;
		Iterator iter = contactsIterator();
		while (iter.hasNext()) {
			ContactInfo c = (ContactInfo)iter.next();
			if (c.hasEmail(to)) {
				contact = c;
				break;
			}
		}
		// An unknown address gets an ad-hoc contact holding it as the "Email" detail.
		if (contact == null) {
			contact = new ContactInfo();
			contact.addCustomDetail("Email", to);
		}
		return getSession(contact);
	}
	
	public SessionInfo getSession(ContactInfo contact) {
		SessionInfo session = findSession(contact);
		// A closed session (status 5) is never reused; a fresh, unregistered one takes its place.
		if (session == null || session.getStatus() == 5) {
			session = new SessionInfo();
			session.addParty(contact);
			if (contact.getState() == -1)
				session.setStatus(-3);
		}
		toLog(contact+" getSession="+session+" STATUS="+session.getStatus());
		return session;
	}
	
	public SessionInfo getSession(Collection<ContactInfo> contacts) throws Exception {
		SessionInfo session = findSession(contacts);
		if (session == null) {
			// More than one contact creates a status-1 session.
			if (contacts.size() > 1) {
				session = createSession(contacts, null, 1);
			} else {
				session = createSession(contacts, null);
			}
		}
		return session;
	}

	public SessionInfo createSession(Collection<ContactInfo> contacts, String subject) throws Exception {
		// An empty collection always throws, after printing the stack trace.
		if (contacts.isEmpty()) {
			try {
				throw new Exception();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		int status = 0;
		if (contacts.size() != 1) {
			status = 3;
		} else {
			ContactInfo contact = contacts.iterator().next();
			// A state -1 contact not in the contact map gets a local session with no server call.
			// A known one is created with status -3.
			if (contact.getState() == -1) {
				if (!this.contacts.containsKey(contact.getUserID())) {
					SessionInfo session = new SessionInfo();
					session.addParty(contact);
					return session;
				}
				status = -3;
			}
		}
		return createSession(contacts, subject, status);
	}
	
	/**
	 * Callers must use the returned session. When the server answers with an id that is already
	 * known, the pending messages and listeners are merged into that existing session, and it is
	 * returned in place of the argument.
	 */
	private SessionInfo getSessionInfo(final SessionInfo session) throws Exception {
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
			contact = userId != null ? findContact(userId) : getContactInfo(contact);
			parties.add(contact.getUserID());
		}
		
		int status = session.getStatus();
		// A status-0 session with more than one party is registered as status 3.
		if (parties.size() > 1 && status == 0) {
			status = 3;
		}
		Map params = new HashMap();
		params.put("parties", parties);
		params.put("status", status);
		params.put("myname", myInfo.toString());
		Map m = (Map)sendCommand("createSession", params);
		String sessionId = (String)m.get("id");
		SessionInfo existSession = (SessionInfo)sessions.get(sessionId);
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
		if ((String)m.get("dialogid") != null)
			existSession.setDialogId((String)m.get("dialogid"));
		String description = (String)m.get("description");
		if (description != null)
			existSession.setDescription(description);
		String subject = (String)m.get("subject");
		if (subject != null)
			existSession.setSubject(subject);
		// The client is notified only for sessions not seen before.
		if (newSession)
			client.sessionCreated(session);
		return existSession;
	}
	
	/**
	 * Contacts without a user id are resolved first. Those still unresolved are left out of the
	 * request. If none resolve, a local session without an id is returned and no command is sent.
	 */
	protected SessionInfo createSession(Collection<ContactInfo> contacts, String subject, int status) throws Exception {
		List parties = new Vector();
		Iterator iter = contacts.iterator();
		while (iter.hasNext()) {
			ContactInfo contact = (ContactInfo)iter.next();
			String userId = contact.getUserID();
			if (userId == null) {
				getContactInfo(contact);
				userId = contact.getUserID();
			}
			if (userId != null)
				parties.add(userId);
		}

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
		// Status -1 is omitted so the request carries no status.
		if (status != -1)
			params.put("status", status);
		if (subject != null && subject.length() > 0)
			params.put("name", subject);
		params.put("myname", myInfo.toString());
		Map m = (Map)sendCommand("createSession", params);
		SessionInfo session = createSessionInfo(m, contacts, subject, status);
		client.sessionCreated(session);
		return session;
	}

	protected SessionInfo createPublic(String name, final Collection<ContactInfo> members, String description, File image) throws Exception {
		String iconId = null;
		long t = getServerTime();
		if (image != null) {
			String fileName = Utils.generateGUID(t);
			int status = putFile(fileName, image);
			// The icon id is set only when the upload returned HTTP 200. It has the form
			// userId-fileName, the same naming used for mail files.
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
			// A set, so members given more than once are sent once.
			Collection phones = new HashSet();
			Iterator iter = members.iterator();
			while (iter.hasNext()) {
				ContactInfo c = (ContactInfo)iter.next();
				phones.add(c.getUserID());
			}
			params.put("members", phones);
		}
		Map m = (Map)sendCommand("createPublic", params);
		SessionInfo session = createSessionInfo(m, new ArrayList(), name, 3);
		session.setDialogType(2);
		session.setDescription(description);
		if (iconId != null) {
			setAvatar(session, image);
		}
		client.sessionCreated(session);
		return session;
	}
	
	protected List<SessionInfo> getPublicSessions() throws Exception {
		List<SessionInfo> list = new ArrayList();
		Map params = new HashMap();
		List sessions = (List)sendCommand("getPublicSessions", params);
		for (int i = 0; i < sessions.size(); i++) {
			SessionInfo p = createSession((Map)sessions.get(i));
			list.add(p);
			if (p.getImageId() != null)
				loadAvatar(p);
		}
		return list;
	}
	
	protected void setPublicStatus(SessionInfo session, boolean signed) throws Exception {
		Map m = new HashMap();
		m.put("id", session.getSessionId());
		m.put("signed", signed);
		// The admin flag is sent only when subscribing to a public session the current user
		// administers.
		if (signed && session.isPublic() && session.getAdmins().contains(getUserId())) {
			m.put("admin", true);
		}
		sendIndication("setPublicStatus", m);
		// Subscribed public sessions get status 2, unsubscribed ones status 5.
		session.setStatus(signed ? 2 : 5);
		saveObjects();
	}

	protected void deletePublic(SessionInfo session) throws Exception {
		toLog("deletePublic "+session+" admins="+session.getAdmins()+" userid="+getUserId());
		if (!session.getAdmins().contains(getUserId()))
			throw new Exception("InsuffiencePermissions");
		Map m = new HashMap();
		m.put("dialogid", session.getDialogId());
		sendIndication("deletePublic", m);
		saveObjects();
	}

	protected List<ContactInfo> getPublicMembers(SessionInfo session) throws Exception {
		Map m = new HashMap();
		m.put("dialogid", session.getDialogId());
		List list = (List)sendCommand("getPublicMembers", m);
		List<ContactInfo> phones = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			phones.add(findContact((String)list.get(i)));
		}
		return phones;
	}

	public void setSessionProperty(SessionInfo session, String key, Object value) throws Exception {
		if (key.equals("nodisturb")) {
			if (session.isPublic()) {
				// For a public session "nodisturb" is inverted into the subscription flag:
				// nodisturb true unsubscribes.
				setPublicStatus(session, !(Boolean)value);
			} else {
				updateSessionProperty(session, key, value);
			}
		} else if (key.equals("messageTTL")) {
			Map params = new HashMap();
			params.put("sessionid", session.getSessionId());
			// The server is updated before the local lifetime, so a failed command leaves the
			// session unchanged.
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
		// Rolls the property back when the server update fails, so local state matches what the
		// server holds.
		Object oldValue = session.getProperty(key);
		try {
			session.setProperty(key, value);
			sendSessionUpdate(session, -1, null, false);
		} catch (Exception e) {
			session.setProperty(key, oldValue);
			throw e;
		}
	}
	
	private SessionInfo createSessionInfo(Map m, Collection<ContactInfo> contacts, String subject, int status) {
		String sessionId = (String)m.get("id");
		// The server id may come as "id" or as "sessionid".
		if (sessionId == null)
			sessionId = (String)m.get("sessionid");
		SessionInfo session = new SessionInfo();
		session.setSessionId(sessionId);
		String dialogId = (String)m.get("dialogid");
		if (dialogId != null)
			session.setDialogId(dialogId);
		String description = (String)m.get("description");
		if (description != null)
			session.setDescription(description);
		String subject2 = (String)m.get("subject");
		if (subject2 != null)
			session.setSubject(subject2);
		if (subject != null)
			session.setName(subject);
		session.setStatus(status);
		long t = getServerTime();
		session.setCreated(t);
		session.setLastUpdated(t);

		// Only the given contacts whose ids the server lists become parties. The session is then
		// registered under its id.
		List parties = (List)m.get("parties");
		if (parties != null && !parties.isEmpty()) {
			Iterator iter = contacts.iterator();
			while (iter.hasNext()) {
				ContactInfo contact = (ContactInfo)iter.next();
				if (parties.contains(contact.getUserID())) {
					session.addParty(contact);
				}
			}
		}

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
		if (sendIcon && session.hasAvatar()) {
			int status = putFile(session.getSessionId(), getAvatar(session)); 
			toLog("uploadIcon "+session+" len="+session.getImageFile().length()+" status="+status);
			iconId = getUserId()+"-"+session.getSessionId();
		}
		if (session.getSessionId() == null)
			session = getSessionInfo(session);
		Map params = new HashMap();
		params.put("sessionid", session.getSessionId());
		String name = session.getName();
		if (name != null && name.length() > 0)
			params.put("name", name);
		if (iconId != null)
			params.put("image", iconId);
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
		// Local parties change only after the server accepted the update. Event 0 clears them
		// first. Event 2 removes each requested contact by user id, and any other event adds them.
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
		if (session.getSessionId() == null)
			session = getSessionInfo(session);
		Map params = new HashMap();
		params.put("sessionid", session.getSessionId());
		sendCommand("openSession", params);
		session.setStatus(0);
		saveObjects();
	}

	public void closeSession(SessionInfo session, boolean removeParticipant) throws Exception {
		// A session that never got a server id has nothing to close.
		if (session.getSessionId() == null)
			return;
		// Deleting a public session as a participant is refused while anyone besides the owner is
		// still a member.
		if (removeParticipant && session.getStatus() == 3 && session.isPublic()) {
			List<ContactInfo> myMembers = getPublicMembers(session);
			if (myMembers.size() > 1) {
				throw new Exception("PublicHasSubscribers");
			}
		}
		Map params = new HashMap();
		params.put("sessionid", session.getSessionId());
		params.put("delete", removeParticipant);
		sendIndication("closeSession", params);
		session.setStatus(5);
	}
	
	public MessageInfo getMessage(String messageId, SessionInfo dialog) throws Exception {
		Map m = new HashMap();
		m.put("id", messageId);
		return getMessageInfo((Map)sendCommand("getMessage", m), dialog);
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
		Map m = new HashMap();
		m.put("messageid", messageId);
		List l = (List)sendCommand("getMessageStatus", m);
		Map statuses = new HashMap();
		for (int i=0; i<l.size(); i++) {
			Map mm = (Map)l.get(i);
			String userid = (String)mm.get("userid");
			// The current user is left out, so the map holds only the other participants.
			if (!userid.equals(getUserId()))
				statuses.put(userid, ((Number)mm.get("delivered")).longValue());
		}
		return statuses;
	}
	
	private void sendDeliveryReport(SessionInfo dialog, MessageInfo message) throws Exception {
		// A missing setting means reports are sent. Only an explicit false turns them off.
		Boolean senddeliveryreport = (Boolean)localProperties.get("senddeliveryreport");
		if (senddeliveryreport != null && !senddeliveryreport.booleanValue())
			return;
		Map m = new HashMap();
		m.put("messageid", message.getId());
		m.put("sessionid", dialog.getSessionId());
		sendIndication("messageDelivered", m);
		message.setDeliveryTime(getServerTime());
	}
	
	private void sendDeliveryReport(SessionInfo dialog, List<MessageInfo> messages) throws Exception {
		Boolean senddeliveryreport = (Boolean)localProperties.get("senddeliveryreport");
		if (senddeliveryreport != null && !senddeliveryreport.booleanValue())
			return;
		List<String> messageIds = new ArrayList();
		for (int i=0; i<messages.size(); i++)
			messageIds.add(messages.get(i).getId());
		toLog(dialog+" sendDeliveryReport: messageIds="+messageIds);
		Map m = new HashMap();
		m.put("messageid", messageIds);
		m.put("sessionid", dialog.getSessionId());
		sendIndication("messageDelivered", m);
		for (int i=0; i<messages.size(); i++)
			messages.get(i).setDeliveryTime(getServerTime());
	}
	
	public void sendRead(final SessionInfo session) {
		// setRead returns the messages it newly marked as read. Nothing is sent when there are
		// none and no read report is pending.
		final List<MessageInfo> messages = session.setRead(getServerTime());
		toLog(session+" sendRead messages="+messages);
		if (messages.isEmpty() && !session.hasRead()) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					Map params = new HashMap();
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
		// Holds the sessions lock for the whole walk so the map cannot change while missed calls
		// are cleared.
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

}
