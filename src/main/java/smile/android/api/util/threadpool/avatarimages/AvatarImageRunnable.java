/*
 * Holds a weak reference to an avatar view and builds a Runnable that, on a pool thread, finds the
 * avatar for the view's contact or session. It looks in the image cache first, then reads a local
 * file through the client connector, makes a thumbnail and stores it back in the cache. Each
 * outcome is reported to the AvatarImagesPoolLoader through handleState, and the task then removes
 * itself with removeDownload. initializeDownloaderTask must run first, because it sets the loader
 * that the thread accessors lock on.
 */
package smile.android.api.util.threadpool.avatarimages;

import android.graphics.Bitmap;

import java.io.File;
import java.lang.ref.WeakReference;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarImageRunnable {
    private String TAG = this.getClass().getSimpleName();
    private WeakReference<AvatarImageViewStub> mImageWeakRef; //keep the reference to the given imageView
    private AvatarImagesPoolLoader avatarImagesPoolLoader;
    private Thread mCurrentThread;
    Thread mThreadThis;

    /**
     * Both thread accessors lock on the loader set by initializeDownloaderTask, so that call must
     * come first.
     */
    public Thread getCurrentThread() {
        synchronized (avatarImagesPoolLoader) {
            return mCurrentThread;
        }
    }

    public void setCurrentThread(Thread thread) {
        synchronized (avatarImagesPoolLoader) {
            mCurrentThread = thread;
        }
    }

    /**
     * Keeps the current weak reference when the new view has the same object ID as the view
     * already held, and otherwise points it at the new view; an exception while comparing IDs is
     * printed and leaves the reference unchanged.
     */
    protected void initializeDownloaderTask(AvatarImageViewStub imageView, AvatarImagesPoolLoader avatarImagesPoolLoader) {
        this.avatarImagesPoolLoader = avatarImagesPoolLoader;

        if (mImageWeakRef != null) {

            try {
                if (!imageView.getObjectId().equals(mImageWeakRef.get().getObjectId())) {
                    mImageWeakRef = new WeakReference<>(imageView);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mImageWeakRef = new WeakReference<>(imageView);
        }
    }

    /**
     * Once the reference is dropped, a later run of the download Runnable finds no object and
     * reports state 0.
     */
    protected void recycle() {

        if (mImageWeakRef != null) {
            mImageWeakRef.clear();
            mImageWeakRef = null;
        }
    }

    /**
     * Needs a live referent, since it dereferences the weak reference without a null check.
     */
    public Object getObjectInfo() {
        return mImageWeakRef.get().getObjectInfo();
    }

    public AvatarImageViewStub getMyImageView() {
        return mImageWeakRef == null ? null : mImageWeakRef.get();
    }

    public Runnable getAvatarDownloadRunnable() {
        return () -> {
            // Records the pool thread so the loader can read it through getCurrentThread while the
            // task runs.
            setCurrentThread(Thread.currentThread());

            // The field is copied to a local so that a concurrent recycle() setting it to null
            // cannot strike between the null check and get().
            WeakReference<AvatarImageViewStub> imageRef = mImageWeakRef;
            AvatarImageViewStub avatarImageView = imageRef == null ? null : imageRef.get();
            Object objectInfo = avatarImageView == null ? null : avatarImageView.getObjectInfo();

            if (objectInfo instanceof SessionInfo) {
                SessionInfo session = (SessionInfo) objectInfo;
                Bitmap imageBitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(session.getSessionId());
                if (imageBitmap == null) {
                    try {
                        if (session.hasAvatar()) {
                            File avatarLocal = ClientSingleton.getClientConnector().getAvatar(session);

                            if (avatarLocal != null && avatarLocal.exists()) {
                                imageBitmap = ImageCache.extractThumbnail(avatarLocal.getAbsolutePath());
                                // The value returned by the cache replaces the extracted
                                // thumbnail, so the cached instance is the one reported.
                                imageBitmap = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(session.getSessionId(), imageBitmap);
                            } else {
                                // On this path handleState receives 3 here and then 0 below,
                                // because imageBitmap stays null.
                                avatarImagesPoolLoader.handleState(AvatarImageRunnable.this, 3); //if failed
                            }
                        } else if (session.getParties().size() == 1) {
                            ContactInfo contactInfo = session.getParties().get(0);
                            if (contactInfo.hasAvatar()) {
                                // A cached party bitmap found here is replaced when the local file
                                // exists; when the file is missing, state 3 is sent and the cached
                                // bitmap still yields state 2 below.
                                imageBitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());
                                File avatarLocal = ClientSingleton.getClientConnector().getAvatar(contactInfo);

                                if (avatarLocal != null && avatarLocal.exists()) {
                                    imageBitmap = ImageCache.extractThumbnail(avatarLocal.getAbsolutePath());
                                    imageBitmap = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), imageBitmap);
                                } else {
                                    avatarImagesPoolLoader.handleState(AvatarImageRunnable.this, 3); //if failed
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (imageBitmap != null) {
                    // Inside the lambda, this is the enclosing AvatarImageRunnable, the same
                    // object passed as AvatarImageRunnable.this elsewhere.
                    avatarImagesPoolLoader.handleState(this, 2);     //end task

                } else {
                    avatarImagesPoolLoader.handleState(this, 0);     //end task
                }

            } else if (objectInfo != null) {
                // Any non-session object reaching here must be a ContactInfo, and this branch runs
                // outside a try block.
                ContactInfo contactInfo = (ContactInfo) objectInfo;
                Bitmap imageBitmap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());
                if (imageBitmap == null) {
                    File avatarLocal = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                    if (avatarLocal != null && avatarLocal.exists()) {
                        imageBitmap = ImageCache.extractThumbnail(avatarLocal.getAbsolutePath());
                        imageBitmap = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), imageBitmap);
                    } else {
                        // With no local file, loadAvatar is requested and this run reports state
                        // 0, because no bitmap was produced.
                        ClientSingleton.getClientConnector().loadAvatar(contactInfo);
                    }

                    if (imageBitmap != null) {
                        imageBitmap = ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), imageBitmap);
                    }
                }

                if (imageBitmap != null) {
                    avatarImagesPoolLoader.handleState(AvatarImageRunnable.this, 2);     //end task
                } else {
                    avatarImagesPoolLoader.handleState(this, 0);     //end task
                }

            } else {
                avatarImagesPoolLoader.handleState(this, 0);     //end task
            }
            // Reached after the state report so the loader stops tracking this task.
            AvatarImagesPoolLoader.removeDownload(AvatarImageRunnable.this);
        };
    }
}
