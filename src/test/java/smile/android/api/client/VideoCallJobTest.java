/*
 * Turns an answered voice call into a video call and checks that bob's picture reaches alice's
 * video screen. Camera is bob's video resource: when asked to start, it encodes a solid red
 * picture with H.264 on a background thread and feeds the frames into the buffer it is given until
 * it is stopped. picture samples the centre pixel of the far-end pane by drawing that pane into a
 * bitmap. The test checks bob's remote SDP before and after alice's video button, then waits for
 * red in that pixel, and hangs up from the video screen.
 */
package smile.android.api.client;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.smile.telephony.MixerTest;
import com.smile.telephony.codec.video.Codec;
import com.smile.telephony.sip.SipPort;
import com.smile.telephony.video.Frame;
import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoResource;

import host.Device;
import host.HostApplication;
import host.HostMediaSessions;
import host.HostSurfaces;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Vector;
import java.util.concurrent.FutureTask;

import smile.android.api.listeners.LineActions;
import smile.cti.client.LineInfo;
import smile.m1project.MainActivity;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.SCREEN, application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class, HostSurfaces.class, HostSurfaces.GL.class})
public class VideoCallJobTest extends AppHost {

    /** bob's camera: a red picture, H.264 at 15 frames a second, a key frame each second. */
    static class Camera extends MixerTest.Party implements VideoResource {
        /**
         * volatile so the encoding thread sees the false written by stopReceiver and leaves its
         * loop.
         */
        volatile boolean on;

        public int getVideoMode() { return 0; }
        public Vector getVideoCapabilities() { return VideoCapability.getDefaultCapabilities(); }
        public void startReceiver(VideoResource peer, VideoCapability cap, FrameBuffer buffer) {
            Codec encoder = Codec.getCodec(cap, true);
            // The encoder takes 176x144 RGB24 input at 15 frames a second with a key rate of 15,
            // which gives one key frame every 15 frames, that is one a second.
            encoder.setFrameSize(176, 144);
            encoder.setParam("pixel_format", "RGB24");
            encoder.setBitRate(128000);
            encoder.setFrameRate(15);
            encoder.setKeyRate(15);
            // The thread only starts after open_codec succeeds; a failed open fails the test
            // inside the call setup.
            assertTrue(encoder.open_codec());
            on = true;
            new Thread(() -> {
                // 176 * 144 * 3 = 76032 bytes; setting every third byte from index 2 to 200 sets
                // only the red byte of each pixel and leaves blue and green at 0.
                byte[] picture = new byte[176 * 144 * 3];
                for (int i = 2; i < picture.length; i += 3)
                    picture[i] = (byte) 200; // blue, green, red
                try {
                    while (on) {
                        byte[] data = encoder.process(picture);
                        if (data != null)
                            buffer.put(new Frame(data, System.currentTimeMillis() * 90, 176, 144, 176 * 3));
                        // A 66 ms pause gives roughly 15 frames a second, matching setFrameRate.
                        Thread.sleep(66);
                    }
                } catch (Exception e) {
                }
            }).start();
        }
        /**
         * Clearing on is the only way the encoding loop ends short of an exception.
         */
        public void stopReceiver(Object peer) { on = false; }
        public void startTransmitter(VideoResource peer, VideoCapability cap, FrameBuffer buffer) { }
        public void stopTransmitter(Object peer) { }
        public double adjustRate(VideoResource caller, int ssrc, int mssrc, double rate) { return -1; }
        public int adjustFormat(VideoResource caller, int ssrc, int mssrc, int seq, int index) { return -1; }
        public void keyFrameRequest(VideoResource caller, int ssrc, int mssrc) { }
        public void decoderRefreshRequest(VideoResource caller, int ssrc, int mssrc) { }
    }

    /** The colour in the middle of the far end's picture on the video screen, 0 before it is laid out. */
    static int picture() {
        // The first child of flVideoLayout is taken to be the far end's pane.
        View pane = ((ViewGroup) Screen.find(R.id.flVideoLayout)).getChildAt(0);
        // A pane that has not been laid out has width 0, and createBitmap rejects a zero size, so
        // 0 is returned instead and the await keeps polling.
        if (pane == null || pane.getWidth() == 0)
            return 0;
        Bitmap shown = Bitmap.createBitmap(pane.getWidth(), pane.getHeight(), Bitmap.Config.ARGB_8888);
        pane.draw(new Canvas(shown));
        // The centre pixel is sampled so that borders or overlays at the pane's edges do not
        // affect the colour check.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /**
     * On a call with bob, whose phone does video, the voice call offers none; alice's video button
     * offers it, on the speaker, with her camera; bob's answer brings his picture to her video screen;
     * its end button hangs up.
     */
    @Test
    public void theCallScreenTurnsACallIntoAVideoCall() throws Exception {
        // Both permissions are granted before the call because the video call uses the camera
        // together with audio.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Peer bob = aliceWithBob();
        MainActivity main = launch();
        // bob answers with a Camera as his video resource, so once video is negotiated his side
        // produces the red frames.
        FutureTask<SipPort> answer = bob.answer(new Camera());
        NumpadCallJobTest.dial(main, bob.userId);
        await("connected", () -> LineActions.getConnectedLine() != null && button(R.id.btVideo) != null);
        SipPort call = answer.get();
        LineInfo line = LineActions.getConnectedLine();
        // getRemoteSDPInfo on bob's port reflects what alice offered; the first voice offer must
        // carry no video media line.
        assertNull("a voice call offers no video", call.getRemoteSDPInfo().getVideo());

        button(R.id.btVideo).performClick();
        await("the video offered", () -> call.getRemoteSDPInfo().getVideo() != null);
        String offer = call.getRemoteSDPInfo().getVideo();
        // (?s) lets . span lines; the offer needs a video line with a nonzero port over RTP/AVP,
        // an H264 rtpmap at clock 90000, and a final a=sendrecv, so alice both sends and receives.
        assertTrue(offer, offer.matches("(?s)m=video [1-9][0-9]* RTP/AVP [0-9 ]+\r\n.*a=rtpmap:[0-9]+ H264/90000.*a=sendrecv\r\n"));
        // Red above 150 and green below 100 at the centre show that bob's red frames are decoded
        // and drawn; a return of 0 fails the red test, so the wait goes on.
        await("bob's picture on the video screen", () -> Screen.find(R.id.llVideoLayout) != null && Color.red(picture()) > 150 && Color.green(picture()) < 100);
        Screen.shot("call-video");
        assertTrue("video calls are on the speaker", ClientSingleton.isSpeackerphoneOn());

        Screen.find(R.id.ibVideoCallReject).performClick();
        // The wait also requires llVideoLayout to be gone, so the video screen itself must close,
        // not just the call.
        await("ended", () -> call.isCallDisconnected() && line.getState() == 0 && Screen.find(R.id.llVideoLayout) == null);
    }
}
