/*
 * Holds the client-side state of one chat session: its parties, a time-ordered list of loaded
 * messages, free-form properties, unread counters and flags. Updates arrive through protected
 * methods such as addMessage, addMessages, messageRead, messageDelivered, messageUpdated,
 * messageTyped and the party and conference handlers. These change the message or party lists and
 * then notify SessionEventListener instances, either with an integer event code or through a
 * per-message callback. The session also registers itself on each ContactInfo party and re-fires
 * that party's changes as session events, and it forwards file-transfer callbacks to its own file
 * listeners. Timer tasks on Utils.getTimer() later remove expiring messages and stale typing
 * indicators. Serialization keeps parties, properties and ids, but messages and listener sets come
 * back empty.
 */
package smile.cti.client;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Besides holding state, the class is itself a ContactEventListener on its parties and a
 * FileTransferListener that relays to filelisteners, so its callbacks at the end of the class are
 * driven by other objects.
 */
public class SessionInfo implements Comparable, Serializable, Cloneable, 
        ContactEventListener, FileTransferListener
{
    public static final int SESSION_STATUS_SYSTEM = -1;
    
    public static final int SESSION_STATUS_ADS = -2;

    public static final int SESSION_STATUS_EXT = -3;
    
    public static final int SESSION_STATUS_EXT_CHAT = -4;
    
    public static final int SESSION_STATUS_EXT_REQUEST = -5;
    
    public static final int SESSION_STATUS_EXT_CHANNEL = -6;
    
    public static final int SESSION_STATUS_CLIENT = 0;

    public static final int SESSION_STATUS_MASTER = 1;

    public static final int SESSION_STATUS_GROUP_CLIENT = 2;

    public static final int SESSION_STATUS_GROUP_MASTER = 3;

    public static final int SESSION_STATUS_REMOVED = 4;

    public static final int SESSION_STATUS_LEFT = 5;

    public static final int SESSION_STATUS_NOTAUTH = 6;

    public static final int SESSION_STATUS_DELETED = 10;

    public static final int EVENT_CONFERENCE_ADD = 1;

    public static final int EVENT_CONFERENCE_REMOVE = 2;

    public static final int EVENT_CONFERENCE_DROPPED = 3;
      
    public static final int DIALOG_TYPE_PRIVATE = 0;
    public static final int DIALOG_TYPE_CHANNEL = 1;
    public static final int DIALOG_TYPE_PUBLIC = 2;
    public static final int DIALOG_TYPE_GROUP = 3;
    public static final int DIALOG_TYPE_BRANCH = 4;
    public static final int DIALOG_TYPE_BRANCH_GROUP = 5;
    public static final int MESSAGE_GROUP_MODE_1 = 1;
    public static final int MESSAGE_GROUP_MODE_2 = 2;
    
    public static final String MESSAGE_TTL = "messageTTL";
    public static final String PUSH = "push";
    public static final String NOSOUND = "nosound";
    public static final String NODISTURB = "nodisturb";
    public static final String NOPHOTO = "nophoto";
    public static final String BLOCKED = "blocked";
    public static final String ALLOWGEO = "allowgeo";
    public static final String AUTOPLAY = "autoplay";

    static final long serialVersionUID = 4235834605436340253L;

    /**
     * Raw status as last set; getStatus may report a different value for one-party client
     * sessions, while several checks below read this field directly.
     */
    private int status;
    private String name = "";
    private String createdby;
    private String description;
    private String subject;
    private List<ContactInfo> parties;
    /**
     * Transient, so a deserialized session starts with no messages; kept sorted by message time by
     * insertMessage.
     */
    private transient List<MessageInfo> messages;
    /**
     * -1 until setMessageLifetime is called; only stored and returned here, with per-message
     * expiry using each message's own getLifetime.
     */
    private int msgLifetime = -1;
    private String sessionid;
    private String imageid;
    private long lastUpdated;
    private transient int conferenceState;
    private long created;
    /**
     * Backs getProperty/setProperty and the keys declared above; lookups of NODISTURB, NOSOUND and
     * AUTOPLAY treat a missing entry as false or default.
     */
    private Map properties = new HashMap();
    transient private Set<SessionEventListener> listeners;
    transient private Set<FileTransferListener> filelisteners;
    transient private Set<ConferenceEventListener> conflisteners;
    private int type;
    private File imageFile;
    private long imgdate = -1;
    private List<String> admins = new Vector<>();
    /**
     * Counters set from outside (new messages and missed calls); getNewMessagesCount uses them as
     * a floor over what is counted locally, and setRead zeroes both.
     */
    transient private int nm;
    transient private int mc;
    /**
     * Total message count set from outside; getMessagesCount reports the larger of this and the
     * loaded list size.
     */
    transient private int total;
    /**
     * Set once a load adds no messages, which stops needMore from asking for more.
     */
    transient private boolean nomore;
    /**
     * Pending-read flag: setRead raises it when it changed any message, and readSent clears it.
     */
    transient private boolean read;
    private String dialogid;
    
    /**
     * Vector is used for parties and messages, so each single list call is synchronized, though
     * multi-step scans over them are not.
     */
    public SessionInfo()
    {
        parties = new Vector<ContactInfo>();
        messages = new Vector<MessageInfo>();
        listeners = new HashSet<SessionEventListener>();
        filelisteners = new HashSet<>();
        conflisteners = new HashSet<ConferenceEventListener>();
    }
    
    /**
     * defaultReadObject leaves transient fields null, so the message list and all three listener
     * sets must be recreated here, or the first add or notify would throw NullPointerException.
     */
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        messages = new Vector<MessageInfo>();
        listeners = new HashSet<SessionEventListener>();
        filelisteners = new HashSet<>();
        conflisteners = new HashSet<ConferenceEventListener>();
    }

    /**
     * Object.clone copies fields by reference, so the clone shares the parties, messages,
     * properties and listener sets with this instance.
     */
    @Override
    public SessionInfo clone()
        throws CloneNotSupportedException
    {
        return (SessionInfo)super.clone();
    }
    
    /**
     * Synchronized on the same monitor as the notify methods, so a listener is never added while
     * another thread iterates the set.
     */
    public synchronized void addSessionEventListener(SessionEventListener l)
    {
        listeners.add(l);
    }

    public synchronized void removeSessionEventListener(SessionEventListener l)
    {
        listeners.remove(l);
    }

    /**
     * Sends a numeric event code to every listener; across this class code 1 follows party list
     * changes, 2 party state, 3 images, 4 name or party data, 5 status or conference state, 6 an
     * empty load and 7 clearing all messages. An exception from one listener is logged and the
     * loop goes on to the rest.
     */
    private synchronized void notifySessionListeners(int type)
    {
        Iterator<SessionEventListener> iter = listeners.iterator();
        while(iter.hasNext()) {
            try {
                iter.next().sessionEvent(type, this);
            }
            catch(Exception ex) {
                ResourceStore.error(this + ": sessionEvent " + type, ex);
            }
        }
    }

    /**
     * Delivers a whole batch in one callback, which addMessages uses instead of one
     * messageReceived per message.
     */
    private synchronized void notifyMessagesLoaded(List<MessageInfo> messages)
    {
        Iterator<SessionEventListener> iter = listeners.iterator();
        while(iter.hasNext()) {
            try {
                iter.next().messagesLoaded(messages, this);
            }
            catch(Exception ex) {
                ResourceStore.error(this + ": messagesLoaded " + messages.size(), ex);
            }
        }
    }

    private synchronized void notifyMessageReceived(MessageInfo msg)
    {
        Iterator<SessionEventListener> iter = listeners.iterator();
        System.err.println("listeners.size()=" + listeners.size());
        while(iter.hasNext()) {
            try {
                iter.next().messageReceived(msg, this);
            }
            catch(Exception ex) {
                ex.printStackTrace();
                ResourceStore.error(this + ": messageReceived " + msg, ex);
            }
        }
    }

    private synchronized void notifyMessageRemoved(MessageInfo msg)
    {
        Iterator<SessionEventListener> iter = listeners.iterator();
        while(iter.hasNext()) {
            try {
                iter.next().messageRemoved(msg, this);
            }
            catch(Exception ex) {
                ResourceStore.error(this + ": messageRemoved " + msg, ex);
            }
        }
    }

    /**
     * Protected so related classes can fire an update after changing a message themselves;
     * exceptions are logged per listener like the other notify methods.
     */
    protected synchronized void notifyMessageUpdated(MessageInfo msg)
    {
        Iterator<SessionEventListener> iter = listeners.iterator();
        while(iter.hasNext()) {
            try {
                iter.next().messageUpdated(msg, this);
            }
            catch(Exception ex) {
                ResourceStore.error(this + ": messageUpdated " + msg, ex);
            }
        }
    }

    protected Set<SessionEventListener> getSessionEventListeners()
    {
        return listeners;
    }

    protected void setSessionEventListeners(Set<SessionEventListener> listeners)
    {
        this.listeners = listeners;
    }

    /**
     * Conference listeners are neither synchronized nor logged: exceptions they throw are
     * swallowed in the loops below.
     */
    public void addConferenceListener(ConferenceEventListener cl)
    {
        conflisteners.add(cl);
    }

    public void removeConferenceListener(ConferenceEventListener cl)
    {
        conflisteners.remove(cl);
    }

    public int getConferenceState()
    {
        return conferenceState;
    }

    /**
     * Stores the state and fires session event 5; setConferenceState(Map) passes 2 or 1 here.
     */
    protected void setConferenceState(int state)
    {
        conferenceState = state;
        notifySessionListeners(5);
    }

    /**
     * Expects "video" as a Boolean and "parties" as a list of user ids. Each party gets conference
     * state 1 if its user id is in that list, else 0, and every conference listener receives one
     * stateChanged call per party, so three parties mean three calls per listener.
     */
    protected void setConferenceState(Map info)
    {
        Boolean video = (Boolean)info.get("video");
        List userIds = (List)info.get("parties");
        // 2 - video conference, 1 - audio conference
        setConferenceState(video.booleanValue() ? 2 : 1);
        Iterator piter = parties.iterator();
        while(piter.hasNext()) {
            Object o = piter.next();
            // Skips entries that are not ContactInfo even though the list is typed, guarding
            // against raw-typed lists passed to setParties.
            if(!(o instanceof ContactInfo))
                continue;
            ContactInfo c = (ContactInfo)o;            
            int state = userIds.contains(c.getUserID()) ? 1 : 0;
            c.setConferenceState(state);
            Iterator<ConferenceEventListener> iter = conflisteners.iterator();
            while(iter.hasNext()) {
                try {
                    iter.next().stateChanged(state);
                }
                catch(Exception ex) {
                }
            }
        }
    }

    /**
     * Finds the first party whose number equals "number" and applies the optional "status" string
     * and "state" integer to it. Each present value goes to the party and then to every conference
     * listener; an absent key leaves that aspect untouched.
     */
    protected void processConferenceUpdate(Map info)
    {
        String number = (String)info.get("number");
        String conf = (String)info.get("status");
        Integer state = (Integer)info.get("state");
        Iterator iter = parties.iterator();
        while(iter.hasNext()) {
            ContactInfo c = (ContactInfo)iter.next();
            if(!number.equals(c.getNumber()))
                continue;
            if(conf != null) {
                c.setConferenceStatus(conf);
                Iterator<ConferenceEventListener> listenerIter = conflisteners.iterator();
                while(listenerIter.hasNext()) {
                    try {
                        listenerIter.next().partyStatusChanged(number, conf);
                    }
                    catch(Exception ex) {
                    }
                }
            }
            if(state != null) {
                c.setConferenceState(state.intValue());
                Iterator<ConferenceEventListener> listenerIter = conflisteners.iterator();
                while(listenerIter.hasNext()) {
                    try {
                        listenerIter.next().stateChanged(state.intValue());
                    }
                    catch(Exception ex) {
                    }
                }
            }
            // Only the first party with a matching number is updated.
            break;
        }
    }

    /**
     * Inserts a batch through insertMessage and returns only the messages that were really added,
     * in input order. A non-empty result goes out as one messagesLoaded event; if nothing was
     * added (all duplicates, deleted or empty text), messageNotLoaded marks the history as
     * exhausted.
     */
    protected List<MessageInfo> addMessages(List<MessageInfo> msgs)
    {
        List<MessageInfo> inserted = new Vector<MessageInfo>();
        for(int i = 0; i < msgs.size(); i++) {
            MessageInfo m = msgs.get(i);
            if(insertMessage(m) != -1)
                inserted.add(m);
        }
        if(!inserted.isEmpty())
            notifyMessagesLoaded(inserted);
        else
            messageNotLoaded();
        return inserted;
    }
    
    /**
     * Returns false when insertMessage rejected or merged the message, so no event fires for
     * duplicates.
     */
    protected boolean addMessage(MessageInfo msg)
    {
        int index = insertMessage(msg);
        if(index == -1)
            return false;
        // Listeners hear about the new message before the typing indicator is removed, so for a
        // moment both are present.
        notifyMessageReceived(msg);        
        // Index 0 means the message went to the front with nothing before it, so only index > 0
        // has a neighbour at index - 1 to inspect.
        if(index > 0) {
            MessageInfo m = messages.get(index - 1);
            // a real message from the sender replaces its typing indicator
            if(m.getType() == MessageInfo.MESSAGE_TYPE_TYPING &&
               msg.getSenderId().equals(m.getSenderId())) {
                messages.remove(index - 1);
                notifyMessageRemoved(m);
            }
        }
        return true;
    }
    
    /**
     * Returns the insertion index, or -1 when the message was not added: a text message with null
     * content, a message already present (equals match), or a message arriving already deleted.
     * The backward scan covers the whole list, so duplicates are found anywhere, not only near the
     * end.
     */
    private int insertMessage(MessageInfo msg)
    {
        if(msg.getContent() == null &&
           msg.getType() == MessageInfo.MESSAGE_TYPE_TEXT)
            return -1;
        int k = messages.size();
        int index = 0;
        while(k > 0) {
            MessageInfo m = messages.get(k - 1);
            // For an existing equal message, a deletion removes the stored copy, while any other
            // duplicate merges into it through update, except call records, which are left as they
            // are.
            if(m.equals(msg)) {
                // status 8 marks a removed message
                if(msg.getStatus() == MessageInfo.MESSAGE_DELETED) {
                    messages.remove(k - 1);
                    notifyMessageRemoved(m);
                } else if(m.getType() != MessageInfo.MESSAGE_TYPE_CALL) {
                    if(m.update(msg))
                        notifyMessageUpdated(m);
                }
                return -1;
            }
            // Records the first position, counting from the end, whose message is strictly older.
            // For times [10, 20, 30] and a new time of 25, the scan passes 30, then sets index 2
            // at 20, giving [10, 20, 25, 30]. An equal time goes before the existing message, and
            // if nothing is older index stays 0.
            if(index == 0 && msg.getTime() > m.getTime()) {
                index = k;
                // A menu message directly preceding the new one loses its menu, and listeners are
                // told it changed.
                if(m instanceof MenuInfo) {
                    ((MenuInfo)m).removeMenu();
                    notifyMessageUpdated(m);
                }
            }
            k--;
        }
        // Checked after the scan so a deletion for a message not held locally is dropped rather
        // than inserted.
        if(msg.getStatus() == MessageInfo.MESSAGE_DELETED)
            return -1;
        messages.add(index, msg);
        // lastUpdated only moves forward, so inserting older history does not move it back.
        if(msg.getTime() > lastUpdated)
            setLastUpdated(msg.getTime());
        // The lifetime is in seconds; multiplying by 1000L keeps the product in long arithmetic.
        // For a lifetime of 30 the task runs 30000 ms later on the shared timer thread and removes
        // this exact instance.
        if(msg.getLifetime() > 0) {
            TimerTask msgTimerTask = new TimerTask() {
                @Override
                public void run() {
                    messages.remove(msg);
                    notifyMessageRemoved(msg);
                }
            };
            Utils.getTimer().schedule(msgTimerTask, msg.getLifetime() * 1000L);
        }
        return index;
    }

    public int getNewMessagesCount()
    {
        return getNewMessagesCount(true);
    }

    /**
     * Counts loaded messages with status 1, plus status 12 when allMessages is true, and returns
     * the larger of that count and the counters set from outside. For example, two local hits with
     * nm 5 and mc 1 give 6 with allMessages and 5 without. Sessions whose raw status is REMOVED or
     * higher always report 0.
     */
    public int getNewMessagesCount(boolean allMessages)
    {
        if(status >= SESSION_STATUS_REMOVED)
            return 0;
        int count = 0;
        for(int k = messages.size() - 1; k >= 0; k--) {
            MessageInfo m = messages.get(k);
            int msgStatus = m.getStatus();
            // 1 - received, 12 - missed call
            if(msgStatus == 1 ||
               (allMessages && msgStatus == 12)) {
                count++;
                continue;
            }
        }
        return Math.max(count, allMessages ? nm + mc : nm);
    }

    public int getMessagesCount()
    {
        return Math.max(messages.size(), total);
    }

    protected void setMessagesCount(int total) {
        this.total = total;      
    }

    protected void setNewMessagesCount(int nm)
    {
        this.nm = nm;
    }

    protected void setMissesCallsCount(int mc)
    {
        this.mc = mc;
    }
    
    /**
     * Parties are compared with equals, so a party already present is not added twice or
     * registered as a listener again.
     */
    protected void addParty(ContactInfo party)
    {
        for(int i = 0; i < parties.size(); i++) {
            if(party.equals(parties.get(i))) {
                // если входим в сессию - в которую нельзя было войти раньше
                if(parties.size() == 1 && status == SESSION_STATUS_REMOVED) {
                    setStatus(SESSION_STATUS_CLIENT);
                }
                return;
            }
        }
        parties.add(party);
        party.addListener(this);
        notifySessionListeners(1);
    }
    
    /**
     * Removes the party with the given user id only while others remain, and returns it. Removing
     * the last party keeps it in the list, sets the status to REMOVED, fires event 5 and returns
     * null, just as an unknown user id does.
     */
    protected ContactInfo removeParty(String userid)
    {
        for(int i = 0; i < parties.size(); i++) {
            if(userid.equals(parties.get(i).getUserID())) {
                if(parties.size() > 1) {
                    ContactInfo party = parties.remove(i);
                    party.removeListener(this);
                    notifySessionListeners(1);
                    return party;
                }
                status = SESSION_STATUS_REMOVED;
                notifySessionListeners(5);
                break;
            }
        }
        return null;
    }

    public ContactInfo getParty(String userid)
    {
        for(int i = 0; i < parties.size(); i++) {
            ContactInfo party = parties.get(i);
            if(userid.equals(party.getUserID()))
                return party;
        }
        return null;
    }
    
    protected void setMessageLifetime(int msgLifetime)
    {
        this.msgLifetime = msgLifetime;
    }
    
    public int getMessageLifetime()
    {
        return msgLifetime;
    }
       
    public String getName()
    {
        return name;
    }

    public String getCreatedBy()
    {
        return createdby;
    }

    public String getDescription()
    {
        return description;
    }

    public String getSubject()
    {
        return subject;
    }

    public long getLastUpdated()
    {
        return lastUpdated;
    }
   
    public List<ContactInfo> getParties()
    {
        return parties;
    }
    
    public List<MessageInfo> getMessages()
    {
        return messages;        
    }

    protected void setMessages(List<MessageInfo> messages)
    {
        this.messages = messages;
    }
    
    public MessageInfo getFirstMessage()
    {
        return messages.size() == 0 ? null : messages.get(0);
    }
    
    public MessageInfo getLastMessage()
    {
        if(messages.size() == 0)
            return null;
        return messages.get(messages.size() - 1);
    }
    
    public MessageInfo getLastChatMessage()
    {
        for(int i = messages.size() - 1; i >= 0; i--) {
            MessageInfo m = messages.get(i);
            // type 8 entries are call records, not chat
            if(m.getType() != MessageInfo.MESSAGE_TYPE_CALL)
                return m;
        }
        return null;
    }

    /**
     * Returns the newest message of the given type whose code does not have the hidden bit, so
     * entries hidden by removeCallHistory are skipped.
     */
    public MessageInfo getLastMessage(int type)
    {
        for(int i = messages.size() - 1; i >= 0; i--) {
            MessageInfo m = messages.get(i);
            if(m.getType() == type) {
                // code bit 0x100 marks hidden messages
                if((m.getCode() & MessageInfo.MESSAGE_ATTRIBUTE_HIDDEN) == 0)
                    return m;
            }            
        }
        return null;
    }
    
    /**
     * Unlike getLastMessage(int), this does not skip hidden messages.
     */
    public MessageInfo getLastEmail()
    {
        for(int k = messages.size() - 1; k >= 0; k--) {
            MessageInfo m = messages.get(k);
            if(m.getType() == MessageInfo.MESSAGE_TYPE_EMAIL)
                return m;
        }
        return null;
    }
    
    public MessageInfo getLastCall()
    {
        int status = getStatus();
        String number = parties.isEmpty() ? null : (parties.get(0)).getNumber();
        for(int i = messages.size() - 1; i >= 0; i--) {
            MessageInfo m = messages.get(i);
            if(m.getType() == MessageInfo.MESSAGE_TYPE_CALL
               && (m.getCode() & MessageInfo.MESSAGE_ATTRIBUTE_HIDDEN) == 0)
                return m;
        }
        return null;
    }
    
    /**
     * Hides call records instead of removing them: each one's code is replaced by just the hidden
     * bit, which clears any other code bits, and its id is collected. The records stay in the list
     * but getLastCall and getLastMessage(int) no longer return them.
     */
    protected List removeCallHistory()
    {
        List result = new ArrayList();
        for(int i = messages.size() - 1; i >= 0; i--) {
            MessageInfo m = messages.get(i);
            if(m.getType() == MessageInfo.MESSAGE_TYPE_CALL) {
                m.setCode(MessageInfo.MESSAGE_ATTRIBUTE_HIDDEN);
                result.add(m.getId());
            }
        }
        return result;
    }
    
    public String getSessionId()
    {
        return sessionid;
    }

    /**
     * For a client session with exactly one party, the reported status comes from that contact: -1
     * gives EXT, STATUS_DISABLED gives LEFT, and anything below STATUS_DISABLED gives NOTAUTH. The
     * -1 test comes first, so it wins if -1 is also below STATUS_DISABLED. Other sessions return
     * the stored status.
     */
    public int getStatus()
    {
        if(status == SESSION_STATUS_CLIENT && parties.size() == 1) {
            ContactInfo c = parties.get(0);
            if(c.getStatus() == -1)
                return SESSION_STATUS_EXT;
            if(c.getStatus() == ContactInfo.STATUS_DISABLED)
                return SESSION_STATUS_LEFT;
            if(c.getStatus() < ContactInfo.STATUS_DISABLED)
                return SESSION_STATUS_NOTAUTH;
        }
        return status;
    }
    
    public Object getProperty(String name)
    {
        return properties.get(name);
    }
    
    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }
    
    public Map getProperties()
    {
        return properties;
    }
    
    public void setProperties(Map properties)
    {
        this.properties = properties;
    }

    protected void setCreatedBy(String createdby)
    {
        this.createdby = createdby;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    
    // Maintains a typing indicator message (type 14) for the given sender
    protected void messageTyped(String senderId, boolean typing)
    {
        // Only the first indicator from this sender is handled, and the method returns after it.
        for(int i = 0; i < messages.size(); i++) {
            MessageInfo m = messages.get(i);
            if(m.getType() == MessageInfo.MESSAGE_TYPE_TYPING &&
               m.getSenderId().equals(senderId)) {
                // The previous expiry is cancelled first, so an active typist keeps one live
                // 7-second timer instead of piling them up.
                TimerTask task = m.getExpiredTask();
                if(task != null)
                    task.cancel();
                if(!typing) {
                    messages.remove(i);
                    notifyMessageRemoved(m);
                } else {
                    String text = m.getContent();
                    // Cycles the dots: ".." grows one dot per call to "......" (length 6), and the
                    // next call resets it to "..".
                    m.setContent(text.length() <= 5 ? text + "." : "..", 
                            MessageInfo.MESSAGE_TYPE_TYPING);
                    final String mid = m.getId();
                    task = new TimerTask() {
                        @Override
                        public void run() {
                            // Removes by id rather than by reference, so if the indicator is
                            // already gone when the timer fires, removeMessage finds nothing and
                            // does nothing.
                            removeMessage(mid);
                        }
                    };
                    m.setExpiredTask(task);
                    Utils.getTimer().schedule(task, 
                        7000L);
                }
                return;
            }
        }
        // A stop signal with no indicator present has nothing to remove.
        if(!typing)
            return;
        final String mid = Utils.createCallId(); 
        MessageInfo m = new MessageInfo();
        m.setId(mid);
        m.setTime(System.currentTimeMillis());
        m.setSenderId(senderId);
        m.setContent("..", MessageInfo.MESSAGE_TYPE_TYPING);
        // Appended directly rather than through insertMessage, so it always sits at the end
        // regardless of time and skips the duplicate and lifetime handling.
        messages.add(m);
        notifyMessageReceived(m);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                removeMessage(mid);
            }
        };
        m.setExpiredTask(task);
        Utils.getTimer().schedule(task, 
                7000L);
    }
    
    /**
     * Takes "time" as a Number and an optional "messageid". With an id, only that message changes:
     * outgoing becomes read, new incoming becomes incoming and a new missed call becomes a plain
     * incoming call, and it is returned even if its status was left unchanged. Without an id,
     * every outgoing or outgoing-new message becomes read. Returns the messages it touched.
     */
    protected List messageRead(Map info)
    {
        long time = ((Number)info.get("time")).longValue();
        String msgId = (String)info.get("messageid");
        List result = new Vector();
        for(int i = 0; i < messages.size(); i++) {
            MessageInfo m = messages.get(i);
            int status = m.getStatus();
            if(msgId != null) {
                if(msgId.equals(m.getId())) {
                    if(status == MessageInfo.MESSAGE_OUTGOING ||
                       status == MessageInfo.MESSAGE_OUTGOING_NEW) {
                        m.setStatus(MessageInfo.MESSAGE_OUTGOING_READ);
                        m.setDeliveryTime(time);
                        notifyMessageUpdated(m);
                    } else if(m.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW) {
                        m.setStatus(MessageInfo.MESSAGE_INCOMING);
                        m.setDeliveryTime(time);
                        notifyMessageUpdated(m);
                    } else if(m.getStatus() == MessageInfo.MESSAGE_CALL_MISSED_NEW) {
                        // This branch changes the status without setting a delivery time or firing
                        // messageUpdated.
                        m.setStatus(MessageInfo.MESSAGE_CALL_INCOMING);
                    }
                    result.add(m);
                    break;
                }
            } else if(status == MessageInfo.MESSAGE_OUTGOING ||
                      status == MessageInfo.MESSAGE_OUTGOING_NEW) {
                m.setStatus(MessageInfo.MESSAGE_OUTGOING_READ);
                m.setDeliveryTime(time);
                notifyMessageUpdated(m);
                result.add(m);
            }
        }
        return result;
    }

    /**
     * "messageid" may be a List of ids, which returns the list of updated messages, or a single
     * String, which returns the matching MessageInfo or null; "time" must be present as a Number.
     */
    protected Object messageDelivered(Map info)
    {
        Number time = (Number)info.get("time");
        Object o = info.get("messageid");
        if(o instanceof java.util.List) {
            return messageDelivered((java.util.List) o, time.longValue());
        }
        return messageDelivered((String)o, time.longValue());
    }
    
    private MessageInfo messageDelivered(String msgId, long time)
    {
        for(int i = 0; i < messages.size(); i++) {
            MessageInfo m = messages.get(i);
            if(msgId.equals(m.getId())) {
                // Only status 0 (or -1, sent but its sending not yet confirmed) moves to 3, so a
                // late delivery notice never overwrites a status set by a read.
                if(m.getStatus() == MessageInfo.MESSAGE_OUTGOING || m.getStatus() == MessageInfo.MESSAGE_NOT_SENT) {
                    m.setStatus(MessageInfo.MESSAGE_OUTGOING_NEW);
                    m.setDeliveryTime(time);
                    notifyMessageUpdated(m);
                }
                
                return m;
            }
        }
        return null;
    }

    /**
     * Unlike the single-id variant, only messages whose status actually changed are returned, so
     * ids that are unknown or already read add nothing.
     */
    private List messageDelivered(java.util.List msgIds, long time)
    {
        List result = new Vector();
        for(int i = 0; i < messages.size(); i++) {
            MessageInfo m = messages.get(i);
            if(msgIds.contains(m.getId())) {
                if(m.getStatus() == MessageInfo.MESSAGE_OUTGOING || m.getStatus() == MessageInfo.MESSAGE_NOT_SENT) {
                    m.setStatus(MessageInfo.MESSAGE_OUTGOING_NEW);
                    m.setDeliveryTime(time);
                    notifyMessageUpdated(m);
                    result.add(m);
                }
            }
        }
        return result;
    }

    /**
     * Applies the update to the first message with this id and returns it, or null when the id is
     * not loaded.
     */
    protected MessageInfo messageUpdated(Map info, String msgId)
    {
        for(int i = 0; i < messages.size(); i++) {
            MessageInfo m = messages.get(i);
            if(msgId.equals(m.getId())) {
                updateMessage(m, info);
                return m;
            }
        }
        return null;
    }
    
    protected List messageUpdated(Map info, List msgIds)
    {
        List updated = new Vector();
        for(int i = 0; i < messages.size(); i++) {
            MessageInfo m = messages.get(i);
            if(msgIds.contains(m.getId())) {
                updateMessage(m, info);
                updated.add(m);
            }
        }
        return updated;
    }

    /**
     * Marks new incoming messages as read, except e-mails outside channels and ads, and turns new
     * missed calls into plain incoming calls, without firing per-message events. The read flag is
     * raised only if something changed, but nm and mc are reset to 0 in every case.
     */
    protected List setRead(long time)
    {
        List result = new Vector();
        for(int i = 0; i < messages.size(); i++) {
            MessageInfo m = messages.get(i);
            if(m.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW
                    && (m.getType() != MessageInfo.MESSAGE_TYPE_EMAIL || isChannel())
                && m.getType() != MessageInfo.MESSAGE_TYPE_AD) {
                m.setStatus(MessageInfo.MESSAGE_INCOMING);
                m.setDeliveryTime(time);
                result.add(m);
            } else if(m.getStatus() == MessageInfo.MESSAGE_CALL_MISSED_NEW) {
                m.setStatus(MessageInfo.MESSAGE_CALL_INCOMING);
                result.add(m);
            }
        }
        if(result.size() > 0)
            read = true;
        nm = 0;
        mc = 0;
        return result;
    }

    protected void readSent()
    {
        read = false;
    }

    protected boolean hasRead()
    {
        return read;
    }

    protected List<MessageInfo> clearMissedCalls()
    {
        List<MessageInfo> result = new ArrayList<>();
        for(int i = 0; i < messages.size(); i++) {
            MessageInfo m = messages.get(i);
            if(m.getStatus() == MessageInfo.MESSAGE_CALL_MISSED_NEW) {
                m.setStatus(MessageInfo.MESSAGE_CALL_INCOMING);
                result.add(m);
            }
        }
        mc = 0;
        return result;
    }
    
    /**
     * Applies each present key in turn: "content", with "type" defaulting to text and the presence
     * of "append" meaning concatenate onto the old content; then "code", "status", "dest" and
     * "mentions". Listeners are notified even if no key was present.
     */
    private void updateMessage(MessageInfo msg, Map info)
    {
        String content = (String)info.get("content");
        if(content != null) {
            Integer type = (Integer)info.get("type");
            if(type == null)
                type = MessageInfo.MESSAGE_TYPE_TEXT;
            if(info.get("append") != null)
                content = msg.getContent() + content;
            msg.setContent(content, type);         
        }
        Integer code = (Integer)info.get("code");
        if(code != null) {
            // code 128 is added to the existing code bits
            if(code == 128)
                code = code | msg.getCode();
            msg.setCode(code);
        }
        Integer mstatus = (Integer)info.get("status");
        if(mstatus != null)
            msg.setStatus(mstatus);
        List dest = (List)info.get("dest");
        if(dest != null)
            msg.setRecepients(dest);
        // Both "dest" and "mentions" go to setRecepients; when both keys are present, "mentions"
        // is applied last.
        dest = (List)info.get("mentions");
        if(dest != null)
            msg.setRecepients(dest);
        notifyMessageUpdated(msg);
    }

    /**
     * Removes the first message with this id; for audio messages backed by a FileInfo, the local
     * file is deleted as well. Returns the removed message or null.
     */
    protected MessageInfo removeMessage(String msgId)
    {
        for(int i = 0; i < messages.size(); i++) {
            if(msgId.equals(messages.get(i).getId())) {
                MessageInfo m = messages.remove(i);
                File file;
                if(m.getType() == MessageInfo.MESSAGE_TYPE_AUDIO
                        && m instanceof FileInfo
                        && (file = ((FileInfo)m).getFile()) != null)
                    file.delete();
                notifyMessageRemoved(m);
                return m;
            }
        }
        return null;
    }

    /**
     * Deletes the local file of every FileInfo message, whatever its type, then clears the list
     * and fires event 7; an already empty list returns early with no event.
     */
    protected void removeAllMessages()
    {
        if(messages.isEmpty())
            return;
        for (MessageInfo m : messages) {
            if(m instanceof FileInfo) {
                FileInfo fileInfo = (FileInfo) m;
                if(fileInfo.getFile() != null) {
                    File file = fileInfo.getFile();
                    if(file != null)
                        file.delete();
                }
            }
        }
        messages.clear();
        notifySessionListeners(7);
    }
    
    protected boolean containsMessage(MessageInfo msg)
    {
        return messages.contains(msg);
    }
    
    /**
     *
     * @param msgId
     * @return
     */
    public MessageInfo getMessage(String msgId)
    {
        // Searches from the newest end, so the latest of any messages sharing an id is returned.
        int k = messages.size();
        while(k > 0) {
            MessageInfo m = messages.get(k - 1);
            if(msgId.equals(m.getId()))
                return m;
            k--;
        }
        return null;
    }

    public void setName(String name)
    {
        this.name = name;
        notifySessionListeners(4);
    }
    
    /**
     * Detaches from the old parties before taking the given list by reference, so later changes to
     * the caller's list change this session's parties.
     */
    public void setParties(List<ContactInfo> parties)
    {
        for(int i = 0; i < this.parties.size(); i++)
            this.parties.get(i).removeListener(this);
        this.parties = parties;
        for(int i = 0; i < this.parties.size(); i++)
            this.parties.get(i).addListener(this);
        notifySessionListeners(1);
    }

    protected void setLastUpdated(long time)
    {
        lastUpdated = time;
    }

    protected void setSessionId(String sessionid)
    {
        this.sessionid = sessionid;
    }

    protected void setDialogId(String dialogId)
    {
        dialogid = dialogId;
    }

    protected String getDialogId()
    {
        return dialogid;
    }

    public void setStatus(int status)
    {
        this.status = status;
        notifySessionListeners(5);
    }
  
    /**
     * Without a name, lists the parties using the List's "[a, b]" format with the brackets
     * stripped, so two parties give "a, b" and none give "".
     */
    @Override
    public String toString()
    {
        if(name != null && name.length() > 0)
            return name;
        String result = parties.toString();
        return result.substring(1, result.length() - 1);
    }

    /**
     * Sessions are ordered with the newest last message first and sessions without messages last.
     * For last-message times of 100 and 200 this returns 1, so the 200 session sorts ahead. Any
     * other object is compared by case-insensitive toString.
     */
    @Override
    public int compareTo(Object o)
    {
        if(o instanceof SessionInfo) {
            if(getLastMessage() == null &&
               ((SessionInfo)o).getLastMessage() == null)
                return 0;
            if(getLastMessage() == null &&
               ((SessionInfo)o).getLastMessage() != null)
                return 1;
            else if(getLastMessage() != null &&
               ((SessionInfo)o).getLastMessage() == null)
                return -1;
            if(getLastMessage().getTime() <
               ((SessionInfo)o).getLastMessage().getTime())
                return 1;
            else if(getLastMessage().getTime() >
               ((SessionInfo)o).getLastMessage().getTime())
                return -1;
            return 0;
        }
        return toString().compareToIgnoreCase(o.toString());
    }

    /**
     * Identity is the session id alone; a session without an id is never equal to anything, not
     * even itself, and hashes to 0.
     */
    @Override
    public boolean equals(Object o)
    {
        if(!(o instanceof SessionInfo))
            return false;
        return sessionid != null && 
            sessionid.equals(((SessionInfo)o).getSessionId());
    }

    @Override
    public int hashCode()
    {
        return sessionid != null ? sessionid.hashCode() : 0;
    }
    
    /**
     * True when both collections hold the same contacts by equals, ignoring order and repeats, so
     * [a, a, b] matches [b, a].
     */
    public boolean equalsContacts(Collection<ContactInfo> contacts)
    {
        Iterator iter = contacts.iterator();
        while(iter.hasNext()) {
            ContactInfo c = (ContactInfo)iter.next();
            if(!parties.contains(c))
                return false;
        }
        
        for(int i = 0; i < parties.size(); i++) {
            ContactInfo c = parties.get(i);
            if(!contacts.contains(c))
                return false;
        }
        return true;
    }
    
    /**
     * Every party must match the list; a session with no parties matches anything.
     */
    public boolean matches(List<String> list)
    {
        for(int i = 0; i < parties.size(); i++) {
            if(!parties.get(i).matches(list))
                return false;
        }        
        return true;
    }
    
    /**
     * Returns the state shared by all parties, -1 if any differ, or 0 when there are none.
     */
    public int getPartyState()
    {
        if(parties.isEmpty())
            return 0;
        int state = parties.get(0).getState();
        for(int i = 1; i < parties.size(); i++) {
            if(parties.get(i).getState() != state) {
                state = -1;
                break;
            }
        }
        return state;
    }
    
    /**
     * Returns -1 without parties, 4 for more than one, otherwise the sole party's status.
     */
    public int getPartyStatus()
    {
        if(parties.isEmpty())
            return -1;
        if(parties.size() > 1)
            return 4;
        return parties.get(0).getStatus();
        
    }

    public String getPartyName()
    {
        if(parties.isEmpty())
            return "";
        return parties.get(0).getName();
    }

    public boolean hasName()
    {
        if(name != null && name.length() > 0)
            return true;
        String pname = getPartyName();
        return pname != null && pname.length() > 0;
    }

    /**
     * External when the raw status is one of the negative kinds, the session is a channel, or its
     * only party has an undefined state.
     */
    public boolean isExternal()
    {
        return status < 0 || type == DIALOG_TYPE_CHANNEL ||
                (parties.size() == 1 && parties.get(0).getState() == ContactInfo.STATE_UNDEFINED);
    }

    protected void messageNotLoaded()
    {
        nomore = true;
        notifySessionListeners(6);
    }

    /**
     * More history is wanted only when exactly one message is loaded and no earlier load came back
     * empty.
     */
    protected boolean needMore()
    {
        return messages.size() == 1 && !nomore;
    }

    @Override
    public void statusChanged(ContactInfo cinfo)
    {
        notifySessionListeners(5);
    }

    @Override
    public void stateChanged(ContactInfo cinfo)
    {
        notifySessionListeners(2);
    }

    @Override
    public void imageLoaded(ContactInfo cinfo)
    {
        notifySessionListeners(3);
    }

    @Override
    public void dataChanged(ContactInfo cinfo)
    {
        notifySessionListeners(4);
    }

    /**
     * Uses the raw status, so a session marked REMOVED or higher never notifies, and otherwise
     * notifies unless NODISTURB is true.
     */
    public boolean isNotificationEnabled()
    {
        Boolean nd = (Boolean)getProperty(NODISTURB);
        return status < SESSION_STATUS_REMOVED && (nd == null || !nd.booleanValue());
    }

    public boolean isNotificationSoundEnabled()
    {
        Boolean sound = (Boolean)getProperty(NOSOUND);
        return sound == null || !sound.booleanValue();
    }

    /**
     * Channels and public dialogs are excluded; otherwise only CLIENT, MASTER or GROUP_MASTER
     * sessions qualify, and then every party must accept video calls (true if there are none).
     */
    public boolean canMakeVideoCall()
    {
        if(isChannel() || isPublic())
            return false;
        if(status == SESSION_STATUS_CLIENT || status == SESSION_STATUS_GROUP_MASTER || status == SESSION_STATUS_MASTER) {
            Iterator i = parties.iterator();
            while(i.hasNext())
                if(!((ContactInfo)i.next()).canReceiveVideoCalls())
                    return false;
            return true;
        }
        return false;
    }

    /**
     * Unlike video, one party able to receive calls is enough, and groups require MASTER or
     * GROUP_MASTER status; no parties means false.
     */
    public boolean canMakeCall()
    {
        if(isChannel() || isPublic() || status == SESSION_STATUS_EXT_CHANNEL)
            return false;
        if(isGroup() && status != SESSION_STATUS_GROUP_MASTER && status != SESSION_STATUS_MASTER)
            return false;
        Iterator i = parties.iterator();
        while(i.hasNext())
            if(((ContactInfo)i.next()).canReceiveCalls())
                return true;
        return false;
    }
    
    /**
     * Rules apply in order. Public or wider dialogs with a raw status strictly between CLIENT and
     * REMOVED may always chat. Then channels, removed, EXT, EXT_CHANNEL, SYSTEM and party-less
     * sessions are refused. An EXT_REQUEST needs its first message to be text or a comment. Client
     * sessions need the first party to accept messages, and any other status is allowed. The
     * party-less check earlier keeps parties.get(0) in range.
     */
    public boolean canChat()
    {
        if(type >= DIALOG_TYPE_PUBLIC && status > SESSION_STATUS_CLIENT && status < SESSION_STATUS_REMOVED)
            return true;
        if(type == DIALOG_TYPE_CHANNEL || status ==  SESSION_STATUS_REMOVED ||
                status == SESSION_STATUS_EXT || status == SESSION_STATUS_EXT_CHANNEL
                || parties.isEmpty() || status == SESSION_STATUS_SYSTEM) {
            return false;
        }
        if(status == SESSION_STATUS_EXT_REQUEST) {
            if(messages.isEmpty())
                return false;
            MessageInfo mi = messages.get(0);
            return mi.getType() == MessageInfo.MESSAGE_TYPE_TEXT
                || mi.getType() == MessageInfo.MESSAGE_TYPE_COMMENT;
        }
        return status != SESSION_STATUS_CLIENT || parties.get(0).canReceiveMessages();
    }

    /**
     * Mail goes only to EXT or EXT_CHAT sessions, and only if the first party has an e-mail
     * address.
     */
    public boolean canMail()
    {
        if(parties.isEmpty() || 
           (status != SESSION_STATUS_EXT && status != SESSION_STATUS_EXT_CHAT))
            return false;
        return parties.get(0).hasEmail();
    }

    protected File getImageFile()
    {
        return imageFile;
    }

    public boolean hasAvatar()
    {
        return imageFile != null;
    }

    /**
     * Records the file's modification time as the image timestamp (-1 when cleared). Sessions with
     * a negative status and a single party also pass the image to that contact.
     */
    protected void setImageFile(File file)
    {
        imageFile = file;
        imgdate = file != null ? file.lastModified() : -1;
        if(parties.size() == 1 && status < SESSION_STATUS_CLIENT) {
            parties.get(0).setImageFile(file);
        }
        notifySessionListeners(3);
    }

    public void addFileTransferListener(FileTransferListener ft)
    {
        filelisteners.add(ft);
    }

    public void removeFileTransferListener(FileTransferListener ft)
    {
        filelisteners.remove(ft);
    }

    public List<String> getAdmins()
    {
        return admins;
    }

    public void setAdmins(List<String> admins)
    {
        this.admins = admins;
    }

    public long getCreated()
    {
        return created;
    }

    public void setCreated(long created)
    {
        this.created = created;
    }

    /**
     * MASTER, GROUP_CLIENT and GROUP_MASTER always count as groups; REMOVED or higher counts only
     * with more than one party, so LEFT with three parties is a group and CLIENT never is.
     */
    public boolean isGroup()
    {
        return status > SESSION_STATUS_CLIENT &&
                (status < SESSION_STATUS_REMOVED || parties.size() > 1);
    }

    /**
     * Looks only at the last message, so an unread message followed by any other message reports
     * false.
     */
    public boolean hasNewMessage()
    {
        if (messages.isEmpty()) {
            return false;
        }
        int status = getLastMessage().getStatus();
        return status == MessageInfo.MESSAGE_INCOMING_NEW ||
                status == MessageInfo.MESSAGE_CALL_MISSED_NEW;
    }

    protected boolean isEmpty()
    {
        return messages.isEmpty();
    }

    protected void setImageTimestamp(long ts)
    {
        imgdate = ts;
    }

    protected long getImageTimestamp()
    {
        return imgdate;
    }

    protected void setImageId(String imageid)
    {
        this.imageid = imageid;
    }

    protected String getImageId()
    {
        return imageid;
    }

    protected void setDialogType(int type)
    {
        this.type = type;
    }

    public int getDialogType()
    {
        return type;
    }

    public boolean isChannel()
    {
        return type == DIALOG_TYPE_CHANNEL;
    }

    public boolean isPublic()
    {
        return type >= DIALOG_TYPE_PUBLIC;
    }

    /**
     * Without an explicit AUTOPLAY property, playback defaults to on only for SYSTEM sessions.
     */
    public boolean isAutoPlayback()
    {
        Boolean b = (Boolean) getProperty(SessionInfo.AUTOPLAY);
        return b == null ? status == SESSION_STATUS_SYSTEM : b;
    }

    /**
     * The "postid" property wins; otherwise the value is read from the first message when it is a
     * comment.
     */
    public String getPostId()
    {
        String postid = (String) properties.get("postid");
        if (postid != null) {
            return postid;
        }
        return getCommentParameter("postid");
    }

    public String getPostLink()
    {
        String postlink = (String) properties.get("post");
        if (postlink != null) {
            return postlink;
        }
        return getCommentParameter("post");
    }

    // Extracts a string value for the given key from the first (type 15) message content
    private String getCommentParameter(String name)
    {
        if (messages.isEmpty() ||
            messages.get(0).getType() != MessageInfo.MESSAGE_TYPE_COMMENT) {
            return null;
        }
        String content = messages.get(0).getContent();
        // The match starts at the opening quote of the key, so skipping name.length() + 4
        // characters (two quotes, colon, quote) lands on the value. For {"post":"abc"} the key is
        // found at 1, n becomes 9, the closing quote is at 12 and the result is "abc". A value
        // with no closing quote makes substring throw.
        int n = content.indexOf("\"" + name + "\":\"");
        if (n == -1) {
            return null;
        }
        n += name.length() + 4;
        return content.substring(n, content.indexOf('\"', n));
    }

    /**
     * Relayed without try/catch, so an exception from one file listener stops the loop and
     * propagates to the caller, as in the two methods below.
     */
    @Override
    public void transferStarted(FileInfo fi)
    {
        for(FileTransferListener filelistener : filelisteners)
            filelistener.transferStarted(fi);
    }

    @Override
    public void transferProgress(FileInfo fi)
    {
        for(FileTransferListener filelistener : filelisteners)
            filelistener.transferProgress(fi);
    }

    @Override
    public void transferEnded(FileInfo fi)
    {
        for(FileTransferListener filelistener : filelisteners)
            filelistener.transferEnded(fi);
    }
}
