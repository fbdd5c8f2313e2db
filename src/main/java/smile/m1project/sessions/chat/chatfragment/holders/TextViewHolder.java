/*
 * Binds text-like chat messages. Contact cards, conference add/remove notices, contact-accepted
 * messages and the invite greeting are replaced with localized captions; other messages are shown
 * as they are. Only plain messages (text still true) are checked for a quoted reply, which is
 * split into the quote view and the body. Every path ends in tryFlowText, which sets the text and
 * pins the delivery-status view to the bottom-right of the bubble.
 */
package smile.m1project.sessions.chat.chatfragment.holders;

import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import smile.android.api.client.ClientSingleton;
import smile.cti.client.MessageInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class TextViewHolder extends BaseHolder {

    public final LinearLayout llDesc;
    public final LinearLayout llMessage;
    public final LinearLayout lbChatMessage;

    public final TextView tvQuoteMessage;

    public final ImageView ivDesc;
    public final TextView tvMessageTime3;

    public TextViewHolder(View view) {
        super(view);
        llDesc = view.findViewById(R.id.llDesc);
        llMessage = view.findViewById(R.id.llMessage);
        lbChatMessage = view.findViewById(R.id.lbChatMessage);
        ivDesc =  view.findViewById(R.id.ivDesc);
        tvMessageTime3 = view.findViewById(R.id.tvMessageTime3);
        tvQuoteMessage = view.findViewById(R.id.tvQuoteMessage);
    }


    public void bind() {
        super.bind();
        MessageInfo message= mItem;
        // llDesc is hidden by default and shown again only for contact cards, so recycled holders
        // don't keep the contact icon.
        if (llDesc != null) { if (llDesc.getVisibility() == View.VISIBLE) llDesc.setVisibility(View.GONE); }

        boolean text = true;
        String content = message.getContent();
        SpannableStringBuilder m = null;

        if (message.getType() == MessageInfo.MESSAGE_TYPE_CONTACT) {
            // Contact content is cut at its first "<" and trimmed, e.g. "a b <x>" becomes "a b".
            if (content.indexOf("<") != -1)
                content = content.substring(0, content.indexOf("<")).trim();
            // Status 9 uses the phone-contact caption; other statuses use the contact-info
            // caption, chosen by whether the message is incoming.
            if (message.getStatus() == 9)
                content = ClientSingleton.getApplicationContext().getString(
                        message.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW || message.getStatus() == MessageInfo.MESSAGE_INCOMING
                                ? R.string.chat_contact_phone : R.string.chat_contact_phone_) + ": " + content;
            else if (message.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW || message.getStatus() == MessageInfo.MESSAGE_INCOMING)
                content = ClientSingleton.getApplicationContext().getString(R.string.chat_contact_info) + ": " + content;
            else
                content = ClientSingleton.getApplicationContext().getString(R.string.chat_contact_info_) + ": " + content;
            if (llDesc != null) { if (llDesc.getVisibility() == View.GONE) llDesc.setVisibility(View.VISIBLE); }
            Bitmap defaultUserImage = null;
            // If the default user image can't be loaded, the error is logged and the icon keeps
            // its previous bitmap.
            try {
                defaultUserImage = MobileApplication.getInstance().getImageCache().getDefaultUserImage();
                ivDesc.setImageBitmap(defaultUserImage);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            // text is cleared so the contact caption is never parsed as a quoted reply.
            m = getContent(content);
            text = false;
        } else if (message.getType() == MessageInfo.MESSAGE_TYPE_CONF_ADD) {
            // content holds an identifier resolved to a display name. If the lookup throws,
            // content keeps the raw value without the suffix, and m stays null, so it is built
            // from content further down.
            try {
                content = MobileApplication.getInstance().getName(content) + " " + ClientSingleton.getApplicationContext().getString(R.string.added_to_conference);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            text = false;
        } else if (message.getType() == MessageInfo.MESSAGE_TYPE_CONF_REMOVE) {
            try {
                content = MobileApplication.getInstance().getName(content) + " " + ClientSingleton.getApplicationContext().getString(R.string.remove_from_conference);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            text = false;
        } else {
            // Incoming messages get the strings ending in an underscore and outgoing ones the
            // others, the reverse of the contact captions' naming.
            if (content.equals("contact accepted") || content.startsWith("I have added you")) {
                if (message.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW
                        || message.getStatus() == MessageInfo.MESSAGE_INCOMING)
                    content = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message_);
                else
                    content = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message);
            } else {
                // The greeting is matched after trimming, so leading or trailing spaces still
                // select the localized invite text.
                if (content.trim().startsWith("Hello! Please add me to your M1 contact list.")) {
                    content = ClientSingleton.getApplicationContext().getString(R.string.add_invite);
                }
            }
            m = getContent(content);
        }

        // quoted replies are only recognised in plain text messages
        if (text && tvQuoteMessage != null && content.startsWith(REPLY_LEFT) && content.indexOf(REPLY_RIGHT) != -1) {
            // The quote is the text between REPLY_LEFT and the first REPLY_RIGHT.
            String quote = content.substring(REPLY_LEFT.length(), content.indexOf(REPLY_RIGHT));
            if (quote.length() == (content.length() - REPLY_RIGHT.length())) {
                content = "";
            } else {
                // The body is what follows the first REPLY_RIGHT, e.g. REPLY_LEFT + "q" +
                // REPLY_RIGHT + "ok" gives quote "q" and body "ok".
                content = content.substring(content.indexOf(REPLY_RIGHT) + REPLY_RIGHT.length());
            }
            tvQuoteMessage.setText(quote);
            // A fresh builder is made from the body; any m built earlier is not used on this path.
            tryFlowText(getContent(content), llDelivered, tvMessage);
        }
        else {
            if (m == null)
                m = getContent(content);
            tryFlowText(m, llDelivered, tvMessage);
        }
    }

    /**
     * Appends the space_line resource to the given builder, so the caller's builder is changed as
     * well. The rule arrays returned by the layout params are edited in place: the status view is
     * pinned to the parent's bottom-right corner, and the message view is aligned left with its
     * RIGHT_OF anchor removed (0).
     */
    private void tryFlowText(SpannableStringBuilder text, View status, TextView message) {

        text.append(ClientSingleton.getApplicationContext().getString(R.string.space_line));
        message.setText(text);
        int[] relativeLayoutRules = ((RelativeLayout.LayoutParams)status.getLayoutParams()).getRules();
        relativeLayoutRules[RelativeLayout.ALIGN_PARENT_BOTTOM] = 1;
        relativeLayoutRules[RelativeLayout.ALIGN_PARENT_RIGHT] = 1;
        relativeLayoutRules = ((RelativeLayout.LayoutParams)message.getLayoutParams()).getRules();
        relativeLayoutRules[RelativeLayout.ALIGN_PARENT_LEFT] = 1;
        relativeLayoutRules[RelativeLayout.RIGHT_OF] = 0;
    }
}
