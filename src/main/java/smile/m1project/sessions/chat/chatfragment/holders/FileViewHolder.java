/*
 * Shows a file attachment row. The icon is chosen from the file name in the message content, and
 * the caption is that name. For vCard files the caption becomes a localized contact label plus a
 * readable name, worded by message direction.
 */
package smile.m1project.sessions.chat.chatfragment.holders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.ClientUtils;
import smile.cti.client.MessageInfo;
import smile.m1project.R;

public class FileViewHolder extends BaseHolder {

    public final LinearLayout llDesc;
    public final LinearLayout llMessage;
    public final ImageView ivDesc;

    public FileViewHolder(View view) {
        super(view);
        llDesc = view.findViewById(R.id.llDesc);
        // The description strip is made visible at construction and is never hidden by this class,
        // so every file row shows its icon.
        llDesc.setVisibility(View.VISIBLE);
        llMessage =view.findViewById(R.id.llMessage);
        ivDesc = view.findViewById(R.id.ivDesc);
    }

    public void bind() {
        super.bind();
        MessageInfo message = mItem;
        // Content must be non-null, as endsWith is called on it below.
        String mFile = mItem.getContent();
        Drawable drawable = ClientUtils.getFileDrawable(ClientSingleton.getApplicationContext(), mFile);
        ivDesc.setImageDrawable(drawable);
        // vCard names drop everything from the last "!" and turn underscores into spaces, e.g.
        // "a_b!c.vcf" becomes "a b"; without a "!" the whole string, ".vcf" included, is kept.
        if (mFile.endsWith(".vcf")) {
            String name = mFile;
            if (name.lastIndexOf("!") != -1)
                name = name.substring(0, name.lastIndexOf("!")).trim();
            name = name.replace("_", " ");
            // Incoming statuses use the chat_contact_phone label; every other status uses
            // chat_contact_phone_.
            if (message.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW
                    || message.getStatus() == MessageInfo.MESSAGE_INCOMING)
                mFile = ClientSingleton.getApplicationContext().getString(R.string.chat_contact_phone)
                        + ": "
                        + name;
            else
                mFile = ClientSingleton.getApplicationContext().getString(R.string.chat_contact_phone_)
                        + ": "
                        + name;
        }
        setContent(mFile);
    }

}
