package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The base of the avatar views that AvatarImagesPoolLoader fills: each shows the avatar of a
 * ContactInfo or SessionInfo, and setBitmap() shows the cached avatar once the loader has put it
 * in the cache.
 */
public abstract class AvatarImageViewStub extends AppCompatImageView {

    public AvatarImageViewStub(Context context) {
        super(context);
    }

    public AvatarImageViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarImageViewStub(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract Object getObjectInfo();

    public abstract String getObjectId() throws Exception;

    public abstract Bitmap getAvatar();

    public abstract void setBitmap(Bitmap bitmap);

    public abstract void clearBitmap();

    public void setBitmap() {
        setBitmap(getAvatar());
    }
}
