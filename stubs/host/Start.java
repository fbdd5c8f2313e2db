package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The app's start on this host: the server stand-in on 127.0.0.1:443, the name the app calls it
 * by pointed there (stubs/hosts), then the device (Robolectric) with the app launched on it.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("jdk.net.hosts.file") == null)
            System.setProperty("jdk.net.hosts.file", "stubs/hosts");
        server.Main cti = server.Main.start(443);
        System.setProperty("javax.net.ssl.trustStore", cti.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        cti.close();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
