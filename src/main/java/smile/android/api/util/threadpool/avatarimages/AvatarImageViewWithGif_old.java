/*
 * Displays a contact's or session's avatar in an image view, reusing cached bitmaps and animating
 * GIF avatar files frame by frame. setObjectInfo resolves the avatar file and bitmap from the
 * object, falling back to a default user or group image. setBitmap posts the result to the view
 * and starts a movie executor when the file is a GIF. That executor's frames arrive in
 * onFrameComplete, which rounds their corners into one reused output bitmap before showing it.
 * Attaching re-applies the stored object, detaching stops the executor and clears the image, and
 * layout and scroll callbacks start or stop animation by screen position.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.content.res.TypedArray;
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
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.IOException;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.MovieFileExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImageViewWithGif_old extends AppCompatImageView implements FrameListener, ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener
{
    /**
     * Avatar file currently shown; it is also the key for starting and stopping this view's movie
     * executor, so it must be assigned before setBitmap runs.
     */
    private File                    file;
    private Bitmap                  bm;
    /**
     * True when the last setBitmap call got a non-null bitmap; lets setObjectInfo skip reloading
     * when the same file is requested again.
     */
    private boolean                 hasBitmap;
    private ContactInfo             contactInfo;
    private SessionInfo             sessionInfo;
    /**
     * Expected to be a ContactInfo or SessionInfo, since every non-contact value is cast to
     * SessionInfo. Passing null to setObjectInfo never clears it.
     */
    private Object                  objectInfo;
    /**
     * Drawing state reused across frames by getRoundedBitmap; canvas, rect and paint are rebuilt
     * whenever output changes size.
     */
    private Canvas canvas;
    private Rect rect;
    private RectF rectF;
    private Bitmap output;
    private Paint paint;
    private PorterDuffXfermode porterDuff;
    /**
     * Resource id from the hideShowSibling attribute, or -1 when the attribute is absent or the
     * view is built from code.
     */
    private int mHideShowResId;

    public AvatarImageViewWithGif_old(Context context)
    {
        super(context);
        mHideShowResId = -1;
        contactInfo = null;
        sessionInfo = null;
        // No attribute set here, so only the center-crop scale type is applied.
        getAttributes(null);
    }

    public AvatarImageViewWithGif_old(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mHideShowResId = -1;
        contactInfo = null;
        sessionInfo = null;
        getAttributes(attrs);
    }

    public AvatarImageViewWithGif_old(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mHideShowResId = -1;
        contactInfo = null;
        sessionInfo = null;
        getAttributes(attrs);
    }

    private void getAttributes(AttributeSet attrs)
    {
        if(attrs != null)
        {
            // The typed array is recycled right after reading, as the framework requires.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageDownloaderView);
            mHideShowResId = a.getResourceId(R.styleable.ImageDownloaderView_hideShowSibling, -1);
            a.recycle();
        }
        // Center-crop applies in every constructor, whatever the attributes say.
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
    }

    public void clearImage()
    {
        // Resetting hasBitmap makes the next setObjectInfo reload instead of returning early.
        hasBitmap=false;
        setImageBitmap(null);
        setImageDrawable(null);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Registers for scroll and layout so checkVisibility can start and stop animation while
        // attached; both listeners are removed in onDetachedFromWindow.
        getViewTreeObserver().addOnScrollChangedListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        onAttached();
    }

    public void onAttached()
    {
        Log.e(this.getClass().getSimpleName(), "onAttached mMovie objectInfo="+objectInfo);
        try
        {
            // Re-applying the stored object rebuilds the image after a detach, because onDetached
            // cleared the image and hasBitmap but kept objectInfo.
            if(objectInfo!=null)setObjectInfo(objectInfo);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops animation before the superclass detaches, so the executor no longer delivers
        // frames to this view.
        onDetached();
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        getViewTreeObserver().removeOnScrollChangedListener(this);
    }

    public void onDetached()
    {
        if(file!=null)
        {
            ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
        }
        Log.e(this.getClass().getSimpleName(), "onDetached mMovie objectInfo="+objectInfo);
        clearImage();
        // Null only blanks the image; objectInfo keeps its value so onAttached can restore it
        // later.
        setObjectInfo(null);
        Drawable d = getDrawable();
        if(d!=null)
        {
            // Dropping the drawable callback keeps it from invalidating this detached view.
            d.setCallback(null);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int i)
    {
        super.setImageResource(i);
    }

    @Override
    public void setImageURI(Uri uri)
    {
        super.setImageURI(uri);
    }

    public void setBitmap(Bitmap bm)
    {
        // hasBitmap tracks the bitmap passed in, not the default image shown for null.
        hasBitmap=bm!=null;
        if(bm!=null)
        {
            // View.post queues the assignment on the UI thread, so callers on other threads can
            // use this method. The GIF check reads the file field, so animation starts only for
            // the file already assigned.
            post(() -> setImageBitmap(bm));
            if(MovieFileExecutor.checkGifFormat(file))
            {
                // The started check keeps repeated calls, such as one per frame from
                // onFrameComplete, from starting a second executor for the same file.
                if(!ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this))ClientSingleton.getClassSingleton().startMovieFileExecutor(file, this);
            }
        }
        else
        {
            // getDefaultAvatar needs objectInfo to be set, since it casts it by type.
            post(()->setImageBitmap(getDefaultAvatar()));
        }
    }

    public void setObjectInfo(Object objectInfo)
    {
        if(objectInfo==null)
        {
            setImageBitmap(null);
        }
        else
        {
            this.objectInfo = objectInfo;
            // hasAvatar also stores the contactInfo or sessionInfo it inspected.
            if(hasAvatar())
            {
                File avatar_temp = getAvatarFile();
                // Returns early when the resolved avatar path equals the current file and a bitmap
                // is already shown.
                if(hasBitmap&&file!=null&&avatar_temp!=null&&file.getAbsoluteFile().equals(avatar_temp.getAbsoluteFile()))
                {
                    return;
                }
                // The executor for the old file is stopped before file is replaced, because
                // executors are keyed by file and this view.
                if(file!=null)ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
                file = avatar_temp;
                if(file!=null&&file.exists())
                {
                    // A cached bitmap wins; otherwise createBitmap builds a thumbnail from the
                    // file on disk.
                    if(getAvatar()!=null)
                    {
                        setBitmap(getAvatar());
                    }
                    else
                    {
                        createBitmap();
                    }
                }
                else
                {
                    // A missing file shows the default image, and hasBitmap still becomes true
                    // because the default bitmap is non-null.
                    setBitmap(getDefaultAvatar());
                }
            }
            else
            {
                if(file!=null)ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
                file = null;
                setBitmap(getDefaultAvatar());
            }
        }
    }

    public String getObjectId(Object objectInfo)
    {
        // Anything that is not a ContactInfo is cast to SessionInfo, so other types throw
        // ClassCastException.
        if(objectInfo instanceof ContactInfo)
        {
            return ((ContactInfo)objectInfo).getUserID();
        }
        else
        {
            return ((SessionInfo)objectInfo).getSessionId();
        }
    }

    private Bitmap getDefaultAvatar()
    {
        if(objectInfo instanceof ContactInfo) //Contact
        {
            return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
        }
        else
        {
            // A session with exactly one party uses the user image, any other size the group
            // image; a session of three parties, for example, gets the group image.
            if(((SessionInfo)objectInfo).getParties().size()==1)
            {
                return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
            }
            else
            {
                return ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage();
            }
        }

    }

    private boolean hasAvatar()
    {
        if(objectInfo instanceof ContactInfo) //Contact
        {
            contactInfo = (ContactInfo)objectInfo;
            return contactInfo.hasAvatar();
        }
        else
        {
            sessionInfo = (SessionInfo)objectInfo;
            if(sessionInfo.hasAvatar())
                return true;
            // A session without its own avatar borrows the avatar of its only party; with zero or
            // several parties it has none.
            if(sessionInfo.getParties().size()==1)
            {
                contactInfo = sessionInfo.getParties().get(0);
                return contactInfo.hasAvatar();
            }
        }
        return false;
    }

    private File getAvatarFile()
    {
        if(objectInfo instanceof ContactInfo) //Contact
        {
            contactInfo = (ContactInfo)objectInfo;
            return ClientSingleton.getClientConnector().getAvatar(contactInfo);
        }
        else
        {
            sessionInfo = (SessionInfo)objectInfo;
            if(sessionInfo.hasAvatar())
            {
                return ClientSingleton.getClientConnector().getAvatar(sessionInfo);
            }
            else
            {
                // Same precedence as hasAvatar: the session's own avatar first, then the sole
                // party's avatar, else null.
                if(sessionInfo.getParties().size()==1)
                {
                    contactInfo = sessionInfo.getParties().get(0);
                    return ClientSingleton.getClientConnector().getAvatar(contactInfo);
                }
            }
        }
        return null;
    }

    private Bitmap getAvatar()
    {
        if(objectInfo instanceof ContactInfo) //Contact
        {
            return ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(((ContactInfo)objectInfo).getUserID());
        }
        else
        {
            SessionInfo session = (SessionInfo)objectInfo;
            Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(session.getSessionId());
            // A session bitmap missing from the cache falls back to the cached bitmap of its only
            // party, keyed by user id.
            if(bitmap==null)
            {
                if(session.getParties().size()==1)
                {
                    ContactInfo contact = session.getParties().get(0);
                    bitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contact.getUserID());
                }
            }
            return bitmap;
        }
    }

    private void removeAvatar() throws Exception
    {
        if(objectInfo instanceof ContactInfo) //Contact
        {
            ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(((ContactInfo)objectInfo).getUserID());
        }
        else
        {
            SessionInfo session = (SessionInfo)objectInfo;
            // Removes the cache entry for the same source that hasAvatar and getAvatarFile pick:
            // the session's own avatar, else the sole party's.
            if(session.hasAvatar())
            {
                ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(session.getSessionId());
            }
            else
            {
                if(session.getParties().size()==1)
                {
                    ContactInfo contact = session.getParties().get(0);
                    if(contact.hasAvatar())
                    {
                        ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(contact.getUserID());
                    }
                }
            }
        }
    }

    private void createBitmap()
    {
        if(objectInfo instanceof SessionInfo)
        {
            SessionInfo session = (SessionInfo)objectInfo;
            // Session branch: the cache is tried by session id first, then the session's avatar
            // file, then the sole party's.
            bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(session.getSessionId());
            if(bm==null)
            {
                try
                {
                    if(session.hasAvatar())
                    {
                        // The file field is overwritten with the resolved path, so the GIF check
                        // in setBitmap tests this file.
                        file = ClientSingleton.getClientConnector().getAvatar(session);
                        if(file!=null&&file.exists())
                        {
                            String path = file.getAbsolutePath();
                            bm = ImageCache.extractThumbnail(path);
                            // The bitmap returned by putAvatarBitmap replaces bm, so the view
                            // shows what the cache hands back.
                            bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(session.getSessionId(), bm);
                        }
                        else
                        {
                            // When the file is not on disk a download is requested and bm stays
                            // null, so the default image shows for now.
                            ClientSingleton.getClientConnector().loadAvatar(session);
                        }
                    }
                    else
                    {
                        if(session.getParties().size()==1)
                        {
                            contactInfo = session.getParties().get(0);
                            if(contactInfo.hasAvatar())
                            {
                                bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());
                                file = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                                if(file!=null&&file.exists())
                                {
                                    String path = file.getAbsolutePath();
                                    bm = ImageCache.extractThumbnail(path);
                                    bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), bm);
                                }
                                else
                                {
                                    ClientSingleton.getClientConnector().loadAvatar(contactInfo);
                                }
                            }
                        }
                    }
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            // A null bm reaches setBitmap as null, which posts the default avatar.
            if(bm!=null)
            {
                setBitmap(bm);
            }
            else
            {
                setBitmap(null);
            }
        }
        else
        {
            contactInfo = (ContactInfo)objectInfo;
            // Contact branch: the cache is tried by user id, then a thumbnail from the avatar
            // file, else a download is requested.
            bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());
            if(bm==null)
            {
                File avatar = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                if(avatar!=null&&avatar.exists())
                {
                    String path = avatar.getAbsolutePath();
                    bm = ImageCache.extractThumbnail(path);
                    bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), bm);
                }
                else
                {
                    ClientSingleton.getClientConnector().loadAvatar(contactInfo);
                }

                if(bm!=null)
                {
                    bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), bm);
                }
            }
            if(bm!=null)
            {
                setBitmap(bm);
            }
            else
            {
                setBitmap(null);
            }
        }
    }

    public void onFrameComplete(Bitmap bm)
    {
        // Output size is the view size divided by ImageCache.density; a 96-pixel-wide view at
        // density 2, for example, gives a width of 48.
        int w = (int)(getWidth()/ImageCache.density);
        int h = (int)(getHeight()/ImageCache.density);
        // Before layout the size is zero, so frames are dropped until the view has been measured.
        if(w<=0||h<=0)return;
        setBitmap(getRoundedBitmap(w,h,bm));
    }

    /**
     * Scales src so its shorter side matches the shorter target side, then copies it through a
     * rounded-rectangle mask into the shared output bitmap, which is returned and overwritten by
     * the next call.
     */
    public Bitmap getRoundedBitmap(int dst_width, int dst_height, Bitmap src)
    {
        if(src.getWidth()!=dst_width||src.getHeight()!=dst_height)
        {
            int original_width = src.getWidth();
            int original_height = src.getHeight();
            int originalMaxDimension = Math.min(original_width, original_height);
            int resizedMaxDimension = Math.min(dst_width, dst_height);
            // Example: a 200x100 frame for a 48x48 target gives a ratio of 100/48, about 2.08, and
            // a 96x48 scaled bitmap.
            float sampleSize = (float)originalMaxDimension/resizedMaxDimension;
            src=Bitmap.createScaledBitmap(src,(int)(src.getWidth()/sampleSize),(int)(src.getHeight()/sampleSize),false);
        }

        if(output==null||output.getWidth()!=dst_width||output.getHeight()!=dst_height)
        {
            // A new output is made only when the target size changes, so frames of one size reuse
            // the same bitmap.
            output = Bitmap.createBitmap(dst_width, dst_height, Bitmap.Config.ARGB_8888);
            // the drawing objects belong to the previous output bitmap
            canvas = null;
            rect = null;
            paint = null;
        }

        if(canvas==null)canvas = new Canvas(output);

        if(rect==null)
        {
            rect = new Rect(0, 0, dst_width, dst_height);
            rectF = new RectF(rect);
        }

        if(porterDuff==null) porterDuff = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

        if(paint==null)
        {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(false);
            canvas.drawARGB(0, 0, 0, 0);
            // The mask is drawn only when paint is new, which happens once per output bitmap; the
            // SRC_IN mode set afterwards keeps later frames inside the mask's alpha.
            canvas.drawRoundRect(rectF, ImageCache.SMALL_RADIUS, ImageCache.SMALL_RADIUS, paint);
            paint.setXfermode(porterDuff);
        }

        // With rect as both source and destination, only the top-left region of src the size of
        // the target is copied; in the 96x48 example that is the left 48x48 part.
        canvas.drawBitmap(src, rect, rect, paint);
        // src is recycled here, so callers must not use the frame after passing it in.
        src.recycle();
        return output;
    }

    public void onGlobalLayout()
    {
        checkVisibility();
    }

    public void onScrollChanged()
    {
        checkVisibility();
    }

    // starts the gif animation while the view is on screen and stops it otherwise
    private void checkVisibility()
    {
        // Only the top-left corner is tested: x must be above 5 and below the screen width minus
        // 50, y above 50 and below the screen height minus 50.
        int[] coord = new int[2];
        getLocationOnScreen(coord);
        boolean visiblePositionHor = coord[0] > 5 && coord[0] < (ClientApplication.SCREEN_WIDTH - 50);
        boolean visiblePositionVer = coord[1] > 50 && coord[1] < (ClientApplication.SCREEN_HEIGHT - 50);
        // Without a file there is nothing to animate, so position changes are ignored.
        if(file!=null)
        {
            if(visiblePositionHor && visiblePositionVer)
            {
                if(MovieFileExecutor.checkGifFormat(file)&&!ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this))ClientSingleton.getClassSingleton().startMovieFileExecutor(file, this);
            }
            else
            {
                // Going off screen stops the executor only when one is running for this file and
                // view.
                if(ClientSingleton.getClassSingleton().isMovieFileExecutorStarted(file, this))
                {
                    ClientSingleton.getClassSingleton().stopMovieFileExecutor(file, this);
                }
            }
        }
    }
}
