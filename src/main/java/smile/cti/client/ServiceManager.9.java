package smile.cti.client;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import smile.util.ResourceStore;
import smile.util.Utils;

abstract public class ServiceManager {
	private Map<String, ContactInfo> contacts;
	private Map<String, SessionInfo> sessions;
	private Map<String, ContactInfo> numbers;
	private File filedir;
	private ContactInfo myInfo;
	private UploadContactsTask ucTask;
	
	protected ClientConnector client;
	protected ServerConnector server;
	
	class UploadContactsTask extends TimerTask {
		private Collection<ContactInfo> contactList;
		
		public void setContactList(Collection<ContactInfo> c) {
			contactList = c;
		}
		
		@Override
		public void run() {
			Collection<ContactInfo> newContactList = null;
			// Local apply happens only with no active calls, and either while online or when
			// contact export is off. Export needs the server, so offline with export on leaves the
			// list unapplied.
			if (!hasActiveCalls() && (online || !Boolean.TRUE.equals(getProperty("exportContacts")))) {
				newContactList = contactList;
				try {
					setContacts(contactList, true);
				} catch (Exception e) {
					newContactList = null;
					ResourceStore.error("setContacts", e);
				}
			}
			// Cleared before the call below so that uploadContacts schedules a new task instead of
			// only swapping the list on this finished one.
			ucTask = null;
			// A list that was not applied is retried after another 500 ms, but only while online.
			// Once applied, equals() holds and nothing is rescheduled.
			if (online && (!contactList.equals(newContactList))) {
				uploadContacts(contactList);
			}
		}		
	}
	
	private void messageDelivered(Map map) {
		Object id;
		for (Iterator iter = sessionsIterator(); iter.hasNext();) {
			SessionInfo si = (SessionInfo) iter.next();
			id = si.messageDelivered(map);
			if (id instanceof MessageInfo) {
				saveSessionMessage(si, (MessageInfo) id);
				break;
			} else if (id instanceof List) {
				List list = (List) id;
				if (!list.isEmpty()) {
					saveSessionMessages(si, list);
					break;
				}
			}
		}
	}
	
	private void messageUpdated(Map map) {
		Object msgid = map.get("id");
		MessageInfo mi;
		String sid = (String) map.get("sessionid");
		SessionInfo si = sid != null ? (SessionInfo) sessions.get(sid) : null;
		Iterator iter;
		List<MessageInfo> list;
		// A missing or unknown session id means searching every session. The search stops at the
		// first session reporting any change.
		if (si == null) {
			for (iter = sessionsIterator(); iter.hasNext();) {
				si = (SessionInfo) iter.next();
				if (msgid instanceof List) {
					list = si.messageUpdated(map, (List) msgid);
					if (list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							mi = (MessageInfo) list.get(i);
							// Queue listeners hear of messages whose code has bit 32 set or equals
							// exactly 128. The same test recurs in each branch below.
							if (((mi.getCode() & 32) != 0) || (mi.getCode() == 128)) {
								client.messageQueueUpdated(mi);
							}
						}
						saveSessionMessages(si, list);
						break;
					}
				} else {
					mi = si.messageUpdated(map, (String) msgid);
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
			list = si.messageUpdated(map, (List) msgid);
			if (list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					mi = (MessageInfo) list.get(i);
					if (((mi.getCode() & 32) != 0) || (mi.getCode() == 128)) {
						client.messageQueueUpdated(mi);
					}
				}
				saveSessionMessages(si, list);
			}
		} else {
			mi = si.messageUpdated(map, (String) msgid);
			if (mi != null) {
				if (((mi.getCode() & 32) != 0) || (mi.getCode() == 128)) {
					client.messageQueueUpdated(mi);
				}
				saveSessionMessage(si, mi);
			}
		}
	}
	
	private void messageDeleted(Map map) {
		Object msgid = map.get("id");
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
			List l = (List) msgid; 
			List<MessageInfo> list;
			for (Iterator iter = sessionsIterator(); iter.hasNext();) {
				SessionInfo si = (SessionInfo) iter.next();
				list = new ArrayList<MessageInfo>();
				// Walks backwards so that l.remove(i) never shifts ids not yet visited. Found ids
				// leave the list, so later sessions skip them; this empties the list taken from
				// the map.
				for (int i = l.size() - 1; i >= 0; i--) {
					mi = si.removeMessage((String) l.get(i));
					if (mi != null) {
						list.add(mi);
						// Deletion notifies the queue only for bit 32, unlike updates, which also
						// accept code 128.
						l.remove(i);
						if ((mi.getCode() & 32) != 0) {
							client.messageQueueUpdated(mi);
						}
						client.messageDeleted(mi, si);
					}
				}
				removeSessionMessages(si, list);
			}
		} else {
			String ss = (String) map.get("sessionid");
			if (ss != null) {
				SessionInfo si = (SessionInfo) sessions.get(ss);
				si.removeAllMessages();
				new File(filedir, si.getSessionId()).delete();
			} else {
				removeAllMessages();
			}
		}
	}
	
	private void messageTyped(Map map) {
		String from = (String) map.get("userid");				
		String sid = (String) map.get("sessionid");
		SessionInfo info = (SessionInfo) sessions.get(sid);
		if (info != null) {
			Boolean bool = (Boolean) map.get("typing");
			info.messageTyped(from, bool == null ? true : bool.booleanValue());
		}
	}
	
	private void processState(Map map) {
		String contact = (String) map.get("userid");
		String termId = (String) map.get("termid");
		if ((contact != null && contact.equals(getUserId())) ||
			(termId != null && termId.equals(client.getTerminalId()))) {			
			Integer state = (Integer) map.get("state");
			if (state == null) return;
			toLog("processState user=" + contact + " uid=" + getUserId() + " tid=" + 
				  termId + " termid=" + client.getTerminalId() + " map=" + map);
			// The user id matched but the terminal differs, so this is an assistant's state. Any
			// kind other than missing or "user" is ignored.
			if (termId != null && !termId.equals(client.getTerminalId())) {
				client.assistantStateChanged(state.intValue());
			} else {
				String kind = (String) map.get("kind");
				if (kind == null || "user".equals(kind)) {
					if (myInfo != null) myStateChanged(map);
					client.stateChanged(state.intValue());											
				}				
			}
		} else {
			toLog("processState " + map);
			setContactState(map);
		}	
	}	
	
	protected void myStateChanged(Map map) {
		Integer state = (Integer) map.get("state");
		// States above 5 leave myInfo unchanged. processState still passes them to
		// client.stateChanged.
		if (state.intValue() > 5) return;
		String note = (String) map.get("note");
		if (note != null) myInfo.setNote(note);
		myInfo.setState(state);
	}
	
	private SessionInfo createSession(Map map) throws Exception {
		SessionInfo si = new SessionInfo();
		String sessionId = (String) map.get("id");
		si.setSessionId(sessionId);
		si.setDialogId((String) map.get("dialogid"));
		Integer status = (Integer) map.get("status");
		if (status != null) si.setStatus(status.intValue());
		Integer type = (Integer) map.get("type");
		if (type != null) si.setDialogType(type.intValue());
		List parties = (List) map.get("parties");
		if (parties != null && !parties.isEmpty()) {
			ContactInfo ci;
			String user;
			for (int i = 0; i < parties.size(); i++) {
				user = (String) parties.get(i);
				// Own user id is skipped, except as the last of exactly two parties when nothing
				// was added yet. So [me, me] keeps one party, while [bob, me] keeps only bob.
				if (!user.equals(getUserId()) ||
					(si.getParties().isEmpty() && parties.size() == 2 && 
					 i >= parties.size() - 1)) {
					ci = findContactByUserId(user);
					if (ci != null) {
						if (ci.getStatus() == 3) {
							si.setStatus(5);
						}
					} else {
						ci = getContactInfo(new ContactInfo(user));
					}
					si.addParty(ci);
				}
			}
		}
		Object obj = map.get("properties");
		if (obj != null) {
			si.setProperties((Map) obj);
		}
		Number num = (Number) map.get("created");
		if (num != null) si.setCreated(num.longValue());
		String s  = (String) map.get("createdby");
		if (s != null) si.setCreatedBy(s);
		s = (String) map.get("description");
		if (s != null) si.setDescription(s);
		s = (String) map.get("subject");
		if (s != null) si.setSubject(s);
		// "updated" falls back to "created" when absent.
		Long lastUpdated = (Long) map.get("updated");
		if (lastUpdated != null) {
			si.setLastUpdated(lastUpdated);
		} else if (num != null) {
			si.setLastUpdated(num.longValue());
		}		
		s = (String) map.get("name");
		if (s != null && s.length() > 0) {
			si.setName(s);
		}
		List admins = (List) map.get("admins");
		if (admins != null) {
			si.setAdmins(admins);
		}
		Object top = map.get("top");
		if (top != null) {
			si.addMessage(getMessageInfo((Map) top, si));
		}
		Long imgdate = (Long) map.get("imgdate");
		si.setImageTimestamp(imgdate == null ? 0L : imgdate.longValue());
		String imgfile = (String) map.get("imgfile");		
		if (imgfile != null && imgfile.length() > 0) {
			si.setImageId(imgfile);
			loadFile(imgfile, new File(client.getAvatarsDir(), sessionId), si);
		}
		Integer messageTtl = (Integer) map.get("messagettl");
		if (messageTtl != null) si.setMessageLifetime(messageTtl.intValue());
		Integer badges = (Integer) map.get("tm");
		if (badges != null) si.setMessagesCount(badges.intValue());		
		badges = (Integer) map.get("nm");
		if (badges != null) si.setNewMessagesCount(badges.intValue());
		badges = (Integer) map.get("mc");
		if (badges != null) si.setMissesCallsCount(badges.intValue());		
		return si;
	}		
	
	private ContactInfo setContactState(Map map) {
		String contact = (String) map.get("userid");
		// Lookup order is userid, then ext (both via the numbers map), then oid (via the contacts
		// map).
		if (contact == null) contact = (String) map.get("ext");
		ContactInfo ci;
		if (contact != null) {
			ci = findContactByUserId(contact);
		} else {
			contact = (String) map.get("oid");
			ci = contact != null ? (ContactInfo) contacts.get(contact) : null;
		}
		if (ci == null) return null;
		Boolean b;
		Integer state = (Integer) map.get("state");
		if (state == null) {
			b = (Boolean) map.get("enabled");
			// Without a state, "enabled" true gives 1; false or missing gives 0.
			state = b == null || !b.booleanValue() ? 0 : 1; 
		}
		String note = (String) map.get("note");
		Number num = (Number) map.get("stime");
		ci.setState(state.intValue());
		ci.setStateTime(num != null ? num.longValue() : getServerTime());
		if (note != null) {
			ci.setNote(note);
		}
		// State 0 clears the stored location.
		if (state.intValue() == 0) {
			ci.setProperty("location", null);
		}
		num = (Number) map.get("imgdate");
		if (num != null) {
			ci.setImageTimestamp(num.longValue());
			loadAvatar(ci);
		}
		return ci;
	}
	
	private ContactInfo addContactInfo(String userId, boolean dispatch) {
		ContactInfo ci = new ContactInfo(userId);
		try {
			// The local merge below runs only when getContactInfo throws.
			return getContactInfo(ci);
		} catch (Exception e) {
			toLog("getContactInfo: " + e);
		}
		return addContactInfo(ci, dispatch);
	}
	
	/**
	 * Merges ci into an existing entry so that each contact stays a single shared object. Lookup
	 * goes by id, then local id, then (without a user id) any normalized phone number, then user
	 * id. Own info is never merged. With postpone false the caller must notify and save.
	 */
	protected ContactInfo addContactInfo(ContactInfo ci, boolean postpone) {
		String id = ci.getId();
		String localId = ci.getLocalId();
		String userId = ci.getUserID();
		// Taken before merging, so that a status change can be detected afterwards.
		int status = ci.getStatus();
		ContactInfo contact = contacts.get(id);
		if (contact != null) {
			if (contact != ci) {
				removeNumbers(contact);
				contact.update(ci);
				ci = contact;
			}
		} else {
			if (localId != null) {
				contact = contacts.get(localId);
				if (contact == null && userId == null) { 
					List l = ci.getPhoneNumbers();
					for (int i = 0; i < l.size(); i++) {
						if ((contact = numbers.get(Utils.normalizePhoneNumber((String) l.get(i), client.getCountryCode()))) != null) {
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
				contact = findContactByUserId(userId);
				if (contact != null && contact != ci && contact != myInfo) {
					removeNumbers(contact);
					contact.update(ci);
					ci = contact;
					contact = (ContactInfo) ci;
				}
			}
			if (id != null) {
				synchronized (contacts) {
					contacts.put(id, ci);				
				}
			}
		}
		// Re-indexes numbers after the merge; removeNumbers above dropped the stale ones.
		setNumbers(ci);
		// Repoints the local-id key only if it already exists.
		if (localId != null && contacts.containsKey(localId)) {
			contacts.put(localId, ci);
		}
		if (postpone) {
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
		synchronized (contacts) {
			contacts.remove(info.getGlobalId());
			contacts.remove(info.getLocalId());
		}
		removeNumbers(info);
		removeFromSessions(info);
		client.contactRemoved(info);
		saveObjects();
	}
		
	/**
	 * Never returns null; an unknown or null user id produces a new entry.
	 */
	protected ContactInfo findContact(String userId) {
		ContactInfo info = null;
		if (userId != null) {
			info = findContactByUserId(userId);
		}		
		return info == null ? addContactInfo(userId, true) : info;
	}
	
	protected ContactInfo findContactByUserId(String userid) {
		if (userid == null || numbers == null) return null;
		// The numbers map is keyed by user id as well as by phone number. Own id resolves to
		// myInfo.
		if (userid.equals(getUserId())) return myInfo;
		return numbers.get(userid);
	}	
	
	/**
	 * Tries the branch-prefixed number (branch "12", number "345" gives "12345"), then the raw
	 * number, the normalized number and the client's lookup. Otherwise it creates a contact
	 * carrying the number, so the result is never null. Requires myInfo.
	 */
	protected ContactInfo findContactByPhoneNumber(String number) {
		String branch = (String) myInfo.getProperty("branch");
		ContactInfo ci = branch != null ? (ContactInfo) numbers.get(branch + number) : null; 
		if (ci == null) {
			ci = (ContactInfo) numbers.get(number);
		}
		if (ci == null) {
			number = Utils.normalizePhoneNumber(number, client.getCountryCode());
			ci = (ContactInfo) numbers.get(number);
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
	
	/**
	 * Debounces: calls within 500 ms share one pending task, and the last list passed wins.
	 */
	protected void uploadContacts(Collection<ContactInfo> contactList) {
		if (ucTask == null) {
			ucTask = new UploadContactsTask();
			new Timer().schedule(ucTask, 500);
		}
		ucTask.setContactList(contactList);
	}
	
	/**
	 * Merges a device list keyed by local id. With sync it also drops contacts absent from the
	 * list. With exportContacts, new and changed entries go to the server and are merged from its
	 * reply.
	 */
	protected void setContacts(Collection<ContactInfo> list, boolean sync) throws Exception {
		Boolean b = (Boolean) getProperty("exportContacts");
		boolean exportContacts = b == null ? false : b;
		Collection export = new HashSet();
		Set<String> lids = new HashSet<String>();
		String lid;
		ContactInfo c;
		ContactInfo old;
		// find or add
		for (ContactInfo info : list) {
			info.setCountryCode(client.getCountryCode());
			lid = info.getLocalId();
			lids.add(lid);
			old = (ContactInfo) contacts.get(lid);
			if (old != null) {
				old.setLocalId(lid);				
				if (info.calculateHash() != old.getHash()) {
					old.setCustomDetails(info.getCustomDetails());
					old.setHash();
					if (exportContacts && old.getGlobalId() != null) {							
						export.add(old);	
					}
				}
				// Entries without a global id are re-exported on every call.
				if (exportContacts && old.getGlobalId() == null) {
					export.add(old);
				}
			} else {
				info.setHash();
				contacts.put(lid, info);
				if (exportContacts) {
					export.add(info);
				} else {
					// Without export, a new entry is merged silently; the final saveObjects
					// persists it.
					addContactInfo(info, false);
				}				
			}
		}
		toLog("setContacts sync=" + sync + ": contactList=" + list.size() + 
			  " exported=" + export.size());
				
		// remove not in list
		if (sync) {
			Set<ContactInfo> remove = new HashSet<ContactInfo>();
			Map<String, ContactInfo> rm = new HashMap<String, ContactInfo>();
			synchronized (contacts) {
				for (String key : contacts.keySet()) {
					old = (ContactInfo) contacts.get(key);
					// Keeps entries stored under their own global id or whose local id is in the
					// list. Null keys are always dropped.
					if (key == null || !(key.equals(old.getGlobalId()) || lids.contains(old.getLocalId()))) {
						rm.put(key, old);
					}
				}
			}
			for (String key : rm.keySet()) {
				contacts.remove(key);
				old = (ContactInfo) rm.get(key);
				c = (ContactInfo) contacts.get(old.getGlobalId());
				// Fully removed only if status <= 0 and no remaining entry under its global id
				// claims a different local id.
				if (old.getStatus() <= 0 && 
					(c == null || key == null || key.equals(c.getLocalId()))) {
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
			if (exportContacts && !remids.isEmpty()) {
				Map out = new HashMap();
				out.put("id", remids);				
				sendIndication("deleteContacts", out);
			}
		}
		// export
		if (!export.isEmpty()) {
			List icons = new Vector();
			List list2 = new Vector();
			for (ContactInfo info : (Collection<ContactInfo>) export) {
				Map map = new HashMap();
				map.put("id", info.getGlobalId());
				map.put("name", info.getName());
				map.put("extid", info.getLocalId());
				map.put("userid", info.getUserID());
				map.put("usinfo", info.getCustomDetailsMap());
				map.put("hash", info.getHash());
				list2.add(map);					 
			}
			Map out = new HashMap();
			out.put("list", list2);
			out.put("country", client.getCountryCode());
			list2 = (List) sendCommand("exportContacts", out);
			Map m;
			String prevLid;
			ContactInfo last = null;
			for (int i = 0; i < list2.size(); i++) {
				m = (Map) list2.get(i);
				lid = (String) m.get("extid");
				old = (ContactInfo) contacts.get(lid);
				if (old != null) {
					old.updateProperties(m);
					c = (ContactInfo) contacts.get(m.get("id"));
					prevLid = c != null ? c.getLocalId() : null;
					last = addContactInfo(old, false);
					// The server tied this global id to a new local id, so the old local key is
					// replaced.
					if (prevLid != null && !lid.equals(prevLid)) {
						contacts.remove(prevLid);
						contacts.put(lid, last);
					}
					// Uploads images for contacts with a non-empty image file but no timestamp
					// yet.
					if (last.getImageFile() != null &&
						(old.getImageTimestamp() <= 0 && last.getImageFile().length() > 0)) {
						icons.add(last);
					}
				}
			}
			if (!icons.isEmpty()) {
				uploadIcons(icons);				
			}
			// Only the last exported contact is announced.
			if (last != null) {
				client.contactAdded(last);
			}
		}
		saveObjects();
	}
	
	/**
	 * Runs on its own thread, in order. A failing icon is logged and the rest continue.
	 */
	private void uploadIcons(final List icons) {
		new Thread() {
			public void run() {
				int status;
				ContactInfo c;
				for (Iterator iter = icons.iterator(); iter.hasNext(); ) {
					c = (ContactInfo) iter.next();
					try {
						status = putContactImage(c);
						toLog("uploadIcon " + c + " len=" + c.getImageFile().length() + " status=" + status);
					} catch (Exception e) {
						toLog("uploadIcon " + c + ": " + e);
					}
				}				
			}
		}.start();
	}
	
	protected void removeContacts() throws Exception {
		server.sendIndication("removeContacts", new HashMap());
	}
	
	protected void setUserInfo(ContactInfo info, boolean uploadAvatar) throws Exception {
		Map out = new HashMap();
		out.put("name", info.getName());
		out.put("info", info.getUserDetailsMap());
		sendIndication("setUserInfo", out);
		saveObjects();
		if (uploadAvatar) setAvatar(info);
	}
	
	/**
	 * Own info goes out as user details. Others are updated by global id, borrowed from a match by
	 * user id or local id, or else created.
	 */
	protected void setContactInfo(ContactInfo info, boolean uploadAvatar) throws Exception {
		ContactInfo ci;
		if (info.equals(myInfo)) {
			sendIndication("setUserInfo", info.getUserDetailsMap());
			myInfo.setUserDetails(info.getUserDetails());
		} else if (info.getGlobalId() != null) {
			updateContact(info);
		} else {
			ci = findContactByUserId(info.getUserID());
			if (ci == null) {
				ci = (ContactInfo) contacts.get(info.getLocalId());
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
		if (info.hasAvatar()) {
			List list = new Vector();
			list.add(info);
			uploadIcons(list);
		} else if (info.equals(myInfo)) {
			deleteAvatar();
		}
	}
	
	protected Collection<ContactInfo> importContacts(String serviceId) throws Exception {
		Map out = new HashMap();
		out.put("service_id", serviceId);
		List list = (List) sendCommand("importContacts", out);
		Map m = new HashMap();
		ContactInfo ci;
		for (int i = 0; i < list.size(); i++) {
			ci = new ContactInfo((Map) list.get(i));
			// Deduplicates by user id; later entries win and order is lost.
			m.put(ci.getUserID(), ci);
		}
		return m.values();
	}
	
	/**
	 * The prefix also matches phone numbers when it parses as a long, so 20 digits does not. It
	 * matches a name start or any word after a space: "ann" finds "Mary Annett". Unnamed contacts
	 * are never returned.
	 */
	public List getContacts(String prefix) {
		boolean isNumber;
		try {
			Long.parseLong(prefix);
			isNumber = true;
		} catch (Exception e) {
			isNumber = false;
		}
		prefix = prefix.toLowerCase();
		Set<ContactInfo> set = new HashSet<ContactInfo>();
		String name;
		for (Iterator iter = contactsIterator(); iter.hasNext();) {
			ContactInfo info = (ContactInfo) iter.next();
			name = info.getName();
			if (name.length() == 0) {
				continue;
			} else if (prefix.length() == 0) {
				set.add(info);
				continue;
			}
			name = name.toLowerCase();
			if (name.startsWith(prefix) || name.contains(" " + prefix)) {
				set.add(info);
			} else if (isNumber) {
				if (info.findPhoneNumber(prefix) != null) {
					 set.add(info);
				}
			}
		}
		ArrayList list = new ArrayList(set);
		try {
			// Elements that are not comparable leave the list unsorted.
			Collections.sort(list);
		} catch (Exception e) {}
		return list;
	}
	
	public List getSessions(String prefix) {
		prefix = prefix.toLowerCase();
		List list = new ArrayList();
		String name;
		Set<ContactInfo> uset = new HashSet<ContactInfo>();
		for (Iterator iter = sessionsIterator(); iter.hasNext();) {
			SessionInfo info = (SessionInfo) iter.next();
			// Sessions with status 10 are never listed.
			if (info.getStatus() == 10) {
				continue;
			} else if (prefix.length() == 0) {
				list.add(info);
				continue;
			}
			name = info.toString().toLowerCase();
			if (name.startsWith(prefix) || name.contains(" " + prefix)) {
				list.add(info);
				if (info.getParties().size() == 1) {
					uset.add((ContactInfo) info.getParties().get(0));
				}
			}
		}
		try {
			Collections.sort(list);
		} catch (Exception e) {}		
		return list;
	}
	
	private List getSorted(Collection coll) {
		List list = new ArrayList();
		for (Iterator iter = coll.iterator(); iter.hasNext();) {
			list.add(iter.next());
		}
		try {
			Collections.sort(list);
		} catch (Exception e) {}
		return list;
	}
}
