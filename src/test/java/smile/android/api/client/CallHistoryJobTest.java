/*
 * Dials a number that belongs to no user from the numpad, then checks that the numpad tab's call
 * history shows exactly one row for it with the number and the type label, and takes a screen shot
 * of that state.
 */
package smile.android.api.client;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import smile.m1project.MainActivity;
import smile.m1project.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Device.SCREEN, application = HostApplication.class, shadows = {HostMediaSessions.Session.class, HostMediaSessions.Controls.class})
public class CallHistoryJobTest extends AppHost {

    /** alice dials a number that is no user from the numpad; the call history on the numpad tab lists it. */
    @Test
    public void anOutsideNumberDialledIsListedInTheCallHistory() throws Exception {
        // With no logins, aliceWith signs up alice alone and signs her in with no contacts.
        aliceWith(null);
        MainActivity main = launch();
        NumpadCallJobTest.dial(main, "5550123");
        RecyclerView history = main.getNumpadViewFragment().getView().findViewById(R.id.callrecycler);
        // The row count of 1 holds because alice's history starts empty, and the main screen must
        // be the front activity again before its rows are read.
        await("listed", () -> Activities.top() == main && history.getChildCount() == 1 && history.getChildAt(0).isShown());
        View row = history.getChildAt(0);
        assertEquals("5550123", ((TextView) row.findViewById(R.id.tvCallNumber)).getText().toString());
        assertEquals("Phone call", ((TextView) row.findViewById(R.id.tvCallType)).getText().toString());
        Screen.shot("call-history");
    }
}
