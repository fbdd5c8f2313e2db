/*
 * Supplies two kinds of strings: short literal key names such as state or sessionId, and action
 * names built by appending a dotted suffix to the application's package name. For example, with
 * package com.example.app, INIT_OK becomes com.example.app.initOk. No field here is final, so
 * reading even a literal key runs the class initializer. That initializer calls
 * ClientApplication.getMyApplicationContext() for every prefixed field, so the application context
 * must exist before the first access to any member.
 */
package smile.android.api.client;

public class IntentConstants {
    /**
     * All fourteen key names are plain literals and all are distinct, so they can share one Bundle
     * without overwriting each other. Because they are not final, they are not copied into callers
     * at compile time.
     */
    public static String KEY_ALERT = "alertMessage";
    public static String KEY_REGISTRATION_RESULT = "mode";
    public static String KEY_CLIENT_STATE = "state";
    public static String KEY_MESSAGE_INFO = "messageInfo";
    public static String KEY_MESSAGE_ID = "messageId";
    public static String KEY_CONTACT_ID = "contactId";
    public static String KEY_LINE_NAME = "lineName";
    public static String KEY_SESSION_ID = "sessionId";
    public static String KEY_JSON_OBJECT = "jsonObject";
    public static String KEY_SERVICE_ACTION = "serviceAction";
    public static String KEY_SESSION_EVENT = "event";
    public static String KEY_MESSAGE_TYPE = "type";
    public static String KEY_MESSAGE_STATUS = "status";
    public static String KEY_MESSAGE_CODE = "code";

    /**
     * Each action string is built once when the class initializes. The fields are public and not
     * final, so a value read later is whatever was last assigned to it.
     */
    public static String INIT_OK = ClientApplication.getMyApplicationContext().getPackageName() +".initOk";
    public static String INIT_ERROR = ClientApplication.getMyApplicationContext().getPackageName() +".initError";
    public static String REGISTERED_APP = ClientApplication.getMyApplicationContext().getPackageName() +".registeredApp";
    public static String NOT_REGISTERED_APP = ClientApplication.getMyApplicationContext().getPackageName() +".notRegisteredApp";
    public static String CLIENT_STATE_CHANGED = ClientApplication.getMyApplicationContext().getPackageName() +".clientStateChanged";
    public static String CALL_MESSAGE_RECEIVED = ClientApplication.getMyApplicationContext().getPackageName() +".callMessageReceived";
    public static String NOTIFY_MESSAGE_RECEIVED = ClientApplication.getMyApplicationContext().getPackageName() +".notifyMessageReceived";
    public static String NOTIFY_PUSH_MESSAGE_RECEIVED = ClientApplication.getMyApplicationContext().getPackageName() +".notifyPushMessageReceived";
    public static String CLEAR_NOTIFICATION = ClientApplication.getMyApplicationContext().getPackageName() +".clearNotification";
    public static String SESSION_REMOVED = ClientApplication.getMyApplicationContext().getPackageName() +".sessionRemoved";
    public static String SESSION_CREATED = ClientApplication.getMyApplicationContext().getPackageName() +".sessionCreated";
    public static String SESSION_UPDATED = ClientApplication.getMyApplicationContext().getPackageName() +".sessionUpdated";
    public static String SESSIONS_EVENT = ClientApplication.getMyApplicationContext().getPackageName() +".sessionEvent";
    public static String CONTACT_IMAGE_CHANGED = ClientApplication.getMyApplicationContext().getPackageName() +".contactImageChanged";
    public static String CONTACT_STATUS_CHANGED = ClientApplication.getMyApplicationContext().getPackageName() +".contactStatusChanged";
    public static String CONTACT_REMOVED = ClientApplication.getMyApplicationContext().getPackageName() +".contactRemoved";
    public static String CONTACT_ADDED = ClientApplication.getMyApplicationContext().getPackageName() +".contactAdded";
    public static String CONTACT_STATE_CHANGED = ClientApplication.getMyApplicationContext().getPackageName() +".contactStateChanged";
    /**
     * This uses the same suffix as Constants.IMAGE_LOAD, so both fields hold equal strings, and a
     * receiver filtering on one also matches the other.
     */
    public static String CONTACT_IMAGE_LOAD = ClientApplication.getMyApplicationContext().
            getPackageName() + ".contactImadeLoad";
    public static String FILE_TRANSFER_STARTED = ClientApplication.getMyApplicationContext().getPackageName() +".fileTransferStarted";
    public static String FILE_TRANSFER_ENDED = ClientApplication.getMyApplicationContext().getPackageName() +".fileTransferEnded";
    /**
     * This is equal to Constants.FILE_LOADED for the same reason. An intent sent with either field
     * matches a filter built from the other.
     */
    public static String FILE_LOADED = ClientApplication.getMyApplicationContext().getPackageName() +".fileLoaded";
    public static String MESSAGES_LOADED = ClientApplication.getMyApplicationContext().getPackageName() +".messagesLoaded";
    public static String MESSAGE_RECEIVED = ClientApplication.getMyApplicationContext().getPackageName() +".messageReceived";
    public static String MESSAGE_QUEUE_RECEIVED = ClientApplication.getMyApplicationContext().getPackageName() +".messageQueueReceived";
    public static String MESSAGE_TTS_RECEIVED = ClientApplication.getMyApplicationContext().getPackageName() +".messageTTSReceived";
    public static String UPDATED_MESSAGE = ClientApplication.getMyApplicationContext().getPackageName() +".updatedMessage";
    public static String REMOVED_MESSAGE = ClientApplication.getMyApplicationContext().getPackageName() +".removedMessage";
    public static String LINE_INFO_STATE_CHANGE = ClientApplication.getMyApplicationContext().getPackageName() +".lineInfoStateChange";
    public static String LOAD_LOCATION_IMAGE = ClientApplication.getMyApplicationContext().getPackageName() +".repaintLocationImage";

}
