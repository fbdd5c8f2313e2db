/*
 * Shows an image message row. The description strip is hidden at construction, and each bind hands
 * the message to an ImageViewLayout, which does the image display.
 */
package smile.m1project.sessions.chat.chatfragment.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import smile.android.api.util.threadpool.contentimages.ImageViewLayout;
import smile.cti.client.FileInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class ImageViewHolder extends BaseHolder {
    public final LinearLayout llDesc;
    public final ImageView ivDesc;

    public final ImageViewLayout ivContentMap;
    public final LinearLayout lbChatMessage;

    public ImageViewHolder(View view) {
        super(view);
        this.llDesc = view.findViewById(R.id.llDesc);
        ivDesc = view.findViewById(R.id.ivDesc);
        ivContentMap = view.findViewById(R.id.ivContentMap);
        int backMargin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        lbChatMessage = view.findViewById(R.id.lbChatMessage);
        // Not every layout has llDesc, so it is null-checked before being hidden.
        if (llDesc != null) {
            if (llDesc.getVisibility() == View.VISIBLE)
                llDesc.setVisibility(View.GONE);
        }
    }

    public void bind() {
        super.bind();
        updateImage();
    }

    public void updateImage() {
        // The call is posted so it runs later on the view's UI thread queue rather than inside
        // bind. mItem must be a FileInfo; otherwise the cast fails when the posted task runs.
        ivContentMap.post(() -> ivContentMap.setFileInfo((FileInfo) mItem));
    }

}
