package smile.android.api.listeners;

import android.content.Intent;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.IntentConstants;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;

/**
 * Follows a chat file's download: the row learns when it starts and ends, and a finished image
 * goes into the image cache under its message id.
 */
public class FileListener implements FileTransferListener {

    private void send(String action, FileInfo fileInfo) {
        Intent intent = new Intent(action);
        intent.putExtra(IntentConstants.KEY_MESSAGE_ID, fileInfo.getId());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {
        send(IntentConstants.FILE_TRANSFER_STARTED, fileInfo);
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        fileInfo.removeTransfrerListener(this);
        try {
            ClientSingleton.getClassSingleton().getImageCache().setMediaImage(fileInfo.getId(),
                    ClientSingleton.getClientConnector().getFile(fileInfo));
        } catch (Exception e) {
            ClientSingleton.toLog("FileListener", "transferEnded " + e);
        }
        send(IntentConstants.FILE_TRANSFER_ENDED, fileInfo);
    }
}
