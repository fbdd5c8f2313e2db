/*
 * Base RecyclerView holder carrying per-row state in public fields that callers fill before
 * binding. The empty bind and loadingFile methods are hooks that subclasses override.
 */
package smile.m1project.sessions.chat.chatfragment.holders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import smile.cti.client.MessageInfo;

public class ViewHolder extends RecyclerView.ViewHolder {
    public boolean isSetListener = false;
    public boolean isRightSide;
    public boolean inSelectedMessage;
    public MessageInfo mItem;
    public int partiesSize;
    public int holderType;
    public int position;


    public ViewHolder(View view) {
        super(view);
    }

    public void bind() {
    }

    public void loadingFile() throws Exception {
    }

}
