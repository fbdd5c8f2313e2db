/*
 * Loads contact and session avatars from a FIFO queue fed by broadcasts. ADD_AVATAR_TO_LOAD
 * enqueues a ContactInfo or SessionInfo, and only the add that fills an empty queue, with
 * ClientListener.isInitiatedOk set, removes the head and loads it on a new thread. Each load
 * thread ends by broadcasting ADD_AVATAR_NEXT, which pulls the next queued item, so loads chain
 * through the receiver. Bitmaps found go into the shared ImageCache and an IMAGE_LOAD broadcast
 * names the session or contact id.
 */
package smile.android.api.util.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

public class AvatarsLoaderQueue extends BroadcastReceiver {
    /**
     * Queue of ContactInfo or SessionInfo; duplicates are rejected by equals, and anything not a
     * ContactInfo is cast to SessionInfo in getFile.
     */
    private ArrayList<Object> fileToLoad = new ArrayList<Object>();
    /**
     * Item most recently taken off the queue, set just before it is dispatched.
     */
    private Object entity;
    private String TAG = "FileLoader";

    public AvatarsLoaderQueue() {

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Constants.ADD_AVATAR_TO_LOAD.equals(action)) {
            // The "FileInfo" key carries a contact or session despite its name and must match the
            // key the load threads put.
            Object fileInfo = intent.getSerializableExtra("FileInfo");
            addObjectToAvatarLoad(fileInfo);
        } else if (Constants.ADD_AVATAR_NEXT.equals(action)) {
            Object fileInfo = intent.getSerializableExtra("FileInfo");
            // Sent by each finished load thread; its payload is ignored and only advances the
            // queue.
            transferEnded(fileInfo);
        }
    }

    public void addObjectToAvatarLoad(Object object) {
        if (fileToLoad.contains(object)) {
            return;
        }
        // Read before the add, so only the item that makes an empty queue non-empty starts
        // loading; if the client is not initiated, it stays queued until a later ADD_AVATAR_NEXT
        // arrives.
        boolean trigger = fileToLoad.isEmpty();
        synchronized (fileToLoad) {
            fileToLoad.add(object);
            if (trigger && ClientListener.isInitiatedOk)
                getFile();
        }
    }

    private void getFile() {
        try {
            if (fileToLoad == null || fileToLoad.isEmpty()) return;
            synchronized (fileToLoad) {
                // Head of the queue, so items load in arrival order.
                entity = fileToLoad.remove(0);
                if (entity != null)
                    if (entity instanceof ContactInfo)
                        loadContactAvatar((ContactInfo) entity);
                    else
                        loadSessionAvatar((SessionInfo) entity);
            }
        } catch (Exception ex) {
            // A failure here, such as a failed cast, is only printed and the removed item is
            // dropped.
            ex.printStackTrace();
        }
    }


    /**
     * The argument is not used; any remaining item is loaded next.
     */
    public void transferEnded(Object fileInfo) {
        if (!fileToLoad.isEmpty())
            getFile();
    }

    private void loadSessionAvatar(SessionInfo sessionInfo) {
        Thread thread = new Thread(() -> {
            Bitmap tmpMap = null;
            // A cached bitmap under the session id skips all disk and network work but is still
            // re-stored and announced below.
            tmpMap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(sessionInfo.getSessionId());
            if (tmpMap == null) {

                ContactInfo contactInfo = null;
                // Only a one-party session can fall back to that party's avatar.
                if (sessionInfo.getParties().size() == 1)
                    contactInfo = sessionInfo.getParties().get(0);
                try {
                    if (sessionInfo.hasAvatar()) {
                        File avatar = ClientSingleton.getClientConnector().getAvatar(sessionInfo);
                        if (avatar != null && avatar.exists()) {
                            tmpMap = ImageCache.extractThumbnail(avatar.getAbsolutePath());
                        } else {
                            // The file is not on disk yet, so a download is requested and no
                            // IMAGE_LOAD is sent on this pass.
                            ClientSingleton.getClientConnector().loadAvatar(sessionInfo);
                        }
                    } else if (contactInfo != null && contactInfo.hasAvatar()) {
                        // If the contact's avatar file is missing, this cached contact bitmap
                        // still becomes the session avatar while a download is requested.
                        tmpMap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());
                        File avatar = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                        if (avatar != null && avatar.exists()) {
                            tmpMap = ImageCache.extractThumbnail(avatar.getAbsolutePath());
                        } else {
                            ClientSingleton.getClientConnector().loadAvatar(contactInfo);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (tmpMap != null) {
                // Stored under the session id, not the contact id, even when taken from the
                // party's avatar.
                ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(sessionInfo.getSessionId(), tmpMap);
                Intent intent = new Intent(Constants.IMAGE_LOAD);
                intent.putExtra(IntentConstants.KEY_SESSION_ID, sessionInfo.getSessionId());
                ClientApplication.getClassSingleton().sendBroadcast(intent);
            }

            // Sent on every path, since exceptions are caught above, so the queue keeps advancing.
            Intent intent = new Intent(Constants.ADD_AVATAR_NEXT);
            intent.putExtra("FileInfo", sessionInfo);
            ClientSingleton.getApplicationContext().sendBroadcast(intent);
        });
        thread.start();
    }

    private void loadContactAvatar(ContactInfo contactInfo) {
        Thread thread = new Thread(() -> {
            try {
                Bitmap tmpMap = null;
                // A cached contact avatar ends the work here: no IMAGE_LOAD, only ADD_AVATAR_NEXT.
                tmpMap = ClientSingleton.getClassSingleton().getImageCache().getAvatarFromBitmap(contactInfo.getUserID());

                if (tmpMap == null) {
                    File avatar = ClientSingleton.getClientConnector().getAvatar(contactInfo);
                    if (avatar != null && avatar.exists()) {
                        tmpMap = ImageCache.extractThumbnail(avatar.getAbsolutePath());
                    } else {
                        ClientSingleton.getClientConnector().loadAvatar(contactInfo);
                    }

                    if (tmpMap != null) {
                        ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(contactInfo.getUserID(), tmpMap);

                        // A new contact avatar also refreshes sessions that borrow it: those with
                        // an id, not deleted, without their own avatar, and with exactly one
                        // party.
                        Iterator it = ClientSingleton.getClientConnector().getSessionInfos();
                        ArrayList<Bitmap> bitmapArrayList = new ArrayList<>();
                        while (it.hasNext()) {
                            SessionInfo sessionInfo = (SessionInfo) it.next();
                            if (sessionInfo.getSessionId() != null) {
                                if (sessionInfo.getStatus() == SessionInfo.SESSION_STATUS_DELETED) {
                                    continue;
                                }

                                if (sessionInfo.hasAvatar()) {
                                    continue;
                                }

                                // only if session for one participant
                                if (sessionInfo.getParties().size() == 1) {
                                    ClientSingleton.getClassSingleton().getImageCache().getSessionInfoAvatar(sessionInfo);
                                }
                            }
                        }
                        Intent intent = new Intent(Constants.IMAGE_LOAD);
                        intent.putExtra(IntentConstants.KEY_CONTACT_ID, contactInfo.getUserID());
                        ClientApplication.getClassSingleton().sendBroadcast(intent);

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Outside the try, so it goes out even after a failure and the next avatar is still
            // pulled.
            Intent intent = new Intent(Constants.ADD_AVATAR_NEXT);
            intent.putExtra("FileInfo", contactInfo);
            ClientSingleton.getApplicationContext().sendBroadcast(intent);
        });
        thread.start();
    }
}
