package smile.cti.phone.video;

import static org.junit.Assert.assertTrue;

import com.smile.telephony.video.FrameBuffer;
import com.smile.telephony.video.VideoCapability;
import com.smile.telephony.video.VideoSocketTest;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.Vector;

import org.junit.Test;

/**
 * Desktop sharing: while the device captures for a line, switching to the desktop codes the screen
 * (here Xvfb's, a window of one colour covering it) into the line's buffer, and the far end's
 * device shows it. Needs an X display (README: xvfb-run).
 */
public class ShowDesktopTest {

	@Test
	public void screenIsWhollyShownInAWiderPicture() throws Exception {
		java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Frame window = new Frame();
		window.setUndecorated(true);
		window.setBackground(new Color(200, 40, 40));
		window.setBounds(0, 0, screen.width, screen.height);
		window.setVisible(true);
		try {
			Thread.sleep(500);
			// twice the screen's width for its height: the screen in the middle, black at the sides
			int w = 2 * screen.width * 200 / screen.height, h = 200;
			byte[] data = ShowDesktop.getImage(w, h);
			assertTrue("side", (data[(h / 2 * w + 2) * 3 + 2] & 0xFF) < 16);
			assertTrue("middle", Math.abs((data[(h / 2 * w + w / 2) * 3 + 2] & 0xFF) - 200) < 16);
		} finally {
			window.dispose();
		}
	}

	@Test
	public void desktopReachesTheFarEndDisplay() throws Exception {
		java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Frame window = new Frame();
		window.setUndecorated(true);
		window.setBackground(new Color(200, 40, 40));
		window.setBounds(0, 0, screen.width, screen.height);
		window.setVisible(true);
		VideoDevice sender = new VideoDevice(), receiver = new VideoDevice();
		Vector caps = new Vector();
		VideoCapability cap = VideoCapability.getDefaultCapabilities(4);
		caps.add(cap);
		sender.setVideoCapabilities(caps);
		sender.setCaptureChannel(null, true);
		sender.setVideoMode(0);
		receiver.setVideoMode(2);
		receiver.setOutputFormat(320, 320, "RGB24");
		final int[] desktop = new int[1];
		receiver.setDisplayChannel(new DisplayPane() {
			public void drawImage(byte[] data, int width, int height, int bytesPerRow, boolean local) {
				// the screen's 16:9 fitted into 320x320; RGB24 is blue, green, red in memory
				int c = (height / 2 * width + width / 2) * 3;
				if (width == 320 && Math.abs(height - 320 * screen.height / screen.width) <= 1
						&& Math.abs((data[c] & 0xFF) - 40) < 16 && Math.abs((data[c + 1] & 0xFF) - 40) < 16 && Math.abs((data[c + 2] & 0xFF) - 200) < 16) {
					desktop[0]++;
				}
			}
		});
		VideoSocketTest.Line line = new VideoSocketTest.Line(sender), line2 = new VideoSocketTest.Line(receiver);
		FrameBuffer buffer = new FrameBuffer();
		try {
			sender.startReceiver(line, cap, buffer);
			receiver.startTransmitter(line2, cap, buffer);
			Thread.sleep(500);
			sender.setShowDesktop(true);
			long end = System.currentTimeMillis() + 8000;
			while (desktop[0] < 3 && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertTrue("desktop frames shown: " + desktop[0], desktop[0] >= 3);
		} finally {
			sender.stopReceiver(line);
			sender.setCapturing(false);
			receiver.stopTransmitter(line2);
			window.dispose();
		}
	}
}
