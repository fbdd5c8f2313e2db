/*
 * Turns one live chat session into a flat row snapshot for a session list. The constructor copies
 * identity, status, party count and state, the do-not-disturb flag and the unread count out of the
 * SessionInfo, then fills the display fields through the SessionInfoActions helpers. The four
 * public set* methods read the live session again, so calling them later refreshes those display
 * fields in place while the rest stay as first captured. SessionsDiffUtilCallback compares two
 * such snapshots through the getters, so these captured values, not the live session, decide what
 * counts as changed.
 */
package smile.android.api.util.diffutils;

import android.graphics.Bitmap;

import java.util.Iterator;

import smile.android.api.R;
import smile.android.api.client.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SessionInfoObject {
    private String channel;
    private SessionInfo sessionInfo;
    private String sessionId;
    private String contactId;
    private String name;
    private String imageFile;
    private int partyState;
    private int partySize;
    private int status;
    private MessageInfo lastMessageInfo;
    private boolean isNoDisturb;
    private int position;

    private boolean isGroupState;

    private String lastMessageTime;
    /**
     * Stays -1 when the session had no last message at construction time.
     */
    private long lastMessageTimeL = -1;
    private Object lastMessage;
    private String callDuration;
    private int lastMessageColor;
    /**
     * The image ids below start at -1 and are overwritten by the set* calls at the end of the
     * constructor.
     */
    private int ivCallResult = -1;
    private int ivSessionState = -1;
    private int ivFavoriteStatus = -1;
    private int lastMessageStatus = -1;

    private boolean isMessageReaded;
    /**
     * Set once from the session in the constructor and again by setLastMessage, so a refresh also
     * picks up a new unread count.
     */
    private int newMessagesCount = -1;


    public SessionInfoObject(SessionInfo si) {
        this.sessionInfo = si;
        this.sessionId = si.getSessionId();
        this.lastMessageInfo = si.getLastMessage();
        // getProperty yields an Object; a missing property gives null, which the null check turns
        // into false before any unboxing.
        final Boolean nodisturb = (Boolean) si.getProperty("nodisturb");
        this.isNoDisturb = nodisturb != null && nodisturb;
        this.status = si.getStatus();
        this.partySize = si.getParties().size();
        this.partyState = getState(si);
        this.newMessagesCount = si.getNewMessagesCount();

        // Only a one-party session gets a contact id; group and empty sessions leave it null.
        if (partySize == 1)
            this.contactId = si.getParties().get(0).getUserID();
        // Default display name, which toString returns and the diff callback compares; external
        // chats may replace it below.
        this.name = si.toString();

        // For external chats with messages, a first party with a null or empty name is shown as
        // the localized unknown text, and the channel is taken from the first message in list
        // order that has one; if none has one, channel stays null.
        if (si.getStatus() == SessionInfo.SESSION_STATUS_EXT_CHAT) {
            if (si.getMessages() != null) {
                if (si.getParties() != null && !si.getParties().isEmpty() && (((si.getParties().get(0).getName() == null) || si.getParties().get(0).getName().isEmpty())))
                    this.name = ((ClientSingleton.getClassSingleton()).getContext()).getString(R.string.unknown);

                for (MessageInfo messageInfo : si.getMessages()) {
                    if (messageInfo.getChannel() != null) {
                        this.channel = messageInfo.getChannel();
                        break;
                    }
                }
            }
        }
        if (si.getLastMessage() != null)
            lastMessageTimeL = si.getLastMessage().getTime();

        // These same refresh methods are public, so later code can repeat this step without
        // building a new snapshot.
        setLastMessage();
        setState();
        setLastMessageStatus();
        setIvFavoriteStatus();
    }


    public long getLastMessageTimeL() {
        return lastMessageTimeL;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public int getPosition() {
        return position;
    }

    public MessageInfo getLastMessageInfo() {
        return lastMessageInfo;
    }

    public int getNewMessagesCount() {
        return newMessagesCount;
    }

    public boolean isNoDisturb() {
        return isNoDisturb;
    }

    public void setImageFilePath(String file) {
        this.imageFile = file;
    }

    public String getImageFilePath() {
        return imageFile;
    }

    public int getStatus() {
        return status;
    }

    public int getPartyState() {
        return partyState;
    }

    public int getPartySize() {
        return partySize;
    }

    public String getContactId() {
        return contactId;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Converts on every call through the shared image cache; -1 is passed through when there was
     * no status.
     */
    public Bitmap getLastMessageStatus() {
        return ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(lastMessageStatus, false);
    }

    /**
     * For one party with status 0 to 3 the result is that contact's own state. Otherwise group
     * master, group client and master sessions give -1, and a session party state of 4 is mapped
     * to -1. Example: a two-party session with party state 4 and no group status gives -1, and
     * with party state 2 gives 2.
     */
    private int getState(SessionInfo si) {
        if ((si.getParties().size() == 1) && (si.getStatus() >= 0 && si.getStatus() <= 3)) {
            int contactState = si.getParties().get(0).getState();
            if (contactState == -1) return -1;
            return contactState;
        }
        else{
            int state = si.getPartyState();
            if (si.getStatus() == SessionInfo.SESSION_STATUS_GROUP_MASTER || si.getStatus() == SessionInfo.SESSION_STATUS_GROUP_CLIENT || si.getStatus() == SessionInfo.SESSION_STATUS_MASTER) {
                return -1;
            }else if (state == 4) {
                 state = -1;
            }
            return state;
        }
    }

    /**
     * True only for the two external statuses, EXT_CHAT and EXT.
     */
    private boolean ifExternalSession(SessionInfo si) {
        return si.getStatus() == SessionInfo.SESSION_STATUS_EXT_CHAT
                || si.getStatus() == SessionInfo.SESSION_STATUS_EXT;
    }

    @Override
    public String toString() {
        return name;
    }

    public Object getLastMessage() {
        return lastMessage;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public int getLastMessageColor() {
        return lastMessageColor;
    }

    public Bitmap getIvCallResult() {
        return ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(ivCallResult, false);
    }

    public Bitmap getIvSessionState() {
        return ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(ivSessionState, false);
    }

    /**
     * Raw image id, -1 meaning not favourite; the diff callback's isFavorite tests this value.
     */
    public int getFavoriteStatus() {
        return ivFavoriteStatus;
    }

    public Bitmap getIvFavoriteStatus() {
        return ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(ivFavoriteStatus, false);
    }

    public boolean isGroupState() {
        return isGroupState;
    }

    public boolean isMessageReaded() {
        return isMessageReaded;
    }

    /**
     * Unpacks a six-slot array by position: 0 message, 1 time text, 2 colour, 3 call-result image
     * id, 4 call duration, 5 status image id. Slots 2 and 3 are unboxed straight to int, so they
     * must hold an Integer; only slot 5 may be null, which maps to -1.
     */
    public void setLastMessage() {
        Object[] values = SessionInfoActions.getLastMessage(sessionInfo);
        this.lastMessage = values[0];
        this.lastMessageTime = (String) values[1];
        this.lastMessageColor = (int) values[2];
        this.ivCallResult = (int) values[3];
        this.callDuration = (String) values[4];
        this.lastMessageStatus = values[5] == null ? -1 : (int) values[5];
        this.newMessagesCount  = sessionInfo.getNewMessagesCount();
    }

    /**
     * Slot 0 must be an Integer image id and slot 1 a Boolean group flag, as both are unboxed
     * directly.
     */
    public void setState() {
        Object[] values = SessionInfoActions.getState(sessionInfo);
        this.ivSessionState = (int) values[0];
        this.isGroupState = (boolean) values[1];
    }

    public void setLastMessageStatus() {
        this.isMessageReaded = SessionInfoActions.isLastMessageRead(sessionInfo);
    }

    public void setIvFavoriteStatus() {
        this.ivFavoriteStatus = SessionInfoActions.getFavoriteStatus(sessionInfo);
    }
}
