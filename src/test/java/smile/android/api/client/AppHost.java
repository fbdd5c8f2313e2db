package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.smile.telephony.CallInfo;
import com.smile.telephony.DeviceListener;
import com.smile.telephony.sip.Registration;
import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.SipPort;

import org.json.smile.JSONObject;
import org.json.smile.Utility;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import smile.cti.client.ClientConnector;
import smile.util.MimeMessage;

/**
 * What the app's jobs run against: the server stand-in on 127.0.0.1:443 (the app's own address,
 * by stubs/hosts), users signed up through the app's connector, and bob, the other party: a raw
 * SIP/WSS peer of the stack (the app's connector is one per process). Each *JobTest runs in its
 * own JVM (pom), as an app process does.
 */
public abstract class AppHost {

    static server.Main cti;

    @BeforeClass
    public static void startServer() throws Exception {
        cti = server.Main.start(443);
        System.setProperty("javax.net.ssl.trustStore", cti.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopServer() {
        cti.close();
    }

    /** Runs the main looper until the condition holds (at most 20 s). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    static ClientConnector connector() throws InterruptedException {
        await("the service's connector", () -> ClientSingleton.getClientConnector() != null);
        return ClientSingleton.getClientConnector();
    }

    /** A new account made through the connector; its user id. */
    static String signUp(String login) throws Exception {
        Map<String, Object> account = new HashMap<>();
        account.put("login", login);
        account.put("passw", "secret");
        Map result = connector().signUp(account);
        assertEquals(0, result.get("code"));
        return (String) result.get("userid");
    }

    /** alice signs in (as LoginActivity does) with bob, who accepted her, as her contact. */
    static Peer aliceWithBob() throws Exception {
        return aliceWithBob(null);
    }

    /** The same, bob having put his avatar (an image file) on the server first. */
    static Peer aliceWithBob(byte[] bobAvatar) throws Exception {
        String bobId = signUp("bob");
        if (bobAvatar != null) {
            HttpsURLConnection put = (HttpsURLConnection) new URL("https://" + server.Main.HOST + ":443/$AVATAR$").openConnection();
            put.setRequestMethod("PUT");
            put.setDoOutput(true);
            put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("bob:secret".getBytes(StandardCharsets.UTF_8)));
            try (OutputStream out = put.getOutputStream()) {
                out.write(bobAvatar);
            }
            assertEquals(200, put.getResponseCode());
        }
        String alice = signUp("alice");
        Peer bob = new Peer("bob", bobId);
        bob.call("contactAccept", "userid", alice);
        ClientSingleton.getClassSingleton().signIn("alice", "secret");
        return bob;
    }

    /** bob on the SIP/WSS stack: registered, calling, and calling server methods. */
    static class Peer implements DeviceListener {
        final SipEndpoint sip = new SipEndpoint(null, 0, null, "peer");
        final String login, userId;
        final Map<String, JSONObject> replies = new HashMap<>();
        int count;

        Peer(String login, String userId) throws Exception {
            this.login = login;
            this.userId = userId;
            sip.setDeviceListener(this);
            sip.open("WSS", 0, null);
            Registration reg = new Registration(sip, server.Main.HOST + ":443", login, login, "secret", 600, null, null, null, null, "peer");
            sip.addPendingRegistration(reg);
            assertEquals(200, reg.getRegistrationResult());
            reg.start();
        }

        /** Calls a server method with name, value pairs; returns its result. */
        synchronized Object call(String method, Object... params) throws Exception {
            Map<String, Object> p = new HashMap<>(), request = new HashMap<>();
            for (int i = 0; i < params.length; i += 2)
                p.put((String) params[i], params[i + 1]);
            String id = String.valueOf(++count);
            request.put("method", method);
            request.put("params", p);
            request.put("id", id);
            sip.sendMessage(login, "$SERVICE$", new JSONObject(request).toString().getBytes(StandardCharsets.UTF_8), "application", "json");
            for (long end = System.currentTimeMillis() + 10000; !replies.containsKey(id) && System.currentTimeMillis() < end; )
                wait(100);
            assertNull(method, replies.get(id).get("error"));
            return replies.remove(id).get("result");
        }

        /** A port calling the user; makeCall blocks, so it runs on its own thread. */
        SipPort dial(String userId) {
            SipPort port = new SipPort("bob" + (++count));
            port.setEndpoint(sip);
            Hashtable props = new Hashtable();
            props.put("H323_CAPABILITIES", new int[]{28166});
            port.setEndpointProperties(props);
            port.setOriginNumber(this.userId);
            new Thread(() -> port.makeCall(userId + "@" + server.Main.HOST + ":443", 30, new CallInfo(new Hashtable()))).start();
            return port;
        }

        public synchronized int processMessage(MimeMessage m) {
            try {
                JSONObject o = Utility.parseJson(new String(m.getContentBytes(), StandardCharsets.UTF_8));
                if (o.get("id") != null)
                    replies.put(String.valueOf(o.get("id")), o);
                notifyAll();
                return 200;
            } catch (Exception e) {
                return 400;
            }
        }

        public boolean onRegistrationLost(String id) { return false; }
        public void onRegistrationFound(String id) { }
        public void incomingCallPresent() { }
        public void incomingCallLost(CallInfo info) { }
        public void incomingCallRemoteAnswer() { }
        public boolean processResponse(String id, int code) { return true; }
        public boolean processTimeout(String id) { return true; }
    }
}
