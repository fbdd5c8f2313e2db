/*
 * Shows the avatar of a contact or a session and animates it while it is on screen when the avatar
 * file is a GIF. setObjectInfo picks the avatar file and a cached bitmap, or shows a default image
 * and queues a download. setBitmap then posts the picture to the UI thread and starts the shared
 * movie executor for GIF files. The executor feeds frames back through onFrameComplete, which
 * rounds them into a reused bitmap. Attach and detach register the scroll and layout listeners
 * that start or stop playback through checkVisibility, and detach also cancels the pending
 * download.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;
import java.io.IOException;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.MovieFileExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImageViewWithGif extends AvatarImageViewStub implements FrameListener, ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {

    private int mHideShowResId = -1;
    /**
     * Holds either a ContactInfo or a SessionInfo; every branch below treats anything that is not
     * a ContactInfo as a SessionInfo.
     */
    private Object objectInfo;

    /**
     * Overwritten as a side effect by hasAvatar, getAvatarFile and createBitmap; a session with
     * exactly one party stores that party here.
     */
    private ContactInfo contactInfo = null;
    private SessionInfo sessionInfo = null;
    /**
     * The avatar file now shown, kept across detach; movie executor start, stop and status checks
     * all take this file together with this view, so playback must be stopped before it is
     * replaced.
     */
    private File file;

    /**
     * Handle returned by startDownload; it is handed back to removeDownload on detach and on
     * clearBitmap.
     */
    private AvatarImageRunnable mDownloadThread;

    public AvatarImageViewWithGif(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public AvatarImageViewWithGif(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AvatarImageViewWithGif(Context context)
    {
        super(context);
    }

    @Override
    protected void onVisibilityChanged(View v, int visibility) {
        super.onVisibilityChanged(v, visibility);
    }

    @Override
    protected void onWindowVisibilityChanged (int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scrolling and layout passes both lead to checkVisibility, so GIF playback follows the
        // view's position on screen.
        this.getViewTreeObserver().addOnScrollChangedListener(this);
        this.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Re-applies the stored objectInfo so a view that is attached again reloads its picture
        // and, for a GIF, its playback.
        onAttached();
    }

    public void onAttached() {
        try {
            if (objectInfo != null) {
                setObjectInfo(objectInfo);
            }
        } catch (Exception e) {
            // Failures, such as a ClassCastException when objectInfo is neither type, are printed
            // and not rethrown, so attaching never fails.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Runs before super so playback and the download are cancelled while the view still has
        // its listeners.
        onDetached();
        super.onDetachedFromWindow();
        this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.getViewTreeObserver().removeOnScrollChangedListener(this);
    }

    public void onDetached() {
        if (this.file != null) {
            // Stops the frame stream for this view only; file itself is kept so a later
            // setObjectInfo can match it by path.
            ClientSingleton.getClassSingleton().stopMovieFileExecutor(this.file, this);
        }
        hasBitmap = false;
        AvatarImagesPoolLoader.removeDownload(mDownloadThread);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Detaches the drawable so it no longer calls back into this view once the view is off
            // the window.
            drawable.setCallback(null);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }

    /** The boolean flag whether the AvatarImageView has a bitmap. */
    private boolean hasBitmap;

    /**
     * May run on download or frame threads, so the image is set through post on the UI thread;
     * null shows the default avatar. Each non-null call also checks whether the file is a GIF and
     * starts the executor if it is not running for this view, which frames from onFrameComplete
     * pass through as well.
     */
    public void setBitmap(Bitmap bitmap) {
        hasBitmap = bitmap != null;
        if (bitmap != null) {
            this.post(() -> {
                setImageBitmap(bitmap);
            });

            if (MovieFileExecutor.checkGifFormat(file)) {
                // The started check keeps repeated calls, such as one per GIF frame, from starting
                // a second executor.
                if (!ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                    ClientSingleton.getClassSingleton().startMovieFileExecutor(file,
                            AvatarImageViewWithGif.this);
                }
            }
        } else {
            this.post(() -> {
                setImageBitmap(getDefaultAvatar());
            });
        }
    }

    /**
     * A null argument clears to the default avatar. Otherwise there are three cases: the same file
     * as before, a new file, or no avatar at all.
     */
    public void setObjectInfo(Object avatarInfo) {
        if (avatarInfo != null) {
            objectInfo = avatarInfo;
            if (hasAvatar()) {
                File fileTemp = getAvatarFile();
                // Same absolute path, for example after re-attach with the same contact: the
                // running GIF is left alone and only the still image is refreshed, with a download
                // queued if the cache has no bitmap.
                if (file != null && fileTemp != null && file.getAbsoluteFile().equals(fileTemp.getAbsoluteFile())) {
                    Bitmap bitmap = getAvatar();
                    if (bitmap != null) {
                        setBitmap(bitmap);
                    } else {
                        setBitmap(getDefaultAvatar());
                        mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
                    }
                    return;
                }

                if (file != null) {
                    // Must run before file is reassigned, since stopping is keyed by the old file.
                    ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
                }
                file = fileTemp;
                // A path that does not exist on disk yet shows the default image and queues a
                // download.
                if (file != null && file.exists()) {
                    Bitmap bitmap = getAvatar();
                    if (bitmap != null) {
                        setBitmap(bitmap);
                    } else {
                        setBitmap(getDefaultAvatar());
                        mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
                    }
                } else {
                    setBitmap(getDefaultAvatar());
                    mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
                }
            } else {
                if (file != null) {
                    // Without an avatar there is nothing to animate, so playback stops and file is
                    // cleared so checkVisibility does nothing.
                    ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
                    file = null;
                }
                setBitmap(getDefaultAvatar());
            }
        } else {
            setBitmap(null);
        }
    }

    @Override
    public void clearBitmap() {
        hasBitmap = false;
        setBitmap(null);
        // Cancels any pending download so a late result does not replace the cleared image.
        AvatarImagesPoolLoader.removeDownload(mDownloadThread);
    }

    private Bitmap getDefaultAvatar() {
        Bitmap defaultAvatar;
        // Contacts, a missing object and one-party sessions get the user image; a session with
        // zero or two or more parties gets the group image.
        if (objectInfo == null || objectInfo instanceof ContactInfo) {
            defaultAvatar = ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
        } else {
            SessionInfo session = (SessionInfo) objectInfo;
            if (session.getParties().size() == 1) {
                defaultAvatar = ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
            } else {
                defaultAvatar = ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage();
            }
        }
        return defaultAvatar;
    }

    private boolean hasAvatar() {
        // The session's own avatar wins; a one-party session falls back to that party's avatar.
        // These casts also update the contactInfo and sessionInfo fields.
        if (objectInfo instanceof ContactInfo) {
            contactInfo = (ContactInfo) objectInfo;
            return contactInfo.hasAvatar();
        } else {
            sessionInfo = (SessionInfo) objectInfo;
            if (sessionInfo.hasAvatar()) {
                return true;
            } else if (sessionInfo.getParties().size() == 1) {
                contactInfo = sessionInfo.getParties().get(0);
                return contactInfo.hasAvatar();
            } else {
                return false;
            }
        }
    }

    /**
     * Follows the same order as hasAvatar so the file matches the avatar that was tested; a
     * multi-party session without its own avatar gives null.
     */
    private File getAvatarFile() {
        if (objectInfo instanceof ContactInfo) {
            contactInfo = (ContactInfo) objectInfo;
            return ClientSingleton.getClientConnector().getAvatar(contactInfo);
        } else {
            sessionInfo = (SessionInfo) objectInfo;
            if (sessionInfo.hasAvatar()) {
                return ClientSingleton.getClientConnector().getAvatar(sessionInfo);
            } else if (sessionInfo.getParties().size() == 1) {
                contactInfo = sessionInfo.getParties().get(0);
                return ClientSingleton.getClientConnector().getAvatar(contactInfo);
            } else {
                return null;
            }
        }
    }

    @Override
    public String getObjectId() throws Exception {
        return getObjectId(objectInfo);
    }

    public String getObjectId(Object info) throws Exception {
        String objectId;
        // A contact is keyed by user ID and a session by session ID, the same keys used for image
        // cache lookups.
        if (info instanceof ContactInfo) {
            objectId = ((ContactInfo) info).getUserID();
        } else {
            objectId = ((SessionInfo) info).getSessionId();
        }

        return objectId;
    }

    @Override
    public Object getObjectInfo() {
        return this.objectInfo;
    }

    /**
     * Reads only the image cache; it never touches disk and returns null when nothing is cached.
     */
    public Bitmap getAvatar() {
        if (objectInfo != null) {
            return getAvatar(objectInfo);
        }
        return null;
    }

    /**
     * Same precedence as hasAvatar() but takes its argument and leaves the contactInfo and
     * sessionInfo fields untouched.
     */
    private boolean hasAvatar(Object avatarInfo) {
        if (avatarInfo instanceof ContactInfo) {
            return ((ContactInfo) avatarInfo).hasAvatar();
        } else {
            SessionInfo session = (SessionInfo) avatarInfo;
            if (session.hasAvatar()) {
                return true;
            } else if (session.getParties().size() == 1) {
                return session.getParties().get(0).hasAvatar();
            } else {
                return false;
            }
        }
    }

    private Bitmap getAvatar(Object avatarInfo) {
        Bitmap bm;
        if (avatarInfo instanceof ContactInfo) {
            ContactInfo userInfo = (ContactInfo) avatarInfo;
            bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(userInfo.getUserID());
        } else {
            SessionInfo session = (SessionInfo) avatarInfo;
            // Tries the session ID first, then a lone party's user ID, whether or not the session
            // reports its own avatar.
            bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(session.getSessionId());
            if (bm == null) {
                if (session.getParties().size() == 1) {
                    ContactInfo userInfo = session.getParties().get(0);
                    bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(userInfo.getUserID());
                }
            }
        }

        return bm;
    }

    /**
     * Evicts the cache entry found by the same precedence; a lone party's entry is removed only if
     * that party has an avatar.
     */
    private void removeAvatar(Object avatarInfo) throws Exception {
        if (avatarInfo instanceof ContactInfo) {
            ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(((ContactInfo) avatarInfo).getUserID());
        } else {
            SessionInfo session = (SessionInfo) avatarInfo;
            if (session.hasAvatar()) {
                ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(session.getSessionId());
            } else if (session.getParties().size() == 1) {
                ContactInfo userInfo = session.getParties().get(0);
                if (userInfo.hasAvatar()) {
                    ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(userInfo.getUserID());
                }
            }
        }
    }

    private Bitmap bm;
    /**
     * For each object type it tries the cache, then a thumbnail from the file on disk, which is
     * cached under the object's ID, and if the file is missing it asks the connector to load the
     * avatar; the result or the default goes through setBitmap.
     */
    private void createBitmap() {
        if (objectInfo instanceof SessionInfo) {
            SessionInfo sessionInfo = (SessionInfo) objectInfo;
            bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());
            if (bm == null) {
                try {
                    if (sessionInfo.hasAvatar()) {
                        // This branch also replaces file without stopping playback of the previous
                        // file.
                        file = ClientSingleton.getClientConnector().getAvatar(sessionInfo);
                        if (file != null && file.exists()) {
                            bm = ImageCache.extractThumbnail(file.getAbsolutePath());
                            bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(sessionInfo.getSessionId(), bm);
                        } else {
                            ClientSingleton.getClientConnector().loadAvatar(sessionInfo);
                        }
                    } else if (sessionInfo.getParties().size() == 1) {
                        contactInfo = sessionInfo.getParties().get(0);
                        if (contactInfo.hasAvatar()) {
                            // The cached party bitmap is replaced by a fresh thumbnail whenever
                            // the party's file exists on disk.
                            bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());
                            File avatar = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                            if (avatar != null && avatar.exists()) {
                                bm = ImageCache.extractThumbnail(avatar.getAbsolutePath());
                                bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), bm);
                            } else {
                                ClientSingleton.getClientConnector().loadAvatar(contactInfo);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bm != null) {
                setBitmap(bm);
            } else {
                setBitmap(null);
            }
        } else {
            contactInfo = (ContactInfo) objectInfo;
            bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());
            if (bm == null) {
                File avatar = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                if (avatar != null && avatar.exists()) {
                    bm = ImageCache.extractThumbnail(avatar.getAbsolutePath());
                    bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), bm);
                } else {
                    ClientSingleton.getClientConnector().loadAvatar(contactInfo);
                }

                if (bm != null) {
                    bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), bm);
                }
            }

            if (bm != null) {
                setBitmap(bm);
            } else {
                setBitmap(null);
            }
        }
    }

    @Override
    public void onFrameComplete(Bitmap bitmap) {
        // The view size is divided by ImageCache.density to get the target size; a 96-pixel view
        // at density 2 gives 48. A view not laid out yet has no size, so its frame is skipped.
        int width = (int) (getWidth() / ImageCache.density), height = (int) (getHeight() / ImageCache.density);
        if (width <= 0 || height <= 0) {
            return;
        }
        // The rounded frame is shown through setBitmap, so it reaches the screen on the UI thread.
        setBitmap(this.getRoundedBitmap(width, height, bitmap));
    }

    private Bitmap output;
    private Canvas canvas;
    private Rect rect;
    private RectF rectF;
    private PorterDuffXfermode porterDuff;
    private Paint paint;
    /**
     * Scales the frame so its shorter side matches the shorter target side, then copies its
     * top-left width by height region through a rounded mask. Example: a 200x100 frame for 48x48
     * gives a ratio of 100/48, a 96x48 scaled frame, and its left 48 columns are kept. The same
     * output bitmap is returned on each call, and the input is recycled.
     */
    public Bitmap getRoundedBitmap(int width, int height, Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float ratio = Math.min(width, height);
        ratio = (float) size / ratio;

        // Scaling is skipped only when the frame already has exactly the target size.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / ratio), (int) (bitmap.getHeight() / ratio), false);
        }

        // A size change drops the canvas, rect and paint so the blocks below rebuild them for the
        // new bitmap and draw the mask again.
        if (output == null || output.getWidth() != width || output.getHeight() != height) {
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = null;
            rect = null;
            paint = null;
        }

        if (canvas == null) {
            canvas = new Canvas(output);
        }

        if (rect == null) {
            rect = new Rect(0, 0, width, height);
            rectF = new RectF(rect);
        }

        if (porterDuff == null) {
            porterDuff = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        }

        // The mask is drawn only when the paint is created, again after output is reallocated. The rounded rectangle is
        // drawn into output, then SRC_IN is set so every later bitmap draw keeps only the pixels
        // inside that rectangle's alpha.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(false);
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rectF, ImageCache.SMALL_RADIUS, ImageCache.SMALL_RADIUS, paint);
            paint.setXfermode(porterDuff);
        }

        // Source and target are the same rect, so the region is copied without scaling, and SRC_IN
        // keeps it inside the rounded shape.
        canvas.drawBitmap(bitmap, rect, rect, paint);
        // The frame is recycled here, so callers must not use the bitmap they passed in after this
        // returns.
        bitmap.recycle();

        return output;
    }

    @Override
    public void onGlobalLayout() {
        // Layout changes can move the view on or off screen without any scrolling.
        checkVisibility();
    }

    @Override
    public void onScrollChanged() {
        checkVisibility();
    }

    /**
     * Starts or stops the GIF playback depending on whether the view is on screen.
     */
    private void checkVisibility() {
        // Only the top-left corner is tested: x must lie between 5 and SCREEN_WIDTH - 50 and y
        // between 50 and SCREEN_HEIGHT - 50. On a 1920-pixel-high screen a view at y 1900 fails
        // 1900 < 1870 and is stopped.
        int[] location = new int[2];
        getLocationOnScreen(location);
        boolean isVisibleX = location[0] > 5 && location[0] < ClientApplication.SCREEN_WIDTH - 50;
        boolean isVisibleY = location[1] > 50 && location[1] < ClientApplication.SCREEN_HEIGHT - 50;

        // With no avatar file there is no playback to start or stop.
        if (file != null) {
            if (!isVisibleX || !isVisibleY) {
                if (ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                    ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
                }
            } else {
                if (MovieFileExecutor.checkGifFormat(file)) {
                    if (!ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this)) {
                        ClientSingleton.getClassSingleton().startMovieFileExecutor(file,
                                AvatarImageViewWithGif.this);
                    }
                }
            }
        }
    }
}
