/*
 * Drives a voice call from alice's numpad tab to bob through the call screen. The dial helper
 * presses one numpad key per digit and then the call key. shownText searches every on-screen
 * window for a visible view with exactly the given text, which is how the trunk picker is found
 * and used. Once bob answers, the test works the in-call keypad, speaker, mute and hang-up
 * buttons, checking each one against bob's SIP port or ClientSingleton state, and ends on the
 * end-call screen.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.smile.telephony.sip.SipPort;

import host.Activities;
import host.Device;
import host.HostApplication;
import host.HostMediaSessions;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

import smile.android.api.listeners.LineActions;
import smile.android.api.services.SipService;
import smile.cti.client.LineInfo;
import smile.m1project.MainActivity;
import smile.m1project.audio.EndCallActivity;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.SCREEN, application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class})
public class NumpadCallJobTest extends AppHost {

    // KEYS[d] is the key for digit d, so digit 0 uses R.id.tv110 and dial depends on this order.
    static final int[] KEYS = {R.id.tv110, R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6, R.id.tv7, R.id.tv8, R.id.tv9};

    /** The number typed on the numpad tab and its call key pressed. */
    static void dial(MainActivity main, String number) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        View numpad = main.getNumpadViewFragment().getView();
        // Each character indexes KEYS by its digit value, e.g. '7' - '0' = 7 picks R.id.tv7; any
        // character other than 0 to 9 falls outside the array and throws, so number must be digits
        // only.
        for (char c : number.toCharArray())
            numpad.findViewById(KEYS[c - '0']).performClick();
        // The call key is pressed even when number is empty, and the test relies on that to check
        // that nothing is dialled.
        main.findViewById(R.id.fabCall).performClick();
    }

    /** The view on screen showing this text, or null. */
    static View shownText(String text) {
        for (View window : Screen.windows()) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches views whose text only contains the search string, ignoring
            // case, so the loop below keeps only a shown view whose whole text equals it exactly.
            window.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found)
                if (view.isShown() && text.equals(((TextView) view).getText().toString()))
                    return view;
        }
        // Returning null lets await conditions keep polling until the text appears.
        return null;
    }

    /** alice dials bob on the numpad (picking the trunk); he answers; keys (their digits shown), speaker and mute act on the call; she hangs up and the call's end is shown. */
    @Test
    public void numpadDialsAndTheCallScreenWorksTheCall() throws Exception {
        Peer bob = aliceWithBob();
        MainActivity main = launch();
        // An empty number presses only the call key; after a second every line must still be in
        // state 0, so the call key alone starts no call.
        dial(main, "");
        Thread.sleep(1000);
        assertTrue("nothing dialled", connector().getLines().stream().allMatch(l -> l.getState() == 0));

        // with a SIP trunk of her own, a call asks which trunk to take: the app's own
        Map<String, Object> trunk = new HashMap<>();
        // The account map carries only a name; the picker then lists office beside the app's own
        // trunk, labelled SipService.MOBILE_ONE_TRUNK, which is the one picked.
        trunk.put("name", "office");
        connector().setSIPAccount(trunk);
        // bob starts answering before alice dials, so the FutureTask yields his side of the call
        // once it connects.
        FutureTask<SipPort> answer = bob.answer();
        dial(main, bob.userId);
        await("the trunk picker", () -> shownText("office") != null);
        shownText(SipService.MOBILE_ONE_TRUNK).performClick();
        // A line in state 3 with the big reject button shown marks the call as connected on the
        // call screen.
        await("connected", () -> LineActions.getActiveLine() != null && LineActions.getActiveLine().getState() == 3 && button(R.id.btRejectBig) != null);
        SipPort call = answer.get();
        LineInfo line = LineActions.getActiveLine();

        button(R.id.btNumpad).performClick();
        // The in-call keypad's 5 must both appear in tvDialField and reach bob's port, whose
        // retriveSignal, given 5000, must return the character 5.
        button(R.id.iv5).performClick();
        await("the digit shown as typed", () -> Screen.find(R.id.tvDialField) != null && "5".equals(((TextView) Screen.find(R.id.tvDialField)).getText().toString()));
        Screen.shot("call-keypad");
        assertEquals('5', call.retriveSignal(5000));

        button(R.id.btSpeaker).performClick();
        // Speaker and mute are read back from ClientSingleton and polled with await, not asserted
        // right after each click.
        await("speaker on", ClientSingleton::isSpeackerphoneOn);
        button(R.id.btMute).performClick();
        await("muted", ClientSingleton::isMicrophoneMute);

        button(R.id.btRejectBig).performClick();
        // Hanging up must disconnect bob's port, return alice's line to state 0 and leave
        // EndCallActivity on top, which must then show bob's name.
        await("dropped, the end-call screen", () -> call.isCallDisconnected() && line.getState() == 0 && Activities.top() instanceof EndCallActivity);
        assertEquals("bob", ((TextView) Screen.find(R.id.tvUserName)).getText().toString());
        Screen.shot("call-ended");
    }
}
