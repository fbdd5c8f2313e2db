/*
 * Renders a chat message that may carry a web-link preview. The linksinfo array holds page
 * metadata, read at indexes defined by ChatListViewAdapterR. With metadata, the title and
 * description grow to fit their text and the preview image is loaded. Without it, both are
 * collapsed to zero height. The message text is set last in either case.
 */
package smile.m1project.sessions.chat.chatfragment.holders;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.cti.client.MessageInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.chatfragment.ChatListViewAdapterR;

public class LinkViewHolder extends BaseHolder {

    public LinearLayout llTitle;
    public TextView tvTitle;
    public TextView tvDescription;
    public ImageView ivImage;

    public LinkViewHolder(View view) {
        super(view);
        llTitle = view.findViewById(R.id.llTitle);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvDescription = view.findViewById(R.id.tvDescription);
        ivImage = view.findViewById(R.id.ivImage);
    }

    public void bind(Object [] linksinfo) {
        super.bind();
        MessageInfo message = mItem;
        if (linksinfo != null) {
            // Holders are reused, so a row that was collapsed to height 0 for a link-less message
            // must be restored to WRAP_CONTENT here.
            if(tvDescription.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                tvDescription.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                tvTitle.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            }
            // Null entries clear the text so a recycled row never keeps the previous message's
            // title or description.
            if (linksinfo[ChatListViewAdapterR.WEB_DESCRIPTION] != null) {
                tvDescription.setText(linksinfo[ChatListViewAdapterR.WEB_DESCRIPTION].toString());
            } else {
                tvDescription.setText("");
            }

            if (linksinfo[ChatListViewAdapterR.WEB_TITLE] != null) {
                tvTitle.setText(linksinfo[ChatListViewAdapterR.WEB_TITLE].toString());
            } else {
                tvTitle.setText("");
            }

            if (linksinfo[ChatListViewAdapterR.WEB_IMAGE] != null) {
                // The bitmap is looked up by message id, not by the WEB_IMAGE value; that entry
                // only signals that an image exists.
                Bitmap bitmap = MobileApplication.getInstance().getImageCache().getBitmap(message.getId());
                if (bitmap != null) {
                    ivImage.setImageBitmap(bitmap);
                } else {
                    // If the default image cannot be fetched, the error is printed and the view
                    // keeps whatever bitmap it held before.
                    try { ivImage.setImageBitmap(MobileApplication.getInstance().getImageCache().getDefaultImage()); }
                    catch (Exception ex) { ex.printStackTrace();}
                }
            } else {
                try { ivImage.setImageBitmap(MobileApplication.getInstance().getImageCache().getDefaultImage()); } catch (Exception ex) { ex.printStackTrace();}
            }
        } else {
            // Collapsing to zero height hides both text views without changing their visibility;
            // the check skips the write when they are already collapsed.
            if(tvDescription.getLayoutParams().height != 0) {
                tvDescription.getLayoutParams().height = 0;
                tvTitle.getLayoutParams().height = 0;
            }
        }
        setContent(message.getContent());
    }

}
