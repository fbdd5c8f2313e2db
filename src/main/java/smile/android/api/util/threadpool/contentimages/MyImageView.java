/*
 * Displays the image for a FileInfo, taking it from the shared ImageCache or decoding a thumbnail
 * from the local file. When the autoloadmedia property is set and no image is available, it asks
 * the client connector to download the file. Both setFileInfo and window attachment run
 * paintBitmap, which falls back to getBitmap on a cache miss. Every image change goes through
 * setBitmap, which records the size and posts the parent notification and the actual image set to
 * the UI thread. GIF files drive a movie executor whose frames arrive in onFrameComplete. Scroll
 * and layout callbacks start or stop that executor by screen position, and detaching stops it and
 * clears the view.
 */
package smile.android.api.util.threadpool.contentimages;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.FileListener;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.ScalingUtilities;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.MovieFileExecutor;
import smile.cti.client.FileInfo;

public class MyImageView extends AppCompatImageView implements FrameListener, ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {
    private FileInfo fileInfo;
    /**
     * Width and height of the last bitmap given to setBitmap, or null after it was cleared.
     */
    private Pair<Integer, Integer> bitmapSize;
    private int mHideShowResId = -1;
    private ImageViewLayout imageViewLayout;

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs ) {
        super(context, attrs );
        getAttributes(attrs);
    }

    public MyImageView(Context context,AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle );
        getAttributes(attrs);
    }

    private void getAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageDownloaderView);
        mHideShowResId = a.getResourceId(R.styleable.ImageDownloaderView_hideShowSibling, -1);
        a.recycle();
    }

    // Width spec is used for both dimensions.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    private void clearImage() {
        setImageBitmap(null);
        setImageDrawable(null);
    }

    /**
     * Until this is called, setBitmap still sets images but never notifies the layout.
     */
    public void setParent(ImageViewLayout imageViewLayout, int mHideShowResId) {

        this.mHideShowResId = mHideShowResId;
        this.imageViewLayout = imageViewLayout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registered here and removed in onDetachedFromWindow so callbacks stop with the view.
        // paintBitmap does nothing after a detach, because onRecycled nulls fileInfo, so a
        // reattached view needs setFileInfo again.
        getViewTreeObserver().addOnScrollChangedListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        paintBitmap();
    }

    private void paintBitmap() {

        if(fileInfo != null) {
            Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getBitmap(fileInfo.getId());

            // A recycled bitmap cannot be drawn, so it is evicted from the cache and the image is
            // rebuilt from the file.
            if (bitmap != null && !bitmap.isRecycled()) {

                // setBitmap posts again on its own, so the image is actually set two message-loop
                // passes later.
                post(() -> {
                    setBitmap(bitmap);
                });

            } else {
                if (bitmap != null) {
                    ClientSingleton.getClassSingleton().getImageCache().removeBitmap(fileInfo.getId());
                }
                getBitmap();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The file lookup and executor stop run before onRecycled because onRecycled nulls
        // fileInfo, which is needed to find the file. Failures are only logged so detaching always
        // completes.
        if (fileInfo != null) {
            try {
                File file = ClientSingleton.getClientConnector().getFile(this.fileInfo);
                if (file != null && ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                    ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
                }
            } catch (Exception e) {
                ClientApplication.errorToLog(e);
            }
        }
        onRecycled();

        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * setFileInfo(null) calls setBitmap(null), which posts the placeholder back and a max-size
     * resize to the layout.
     */
    public void onRecycled() {
        clearImage();
        setFileInfo(null);
        Drawable old = getDrawable();
        if(old != null) old.setCallback(null);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    private void setBitmap(final Bitmap bitmap) {
        if (bitmap != null) {
            bitmapSize = new Pair<>(bitmap.getWidth(), bitmap.getHeight());
        } else {
            bitmapSize = null;
        }

        // The size is copied to a local before posting, so the runnable reports this bitmap's size
        // even if a later call, such as the next GIF frame, replaces bitmapSize first.
        final Pair<Integer, Integer> size = bitmapSize;
        // Posted so that callers off the UI thread, such as frame callbacks, can update the
        // layout and set the image.
        post(() ->{
            if(this.imageViewLayout != null) {
                // For example, a 640x480 bitmap yields hasBitmap(true, (640, 480)) and a null
                // bitmap yields hasBitmap(false, null).
                this.imageViewLayout.hasBitmap(bitmap != null, size);
            }

            setImageBitmap(bitmap);
        });
    }
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;

        if(fileInfo == null) {
            setBitmap(null);
        } else {
            paintBitmap();
        }
    }

    /**
     * Returns early, leaving the current image unchanged, when the file name is null or empty.
     * Otherwise, if the local file exists, it decodes a thumbnail capped at maxImageSize, caches
     * it and starts GIF playback when the file is a GIF. If decoding fails, or the file is absent,
     * and autoloadmedia is on, it registers a FileListener and requests a download. It then always
     * calls setBitmap, so a null result shows the placeholder.
     */
    private void getBitmap() {

        try {
            if (fileInfo.getFileName() == null || fileInfo.getFileName().isEmpty()) return;
            Bitmap bmp = null;

            File file = ClientSingleton.getClientConnector().getFile(this.fileInfo);
            if (file != null && file.exists()) {

                bmp = setMediaImage(fileInfo.getId(), file, ImageCache.maxImageSize, ImageCache.maxImageSize, 0);
                if (bmp == null) {
                    if(!fileInfo.isVideo()) {
                        if (ClientSingleton.getBooleanProperty("autoloadmedia")) {
                            // Only for non-video content: content "photo" becomes "photo.jpg". For
                            // content that already contains ".jpg", another ".jpg" is appended
                            // only when FileUtils.isImage returns null for the part before the
                            // last ".jpg".
                            String name = fileInfo.getContent();
                            int index = name.lastIndexOf(".jpg");
                            if (index == -1) {
                                fileInfo.setContent(fileInfo.getContent() + ".jpg", fileInfo.getType());
                            } else {
                                String type = FileUtils.isImage(name.substring(0, index));
                                if(type == null) {
                                    fileInfo.setContent(fileInfo.getContent() + ".jpg", fileInfo.getType());
                                }
                            }
                        }
                    }

                    if (ClientSingleton.getBooleanProperty("autoloadmedia")) {
                        fileInfo.addTransfrerListener(new FileListener());
                        ClientSingleton.getClientConnector().loadFile(fileInfo);
                    }
                } else {

                    // setMediaImage has already cached this bitmap under the same id, since it
                    // receives fileInfo.getId() as its name.
                    ClientSingleton.getClassSingleton().getImageCache().putBitmap(fileInfo.getId(), bmp);

                    if(MovieFileExecutor.checkGifFormat(file)) {
                        if (!ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                            ClientSingleton.getClassSingleton().startMovieFileExecutor(file, this);
                        }
                    }
                }
            } else if (ClientSingleton.getBooleanProperty("autoloadmedia")) {
                fileInfo.addTransfrerListener(new FileListener());
                ClientSingleton.getClientConnector().loadFile(this.fileInfo);
            }

            setBitmap(bmp);


        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
        }
    }

    /**
     * Videos get a MINI_KIND frame scaled to fit width by height. Other files go through
     * ScalingUtilities.extractThumbnail. Any non-null result is cached under name. An
     * OutOfMemoryError or other exception is logged and null is returned, which getBitmap treats
     * as "not decodable".
     */
    private Bitmap setMediaImage(String name, File file, int width, int height, int degree) {
        Bitmap bmp = null;
        try {

            if (FileUtils.isVideo(file.getAbsolutePath())) {

                bmp = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                if (bmp != null) {

                    bmp = ScalingUtilities.createScaledBitmap(bmp, width, height, ScalingUtilities.ScalingLogic.FIT);
                }
            } else if (FileUtils.isGif(file.getAbsolutePath())) {
                // getBitmap passes maxImageSize, so this branch is taken only when maxImageSize is
                // at least MAX_WIDTH. The GIF is then extracted with -1 for both sizes instead of
                // the requested ones.
                if (width == Math.max(ImageCache.maxImageSize, ScalingUtilities.MAX_WIDTH)) {
                    bmp = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), -1, -1, false);
                } else {
                    bmp = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), width, height, false);
                }
            } else {
                bmp = ScalingUtilities.extractThumbnail(file.getAbsolutePath(), width, height, false);
            }
            if (bmp != null) {

                ClientSingleton.getClassSingleton().getImageCache().putBitmap(name, bmp);
            }
        } catch (OutOfMemoryError oe) {
            ClientSingleton.toLog("IMAGE", "setMediaImage OutOfMemoryError");
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }

        return bmp;
    }


    @Override
    public void onFrameComplete(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    @Override
    public void onGlobalLayout() {
        checkVisibility();
    }

    @Override
    public void onScrollChanged() {
        checkVisibility();
    }

    /**
     * Runs on every scroll or layout pass and tests only the view's top-left corner, with
     * exclusive margins. With SCREEN_WIDTH 1080 the x position must lie between 6 and 1029, and y
     * must lie between 51 and SCREEN_HEIGHT minus 51. A GIF executor is started only when the
     * corner is inside and the file is a GIF. Any running executor is stopped when the corner is
     * outside.
     */
    private void checkVisibility() {
        if (fileInfo == null) return;

        int[] location = new int[2];
        this.getLocationOnScreen(location);

        boolean isVisibleX = location[0] > 5 && location[0] < ClientApplication.SCREEN_WIDTH - 50;
        boolean isVisibleY = location[1] > 50 && location[1] < ClientApplication.SCREEN_HEIGHT - 50;

        try {
            File file = ClientSingleton.getClientConnector().getFile(this.fileInfo);
            if (file != null) {
                if(isVisibleX && isVisibleY) {
                    if(MovieFileExecutor.checkGifFormat(file)) {
                        if (!ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                            ClientSingleton.getClassSingleton().startMovieFileExecutor(file, this);
                        }
                    }
                } else {
                    if(ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                        ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
                    }
                }
            }
        } catch (Exception e) {
            // Errors here are printed, not logged through ClientApplication, and never leave the
            // callback.
            e.printStackTrace();
        }
    }
}
