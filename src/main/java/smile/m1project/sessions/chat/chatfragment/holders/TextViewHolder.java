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

/**
 * Text message row. It also renders contact cards, conference join and leave notices, fixed system
 * phrases and quoted replies.
 */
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
        if (llDesc != null) { if (llDesc.getVisibility() == View.VISIBLE) llDesc.setVisibility(View.GONE); }

        boolean text = true;
        String message2 = message.getContent();
        SpannableStringBuilder m = null;

        // For type 10, only the part before the first "<" is kept, prefixed with a contact
        // caption, and the default user image is shown.
        if (message.getType() == 10) {
            if (message2.indexOf("<") != -1)
                message2 = message2.substring(0, message2.indexOf("<")).trim();
            // Status 9 selects a phone caption. Otherwise status 1 or 2 picks one info caption and
            // any other status the other.
            if (message.getStatus() == 9)
                message2 = ClientSingleton.getApplicationContext().getString(
                        message.getStatus() == 1 || message.getStatus() == 2
                                ? R.string.chat_contact_phone : R.string.chat_contact_phone_) + ": " + message2;
            else if (message.getStatus() == 1 || message.getStatus() == 2)
                message2 = ClientSingleton.getApplicationContext().getString(R.string.chat_contact_info) + ": " + message2;
            else
                message2 = ClientSingleton.getApplicationContext().getString(R.string.chat_contact_info_) + ": " + message2;
            if (llDesc != null) { if (llDesc.getVisibility() == View.GONE) llDesc.setVisibility(View.VISIBLE); }
            Bitmap defaultUserImage = null;
            try {
                defaultUserImage = MobileApplication.getInstance().getImageCache().getDefaultUserImage();
                ivDesc.setImageBitmap(defaultUserImage);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            m = getContent(message2);
            // Clearing text keeps these special messages out of the quote parsing below.
            text = false;
        } else if (message.getType() == 3) {
            try {
                // Types 3 and 4 replace the content with a resolved name plus a notice. If the
                // lookup throws, the raw content stays.
                message2 = MobileApplication.getInstance().getName(message2) + " " + ClientSingleton.getApplicationContext().getString(R.string.added_to_conference);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            text = false;
        } else if (message.getType() == 4) {
            try {
                message2 = MobileApplication.getInstance().getName(message2) + " " + ClientSingleton.getApplicationContext().getString(R.string.remove_from_conference);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            text = false;
        } else {
            // Fixed English phrases are swapped for localized strings, with status 1 or 2
            // selecting the alternate wording.
            if (message2.equals("contact accepted") || message2.startsWith("I have added you")) {
                if (message.getStatus() == 1
                        || message.getStatus() == 2)
                    message2 = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message_);
                else
                    message2 = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message);
            } else {
                if (message2.trim().startsWith("Hello! Please add me to your M1 contact list.")) {
                    message2 = ClientSingleton.getApplicationContext().getString(R.string.add_invite);
                }
            }
            m = getContent(message2);
        }

        // quoted replies are only recognised in plain text messages
        if (text && tvQuoteMessage != null && message2.startsWith(REPLY_LEFT) && message2.indexOf(REPLY_RIGHT) != -1) {
            // The quote is the text between REPLY_LEFT and the first REPLY_RIGHT, e.g. LEFT + "q"
            // + RIGHT + "hi" gives quote "q" and body "hi".
            String quote = message2.substring(REPLY_LEFT.length(), message2.indexOf(REPLY_RIGHT));
            if (quote.length() == (message2.length() - REPLY_RIGHT.length())) {
                message2 = "";
            } else {
                message2 = message2.substring(message2.indexOf(REPLY_RIGHT) + REPLY_RIGHT.length());
            }
            tvQuoteMessage.setText(quote);
            // The body is rebuilt from the text after the closing marker, so any earlier span
            // built in m is not used here.
            tryFlowText(getContent(message2), llDelivered, tvMessage);
        }
        else {
            if (m == null)
                m = getContent(message2);
            tryFlowText(m, llDelivered, tvMessage);
        }
    }

    /**
     * Appends the spacer string to the caller's builder, then pins the status view bottom-right
     * and the message left.
     */
    private void tryFlowText(SpannableStringBuilder text, View status, TextView message) {

        text.append(ClientSingleton.getApplicationContext().getString(R.string.space_line));
        message.setText(text);
        int[] relativeLayoutRules = ((RelativeLayout.LayoutParams)status.getLayoutParams()).getRules();
        // Rules are written straight into the params' array. Any non-zero value enables a parent
        // alignment, and 0 clears RIGHT_OF.
        relativeLayoutRules[RelativeLayout.ALIGN_PARENT_BOTTOM] = 1;
        relativeLayoutRules[RelativeLayout.ALIGN_PARENT_RIGHT] = 1;
        relativeLayoutRules = ((RelativeLayout.LayoutParams)message.getLayoutParams()).getRules();
        relativeLayoutRules[RelativeLayout.ALIGN_PARENT_LEFT] = 1;
        relativeLayoutRules[RelativeLayout.RIGHT_OF] = 0;
    }
}
