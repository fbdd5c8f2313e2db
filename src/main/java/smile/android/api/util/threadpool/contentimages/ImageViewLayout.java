/*
 * Shows a content image with a gallery-icon placeholder on top of it, both filling a centred
 * RelativeLayout. The inner MyImageView owns the FileInfo and does the loading. This layout only
 * forwards setImageBitmap, getFileInfo and setFileInfo to it. MyImageView calls back into
 * hasBitmap, which hides or restores the placeholder and passes the bitmap size to an optional
 * ResizeListener.
 */
package smile.android.api.util.threadpool.contentimages;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import smile.android.api.R;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.FileInfo;

public class ImageViewLayout extends LinearLayout {

    /**
     * Resource id from the hideShowSibling attribute, or -1 when the attribute is missing or the
     * one-argument constructor is used. It is handed to MyImageView in init.
     */
    private int mHideShowResId = -1;
    private ImageView imageView;
    private MyImageView myImageView;



    private ResizeListener resizeListener;

    public ImageViewLayout(Context context) {
        super(context);
        init(context);
    }

    public ImageViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getAttributes must run before init, because init passes mHideShowResId to the child view
        // at creation time.
        getAttributes(attrs);
        init(context);
    }

    public ImageViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttributes(attrs);
        init(context);
    }

    private void getAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageDownloaderView);
        mHideShowResId = a.getResourceId(R.styleable.ImageDownloaderView_hideShowSibling, -1);

        a.recycle();
    }

    private void init(Context context) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        this.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        this.addView(relativeLayout, params);

        RelativeLayout.LayoutParams centeredParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        centeredParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        this.myImageView = new MyImageView(context);
        // Gives the child a back reference; without it MyImageView never calls hasBitmap, so the
        // placeholder would never hide.
        this.myImageView.setParent(this, mHideShowResId);
        this.myImageView.setLayoutParams(params);
        this.myImageView.setAdjustViewBounds(true);
        this.myImageView.setDrawingCacheEnabled(true);
        this.myImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        relativeLayout.addView(this.myImageView, params);

        // Added after myImageView, so in the RelativeLayout the placeholder is drawn above the
        // image. It starts VISIBLE until a bitmap arrives.
        this.imageView = new ImageView(context);
        this.imageView.setLayoutParams(params);
        this.imageView.setScaleType(ImageView.ScaleType.CENTER);
        this.imageView.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_gallery));

        relativeLayout.addView(this.imageView, params);
    }

    public void setImageBitmap(final Bitmap bitmap) {
        this.myImageView.setImageBitmap(bitmap);
    }
    public FileInfo getFileInfo() {
        return myImageView.getFileInfo();
    }

    public void setFileInfo(FileInfo file) {
        this.myImageView.setFileInfo(file);
    }

    /**
     * Only one listener is kept; adding another replaces the previous one rather than stacking.
     */
    public void addResizeListener(ResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }
    public void removeResizeListener() {
        this.resizeListener = null;
    }
    public void hasBitmap(boolean hasIt, Pair<Integer, Integer> sizes) {

        // hide or show the placeholder based on if image is present.
        if(hasIt && imageView.getVisibility() == VISIBLE) {
            imageView.setVisibility(GONE);
        } else if(!hasIt && imageView.getVisibility() == GONE) {
            imageView.setVisibility(VISIBLE);

        }

        // A null size means the bitmap was cleared. The listener is then told maxImageSize for
        // both width and height, for example when a FileInfo is reset to null.
        if(this.resizeListener != null) {
            if (sizes != null) {
                this.resizeListener.resize(sizes.first, sizes.second);
            } else {
                this.resizeListener.resize(ImageCache.maxImageSize, ImageCache.maxImageSize);
            }
        }
    }
}
