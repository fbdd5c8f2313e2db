package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import host.Activities;
import host.Screen;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.smile.telephony.CallInfo;
import com.smile.telephony.DeviceListener;
import com.smile.telephony.PipeSocket;
import com.smile.telephony.sip.Registration;
import com.smile.telephony.sip.SipEndpoint;
import com.smile.telephony.sip.SipPort;
import com.smile.telephony.video.SipVideoPort;

import org.json.smile.JSONObject;
import org.json.smile.Utility;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import smile.android.api.audio.call.utils.CallNotificationHelper;
import smile.android.api.listeners.ClientListener;
import smile.cti.client.ClientConnector;
import smile.cti.client.LineInfo;
import smile.m1project.MainActivity;
import smile.util.MimeMessage;

/**
 * What the app's jobs run against: the server stand-in on 127.0.0.1:443 (the app's own address,
 * by stubs/hosts), users signed up through the app's connector, and bob, the other party: a raw
 * SIP/WSS peer of the stack (the app's connector is one per process). Each *JobTest runs in its
 * own JVM (pom), as an app process does.
 */
public abstract class AppHost {

    protected static server.Main cti;

    @BeforeClass
    public static void startServer() throws Exception {
        // another app process (a job of another checkout on this machine) may hold the port
        for (int i = 0; cti == null; i++)
            try {
                cti = server.Main.start(443);
            } catch (java.net.BindException e) {
                if (i == 600)
                    throw e;
                Thread.sleep(500);
            }
        System.setProperty("javax.net.ssl.trustStore", cti.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopServer() {
        cti.close();
    }

    /** Runs the main looper, and the activities the app starts, until the condition holds (at most 20 s). */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Activities.step();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The view with this id on the screen, tapped once it is shown. */
    protected static void tap(int id) throws Exception {
        await("a view to tap " + Integer.toHexString(id), () -> Screen.find(id) != null);
        Screen.find(id).performClick();
        Activities.step();
    }

    protected static void type(int id, String text) throws Exception {
        await("a field " + Integer.toHexString(id), () -> Screen.find(id) != null);
        ((TextView) Screen.find(id)).setText(text);
    }

    /** The front screen's row (a settings header or switch, a picker's row) with this tag, tapped. */
    protected static void row(String tag) throws Exception {
        await("the row " + tag, () -> Activities.top().getWindow().getDecorView().findViewWithTag(tag) != null);
        View row = Activities.top().getWindow().getDecorView().findViewWithTag(tag);
        row.performClick();
        Activities.step();
    }

    /** The back key. */
    protected static void back() {
        Activities.top().onBackPressed();
        Activities.step();
    }

    /** The call screen's button, once it is shown. */
    protected static View button(int id) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View window : windows) {
            View button = window.findViewById(id);
            if (button != null && button.isShown())
                return button;
        }
        return null;
    }

    /** The button of the line's call notification (its view's id, or an action's title), tapped once the notification is there. */
    static void tapNotification(LineInfo line, Object button) throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        await("its notification", () -> shadowOf(notifications).getNotification(line.hashCode()) != null);
        Notification notification = shadowOf(notifications).getNotification(line.hashCode());
        Application app = RuntimeEnvironment.getApplication();
        if (button instanceof Integer)
            notification.contentView.apply(app, new FrameLayout(app)).findViewById((Integer) button).performClick();
        for (Notification.Action action : button instanceof String ? notification.actions : new Notification.Action[0])
            if (button.equals(action.title.toString()))
                action.actionIntent.send();
        Activities.step();
    }

    /** The launcher screen, as a user who signed in before finds it. */
    static MainActivity launch() throws InterruptedException {
        await("alice signed in", () -> ClientListener.isInitiatedOk);
        ClientSettings.setParameter("newInstall", false);
        return (MainActivity) Activities.launch();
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
        account.put("create", true); // a new account, as the sign-up screen asks
        Map result = connector().signUp(account);
        assertEquals(0, result.get("code"));
        return (String) result.get("userid");
    }

    /** A picture of one colour, as a PNG file's bytes. */
    static byte[] picture(int color) {
        Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** A file the user puts on the server under the resource name. */
    static void upload(String login, String resource, byte[] data) throws Exception {
        HttpsURLConnection put = (HttpsURLConnection) new URL("https://" + server.Main.HOST + ":443/" + resource).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":secret").getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = put.getOutputStream()) {
            out.write(data);
        }
        assertEquals(200, put.getResponseCode());
    }

    /** alice signs in (as LoginActivity does) with bob, who accepted her, as her contact. */
    static Peer aliceWithBob() throws Exception {
        return aliceWithBob(null);
    }

    /** The same, bob having put his avatar (an image file) on the server first. */
    static Peer aliceWithBob(byte[] bobAvatar) throws Exception {
        return aliceWith(bobAvatar, "bob").get(0);
    }

    /**
     * alice signs in with these users, who accepted her, as her contacts; the first may have put
     * an avatar on the server first. Their peers, in the same order.
     */
    static List<Peer> aliceWith(byte[] avatar, String... logins) throws Exception {
        List<String> ids = new ArrayList<>();
        for (String login : logins)
            ids.add(signUp(login));
        if (avatar != null)
            upload(logins[0], "$AVATAR$", avatar);
        String alice = signUp("alice");
        List<Peer> peers = new ArrayList<>();
        for (int i = 0; i < logins.length; i++) {
            peers.add(new Peer(logins[i], ids.get(i)));
            peers.get(i).call("contactAccept", "userid", alice);
        }
        ClientSingleton.getClassSingleton().signIn("alice", "secret");
        return peers;
    }

    /** bob on the SIP/WSS stack: registered, calling, and calling server methods. */
    protected static class Peer implements DeviceListener {
        final SipEndpoint sip = new SipEndpoint(null, 0, null, "peer");
        final String login, userId;
        final Map<String, JSONObject> replies = new HashMap<>();
        /** The server's pushes to bob ({"method","params"}), in order. */
        final List<JSONObject> pushes = new ArrayList<>();
        int count;

        public Peer(String login, String userId) throws Exception {
            this(login, userId, "secret");
        }

        /** One registering with this password (a desk phone on the user's SIP credentials). */
        public Peer(String login, String userId, String password) throws Exception {
            this.login = login;
            this.userId = userId;
            sip.setDeviceListener(this);
            sip.open("WSS", 0, null);
            Registration reg = new Registration(sip, server.Main.HOST + ":443", login, login, password, 600, null, null, null, null, "peer");
            sip.addPendingRegistration(reg);
            assertEquals(200, reg.getRegistrationResult());
            reg.start();
        }

        /** Calls a server method with name, value pairs; returns its result. */
        public synchronized Object call(String method, Object... params) throws Exception {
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

        /** The params of the first push of this method whose field has the value, waiting up to 10 s. */
        JSONObject pushed(String method, String field, Object value) throws InterruptedException {
            return pushed(method + " with " + field + "=" + value, method, params -> value.equals(params.get(field)));
        }

        /** The params of the first push of this method that match, waiting up to 10 s. */
        synchronized JSONObject pushed(String what, String method, Predicate<JSONObject> match) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; wait(100))
                for (JSONObject o : pushes)
                    if (method.equals(o.get("method")) && match.test((JSONObject) o.get("params")))
                        return (JSONObject) o.get("params");
            throw new AssertionError("no " + what);
        }

        /** A phone that does video when what is routed to it does. */
        SipPort port() {
            SipPort port = new SipVideoPort(login + (++count));
            port.setEndpoint(sip);
            Hashtable props = new Hashtable();
            props.put("H323_CAPABILITIES", new int[]{28166});
            port.setEndpointProperties(props);
            return port;
        }

        /** A port answering the next call that comes (within 20 s) after it rang a second, on its own thread. */
        public FutureTask<SipPort> answer() {
            return answer(new com.smile.telephony.MixerTest.Party());
        }

        /** The same, with someone at bob's end: the port's media (and the digits that come in it) run. */
        public FutureTask<SipPort> answer(PipeSocket party) {
            FutureTask<SipPort> answered = new FutureTask<>(() -> {
                SipPort port = port();
                for (int i = 0; i < 200 && port.waitCall(0) == 0; i++)
                    Thread.sleep(100);
                assertTrue(port.proceed());
                // it rings a while, at least until the caller's call screen has its media session
                for (int i = 0; i < 10 || i < 100 && ReflectionHelpers.getStaticField(CallNotificationHelper.class, "mediaController") == null; i++)
                    Thread.sleep(100);
                assertTrue(port.answerCall(0));
                port.route(party, com.smile.telephony.RouteSocket.RECEIVE | com.smile.telephony.RouteSocket.TRANSMIT);
                return port;
            });
            new Thread(answered).start();
            return answered;
        }

        /** A port calling the user; makeCall blocks, so it runs on its own thread. */
        public SipPort dial(String userId) {
            return dial(userId, this.userId);
        }

        /** The same from this number (an outside one, as a PBX passes on). */
        public SipPort dial(String userId, String number) {
            SipPort port = port();
            port.setOriginNumber(number);
            new Thread(() -> port.makeCall(userId + "@" + server.Main.HOST + ":443", 30, new CallInfo(new Hashtable()))).start();
            return port;
        }

        public synchronized int processMessage(MimeMessage m) {
            try {
                JSONObject o = Utility.parseJson(new String(m.getContentBytes(), StandardCharsets.UTF_8));
                if (o.get("id") != null)
                    replies.put(String.valueOf(o.get("id")), o);
                else
                    pushes.add(o);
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
