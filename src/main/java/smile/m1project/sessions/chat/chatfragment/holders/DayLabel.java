/*
 * Holds a day-separator row in the chat list; bind puts the message content into the label as-is,
 * so the content must already be the display text.
 */
package smile.m1project.sessions.chat.chatfragment.holders;

import android.view.View;
import android.widget.TextView;

import smile.cti.client.MessageInfo;
import smile.m1project.R;

public class DayLabel extends ViewHolder {

    public final View mView;
    public final TextView tvDayMessage;

    public DayLabel(View view) {
        super(view);
        mView = view;
        tvDayMessage = view.findViewById(R.id.tvDayMessage);
    }


    public void bind(MessageInfo parameter) {
        tvDayMessage.setText(parameter.getContent());
    }

}
