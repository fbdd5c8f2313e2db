/*
 * Turns each client connector callback into an app-wide broadcast, built by the small helpers at
 * the top. Contact events carry the contact's user id, session events the session id, and message
 * events add the message id, type and status. One shared session listener is attached at initOk to
 * the sessions that exist then, and in sessionCreated to each new one. Two static fields hold the
 * connection state and whether init succeeded, for other classes to read. Deleting a session,
 * finishing init and receiving a new message end by recounting the unread badge through
 * NewMessagesControl.
 */
package smile.android.api.listeners;

import android.content.Intent;

import java.util.List;
import java.util.Map;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.notification.NotificationsUtils;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionEventListener;
import smile.cti.client.SessionInfo;

/**
 * The connector's listener: every event becomes the app-wide broadcast the screens listen for, a
 * new message also a notification.
 */
public class ClientListener implements ClientEventListener {

    private static final String TAG = "ClientListener";

    /**
     * The client's connection state: 0 offline, above 0 connected.
     */
    public static int currentState = 0;
    /**
     * Set once the client is signed in and its data is loaded.
     */
    public static boolean isInitiatedOk = false;

    /**
     * All broadcasts go out through the application context, so sending does not depend on any
     * activity being alive.
     */
    private static void send(Intent intent) {
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * A null contact gives an intent without KEY_CONTACT_ID; the group events use that form, so
     * receivers must cope with a missing contact id.
     */
    private static void sendContact(String action, ContactInfo contactInfo) {
        Intent intent = new Intent(action);
        if (contactInfo != null)
            intent.putExtra(IntentConstants.KEY_CONTACT_ID, contactInfo.getUserID());
        send(intent);
    }

    private static Intent sessionIntent(String action, SessionInfo sessionInfo) {
        Intent intent = new Intent(action);
        if (sessionInfo != null)
            intent.putExtra(IntentConstants.KEY_SESSION_ID, sessionInfo.getSessionId());
        return intent;
    }

    /**
     * The session is optional through sessionIntent, but messageInfo must not be null, since its
     * id, type and status are always read.
     */
    private static Intent messageIntent(String action, MessageInfo messageInfo, SessionInfo sessionInfo) {
        Intent intent = sessionIntent(action, sessionInfo);
        intent.putExtra(IntentConstants.KEY_MESSAGE_ID, messageInfo.getId());
        intent.putExtra(IntentConstants.KEY_MESSAGE_TYPE, messageInfo.getType());
        intent.putExtra(IntentConstants.KEY_MESSAGE_STATUS, messageInfo.getStatus());
        return intent;
    }

    @Override
    public void contactAdded(ContactInfo contactInfo) {
        sendContact(IntentConstants.CONTACT_ADDED, contactInfo);
    }

    @Override
    public void contactRemoved(ContactInfo contactInfo) {
        sendContact(IntentConstants.CONTACT_REMOVED, contactInfo);
    }

    /**
     * Both the authorisation status and the presence state come this way.
     */
    @Override
    public void contactStatusChanged(ContactInfo contactInfo) {
        // Two broadcasts carry the same contact id. CONTACT_STATE_CHANGED is also sent by
        // stateChanged, with KEY_CLIENT_STATE and no contact id.
        sendContact(IntentConstants.CONTACT_STATUS_CHANGED, contactInfo);
        sendContact(IntentConstants.CONTACT_STATE_CHANGED, contactInfo);
    }

    @Override
    public void sessionCreated(SessionInfo sessionInfo) {
        // The listener is attached before the broadcast. Without this line, a session created
        // after initOk would never report picture or name changes, because initOk covers only the
        // sessions that existed then.
        sessionInfo.addSessionEventListener(sessionEvents);
        send(sessionIntent(IntentConstants.SESSION_CREATED, sessionInfo));
    }

    /**
     * A session's own events: a new picture (3) or name (4) reaches the app as SESSIONS_EVENT; the
     * new picture replaces the cached one. Every session the client has at initOk, or creates
     * later, is listened to.
     */
    private final SessionEventListener sessionEvents = new SessionEventListener() {
        @Override
        public void sessionEvent(int type, SessionInfo sessionInfo) {
            // Only types 3 and 4 pass. For example, type 3 refreshes the cached picture and then
            // broadcasts SESSIONS_EVENT with KEY_SESSION_EVENT=3; type 4 skips the cache and sends
            // 4; type 5 returns here and nothing is sent.
            if (type != 3 && type != 4)
                return;
            // Runs before the broadcast, so receivers react only after the cache has been told of
            // the change.
            if (type == 3)
                ClientSingleton.getClassSingleton().getImageCache().getSessionInfoAvatarChanged(sessionInfo);
            Intent intent = sessionIntent(IntentConstants.SESSIONS_EVENT, sessionInfo);
            intent.putExtra(IntentConstants.KEY_SESSION_EVENT, type);
            send(intent);
        }

        // Left empty because this listener forwards only session events; message broadcasts come
        // from the ClientListener methods further down.
        public void messagesLoaded(List<MessageInfo> messages, SessionInfo sessionInfo) { }

        public void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo) { }

        public void messageRemoved(MessageInfo messageInfo, SessionInfo sessionInfo) { }

        public void messageUpdated(MessageInfo messageInfo, SessionInfo sessionInfo) { }
    };

    @Override
    public void sessionUpdated(SessionInfo sessionInfo) {
        send(sessionIntent(IntentConstants.SESSION_UPDATED, sessionInfo));
    }

    @Override
    public void sessionDeleted(SessionInfo sessionInfo) {
        send(sessionIntent(IntentConstants.SESSION_REMOVED, sessionInfo));
        // After the removal broadcast, recounts the badge; at zero unread it also clears the
        // message notification.
        NewMessagesControl.checkNewMessages();
    }

    @Override
    public void groupAdded(ContactGroup group) {
        // Group changes reuse the contact actions and carry no contact id.
        sendContact(IntentConstants.CONTACT_ADDED, null);
    }

    @Override
    public void groupRemoved(ContactGroup group) {
        sendContact(IntentConstants.CONTACT_REMOVED, null);
    }

    /**
     * Loads queued while the client was not ready are started now.
     */
    @Override
    public void initOk() {
        ClientSingleton.toLog(TAG, "initOk");
        // Set before any broadcast, so receivers of INIT_OK already read it as true.
        isInitiatedOk = true;
        // Each session that exists at init gets the shared session listener; sessions created
        // later get it in sessionCreated.
        for (SessionInfo sessionInfo : ClientSingleton.getClientConnector().getSessions())
            sessionInfo.addSessionEventListener(sessionEvents);
        send(new Intent(IntentConstants.INIT_OK));
        send(new Intent(Constants.ADD_AVATAR_NEXT));
        send(new Intent(Constants.ADD_FILE_NEXT));
        // Recounts the badge once the session list is available.
        NewMessagesControl.checkNewMessages();
    }

    @Override
    public void stateChanged(int state) {
        ClientSingleton.toLog(TAG, "stateChanged " + state);
        // Kept for later readers. For example, M1Utils picks the foreground notification text on
        // currentState > 0.
        currentState = state;
        // The client state rides on the contact-state action under KEY_CLIENT_STATE, with no
        // KEY_CONTACT_ID, so receivers of CONTACT_STATE_CHANGED get both kinds of event.
        Intent intent = new Intent(IntentConstants.CONTACT_STATE_CHANGED);
        intent.putExtra(IntentConstants.KEY_CLIENT_STATE, state);
        send(intent);
    }

    @Override
    public void initError(String error) {
        ClientSingleton.toLog(TAG, "initError " + error);
        // Cleared so that after a failed init nothing reads the client as ready. The error text
        // reaches receivers under KEY_ALERT.
        isInitiatedOk = false;
        Intent intent = new Intent(IntentConstants.INIT_ERROR);
        intent.putExtra(IntentConstants.KEY_ALERT, error);
        send(intent);
    }

    /**
     * A new incoming message (status 1) is also notified.
     */
    @Override
    public void messageReceived(MessageInfo mess, SessionInfo sess) {
        // Broadcast for every message, new or not, before the status test.
        send(messageIntent(IntentConstants.MESSAGE_RECEIVED, mess, sess));
        if (mess.getStatus() != MessageInfo.MESSAGE_INCOMING_NEW)
            return;
        // A failing notification is only logged, so the badge recount below still runs.
        try {
            NotificationsUtils.notifyMessage(mess, sess);
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
        NewMessagesControl.checkNewMessages();
    }

    @Override
    public void messageQueueUpdated(MessageInfo mess) {
        // This callback brings no session, so it is looked up by message id; if the lookup gives
        // null, the intent simply lacks KEY_SESSION_ID.
        send(messageIntent(IntentConstants.UPDATED_MESSAGE, mess,
                ClientSingleton.getClientConnector().getSessionInfoByMessageId(mess.getId())));
    }

    @Override
    public void messageDeleted(MessageInfo mess, SessionInfo sess) {
        send(messageIntent(IntentConstants.REMOVED_MESSAGE, mess, sess));
    }

    @Override
    public void dataLoaded(int data) {
        ClientSingleton.toLog(TAG, "dataLoaded " + data);
        // Only MESSAGES_LOADED gets its own action; any other data value sends REFRESH_ALL.
        send(new Intent(data == MESSAGES_LOADED ? IntentConstants.MESSAGES_LOADED : Constants.REFRESH_ALL));
    }

    @Override
    public void assistantStateChanged(int server) {
        ClientSingleton.toLog(TAG, "assistantStateChanged " + server);
        // another terminal of the user: the device registered with the SIP credentials
        ClientSingleton.SIP_CREDENTIAL_CONN = server > 0 ? 1 : 0;
        send(new Intent(Constants.SIP_CRENENTIAL_STATE));
    }

    /**
     * "runApplication" brings the app to the front.
     */
    @Override
    public void commandReceived(String command, Map params) {
        ClientSingleton.toLog(TAG, "commandReceived " + command + " " + params);
        // Any other command is only logged.
        if ("runApplication".equals(command))
            ClientSingleton.getClassSingleton().startActivity();
    }

    /**
     * The new avatar replaces the cached one.
     */
    @Override
    public void contactImageChanged(ContactInfo contact) {
        // The cache is updated before the broadcast, so receivers act after the change is
        // recorded.
        ClientSingleton.getClassSingleton().getImageCache().getContactInfoAvatarChanged(contact);
        sendContact(IntentConstants.CONTACT_IMAGE_CHANGED, contact);
    }

    @Override
    public void fileLoaded(FileInfo file) {
        Intent intent = new Intent(IntentConstants.FILE_LOADED);
        // The file id travels under KEY_MESSAGE_ID, the same key FileListener uses.
        intent.putExtra(IntentConstants.KEY_MESSAGE_ID, file.getId());
        send(intent);
    }

    /**
     * A number the client doesn't know is looked up in the phone book.
     */
    @Override
    public ContactInfo findContact(String contactid) {
        // Whatever the phone-book lookup returns is handed back unchanged, null included.
        return ContactBookPhones.getContactDisplayNameByNumber(contactid);
    }
}
