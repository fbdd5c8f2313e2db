/*
 * Turns a MessageInfo into the fields a queue row shows: a title in name, body text in message and
 * an icon bitmap, along with id, sender and time. setMessage chooses these by message type: calls
 * read caller and called from JSON content, comments use the channel and the sender's contact
 * name, and emails use the subject or the text. Any title still unset falls back to the first
 * recipient. Rows sort by title.
 */
package smile.android.api.util.diffutils;

import android.graphics.Bitmap;
import android.text.Html;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.R;
import smile.android.api.client.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.MessageInfo;

public class QueueObject implements Comparable {
    private MessageInfo messageInfo;
    private String name;
    private String subjectId = "";
    private long time = 0;
    /**
     * Holds either a String or, for comments with a known sender, the Spanned result of
     * Html.fromHtml, hence the type Object.
     */
    private Object message = "";
    private Bitmap bitmap = null;
    private String id;
    private String senderId;

    public QueueObject(MessageInfo messageInfo) {
        this.messageInfo = messageInfo;
        id = this.messageInfo.getId();
        subjectId = this.messageInfo.getSubjectId();
        time = this.messageInfo.getTime();
        senderId = this.messageInfo.getSenderId();

        setMessage();
    }

    public MessageInfo getMessageInfo() {
        return messageInfo;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    public Object getMessage() {
        return message;
    }

    public long getTime() {
        return time;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void setMessage() {
        message = this.messageInfo.getContent();
        // type 8 - call, type 15 - comment
        if (this.messageInfo.getType() == MessageInfo.MESSAGE_TYPE_CALL) {
            try {
                bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.line_answer_blue);
                JSONObject jObject = new JSONObject((String) message);
                String caller = jObject.getString("caller");
                message = jObject.getString("called");
                name = caller;
            } catch (JSONException e) {
            }
        } else if (this.messageInfo.getType() == MessageInfo.MESSAGE_TYPE_COMMENT) {
            try {
                JSONObject jObject = new JSONObject((String) message);
                jObject.getString("subject");
                jObject.getString("text");
            } catch (JSONException e) {
            }
            // The title is the channel after its first ':', so "a:b" gives "b". Without a ':' the
            // whole channel is kept, and a null channel leaves the title to the recipient
            // fallback.
            name = this.messageInfo.getChannel();
            if (name != null) {
                int index = name.indexOf(':');
                if (index != -1)
                    name = name.substring(index + 1);
            }
            bitmap = ClientSingleton.getClassSingleton().getImageCache().getChannelBitmap(name, true);
            ContactInfo contactInfo = ClientSingleton.getClientConnector().getContactInfo(this.messageInfo.getSenderId());
            // Names the sender only when the contact is known and has a non-empty name; otherwise
            // a fixed string is shown.
            if (contactInfo != null && contactInfo.getName() != null && !contactInfo.getName().isEmpty()) {
                message = Html.fromHtml("<font color=\"blue\">" + contactInfo.toString() + " </font><font color=\"black\">" + ClientSingleton.getApplicationContext().getString(R.string.comment) + "</font>");
            } else {
                message = ClientSingleton.getApplicationContext().getString(R.string.comment_empty);
            }

        } else if (this.messageInfo instanceof EmailInfo) {
            EmailInfo emailInfo = (EmailInfo) this.messageInfo;
            // A non-empty subject is shown; an empty or null subject shows the body text instead.
            if (emailInfo.getSubject() != null && emailInfo.getSubject().length() > 0) {
                message = emailInfo.getSubject();
            } else {
                message = emailInfo.getText();
            }
            bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_email);
        }
        // Runs for every type and leaves name non-null, which toString and compareTo rely on. The
        // title becomes the first recipient's text after its first ':', or an empty string when
        // there are no recipients.
        if (name == null) {
            List addrList = this.messageInfo.getRecepients();
            if (addrList != null && addrList.size() > 0) {
                name = addrList.get(0).toString();
                int index = name.indexOf(':');
                if (index != -1) {
                    name.substring(0, index);
                    name = name.substring(index + 1);
                }
            } else {
                name = "";
            }
        }
    }

    @Override
    public int compareTo(Object other) {
        return name.compareTo(other.toString());
    }
}
