package smile.android.api.client;

import host.HostApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import host.HostApplication;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import smile.cti.client.FileInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class ChatFileJobTest extends ChatHost {

    /** A file from the chooser (shown at once in the open chat) and a photo from the camera reach bob; a file bob sends is downloaded with a tap. */
    @Test
    public void fileAndPhotoSentAndReceivedFileDownloaded() throws Exception {
        Peer bob = aliceWithBob();
        SessionInfo chat = chat();
        ChatActivity activity = open(chat).get();
        File note = new File(Files.createTempDirectory("chat").toFile(), "note.txt");
        Files.write(note.toPath(), "some text".getBytes());
        activity.findViewById(R.id.ibFileAttachment).performClick();
        answer(activity, new Intent().setData(Uri.fromFile(note)));
        bob.pushed("message", "content", "note.txt");
        RecyclerView list = activity.findViewById(R.id.chatrecyclerview);
        // the list may take the message after a first scroll: scrolled to its newest until it shows
        await("the file on the screen", () -> { list.scrollToPosition(0); return shown(activity, "note.txt") != null; });

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.findViewById(R.id.ibPhotoAttachment).performClick();
        answer(activity, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        bob.pushed("a photo", "message", params -> String.valueOf(params.get("content")).endsWith(".jpg"));

        upload("bob", "report.txt", "the report".getBytes());
        bob.call("sendMessage_", "sessionid", chat.getSessionId(), "type", 2, "content", "report.txt");
        await("bob's file in the chat", () -> chat.getMessages().size() == 4);
        await("bob's file on the screen", () -> { list.scrollToPosition(0); return shown(activity, "report.txt") != null; });
        shown(activity, "report.txt").performClick();
        FileInfo report = (FileInfo) chat.getMessages().stream().filter(m -> "report.txt".equals(m.getContent())).findFirst().get();
        await("the file downloaded", () -> report.getFile() != null && report.getFile().length() == 10);
        assertEquals("the report", new String(Files.readAllBytes(report.getFile().toPath())));
    }
}
