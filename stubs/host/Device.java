package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import smile.android.api.client.ClientSingleton;

/**
 * Stands in for the phone the app is installed on: Robolectric is that device here, and it runs
 * only under a JUnit runner, so Start runs this class. The app is launched as from the home
 * screen, its service connects, and what its screen then shows is left as a screenshot and
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = Device.SCREEN, application = HostApplication.class,
        shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class, HostSurfaces.class, HostSurfaces.GL.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    /** The screen of the device: a 360x640 dp phone at 320 dpi. */
    public static final String SCREEN = "w360dp-h640dp-xhdpi";

    @Test
    public void start() throws Exception {
        Activities.launch();
        for (int i = 0; i < 400 && ClientSingleton.getClientConnector() == null; i++) {
            Activities.step();
            Thread.sleep(50);
        }
        for (int i = 0; i < 40; i++) {
            Activities.step();
            Thread.sleep(50);
        }
        System.out.println("connector: " + ClientSingleton.getClientConnector() + ", signed in: " + ClientSingleton.isRegistered());
        File png = Screen.shot("app-start");
        System.out.println("screen of " + Activities.top().getClass().getName() + ":\n" + Screen.texts());
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
