package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import host.Screen;

import android.Manifest;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import smile.cti.client.FileInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
public class ChatFileJobTest extends ChatHost {

    /** A file from the phone's storage picked in the file picker (shown at once in the open chat) and a photo from the camera reach bob; a file bob sends is downloaded with a tap. */
    @Test
    public void fileAndPhotoSentAndReceivedFileDownloaded() throws Exception {
        Peer bob = aliceWithBob();
        File note = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/note.txt");
        note.getParentFile().mkdirs();
        Files.write(note.toPath(), "some text".getBytes());
        SessionInfo chat = open("bob").getSessionInfo();
        tap(R.id.ibChatmenu);
        tap(R.id.ibFileAttachment);
        row("note.txt");
        bob.pushed("message", "content", "note.txt");
        RecyclerView list = Screen.find(R.id.chatrecyclerview);
        // the list may take the message after a first scroll: scrolled to its newest until it shows
        await("the file on the screen", () -> { list.scrollToPosition(0); return shown("note.txt") != null; });

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(R.id.ibChatmenu);
        tap(R.id.ibPhotoAttachment);
        row("shutter");
        bob.pushed("a photo", "message", params -> String.valueOf(params.get("content")).endsWith(".jpg"));

        upload("bob", "report.txt", "the report".getBytes());
        bob.call("sendMessage_", "sessionid", chat.getSessionId(), "type", 2, "content", "report.txt");
        await("bob's file in the chat", () -> chat.getMessages().size() == 4);
        await("bob's file on the screen", () -> { list.scrollToPosition(0); return shown("report.txt") != null; });
        shown("report.txt").performClick();
        FileInfo report = (FileInfo) chat.getMessages().stream().filter(m -> "report.txt".equals(m.getContent())).findFirst().get();
        await("the file downloaded", () -> report.getFile() != null && report.getFile().length() == 10);
        assertEquals("the report", new String(Files.readAllBytes(report.getFile().toPath())));
    }
}
