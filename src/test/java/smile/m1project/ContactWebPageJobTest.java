package smile.m1project;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import host.Activities;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.m1project.profiles.ContactProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactWebPageJobTest extends SignedIn {

    /** bob's web page kept as www.example.com links from his profile to that same host. */
    @Test
    public void webPageLinksToItsOwnHost() throws Exception {
        Peer bob = aliceWithBob();
        // Set before alice opens the profile, which then waits for the text to appear.
        bob.call("setUserInfo", "userpage", "www.example.com");
        ((TabLayout) Screen.find(R.id.tabs)).getTabAt(2).select();
        shows("bob", "web-contacts");
        ((RecyclerView) ((MainActivity) Activities.top()).getContactsFragment().getContactsFragment().getRecyclerView()).getChildAt(0).performClick();
        await("bob's profile", () -> top(ContactProfileActivity.class) && loaded());
        TextView web = (TextView) Screen.find(R.id.etWeb);
        await("his web page", () -> web.getText().toString().equals("www.example.com"));
        assertEquals("http://www.example.com", web.getUrls()[0].getURL());
    }
}
