/*
 * Shows a shared-location message. The pointer icon is set once at construction. Each bind builds
 * the caption from the localized "my location is" text and a maps path derived from the message
 * id. An optional bracketed prefix from the original content is kept in front of the caption.
 */
package smile.m1project.sessions.chat.chatfragment.holders;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.ClientUtils;
import smile.cti.client.MessageInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class LocationViewHolder extends BaseHolder {
    public final LinearLayout llDesc;
    public final ImageView ivDesc;
    public final LinearLayout llMessage;


    public LocationViewHolder(View view) {
        super(view);
        llDesc = view.findViewById(R.id.llDesc);
        ivDesc = view.findViewById(R.id.ivDesc);
        Bitmap shareLoc = MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.pointer);
        ivDesc.setImageBitmap(shareLoc);
        llMessage = view.findViewById(R.id.llMessage);
        // The message area is widened to the parent's width and wraps its height so the two-line
        // location caption fits.
        llMessage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        llMessage.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public void bind() {
        super.bind();
        MessageInfo message = mItem;
        String mapsPath = ClientUtils.getLocationMessage(message.getId());
        // Content that starts with LOCATION_PREFIX, or has no "]", gets the plain caption.
        // Otherwise the text up to the last "]" is kept, e.g. "[x] ..." gives "[x]:" + the
        // localized text + newline + path.
        if ((message.getContent().startsWith(ClientSingleton.LOCATION_PREFIX) || message.getContent().lastIndexOf("]") == -1)) {
            setContent(ClientSingleton.getApplicationContext().getString(R.string.my_location_is) + "\n" + mapsPath);
        } else {
            String prefix = message.getContent().substring(0, message.getContent().lastIndexOf("]") + 1);
            String body = ClientSingleton.getApplicationContext().getString(R.string.my_location_is);
            String suffix = mapsPath;
            setContent(prefix + ":" + body + "\n" + suffix);
        }
    }

}
