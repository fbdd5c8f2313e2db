/*
 * Shows the avatar of a ContactInfo or SessionInfo from the image cache. While no bitmap is set,
 * it draws up to two initials instead. When the cache misses, it starts a background load through
 * AvatarImagesPoolLoader. setObjectInfo and onAttach choose between a cached bitmap and a
 * download, and onAttach is rerun on every layout and scroll callback. The hasBitmap flag decides
 * whether onDraw paints initials. Detaching cancels the pending download and unregisters the
 * listeners.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;

import java.util.StringTokenizer;

import smile.android.api.R;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImageView extends AvatarImageViewStub implements
        ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {

    private Object objectInfo;
    /**
     * Task returned by startDownload; it is handed to removeDownload on clear or recycle and may
     * still be null.
     */
    private AvatarImageRunnable mDownloadThread;
    /**
     * True only while setBitmap last received a non-null bitmap.
     */
    private boolean hasBitmap;
    private int mHideShowResId = -1;
    private Paint paint;
    StringTokenizer tokenizer;
    /**
     * Reused by drawCenter for the clip bounds and then for the text bounds.
     */
    private Rect r = new Rect();
    String initials = "";

    public AvatarImageView(Context context) {
        super(context);
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        getViewTreeObserver().addOnScrollChangedListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        onAttach();
    }

    /**
     * Sets a live cached bitmap when one exists, and otherwise starts a download through the
     * loader.
     */
    private void onAttach(){
        if(objectInfo != null){
            boolean hasAvatar = hasAvatar(objectInfo);
            if(hasAvatar){
                Bitmap avatar = getAvatar();
                if(avatar != null){
                    if(!avatar.isRecycled()){
                        setBitmap(avatar);
                        return;
                    }
                    else{

                        try {
                            ClientSingleton.getClassSingleton().getImageCache().removeAvatar(objectInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The recycled bitmap is first removed from the cache, because the
                        // download Runnable checks the cache before reading files and would
                        // otherwise report it as found.
                        mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
                    }
                }
                else{
                    setBitmap(null);
                    mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
                }
            }
            // Reached whenever no live cached bitmap was set above, including after a download
            // starts, so initials are drawn until a bitmap arrives.
            setBitmap(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        onRecycled();
        super.onDetachedFromWindow();
        // Unregisters the two listeners added in onAttachedToWindow.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        getViewTreeObserver().removeOnScrollChangedListener(this);

    }

    public void onRecycled() {
        clearBitmap();
        AvatarImagesPoolLoader.removeDownload(mDownloadThread);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (objectInfo != null) {
            if(!hasBitmap){
                // Initials are painted before super.onDraw, so any drawable the view holds is
                // drawn over them.
                drawCenter(canvas, getContactChars());
            }
        }
        // Canvas throws a RuntimeException when asked to draw a recycled bitmap; such failures are
        // swallowed here.
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {

        }
    }

    private void drawCenter(Canvas canvas, String text) {
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.avatar_text));
        int txtSize = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.item_title);
        paint.setTextSize(txtSize);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.getClipBounds(r);
        int cHeight = r.height();
        int cWidth = r.width();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), r);
        // Centers the text on the clip area: with a 100x100 clip and text bounds left 2, width 30,
        // top -20, bottom 0, x = 50 - 15 - 2 = 33 and the baseline y = 50 + 10 - 0 = 60.
        float x = cWidth / 2f - r.width() / 2f - r.left;
        float y = cHeight / 2f + r.height() / 2f - r.bottom;
        canvas.drawText(text, x, y, paint);
    }

    public void setBitmap(Bitmap bitmap) {
        if(bitmap != null){
            hasBitmap = true;
        }
        else{
            hasBitmap = false;
        }
        setImageBitmap(bitmap);
    }

    @Override
    public Object getObjectInfo(){
        return objectInfo;
    }

    public void setObjectInfo(Object object) {
        if (this.getVisibility() != VISIBLE) {
            this.setVisibility(VISIBLE);
        }

        // A null object only clears the bitmap; objectInfo keeps its previous value, so onDraw
        // still paints the previous initials.
        if(object == null){
            setBitmap(null);
            return;
        }

        objectInfo = object;
        boolean hasAvatar = hasAvatar(objectInfo);

        if(!hasAvatar){
            // clearBitmap also cancels any pending download for the previous object.
            clearBitmap();
            setBitmap(null);

        }
        else {
            setBitmap(getAvatar());
            if(!hasBitmap){
                mDownloadThread = AvatarImagesPoolLoader.startDownload(this);
            }
        }
    }

    @Override
    public void clearBitmap(){
        hasBitmap = false;
        AvatarImagesPoolLoader.removeDownload(mDownloadThread);
    }

    private String getContactChars() {
        initials = "";
        // Takes the uppercased first letter of at most two space-separated words, so "john ray
        // smith" gives "JR".
        tokenizer = new StringTokenizer(objectInfo.toString(), " ");
        int i=1;
        while (tokenizer.hasMoreTokens() && i<=2) {
            try{
                initials += tokenizer.nextToken().substring(0, 1).toUpperCase();
            }catch(Exception exception){

            }
            i++;
        }
        return initials;
    }

    @Override
    public String getObjectId() throws Exception {
        return getObjectId(objectInfo);
    }

    public String getObjectId(Object object) throws Exception {
        // Any object other than a ContactInfo is cast to SessionInfo.
        if (object instanceof ContactInfo) {
            return ((ContactInfo) object).getUserID();
        } else {
            return ((SessionInfo) object).getSessionId();
        }
    }

    public Bitmap getAvatar(){
        if (objectInfo == null) {
            return null;
        }
        else{
            return getObjectAvatar();
        }
    }

    private boolean hasAvatar(Object objectInfo) {
        if (objectInfo instanceof ContactInfo) {

            return ((ContactInfo) objectInfo).hasAvatar();

        } else {

            SessionInfo session = (SessionInfo) objectInfo;
            if(session.hasAvatar()){
                return true;
            }
            else if (session.getParties().size() == 1) {
                return session.getParties().get(0).hasAvatar();
            }
        }
        return false;
    }

    private Bitmap getObjectAvatar() {
        Bitmap bitmap = null;

        if (objectInfo instanceof ContactInfo) {
            bitmap =  ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(((ContactInfo)objectInfo).getUserID());
        }
        else{
            SessionInfo session = (SessionInfo)objectInfo;
            bitmap =  ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(session.getSessionId());

            if(bitmap == null && session.getParties().size() == 1) {
                bitmap =  ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(session.getParties().get(0).getUserID());
            }
        }
        return bitmap;
    }

    /**
     * Picks the default user image for a contact or a one-party session, and the group image
     * otherwise, for example for a three-party session.
     */
    private Bitmap getDefaultAvatar() {
        Bitmap bitmap = null;

        if (objectInfo == null) {
            return null;
        }
        else if (objectInfo instanceof ContactInfo) {
            bitmap =  ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
        }
        else{
            SessionInfo session = (SessionInfo)objectInfo;
            if(session.getParties().size() == 1) {
                bitmap =  ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
            }
            else{
                bitmap =  ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage();
            }
        }

        return bitmap;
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
     * Rerunning onAttach applies a bitmap cached since the last pass and, while the cache still
     * misses, starts another download on each layout or scroll event.
     */
    private void checkVisibility() {
        int scrollBounds[] = new int[2];
        getLocationOnScreen(scrollBounds);
        // the bounds check result is not used: onAttach() runs in every case
        boolean inVisibleBounds = scrollBounds[0] > 5 && scrollBounds[0] < ClientApplication.SCREEN_WIDTH - 50 &&
                scrollBounds[1] > 50 && scrollBounds[1] < ClientApplication.SCREEN_HEIGHT - 50;
        onAttach();
    }
}
