/*
 * Renders a call-log row in a chat list. bind reads the call length in seconds from the JSON
 * content of mItem, then picks the incoming/missed layout (left icon) or the outgoing layout
 * (right icon). It builds a localized caption with the formatted length, and shows the message
 * time. mItem must be set before bind is called, since the status and content are read from it as
 * well as from the parameter.
 */
package smile.m1project.sessions.chat.chatfragment.holders;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.MessageInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class CallsHolder extends ViewHolder {

    public final View mView;

    public final TextView tvMessage;
    public final TextView tvMessageTime;
    public final ImageView ivSender;
    public final ImageView ivReceiver;
    public CallsHolder(View view) {
        super(view);
        mView = view;
        tvMessage = view.findViewById(R.id.tvMessage);
        tvMessageTime =  view.findViewById(R.id.tvMessageTime);
        ivSender = view.findViewById(R.id.ivSender);
        ivReceiver = view.findViewById(R.id.ivReceiver);
        // MATRIX scaling with the default identity matrix draws each icon bitmap at its own size
        // from the top-left corner, without fitting it to the view.
        ivReceiver.setScaleType(ImageView.ScaleType.MATRIX);
        ivSender.setScaleType(ImageView.ScaleType.MATRIX);
    }


    public void bind(MessageInfo parameter) {
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        String start = "";
        int duration = 0;
        try {
            String content = mItem.getContent();
            JSONObject object = new JSONObject(content);
            // A missing or non-numeric "duration" jumps to the catch with duration still 0, so the
            // row is then shown as a call with no length (the missed caption in the incoming
            // branch).
            duration = Integer.parseInt(object.getString("duration"));
            // the remaining keys are required; a missing one aborts parsing
            object.getString("caller");
            object.getString("called");
            object.getString("file");
        } catch (JSONException | NumberFormatException e) {
        }
        // In this branch the left icon is shown and the right one hidden; recycled holders need
        // both visibilities set on every bind.
        if (parameter.getStatus() == MessageInfo.MESSAGE_CALL_INCOMING ||
                mItem.getStatus() == MessageInfo.MESSAGE_CALL_MISSED_NEW ||
                mItem.getStatus() == 13 ||
                mItem.getStatus() == 13) {
            ivSender.setVisibility(View.VISIBLE);
            ivReceiver.setVisibility(View.INVISIBLE);
            // A zero duration selects the missed-call icon and caption; any other value selects
            // the answered incoming icon.
            Bitmap bitmap = imageCache.getSvgBitmap(duration == 0 ?
                    R.raw.ic_phone_missed : R.raw.ic_phone_black_in);
            ivSender.setImageBitmap(bitmap);
            if(duration == 0)
                start = MobileApplication.getInstance().getResources().getString(R.string.session_message3);
            else {
                start = MobileApplication.getInstance().getResources().getString(R.string.session_message1);
                // Duration is seconds, turned into milliseconds for getLifeTimeString; the long
                // literal keeps the product from overflowing int, e.g. 75 gives 75000L.
                start += " ("+ClientSingleton.getLifeTimeString(duration * 1000L)+")";
            }
        } else {
            // Outgoing calls swap sides: the left icon is hidden and the right one shows the
            // outgoing icon.
            Bitmap bitmap = imageCache.getSvgBitmap(R.raw.ic_phone_black_out);
            ivSender.setVisibility(View.INVISIBLE);
            ivReceiver.setVisibility(View.VISIBLE);
            ivReceiver.setImageBitmap(bitmap);
            start = MobileApplication.getInstance().getResources().getString(R.string.session_message2);
            // An outgoing call with zero length keeps the bare caption with no bracketed time.
            if(duration != 0) {
                start += " ("+ClientSingleton.getLifeTimeString(duration * 1000L)+")";
            }
        }
        tvMessage.setText(start);
        try {
            // If the time cannot be formatted, the time text is cleared.
            String messageTime = ClientSingleton.getDateString(ClientSingleton.getClientConnector()
                    .getLocalTime(parameter.getTime()));
            tvMessageTime.setText(messageTime);
        } catch (Exception e) {
            tvMessageTime.setText("");
        }
    }



}
