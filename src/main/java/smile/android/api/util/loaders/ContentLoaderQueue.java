/*
 * Loads chat media for FileInfo items from a FIFO queue fed by broadcasts. ADD_FILE_TO_LOAD
 * enqueues non-video items, and only the add that fills an empty queue, with the client initiated,
 * starts work on a new thread. That thread repaints from a cached bitmap, or starts a download
 * with this object as the transfer listener when the file is missing or cannot be set as a media
 * image. ADD_FILE_NEXT advances the queue: the thread sends it when no download began,
 * transferEnded sends it after a download. The static helpers copy a file to its final place,
 * delete the temp with Gutmann and have the media scanner index the result.
 */
package smile.android.api.util.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.ClientListener;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.secure.securedelete.Gutmann;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;

public class ContentLoaderQueue extends BroadcastReceiver implements FileTransferListener {
    /**
     * FIFO of pending items; duplicates are rejected by equals.
     */
    private ArrayList<FileInfo> fileToLoad = new ArrayList<FileInfo>();
    private String TAG = "FileLoader";


    public ContentLoaderQueue() {

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Constants.ADD_FILE_TO_LOAD.equals(action)) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("FileInfo");
            addFileInfoToLoad(fileInfo);
        } else if (Constants.ADD_FILE_NEXT.equals(action)) {
            FileInfo fileInfo = (FileInfo) intent.getSerializableExtra("FileInfo");
            // The extra is read but not used; the call only pulls the next item.
            fileTransferEnded();
        }
    }

    private void addFileInfoToLoad(FileInfo fileInfo) {
        if (fileToLoad.contains(fileInfo)) {
            return;
        }
        // Video items are never queued.
        if (fileInfo.isVideo()) {
            return;
        }

        // Read before the add, so later items wait for ADD_FILE_NEXT instead of starting their own
        // threads.
        boolean trigger = fileToLoad.isEmpty();
        synchronized (fileToLoad) {
            fileToLoad.add(fileInfo);
            if (trigger && ClientListener.isInitiatedOk)
                getFile();
        }
    }

    private void getFile() {
        if (fileToLoad == null || fileToLoad.isEmpty()) return;
        synchronized (fileToLoad) {
            FileInfo fileInfo = fileToLoad.remove(0);
            if (fileInfo != null)
                loadContent(fileInfo);
        }
    }


    public void fileTransferEnded() {
        if (!fileToLoad.isEmpty())
            getFile();
    }

    private void loadContent(FileInfo fileInfo) {
        Thread thread = new Thread(() -> {
            String messageId = fileInfo.getId();
            boolean loading = false;
            try {
                // Keyed by message id; a cached image only needs a repaint, no download.
                if (ClientSingleton.getClassSingleton().getImageCache().getBitmap(messageId) != null) {
                    Intent intent = new Intent(Constants.REPAINT_CHAT_MESSAGE);
                    intent.putExtra(IntentConstants.KEY_MESSAGE_ID, messageId);
                    ClientSingleton.getApplicationContext().sendBroadcast(intent);
                } else {
                    File file = ClientSingleton.getClientConnector().getFile(fileInfo);
                    if (file != null && file.exists()) {
                        // An existing file that setMediaImage returns null for is downloaded
                        // again.
                        if (ClientSingleton.getClassSingleton().getImageCache().setMediaImage(messageId, file) == null) {
                            if (!fileInfo.isVideo() && !ClientSingleton.getBooleanProperty("autoloadmedia")) {
                                String rawPath = fileInfo.getContent();
                                // A path without ".jpg" gets it appended, e.g. "photo.png" becomes
                                // "photo.png.jpg".
                                int i = rawPath.lastIndexOf(".jpg");
                                if (i == -1) {
                                    fileInfo.setContent(fileInfo.getContent() + ".jpg", fileInfo.getType());
                                } else if (FileUtils.isImage(rawPath.substring(0, i)) == null) {
                                    // not an image
                                    fileInfo.setContent(fileInfo.getContent() + ".jpg", fileInfo.getType());
                                }
                                ClientSingleton.toLog(getClass().getSimpleName(),
                                        "fileInfo ContentLoad  5 autoLoad getContent " + fileInfo.getContent());

                            }
                            // Registered before loadFile so transferStarted and transferEnded
                            // reach this queue; transferEnded removes it again.
                            fileInfo.addTransfrerListener(ContentLoaderQueue.this);
                            ClientSingleton.getClientConnector().loadFile(fileInfo);
                            loading = true;
                        }
                    } else {
                        fileInfo.addTransfrerListener(ContentLoaderQueue.this);
                        ClientSingleton.getClientConnector().loadFile(fileInfo);
                        loading = true;

                    }
                }
            } catch (Exception ex) {
                ClientApplication.errorToLog(ex);
            }

            // Sent only when no download was started; a started download sends ADD_FILE_NEXT from
            // transferEnded.
            if (!loading) {
                Intent intent = new Intent(Constants.ADD_FILE_NEXT);
                intent.putExtra("FileInfo", fileInfo);
                ClientSingleton.getApplicationContext().sendBroadcast(intent);
            }
        });
        thread.start();
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {
        // Tells the UI which message began downloading.
        Intent intent = new Intent(IntentConstants.FILE_TRANSFER_STARTED);
        intent.putExtra(IntentConstants.KEY_MESSAGE_ID, fileInfo.getId());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        fileInfo.removeTransfrerListener(this);
        Intent intent = new Intent(IntentConstants.FILE_TRANSFER_ENDED);
        intent.putExtra(IntentConstants.KEY_MESSAGE_ID, fileInfo.getId());

        try {
            File fileTemp = ClientSingleton.getClientConnector().getFile(fileInfo);
            // The finished download goes into the cache under the message id; a failure is printed
            // and the queue still advances below.
            ClientSingleton.getClassSingleton().getImageCache().setMediaImage(fileInfo.getId(), fileTemp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        intent = new Intent(Constants.ADD_FILE_NEXT);
        intent.putExtra("FileInfo", fileInfo);
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Copies only when the target does not exist yet and the two paths differ, then deletes the
     * temp with Gutmann; an existing target is kept and the temp left in place, and a target that
     * exists either way is handed to the media scanner and returned.
     */
    public static File moveFile(File fileTemp, File file) {
        if (file == null) {
            try {
                file.createNewFile();
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        if (file != null && fileTemp != null && !file.exists()
                && (!file.getAbsolutePath().equals(fileTemp.getAbsolutePath()))) {
            try {
                FileUtils.copyFile(fileTemp, file);
                Gutmann.deleteFile(fileTemp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (file != null && file.exists()) {
            providerNotification(file);
        }
        return file;
    }

    public static File moveFile(File fileTemp) {
        // Target is chosen by FileLocation from the temp file's name; that target is returned
        // whether or not a copy happened.
        File file = FileLocation.getFile(fileTemp.getName(), true);
        moveFile(fileTemp, file);
        return file;
    }

    public static void providerNotification(File file) {
        // With a null MIME type array the scanner infers the type from the file extension; the
        // completion callback does nothing.
        file.setReadable(true);
        file.setWritable(true);
        MediaScannerConnection.scanFile(ClientSingleton.getApplicationContext(),
                new String[]{file.getAbsolutePath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }
}
