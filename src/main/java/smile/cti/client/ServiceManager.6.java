package smile.cti.client;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.phone.Line;
import smile.util.ResourceStore;
import smile.util.Utils;

public abstract class ServiceManager {
    
    protected ServerConnector server;
    protected ClientConnector client;
    
    private Map<String, SessionInfo> sessions;
    private Map<String, ContactInfo> numbers;
    
    private List subjects;
    private List tags;
    
    private ContactInfo myInfo;
    protected boolean localConfmode;
    private List<LineInfo> lines;
    
    private File filedir;
    private boolean online;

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
            // Content is sent only when the current user is the sender. For other users' messages
            // only the code changes.
            if (getUserId().equals(message.getSenderId()))
                p.put("content", message.getContent());
            p.put("code", message.getCode());
            sendIndication("updateMessage", p);
        }
    
            /// deleteMessage
        public void deleteMessage(SessionInfo sessInfo, MessageInfo message) throws Exception {
            // A deletable message is reported to the server only when its status is above -1, but
            // it is always removed locally. Any other message goes through removeMessages as a
            // one-item list.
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

            sendIndication("deleteMessages", p);

            sessInfo.removeAllMessages();

            // The session's stored messages live in a file named after the session id under
            // filedir. The result of delete is ignored, so a missing file is not an error.
            File dbfile = new File(filedir, sessInfo.getSessionId());
            dbfile.delete();
        }
    
            /// removeMessages
        public void removeMessages(SessionInfo sessInfo, List<MessageInfo> messages) throws Exception {
            Map p = new HashMap();

            // A session with status -5, or no session at all, is replaced by the first group or
            // channel session holding the first listed message. Only that one message is used for
            // the search.
            if ((sessInfo == null || sessInfo.getStatus() == -5) &&
                 messages != null && !messages.isEmpty()) {
                MessageInfo message = messages.get(0);

                for (Iterator i = sessionsIterator(); i.hasNext();) {
                    SessionInfo s = (SessionInfo)i.next();

                    if ((s.isGroup() || s.isChannel()) && s.getMessage(message.getId()) != null) {
                        sessInfo = s;
                        break;
                    }
                }
            }

            // If no session is found, the request carries no sessionid, and afterwards every
            // stored message is removed locally through removeAllMessages.
            if (sessInfo != null)
                p.put("sessionid", sessInfo.getSessionId());

            List ids = new Vector();

            // A null list sends no "messages" key and later clears the session's whole history.
            // The ids gathered here are the same ones removed locally below.
            if (messages != null) {
                for (int i=0; i<messages.size(); i++) {
                    MessageInfo message = messages.get(i);
                    ids.add(message.getId());
                }

                p.put("messages", ids);
            }

            sendIndication("removeMessages", p);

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

            // When no session is given, the list must hold at least one message, because the first
            // one is used to find the owning group or channel.
            if (sessInfo == null) {
                for (Iterator i = sessionsIterator(); i.hasNext();) {
                    SessionInfo s = (SessionInfo)i.next();

                    if ((s.isGroup() || s.isChannel()) && s.getMessage(messages.get(0).getId()) != null) {
                        sessInfo = s;
                        break;
                    }
                }
            }

            p.put("sessionid", sessInfo.getSessionId());
            p.put("code", code);

            if (messages != null) {
                // A single deletable message marked with code 1 is sent as updateMessage instead,
                // and markMessages is not sent for it.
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

                    // Code 128 also sets the local status of each listed message to 2 before the
                    // server is told.
                    if (code == 128)
                        message.setStatus(2);
                }

                p.put("messages", ids);
            }

            sendIndication("markMessages", p);
        }
    
            /// removeCallHistory
        protected void removeCallHistory(String sessionId) throws Exception {
            SessionInfo sessInfo = sessions.get(sessionId);
            List ids = sessInfo.removeCallHistory();

            // When the session has no call history to remove, nothing is sent.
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

            // State 0 always unregisters, even when offline.
            if (state == 0) {
                unregister();
            }
            else if (!online) {
                // While offline, the requested state is not sent on this call. A sign-in is
                // started unless a reconnect is running, and after a 100 ms wait the call fails
                // with "NotConnected" if still offline. An interrupted wait is ignored.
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

            // A session missing from sessions is built here with status -6 but is not stored, so
            // each call for an unknown id returns a new object.
            if (sessInfo == null) {
                sessInfo = new SessionInfo();
                sessInfo.setSessionId(sessionId);

                ContactInfo ci = findContact((String)p.get("userid"));

                sessInfo.setName((String)p.get("name"));
                sessInfo.addParty(ci);
                sessInfo.setSubject((String)p.get("subject"));
                sessInfo.setDescription((String)p.get("serviceid"));

                String ownerId = (String)p.get("owner");

                // The owner is added as a second party only when it is someone other than the
                // current user.
                if (ownerId != null && !ownerId.equals(getUserId()))
                    sessInfo.addParty(findContact(ownerId));

                sessInfo.setProperty("post", p.get("post"));
                sessInfo.setProperty("postid", p.get("postid"));

                sessInfo.setStatus(-6);
            }

            return sessInfo;
        }
    
            /// getSession
        protected SessionInfo getSession(ContactInfo contact, Activity activity) {
            String sessionId = activity.getSessionId();
            SessionInfo sessInfo = sessions.get(sessionId);

            // As in getPostSession, the new session is not put into sessions.
            if (sessInfo == null) {
                sessInfo = new SessionInfo();
                sessInfo.setSessionId(sessionId);
                sessInfo.setName(contact.toString());
                sessInfo.addParty(contact);

                String ownerId = activity.getOwnerId();

                if (ownerId != null && !ownerId.equals(getUserId()))
                    sessInfo.addParty(findContact(ownerId));

                sessInfo.setStatus(-6);
            }

            return sessInfo;
        }
    
            /// getChatRequest
        protected SessionInfo getChatRequest(MessageInfo message) throws Exception {
            ContactInfo contact = findContact(message.getSenderId());

            // Code 32 gives status -5, any other code gives -6. The session has no id and is not
            // stored.
            int status = (message.getCode() == 32)? -5 : -6;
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

            Map m = (Map)sendCommand("acceptChatRequest", p);
            SessionInfo channelInfo = null;

            // Each pass that does not match resets channelInfo to null, so it is non-null after
            // the loop only if a channel session holds the message with this id.
            for (Iterator i = sessionsIterator(); i.hasNext();) {
                channelInfo = (SessionInfo)i.next();

                if (channelInfo.isChannel() && channelInfo.getMessage(id) != null)
                    break;

                channelInfo = null;
            }

            toLog("acceptChatRequest channel=" + channelInfo);

            // The channel copy is flagged with 0x10 and its listeners are told before the reply is
            // checked, so this happens even when the request turns out to be already assigned and
            // the exception below is thrown.
            message.setCode(message.getCode() | 0x10);
            channelInfo.notifyMessageUpdated(message);

            if (m.isEmpty()) {
                throw new Exception("RequestAlreadyAssigned");
            }

            String sessionId = (String)m.get("id");
            SessionInfo sessInfo = sessions.get(sessionId);

            toLog("acceptChatRequest session=" + sessInfo);

            // The session returned by the server is created and registered only once. A repeated
            // accept reuses the stored one and appends the messages to it.
            if (sessInfo == null) {
                sessInfo = createSession(m);
                sessions.put(sessInfo.getSessionId(), sessInfo);
            }

            sessInfo.addMessage(message);

            List messages = (List)m.get("messages");
            if (messages != null) {
                for (int i=0; i<messages.size(); i++) {
                    String messageId = (String)messages.get(i);
                    // The accepted message was already added above, so it is skipped here. Ids the
                    // channel no longer holds are ignored.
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
            Map m = (Map)sendCommand("getActivitySession", p);
            return getSession((String)m.get("sessionid"));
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

                // -1 means no category filter. On failure an empty list is returned and also
                // replaces the cached subjects.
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
                tags = (List)sendCommand("getTags", new HashMap());
            }
            catch (Exception e) {
                tags = new Vector();
            }

            return tags;
        }
    
            /// getActivities
        protected void getActivities(ContactInfo contactInfo) throws Exception {
            if (!online)
                return;

            Map p = new HashMap();
            p.put("userid", contactInfo.getUserID());

            List<Activity> activities = contactInfo.getActivities();

            // Only the first stored activity's last-updated time is sent as the lower bound.
            if (!activities.isEmpty())
                p.put("since", activities.get(0).getLastUpdatedTime());

            List m = (List)sendCommand("getActivities", p);

            // An empty reply leaves the stored activities as they are and saves nothing.
            if (m.isEmpty())
                return;

            activities = new ArrayList<Activity>();

            for (int i=0; i<m.size(); i++) {
                Activity activity = new Activity((Map)m.get(i));

                String ownerId = activity.getOwnerId();

                // Activities without an owner are dropped. The current user's own activities take
                // their name from myInfo.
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

            // A timedue of 0 means no due time, and the key is omitted.
            if (timedue != 0L)
                p.put("timedue", timedue);

            Map m = (Map)sendCommand("createActivity", p);

            String id = (String)m.get("id");
            // The reply must hold "timestart" as a Long. Unboxing a missing value throws.
            long timestart = (Long)m.get("timestart");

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

            if (last) {
                // Closing an activity takes its stop time from the server clock, stores it locally
                // and sends it. Otherwise only a positive due time is sent.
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

            Iterator i = lines.iterator();

            // Only the first line that accepts the call info takes it.
            while (i.hasNext()) {
                LineInfo line = (LineInfo)i.next();

                if (line.setCallInfo(p)) {
                    ResourceStore.toLog("processCallInfo line=" + line + " activity=" + line.getActivity());
                    break;
                }
            }

            String app = (String)p.get("run");

            // A "run" entry starts an application whether or not any line matched.
            if (app != null) {
                Map m = new HashMap();
                m.put("url", app);
                client.commandReceived("runApplication", m);
            }
        }
    
            /// processConferenceStart
        protected void processConferenceStart(Map p) {
            String id = (String)p.get("id");
            // "video" must be present, since unboxing a missing Boolean throws.
            boolean video = (Boolean)p.get("video");
            SessionInfo SessInfo = findSessionByDialogId(id);
            SessInfo.setConferenceState(video? 2 : 1);
        }
    
            /// processConferenceStop
        protected void processConferenceStop(Map p) {
            String id = (String)p.get("id");
            SessionInfo SessInfo = findSessionByDialogId(id);
            SessInfo.setConferenceState(0);
        }
    
            /// processConferenceUpdate
        protected void processConferenceUpdate(Map p) {
            toLog("processConferenceUpdate " + p);
            String id = (String)p.get("id");
            SessionInfo SessInfo = findSessionByDialogId(id);
            SessInfo.processConferenceUpdate(p);
        }
    
            /// conferenceCreated
        private void conferenceCreated(Map p) {
            String conferenceId = (String)p.get("id");
            String ownerId = (String)p.get("owner");
            List parties = (List)p.get("parties");
            String userId = getUserId();

            // Conferences the current user created are ignored. Only the first line already
            // holding the owner joins, and it gets every party except the current user.
            if (userId.equals(ownerId))
                return;

            for (int i=0; i<lines.size(); i++) {
                LineInfo line = lines.get(i);

                if (line.containsParty(ownerId)) {
                    for (int j=0; j<parties.size(); j++) {
                        String p2 = (String)parties.get(j);
                        if (!p2.equals(userId))
                            line.addContactInfo(findContact(p2));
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

            // Events about the current user are ignored.
            if (userId.equals(myUserId))
                return;

            for (int i=0; i<lines.size(); i++) {
                LineInfo line = lines.get(i);

                if (conferenceId.equals(line.getConferenceId())) {
                    // Event 1 adds the party. Any other event value removes it.
                    if (event == 1)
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

                // The requested party is called on the first line in that conference, using that
                // line's video setting.
                if (conferenceId.equals(line.getConferenceId())) {
                    ContactInfo contactInfo = findContact(partyId);
                    makeCall(contactInfo, line.isVideoEnabled());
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
            // Media is sent as 1 for video and 0 for audio. The conference id comes from the
            // server reply.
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
            // In local mode the party is dropped by number on the server, and event 2 is reported
            // only for the first line that held the contact. Otherwise a drop is requested on
            // every line that has a non-empty conference id.
            if (localConfmode) {
                server.dropConnectedParty(contact.getNumber());

                for (int j=0; j<lines.size(); j++) {
                    LineInfo line = (LineInfo)lines.get(j);

                    if (line.removeContactInfo(contact)) {
                        conferenceUpdated(line, contact.getNumber(), 2);
                        break;
                    }
                }
            }
            else {
                for (int i=0; i<lines.size(); i++) {
                    LineInfo line = (LineInfo)lines.get(i);
                    String conferenceId = line.getConferenceId();

                    if (conferenceId != null && conferenceId.length() > 0) {
                        conferenceDropParty(conferenceId, contact.getNumber());
                    }
                }
            }
        }
    
            /// isConferenceOwner
        public boolean isConferenceOwner() {
            for (int i=0; i<lines.size(); i++) {
                LineInfo line = (LineInfo)lines.get(i);
                if (line.getConferenceId() != null) {
                    String owner = line.getConferenceOwner();

                    // A conference with no recorded owner counts as owned by the current user.
                    if (owner == null || owner.equals(getUserId()))
                        return true;
                }
            }

            return false;
        }
    
            /// contactStatusChanged
        private void contactStatusChanged(ContactInfo contactInfo) {
            // Outside local mode, a contact whose state drops to 1 or below is removed from the
            // first conference line holding it and reported with event 2. The client is notified
            // in every case.
            if (!localConfmode && contactInfo.getState() <= 1) {
                for (int i=0; i<lines.size(); i++) {
                    LineInfo line = lines.get(i);

                    if (line.getConferenceId() != null && line.removeContactInfo(contactInfo)) {
                        conferenceUpdated(line, contactInfo.getUserID(), 2);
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

            // Session status 1 to 3 puts the line in the session's dialog as a conference. The
            // current user is recorded as owner only when the line state is 1, otherwise the owner
            // is "", which isConferenceOwner does not count as the current user.
            if (sessInfo.getStatus() > 0 && sessInfo.getStatus() < 4)
                line.setConferenceId(sessInfo.getDialogId(), (line.getState() == 1)? getUserId() : "");

            toLog(line.getName() +
                  " setSession=" + sessInfo +
                  " status=" + sessInfo.getStatus() +
                  " confid=" + line.getConferenceId());
        }
    
            /// lineStateChanged
        public void lineStateChanged(int state, String number, String cause, Line phoneline) {
            LineInfo line = (LineInfo)phoneline.getLinePane();

            toLog("lineStateChanged state=" + state + " number=" + number + " description=" + cause + " line=" +  line.getName() + " confid=" + line.getConferenceId() + " mode=" + localConfmode);

            if (state == 1 || state == 2) {
                // A line keeps the first session it gets. Later states 1 or 2 do not replace it.
                if (line.getSessionInfo() == null) {
                    setLineSession(line, number);
                }
            }
            else if (state == 18) {
                line.setStateDescription(cause);
            }
            else if (state == 8) {
                // Leaving a server-side conference is reported as event 3 for the current user.
                if (line.getConferenceId() != null && !localConfmode) {
                    try {
                        sendConferenceUpdated(line.getConferenceId(), getUserId(), 3);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if (state == 19) {
                if (line.getConferenceId() == null) {
                    // Cause "videoconference" selects video.
                    conferenceCreated(line, cause.equals("videoconference"));
                }
            }
            else if (state == 21) {
                ContactInfo contactInfo = findContactByPhoneNumber(number);

                toLog("findContactByPhoneNumber " + number + " contact=" + contactInfo + " valid=" + contactInfo.isValid());

                line.addContactInfo(contactInfo);

                // The first added party creates the conference. Later ones are reported as event 1
                // by user id.
                if (line.getConferenceId() != null)
                    conferenceUpdated(line, contactInfo.getUserID(), 1);
                else
                    conferenceCreated(line, line.isVideoEnabled());
            }
            else if (state == 22) {
                ContactInfo contactInfo = findContactByPhoneNumber(number);
                if (line.removeContactInfo(contactInfo)) {
                    // Here the party is identified to the server by phone number rather than user
                    // id.
                    conferenceUpdated(line, number, 3);
                }
            }
            else if (state == 20) {
                conferenceDeleted(line.getConferenceId());
            }
        }
    
            /// conferenceCreated
        protected void conferenceCreated(LineInfo line, boolean video) {
            try {
                String ownerId = getUserId();
                // The current user is always the first party, followed by the line's contacts. On
                // failure the error is only printed and the line gets no conference id.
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
                LineInfo line = (LineInfo)lines.get(i);
                Iterator it = line.getContacts().iterator();

                while (it.hasNext()) {
                    ContactInfo contact = (ContactInfo)it.next();
                    // Every line with a contact holding this number gets the recording flag. The
                    // inner break ends only the search within that line.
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
            if (service == null) {
                // A target with '@', with '*' after the first character, or containing "CHANNEL"
                // is dialed as given. A leading '*' alone does not count.
                boolean channel = number.indexOf('@') > -1 || number.indexOf('*') > 0 || number.contains("CHANNEL");

                if (channel)
                    return number;
            }

            String serviceTrunkName = (String)getProperty("serviceTrunkName");
            List trunks = null;

            if (myInfo != null)
                trunks = (List)myInfo.getProperty("trunks");

            // The checks run in this order. A service equal to serviceTrunkName, no service while
            // serviceTrunkName is set, or no trunks at all each give a plain normalized number
            // with no trunk prefix.
            if (service != null && service.equals(serviceTrunkName))
                return Utils.normalizePhoneNumber(number, client.getCountryCode());

            if ((service == null && serviceTrunkName != null) || trunks == null || trunks.isEmpty())
                return Utils.normalizePhoneNumber(number, client.getCountryCode());

            // With no service and several trunks, no trunk is chosen here. The result is "TRUNK*"
            // plus the normalized number.
            if (service == null && trunks.size() > 1)
                return "TRUNK*" + Utils.normalizePhoneNumber(number, client.getCountryCode());

            // With no service, this point is reached only with exactly one trunk, and that trunk
            // is used. With a service, the first trunk whose name equals it is used. For oid 3 the
            // result is "TRUNK3*" plus the number normalized with that trunk's country, or the
            // client's country if the trunk has none. If no trunk matches, the number is returned
            // unchanged and not normalized.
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
            // An empty number places no call.
            if (number.length() == 0)
                return;

            ContactInfo contactInfo = numbers.get(number);

            // A number that is itself the user id of a known contact is dialed directly. Anything
            // else goes through trunk selection.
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
}
