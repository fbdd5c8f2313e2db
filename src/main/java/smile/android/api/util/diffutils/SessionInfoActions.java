/*
 * Builds the display values for one conversation row in a session list from a SessionInfo: a
 * favorite star, a read flag, a state icon with a group flag, and a six-slot summary of the last
 * message. getLastMessage is the core: it walks an ordered chain of session conditions (removed,
 * waiting for auth, blocked, rejected) before falling back to formatting the message content by
 * type. It uses shared singletons for strings, contacts, images, local time and the dark-theme
 * setting. getArrowBitmap, isRequestReject, isRequestWithBlockDone and getCauseDescription are
 * helpers for that chain. The positional index constants name slots in the Object arrays that
 * getState and getLastMessage return.
 */
package smile.android.api.util.diffutils;

import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.R;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SessionInfoActions {

    /**
     * Position of the icon resource id in the two-element array built by getState.
     */
    static final int STATE_ICON = 0;
    /**
     * Position of the Boolean group flag in the array built by getState.
     */
    static final int IS_GROUP_VISIBLE = 1;

    /**
     * Position of the display text (a CharSequence, possibly styled) in the array built by
     * getLastMessage.
     */
    static final int LAST_MESSAGE = 0;
    /**
     * Position of the formatted date string, or "" when the session has no last message.
     */
    static final int LAST_MESSAGE_TIME = 1;
    /**
     * Position of the text color resource id; it switches to R.color.hiddenToolbar only for
     * messages with a positive lifetime.
     */
    static final int LAST_MESSAGE_COLOR = 2;
    /**
     * Position of the arrow icon id from getArrowBitmap, or -1 when there is no last message.
     */
    static final int CALL_RESULT = 3;
    /**
     * Position of the parenthesised call duration text; it is filled only on the call JSON path
     * and is otherwise null.
     */
    static final int CALL_DURATION = 4;
    /**
     * Position of the delivery-check icon id; it is null on the two early-return JSON paths and -1
     * for incoming messages.
     */
    static final int LAST_MESSAGE_STATUS = 5;

    /**
     * Total slot count, matching the six-element arrays returned by getLastMessage.
     */
    private static final int LAST_MESSAGE_SIZE = 6;

    /**
     * Returns a raw resource id for a star, or -1 for no star. The single-party check is tested
     * first, so it wins over the isFavorite property when both hold.
     */
    public static int getFavoriteStatus(SessionInfo sessionInfo) {
        int starIcon = -1;

        // Only sessions with exactly one party reach the party status test, so groups fall through
        // to the isFavorite property.
        if (sessionInfo.getParties().size() == 1 && (sessionInfo.getParties().get(0).getStatus() == 16)) {
            starIcon = R.raw.profile_star_blue;
        } else if (sessionInfo.getProperty("isFavorite") != null && (Boolean) sessionInfo.getProperty("isFavorite")) {
            starIcon = R.raw.star_send;
        }

        return starIcon;
    }

    /**
     * True only when a last message exists, the message list is non-empty and the last message is
     * outgoing and already read; every other case gives false.
     */
    public static boolean isLastMessageRead(SessionInfo sessionInfo) {
        boolean drawIcon = false;
        if (sessionInfo.getLastMessage() != null
                && !sessionInfo.getMessages().isEmpty()) {

            if (sessionInfo.getLastMessage().getStatus() == MessageInfo.MESSAGE_OUTGOING_READ) {
                drawIcon = true;
            }
        }
        return drawIcon;
    }

    /**
     * Returns {iconId, isGroup}. iconId stays -1 when no branch sets it, and isGroup becomes true
     * only in the last branch. The branches are tested in order, so a channel or external session
     * never gets the online-state icon even if it has one party.
     */
    public static Object[] getState(SessionInfo oldSession) {

        int state = -1;
        Boolean isGroup = false;
        // Read once here so that each fallback icon below is chosen from the same theme value.
        boolean isDarkTheme = ClientSettings.getBoolean(Constants.IS_DARK_THEME, false);

        if (oldSession.getStatus() == SessionInfo.SESSION_STATUS_EXT || oldSession.getStatus() == SessionInfo.SESSION_STATUS_EXT_CHAT || oldSession.getStatus() == SessionInfo.SESSION_STATUS_EXT_CHANNEL || oldSession.isChannel()) {
            if (oldSession.getLastMessage() != null) {
                MessageInfo lastMessage = oldSession.getLastMessage();
                if (lastMessage != null) {
                    List recepient = lastMessage.getRecepients();
                    // A recipient id on the last message selects a channel image from the cache;
                    // without one, the icon falls back to the message type.
                    if ((recepient != null) && (recepient.size() > 0)) {
                        String id = recepient.get(0).toString();
                        state = ClientSingleton.getClassSingleton().getImageCache().getChannelBitmapInt(id, false);
                    } else {
                        if (lastMessage.getType() == MessageInfo.MESSAGE_TYPE_EMAIL) {
                            state = isDarkTheme ? R.raw.ic_email_white : R.raw.profile_email;
                        } else if (lastMessage.getType() == MessageInfo.MESSAGE_TYPE_CALL) {
                            state = isDarkTheme ? R.raw.ic_call_white : R.raw.profile_audio_call;
                        } else {
                            // Any type other than email or call, including unknown ones, gets the
                            // chat icon.
                            state = isDarkTheme ? R.raw.ic_chat_white : R.raw.profile_caht;
                        }
                    }
                }
            }

        } else if (oldSession.getStatus() == SessionInfo.SESSION_STATUS_NOTAUTH || oldSession.getStatus() == SessionInfo.SESSION_STATUS_REMOVED ||
                (!oldSession.getParties().isEmpty() && oldSession.getParties().get(0).isAdmin()) ||
                ClientSingleton.getClassSingleton().ifExternalSession(oldSession)) {
            // no state icon for these sessions
        } else if (oldSession.getParties().size() == 1 && !oldSession.isPublic()) {
            ContactInfo party = oldSession.getParties().get(0);
            state = (Integer) ClientSingleton.getClassSingleton().getImageCache()
                    .getM1ResourceOnLineStateSvg(party.getState(), false);
        } else if (oldSession.getParties().size() > 1 || oldSession.isPublic()) {
            isGroup = true;
        }
        return new Object[]{state, isGroup};
    }

    /**
     * Produces the six-slot row summary. Status conditions are checked first and replace the text
     * with a fixed string; the first match wins. Only when none match is the last message content
     * formatted. For status-string cases the delivery icon stays -1 and the color keeps its
     * default.
     */
    public static Object[] getLastMessage(SessionInfo oldSession) {
        int textColor = R.color.item_subject;
        CharSequence last_message;
        int lastMessageStatus = -1;

        MessageInfo message = oldSession.getLastMessage();
        boolean isRemoved = ClientSingleton.getClassSingleton().ifGroupSessionRemoved(oldSession);

        // Group removal is checked before the session status, so a removed group shows
        // group_removed rather than chat_removed.
        if (isRemoved) {
            last_message = ClientSingleton.getApplicationContext().getString(R.string.group_removed);
        } else if (oldSession.getStatus() == SessionInfo.SESSION_STATUS_REMOVED) {
            last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_removed);
        } else if (ClientSingleton.getClassSingleton().ifContactWaitAuth(oldSession)) {
            last_message = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestWaitingForAuth);
        } else if (ClientSingleton.getClassSingleton().ifContactRequested(oldSession)) {
            last_message = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestAuth);
        } else if (ClientSingleton.getClassSingleton().ifContactBlocked(oldSession)) {
            last_message = ClientSingleton.getApplicationContext().getString(R.string.contact_blocked);
        } else if (isRequestReject(oldSession)) {
            last_message = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestRejected);
        } else if ((oldSession.getStatus() == SessionInfo.SESSION_STATUS_SYSTEM &&
                oldSession.getPartyState() != -1
                && oldSession.getStatus() != SessionInfo.SESSION_STATUS_GROUP_MASTER
                && oldSession.getStatus() != SessionInfo.SESSION_STATUS_GROUP_CLIENT
                && oldSession.getLastMessage() != null && oldSession.getLastMessage().getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE)) {
            last_message = ClientSingleton.getApplicationContext().getString(R.string.session_message5);
        } else if (isRequestWithBlockDone(oldSession)) {
            last_message = ClientSingleton.getApplicationContext().getResources().getString(R.string.contact_blocked_);
        } else {
            // With no last message the text becomes "" further down, and only the date and arrow
            // lookups still run.
            if (message != null) {
                last_message = oldSession.getLastMessage().getContent();
                // Content containing a quoted "number" key is treated as JSON with a "text" field.
                // If parsing fails, the sender is unknown or the text is empty, control falls
                // through to the general formatting below using the raw content.
                if (last_message.toString().contains("\"number\"")) {
                    ContactInfo contactInfo = ClientSingleton.getClientConnector().getContact(oldSession.getLastMessage().getSenderId());
                    if (contactInfo != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(last_message.toString());
                            String text = jsonObject.getString("text");
                            if (text != null && !text.isEmpty()) {
                                // The sender name and the SMS text are colored separately and
                                // joined before Html.fromHtml turns them into one styled
                                // CharSequence.
                                String senderText = "<font color=\"#7c8ad9\">" + contactInfo.toString() + " </font>";
                                String smsText = "<font color=\"#A5A8B8\">" + "sms: " + text + "</font>";
                                senderText = senderText + smsText;
                                last_message = Html.fromHtml(senderText);
                                try {
                                    String last_message_date = ClientSingleton.getClassSingleton().getDateWithMonthString(ClientSingleton.getClientConnector().getLocalTime(oldSession.getLastMessage().getTime()));
                                    // Early return for this format: the duration and
                                    // delivery-status slots are null, and the arrow is computed
                                    // with duration -1.
                                    return new Object[]{last_message, last_message_date, textColor,
                                            getArrowBitmap(oldSession.getLastMessage(), -1), null, null};
                                } catch (Exception e) {
                                    // If date formatting throws, the styled text is kept and the
                                    // general formatting below runs on it.
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                } else if (last_message.toString().contains("\"caller\"")) {//format of message: audio call
                    try {
                        int duration = 0;
                        String textDuration = null;
                        JSONObject jsonObject = new JSONObject(oldSession.getLastMessage().getContent());
                        duration = jsonObject.getInt("duration");
                        String caller = jsonObject.getString("caller");
                        String callee = jsonObject.getString("called");
                        int cause = -1;
                        String caller_value;
                        if (jsonObject.has("cause")) {
                            cause = jsonObject.getInt("cause");
                        }
                        // getCauseDescription returns a fallback error string for unlisted codes.
                        // So when "cause" is present, the description normally replaces the party
                        // text.
                        String result = SessionInfoActions.getCauseDescription(cause);
                        if (cause != -1 && !result.isEmpty()) {
                            caller_value = result;
                        } else {
                            // Incoming and new missed calls show the caller, and every other
                            // status shows the called party.
                            if (oldSession.getLastMessage().getStatus() == MessageInfo.MESSAGE_CALL_INCOMING
                                    || oldSession.getLastMessage().getStatus() == MessageInfo.MESSAGE_CALL_MISSED_NEW) {
                                caller_value = caller;
                            } else {
                                caller_value = callee;
                            }
                            // If the number belongs to a known contact, the app name is shown
                            // instead of the raw number.
                            if (ClientSingleton.getClientConnector().findContactByUserId(caller_value.toString()) != null) {
                                caller_value = ClientSingleton.getApplicationContext().getString(R.string.app_name);
                            } else {
                                if ("Unknown".equals(caller_value) || "0".equals(caller_value)) {
                                    caller_value = ClientSingleton.getApplicationContext().getString(R.string.unknown_number);
                                } else {
                                    // Only numbers longer than five characters get a plus prefix:
                                    // "123456" becomes "+123456", while "12345" and "+123456" stay
                                    // as they are.
                                    if ((caller_value.toString().length() > 5)
                                            && (!caller_value.toString().startsWith("+"))) {
                                        caller_value = "+" + caller_value;
                                    }
                                }
                            }
                        }
                        last_message = caller_value;
                        try {
                            String last_message_date = ClientSingleton.getClassSingleton().getDateWithMonthString(ClientSingleton.getClientConnector().getLocalTime(oldSession.getLastMessage().getTime()));
                            // The real duration is passed here, so a call with duration 0 gets a
                            // missed-call arrow in getArrowBitmap.
                            int arrow = getArrowBitmap(oldSession.getLastMessage(), duration);
                            // Zero duration leaves the duration slot null. Otherwise the value is
                            // scaled by 1000 before getDuration and wrapped in parentheses, so 65
                            // becomes 65000 and then "(" + formatted + ")".
                            if (duration != 0) {
                                textDuration = "(" + ClientSingleton.getDuration(duration * 1000) + ")";
                            }
                            // The caller or description text is returned as the display text, with
                            // a null delivery-status slot.
                            return new Object[]{caller_value, last_message_date, textColor,
                                    arrow,
                                    textDuration, null};
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (JSONException e) {
                    }
                }

                if ((oldSession.getStatus() == SessionInfo.SESSION_STATUS_SYSTEM &&
                        oldSession.getPartyState() != -1
                        && oldSession.getStatus() != SessionInfo.SESSION_STATUS_GROUP_MASTER
                        && oldSession.getStatus() != SessionInfo.SESSION_STATUS_GROUP_CLIENT
                        && message.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE)) {
                    last_message = ClientSingleton.getApplicationContext().getString(R.string.session_message5);
                } else {
                    String filename;
                    String message_prefix;
                    int prefix_len;

                    // A vCard name is shortened first: "card_one!x.vcf" keeps the part before the
                    // last "!", giving "card_one". Without "!", "id-card_one.vcf" keeps the part
                    // after the last "-", giving "card_one.vcf". Underscores then become spaces.
                    if (last_message.toString().endsWith(".vcf")) {
                        if (last_message.toString().lastIndexOf("!") != -1) {
                            last_message = last_message.toString().substring(0,
                                    last_message.toString().lastIndexOf("!")).trim();
                        } else if (last_message.toString().lastIndexOf("-") != -1) {
                            last_message = last_message.toString().substring(last_message.toString().lastIndexOf("-") + 1).trim();
                        }
                        filename = last_message.toString();
                        filename = filename.replace("_", " ");
                        // The prefix wording depends on the session status; ": " is appended so
                        // that the underline starts exactly after it.
                        message_prefix = ClientSingleton.getApplicationContext().getString(
                                oldSession.getStatus() != SessionInfo.SESSION_STATUS_MASTER && oldSession.getStatus() != SessionInfo.SESSION_STATUS_GROUP_CLIENT ? R.string.contact_received_phone : R.string.contact_received);
                        message_prefix += ": ";
                        prefix_len = message_prefix.length();
                        last_message = message_prefix + filename;
                        SpannableString text = new SpannableString(last_message);
                        // The underline covers only the file name, from prefix_len up to the end
                        // of the text.
                        text.setSpan(new UnderlineSpan(), prefix_len, text.length(), 0);
                        last_message = text;
                    } else if (oldSession.getLastMessage().getType() == MessageInfo.MESSAGE_TYPE_COMMENT) {
                        try {
                            JSONObject jsonObject = new JSONObject(last_message.toString());
                            String text = jsonObject.getString("text");
                            ContactInfo contactInfo = ClientSingleton.getClientConnector().getContact(oldSession.getLastMessage().getSenderId());
                            String senderText = contactInfo != null ? "<font color=\"#7c8ad9\">" + contactInfo.toString() + " </font>" : "";
                            String messageText = "<font color=\"#A5A8B8\">" + text + "</font>";
                            last_message = Html.fromHtml(senderText + messageText);

                        } catch (JSONException e) {
                        }
                    } else if (oldSession.getLastMessage().getType() == MessageInfo.MESSAGE_TYPE_EMAIL) {
                        last_message = oldSession.getLastMessage().toString();
                    } else {
                        if (oldSession.getLastMessage().getType() == MessageInfo.MESSAGE_TYPE_CALL) {
                            // Call messages not marked incoming or new-missed use
                            // session_message2. Incoming ones whose content is "0" or has a zero
                            // duration use session_message3, and the rest use session_message1.
                            if (oldSession.getLastMessage().getStatus() != MessageInfo.MESSAGE_CALL_INCOMING
                                    && oldSession.getLastMessage().getStatus() != MessageInfo.MESSAGE_CALL_MISSED_NEW) {
                                last_message = ClientSingleton.getApplicationContext().getString(R.string.session_message2);
                            } else if ("0".equals(oldSession.getLastMessage().getContent()) ||
                                    oldSession.getLastMessage().getContent().contains("\"duration\":0")) {
                                last_message = ClientSingleton.getApplicationContext().getString(R.string.session_message3);
                            } else {
                                last_message = ClientSingleton.getApplicationContext().getString(R.string.session_message1);
                            }
                        } else {
                            // Contact-accepted notices show different wording depending on whether
                            // the message is incoming (new or read) or not.
                            if (last_message.toString().equals("contact accepted") || last_message.toString().startsWith("I have added you")) {
                                if ((message.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW)
                                        || (message.getStatus() == MessageInfo.MESSAGE_INCOMING)) {
                                    last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message_);
                                } else {
                                    last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message);
                                }
                            } else {
                                if (message.getType() == MessageInfo.MESSAGE_TYPE_TYPING) {
                                    last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_message_typing);
                                } else {
                                    // Conference add prefixes the content with the added-user
                                    // label. Conference removal with empty content shows
                                    // user-left; otherwise it shows the removed label plus the
                                    // content.
                                    if ((message.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD) || (message.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE)) {
                                        if (message.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD) {
                                            last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_user_added) + " " + last_message;
                                        } else if (oldSession.getLastMessage().getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE) {
                                            if (last_message.toString().length() == 0) {
                                                last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_user_left);
                                            } else {
                                                last_message = ClientSingleton.getApplicationContext().getString(R.string.chat_user_removed) + " " + last_message;
                                            }
                                        }
                                    } else {
                                        if (message.getType() == MessageInfo.MESSAGE_TYPE_FILE) {
                                            FileInfo attachment = (FileInfo) message;
                                            // These checks run in sequence, so later matches
                                            // override earlier ones: a file that is both image and
                                            // sound shows last_message_image_2, and a video always
                                            // ends as last_message_image_3.
                                            if (attachment.isImage()) {
                                                last_message = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_1);
                                            }
                                            if (attachment.isSound()
                                                    || (oldSession.getLastMessage() instanceof FileInfo
                                                    && ((FileInfo) oldSession.getLastMessage()).isAudio())) {
                                                last_message = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_2);
                                            }

                                            if (attachment.isVideo()) {
                                                last_message = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_3);
                                            } else {
                                                // For non-video files, a leading "senderId-" is
                                                // removed from the text, so "u42-photo.jpg" with
                                                // sender "u42" becomes "photo.jpg".
                                                if (message.getSenderId() != null &&
                                                        last_message.toString().startsWith(message.getSenderId())) {
                                                    last_message = last_message.toString().replace(message.getSenderId() + "-", "");
                                                }
                                            }
                                        } else {
                                            // Text starting with the location prefix is replaced
                                            // by a fixed phrase rather than the raw location
                                            // payload.
                                            if (last_message.toString().startsWith(ClientSingleton.LOCATION_PREFIX)) {
                                                last_message = ClientSingleton.getApplicationContext().getString(R.string.my_location_is);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // In sessions with more than one party, whatever text was built above is wrapped
                // with the sender's colored name, if that contact is known.
                if (oldSession.getParties().size() > 1 && message.getSenderId() != null) {
                    ContactInfo senderContact = ClientSingleton.getClientConnector().getContact(message.getSenderId());
                    if (senderContact != null) {
                        String senderText = "<font color=\"#7c8ad9\">" + senderContact.toString() + " </font>";
                        String messageText = "<font color=\"#A5A8B8\">" + last_message + "</font>";
                        last_message = Html.fromHtml(senderText + messageText);
                    }
                }

                if (message != null) {
                    // Messages with a positive lifetime switch the text color to
                    // R.color.hiddenToolbar.
                    if (message.getLifetime() > 0) {
                        textColor = R.color.hiddenToolbar;
                    }
                }

                // Incoming messages get no delivery icon (-1). Outgoing ones get one grey check,
                // two green checks when read, or two grey checks for OUTGOING_NEW. Any other
                // status, such as a call status, shows the clock icon.
                if ((oldSession.getLastMessage().getStatus() == MessageInfo.MESSAGE_INCOMING) ||
                        (oldSession.getLastMessage().getStatus() == MessageInfo.MESSAGE_INCOMING_NEW)) {
                    lastMessageStatus = -1;
                } else {
                    if (oldSession.getLastMessage().getStatus() == MessageInfo.MESSAGE_OUTGOING) {
                        lastMessageStatus = R.raw.ic_status_check_one_grey;
                    } else if (oldSession.getLastMessage().getStatus() == MessageInfo.MESSAGE_OUTGOING_READ) {
                        lastMessageStatus = R.raw.ic_status_check_two_green;
                    } else if (oldSession.getLastMessage().getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW) {
                        lastMessageStatus = R.raw.ic_status_check_two_grey;
                    } else {
                        lastMessageStatus = R.raw.ic_status_clock;
                    }
                }
            } else {
                last_message = "";
            }
        }

        // The date is computed here for every path that did not return early. It is "" only when
        // there is no last message, including the status-string cases.
        String last_message_date = oldSession.getLastMessage() != null ? ClientSingleton.getClassSingleton().getDateWithMonthString(ClientSingleton.getClientConnector().getLocalTime(oldSession.getLastMessage().getTime())) : "";

        // Passing -1 as duration here means the duration-zero test in getArrowBitmap never fires
        // on this path; only the message status picks the arrow.
        return new Object[]{last_message, last_message_date, textColor, getArrowBitmap(oldSession.getLastMessage(),
                -1), null, lastMessageStatus};
    }

    /**
     * Maps a message to an arrow resource; a null message gives -1. The missed check comes first:
     * a new missed call, or any message with duration 0, gets a missed arrow, using the outgoing
     * variant when the status is an outgoing call. Otherwise any outgoing status gives the
     * outgoing arrow and everything else the incoming one.
     */
    private static int getArrowBitmap(MessageInfo message, int duration) {
        if (message == null)
            return -1;
        boolean isDarkTheme = ClientSettings.getBoolean(Constants.IS_DARK_THEME, false);
        if (message.getStatus() == MessageInfo.MESSAGE_CALL_MISSED_NEW || duration == 0){
            if (message.getStatus() == MessageInfo.MESSAGE_CALL_OUTGOING) {
                return R.raw.arrow_missed_out_call;
            }
            return R.raw.arrow_missed_call;
        }
        if (message.getStatus() == MessageInfo.MESSAGE_CALL_OUTGOING ||
                message.getStatus() == MessageInfo.MESSAGE_OUTGOING ||
                message.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW ||
                message.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ) {
            return R.raw.ic_arrow_outgoing;
        }
        return  R.raw.ic_arrow_incoming;
    }

    /**
     * Detects a rejected request: a client, group-client or not-authorised session whose first
     * party has status 0 and whose last message is a conference removal naming the current user.
     * Any exception thrown while checking yields false.
     */
    private static boolean isRequestReject(SessionInfo oldSession) {
        boolean requestReject = false;

        try {
            if ((oldSession.getMessages() != null) && !oldSession.getMessages().isEmpty()) {
                ContactInfo myItem = ClientSingleton.getClientConnector().getUserInfo(false);
                // The content is compared with the current user's toString, so a null content here
                // throws and is caught, giving false.
                String content = oldSession.getLastMessage().getContent();

                if ((oldSession.getStatus() == SessionInfo.SESSION_STATUS_CLIENT ||
                        oldSession.getStatus() == SessionInfo.SESSION_STATUS_GROUP_CLIENT ||
                        oldSession.getStatus() == SessionInfo.SESSION_STATUS_NOTAUTH)
                        && (!oldSession.getParties().isEmpty())) {
                    if ((oldSession.getParties().get(0).getStatus() ==
                            0) &&
                            (oldSession.getLastMessage().getType() ==
                                    MessageInfo.MESSAGE_TYPE_CONF_REMOVE)
                            && (content.equals(myItem.toString()))) {
                        requestReject = true;
                    }
                }
            } else {
                if (oldSession.getMessages() == null && oldSession.getMessages().isEmpty() &&
                        oldSession.getStatus() == SessionInfo.SESSION_STATUS_CLIENT) {

                    if ((oldSession.getParties().get(0).getStatus() ==
                            0)) {
                        requestReject = true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return requestReject;
    }

    /**
     * Like isRequestReject, but it requires an approved first party and only client or
     * group-client sessions. Null content is replaced with "" so that the comparison cannot throw
     * for that reason.
     */
    private static boolean isRequestWithBlockDone(SessionInfo oldSession) {
        boolean requestReject = false;
        ContactInfo myItem;

        try {
            if ((oldSession.getMessages() != null) && !oldSession.getMessages().isEmpty()) {
                myItem = ClientSingleton.getClientConnector().getUserInfo(false);
                String content = oldSession.getLastMessage().getContent();
                if (content == null) {
                    content = "";
                }

                if ((oldSession.getStatus() == SessionInfo.SESSION_STATUS_CLIENT
                        || oldSession.getStatus() == SessionInfo.SESSION_STATUS_GROUP_CLIENT)
                        && (!oldSession.getParties().isEmpty())) {
                    // All three parts must hold: approved contact, a conference-removal last
                    // message, and content equal to the current user's text.
                    if (ClientSingleton.getClassSingleton().isContactApproved(oldSession.getParties().get(0)) &&
                            (oldSession.getLastMessage().getType() ==
                                    MessageInfo.MESSAGE_TYPE_CONF_REMOVE)
                            && (content.equals(myItem.toString()))) {
                        requestReject = true;
                    }
                }
            }
        } catch (Exception e) {
        }

        return requestReject;
    }

    /**
     * Maps a call cause code to a localized description, falling back to ConnectionError for
     * unlisted codes.
     */
    public static String getCauseDescription(int state) {
        String result = ClientSingleton.getApplicationContext().getString(R.string.ConnectionError);
        // Only the low seven bits are compared, so a code of 145 (0x91) masks to 17 and yields
        // UserBusy, and 128 masks to 0 and gets the fallback.
        switch (state & 0x7f) {
            case 1:
                return ClientSingleton.getApplicationContext().getString(R.string.UserAbsent);
            case 2:
            // Codes 2 and 3 share one description; pairs 22 and 23, and the repeated strings for
            // 16 and 19, 1 and 31, 17 and 55, and 34 and 63, likewise resolve to the same text.
            case 3: // NoRouteToDestination
                return ClientSingleton.getApplicationContext().getString(R.string.NoRouteToDestination);

            case 16: // no answer
                return ClientSingleton.getApplicationContext().getString(R.string.NoAnswer);

            case 17: // subscriber busy
                return ClientSingleton.getApplicationContext().getString(R.string.UserBusy);

            case 19:
                return ClientSingleton.getApplicationContext().getString(R.string.NoAnswer);

            case 20:
                return ClientSingleton.getApplicationContext().getString(R.string.SubscriberAbsent);

            case 21:
                return ClientSingleton.getApplicationContext().getString(R.string.CallRejected);

            case 22:
            case 23:
                return ClientSingleton.getApplicationContext().getString(R.string.NumberChanged);

            case 27:
                return ClientSingleton.getApplicationContext().getString(R.string.DestinationOutOfOrder);

            case 28:
                return ClientSingleton.getApplicationContext().getString(R.string.InvalidNumberFormat);

            case 31:
                return ClientSingleton.getApplicationContext().getString(R.string.UserAbsent);
            case 34:
                return ClientSingleton.getApplicationContext().getString(R.string.ServiceNotAvailable);
            case 55:
                return ClientSingleton.getApplicationContext().getString(R.string.UserBusy);
            case 63:
                return ClientSingleton.getApplicationContext().getString(R.string.ServiceNotAvailable);
            default:
                break;

        }

        // Reached only for masked values without a case, returning the ConnectionError text
        // prepared at the top.
        return result;
    }
}
