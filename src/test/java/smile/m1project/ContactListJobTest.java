package smile.m1project;

import static org.junit.Assert.assertNull;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.tabs.TabLayout;

import androidx.recyclerview.widget.RecyclerView;

import host.Activities;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.android.api.client.ClientSingleton;

@RunWith(RobolectricTestRunner.class)
public class ContactListJobTest extends SignedIn {

    /**
     * The contacts tab lists bob, offline, from the server; his going online and offline again shows on his row, and a
     * search's filter ends with the search.
     */
    @Test
    public void contactsShowWithPresenceAndItsChangeAndAFilter() throws Exception {
        Peer bob = aliceWithBob("contactAccept", 0);
        TabLayout tabs = (TabLayout) Screen.find(R.id.tabs);
        tabs.getTabAt(2).select();
        shows("Live TV\nbob", "contacts");
        RecyclerView list = ((MainActivity) Activities.top()).getContactsFragment().getContactsFragment().getRecyclerView();
        ImageView state = list.getChildAt(0).findViewById(R.id.ivState);
        assertNull(state.getDrawable());
        bob.call("setState", "state", 1);
        await("bob online", () -> state.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) state.getDrawable()).getBitmap()
                == ClientSingleton.getClassSingleton().getImageCache().getM1ResourceOnLineStateSvg(1));
        Screen.shot("contacts-online");
        bob.call("setState", "state", 0);
        await("bob offline", () -> list.getChildAt(0).findViewById(R.id.ivState).getVisibility() == View.GONE);
        // a filter typed here ends with the search when another tab is chosen
        tap(R.id.ivSearch);
        type(R.id.etSearch, "zz");
        await("bob filtered out", () -> !Screen.texts().contains("bob"));
        tabs.getTabAt(0).select();
        tabs.getTabAt(2).select();
        shows("Live TV\nbob", "contacts-search-ended");
    }
}
