/*
 * Shows a contact's or session's avatar from the shared image cache, or paints up to two centred
 * initials when no bitmap is shown. setObjectInfo stores the object, looks up its bitmap and sets
 * hasBitmap, and onDraw reads that flag to decide whether to paint initials before the normal
 * image drawing. Lookups key contacts by user ID and sessions by session ID, falling back to the
 * sole party's user ID for one-party sessions. onAttachedToWindow re-reads the cache and drops
 * recycled bitmaps, and onDetachedFromWindow clears the shown image.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import smile.android.api.R;
import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImageView_new extends AppCompatImageView {

    /**
     * Resource ID from the hideShowSibling attribute, or -1 when the attribute is absent or the
     * view is built in code.
     */
    private int mHideShowResId = -1;
    /**
     * Reused by drawCenter, first for the canvas clip bounds and then for the text bounds, so no
     * Rect is allocated per draw.
     */
    private Rect r = new Rect();
    private Paint paint;
    private Object objectInfo;
    private File file;
    /**
     * True only while a non-null avatar bitmap has been assigned; when false and an object is set,
     * onDraw paints initials.
     */
    private boolean hasBitmap;
    private Bitmap bm;
    String initials = "";
    StringTokenizer tokenizer;
    private ContactInfo contactInfo = null;
    Bitmap bitmap;

    public AvatarImageView_new(Context context) {
        super(context);

    }

    public AvatarImageView_new(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttributes(attrs);
    }

    public AvatarImageView_new(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttributes(attrs);
    }

    /**
     * The TypedArray must be recycled after reading, which is why the value is copied into a field
     * first.
     */
    private void getAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageDownloaderView);
        mHideShowResId = a.getResourceId(R.styleable.ImageDownloaderView_hideShowSibling, -1);
        a.recycle();
    }

    public void clearImage() {
        hasBitmap = false;
        setImageBitmap(null);
        setImageDrawable(null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {

            if (objectInfo != null && hasAvatar(objectInfo)) {
                Bitmap bm = getAvatar(objectInfo);
                if (bm != null) {
                    // A recycled bitmap cannot be drawn, so its cache entry is removed to stop
                    // later lookups returning it, and the flag stays false so initials are painted
                    // instead.
                    if (bm.isRecycled()) {
                        removeAvatar(objectInfo);
                        hasBitmap = false;
                    } else {
                        setImageBitmap(bm);
                        hasBitmap = true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing runs before the superclass detach so the bitmap is released while the view is
        // still being torn down.
        onRecycled();
        super.onDetachedFromWindow();
    }

    public void onRecycled() {
        clearImage();
        setObjectInfo(null);
        // Any drawable that is still set drops its callback so it no longer refers back to this
        // view.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Initials are painted first and the image drawing follows; when no bitmap is held the
        // drawable is normally null, so only the text shows.
        if (objectInfo != null && !hasBitmap) {
            drawCenter(canvas, getContactChars());
        }

        // A RuntimeException from the image drawing, such as one for a recycled bitmap, is
        // swallowed so a bad frame does not end the app.
        try {
            super.onDraw(canvas);
        } catch (RuntimeException ex) {
        }
    }

    /**
     * Centres the text on both axes from its measured bounds. Example: clip 100x100, text bounds
     * left 2, width 40, height 30, bottom 0 gives x = 50 - 20 - 2 = 28 and baseline y = 50 + 15 -
     * 0 = 65, so the glyphs span 35..65 around the centre 50.
     */
    private void drawCenter(Canvas canvas, String contactChars) {
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.avatar_text));
        paint.setTextSize(ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.item_title));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.getClipBounds(r);
        // The clip size must be read before the next step, because getTextBounds overwrites r.
        int cHeight = r.height();
        int cWidth = r.width();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(contactChars, 0, contactChars.length(), r);
        float x = cWidth / 2f - r.width() / 2f - r.left;
        float y = cHeight / 2f + r.height() / 2f - r.bottom;
        canvas.drawText(contactChars, x, y, paint);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }


    /**
     * The flag changes at once, but the image is applied later on the UI thread through post, so
     * this can be called from a worker thread. A null bitmap only clears the flag and leaves any
     * shown image in place.
     */
    public void setBitmap(final Bitmap bitmap) {
        this.hasBitmap = (bitmap != null);
        if (bitmap != null) {
            post(() -> setImageBitmap(bitmap));
        }
    }

    /**
     * Forces the view visible first. A null argument only clears the shown image and returns
     * without changing the stored objectInfo.
     */
    public void setObjectInfo(Object objectInfo) {
        int visibility = getVisibility();
        if (visibility != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }

        if (objectInfo == null) {
            setImageBitmap(null);
            return;
        }
        this.objectInfo = objectInfo;
        if (!hasAvatar(objectInfo)) {
            bitmap = null;
            hasBitmap = false;
            // With no avatar, any cached bitmap for this object's ID is evicted so a stale image
            // cannot be found later.
            ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(getObjectId());
        } else {
            bitmap = getAvatar(objectInfo);
            hasBitmap = (bitmap != null);
        }
        // Runs even when the bitmap is null, so an image left over from the previous object is
        // cleared.
        setImageBitmap(bitmap);
    }

    // Initials from up to the first two words of the object's name
    private String getContactChars() {
        initials = "";
        tokenizer = new StringTokenizer(objectInfo.toString(), " ");
        int i = 1;
        while (tokenizer.hasMoreTokens() && i <= 2) {
            try {
                initials = initials + tokenizer.nextToken().substring(0, 1).toUpperCase();
            } catch (Exception ex) {
            }
            i++;
        }
        return initials;
    }


    // ======================================================================
    public String getObjectId() {
        return getObjectId(objectInfo);
    }

    /**
     * Any object that is not a ContactInfo is cast to SessionInfo, so objectInfo must be one of
     * the two types and not null.
     */
    public String getObjectId(Object objectInfo) {
        String objectId = "";
        if (objectInfo instanceof ContactInfo) {
            objectId = ((ContactInfo) objectInfo).getUserID();
        } else {
            objectId = ((SessionInfo) objectInfo).getSessionId();
        }
        return objectId;
    }

    public Bitmap getAvatar() {
        if (objectInfo == null) {
            return null;
        } else {
            return getAvatar(objectInfo);
        }
    }

    /**
     * A session counts as having an avatar if it has its own, or else if it has exactly one party
     * and that contact has one. Sessions with several parties and no own avatar give false.
     */
    private boolean hasAvatar(Object objectInfo) {
        boolean avatar = false;
        if (objectInfo instanceof ContactInfo) {
            avatar = ((ContactInfo) objectInfo).hasAvatar();
        } else {
            SessionInfo info = ((SessionInfo) objectInfo);
            if (info.hasAvatar()) {
                avatar = true;
            } else {
                if (info.getParties().size() == 1) {
                    ContactInfo ci = ((SessionInfo) objectInfo).getParties().get(0);
                    avatar = ci.hasAvatar();
                }
            }
        }
        return avatar;
    }

    /**
     * Follows the same fallback order as hasAvatar: the session ID key first, then the sole
     * party's user ID. The result is null when nothing is cached.
     */
    private Bitmap getAvatar(Object objectInfo) {
        Bitmap bm = null;
        if (objectInfo instanceof ContactInfo) {
            bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(((ContactInfo) objectInfo).getUserID());
        } else {
            SessionInfo info = ((SessionInfo) objectInfo);
            bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(info.getSessionId());
            if (bm == null) {
                if (info.getParties().size() == 1) {
                    ContactInfo ci = ((SessionInfo) objectInfo).getParties().get(0);
                    bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(ci.getUserID());
                }
            }
        }
        return bm;
    }

    /**
     * A contact's entry is removed without checking its avatar flag. For sessions, only the key
     * that hasAvatar would have chosen is removed.
     */
    private void removeAvatar(Object objectInfo) throws Exception {
        if (objectInfo instanceof ContactInfo) {
            ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(((ContactInfo) objectInfo).getUserID());
        } else {
            SessionInfo info = ((SessionInfo) objectInfo);
            if (info.hasAvatar()) {
                ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(info.getSessionId());
            } else {
                if (info.getParties().size() == 1) {
                    ContactInfo ci = info.getParties().get(0);
                    if (ci.hasAvatar()) {
                        ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(ci.getUserID());
                    }
                }
            }
        }
    }


    /**
     * For each object, tries the in-memory cache first, then an avatar file on disk that is
     * thumbnailed and stored in the cache, and otherwise asks the connector to fetch the avatar.
     * In that last case bm stays null this pass.
     */
    private void createBitmap() {
        if (objectInfo instanceof SessionInfo) {
            SessionInfo info = (SessionInfo) objectInfo;
            bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(info.getSessionId());
            if (bm == null) {
                try {
                    if (info.hasAvatar()) {
                        file = ClientSingleton.getClientConnector().getAvatar(info);
                        if (file != null && file.exists()) {
                            bm = ImageCache.extractThumbnail(file.getAbsolutePath());
                            // The value that putAvatarBitmap returns replaces the local thumbnail,
                            // so the view shows what the cache holds.
                            bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(info.getSessionId(), bm);
                        } else {
                            ClientSingleton.getClientConnector().loadAvatar(info);
                        }
                    } else {
                        if (info.getParties().size() == 1) {
                            contactInfo = info.getParties().get(0);
                            if (contactInfo.hasAvatar()) {
                                bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());
                                File file = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                                if (file != null && file.exists()) {
                                    bm = ImageCache.extractThumbnail(file.getAbsolutePath());
                                    bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), bm);
                                } else {
                                    ClientSingleton.getClientConnector().loadAvatar(contactInfo);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // A null result clears hasBitmap, so onDraw falls back to initials.
            if (bm != null) setBitmap(bm); else setBitmap(null);
        } else {

            contactInfo = (ContactInfo) objectInfo;
            bm = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());

            if (bm == null) {
                File file = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                if (file != null && file.exists()) {
                    bm = ImageCache.extractThumbnail(file.getAbsolutePath());
                    bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), bm);
                } else {
                    ClientSingleton.getClientConnector().loadAvatar(contactInfo);
                }
                if (bm != null) {
                    bm = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), bm);
                }
            }
            if (bm != null) setBitmap(bm); else setBitmap(null);
        }
    }

}
