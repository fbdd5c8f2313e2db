/*
 * Relays a voice-message file transfer to the rest of the app. It keeps the file in the Foreground
 * loading list while the transfer runs. On the first progress event it broadcasts
 * FILE_TRANSFER_STARTED, and when the transfer ends it broadcasts FILE_TRANSFER_ENDED; both carry
 * the file id, or "outgoing" when the id is null. transferEnded also clears the started flag,
 * drops the file from the list and unregisters this listener from its session.
 */
package smile.m1project.sessions.chat.audiomessage;

import android.content.Intent;

import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.SessionInfo;

class AudioFileTransferListener implements FileTransferListener {
    final AudiomessageLayout audiomessageLayout;
    final SessionInfo sessionInfo;
    /**
     * Set by the first progress event and cleared in transferEnded, so the start broadcast is sent
     * once until the transfer ends.
     */
    private boolean isTransferStarted;

    AudioFileTransferListener(AudiomessageLayout audiomessageLayout, SessionInfo sessionInfo) {
        this.audiomessageLayout = audiomessageLayout;
        this.sessionInfo = sessionInfo;
        this.isTransferStarted = false;
    }

    @Override
    public void transferStarted(FileInfo fileInfo) {
        Foreground.addToFilesLoadingList(fileInfo);
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
        // Check if first progress event received.
        if (!isTransferStarted) {
            isTransferStarted = true;
            String threadId;
            if (fileInfo.getId() == null)
                threadId = "outgoing";
            else
                threadId = fileInfo.getId();

            // Add the file transfer to list
            boolean successAdd = Foreground.addToFilesLoadingList(fileInfo);
            // When the list refuses the file, no start broadcast is sent and the flag stays set,
            // so later progress events do not retry it.
            if (!successAdd)
                return;

            Intent broadcast = new Intent(IntentConstants.FILE_TRANSFER_STARTED);
            broadcast.putExtra(IntentConstants.KEY_MESSAGE_ID, threadId);
            audiomessageLayout.context.sendBroadcast(broadcast);
        }
        // Add the file transfer to list
        Foreground.addToFilesLoadingList(fileInfo);
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        String threadId;
        if (fileInfo.getId() == null)
            threadId = "outgoing";
        else
            threadId = fileInfo.getId();

        Intent transferStopped = new Intent(IntentConstants.FILE_TRANSFER_ENDED);
        transferStopped.putExtra(IntentConstants.KEY_MESSAGE_ID, threadId);
        audiomessageLayout.context.sendBroadcast(transferStopped);

        isTransferStarted = false;
        Foreground.removeFromFilesLoadingList(fileInfo);
        sessionInfo.removeFileTransferListener(this);
    }
}
