/*
 * Places bob and carol on the server with setLocation, grants the device fine location and gives
 * it a GPS fix, then opens the find screen and picks People nearby and Share my location. Both
 * must then be listed with their distances. pick opens the screen's menu and clicks an item by
 * title; menu searches a window's view tree for a ListView.
 */
package smile.m1project;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import host.Activities;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.m1project.contacts.findcontacts.FindContactActivity;

@RunWith(RobolectricTestRunner.class)
public class NearbyJobTest extends SignedIn {

    /** The find screen asked for people nearby lists bob and carol, who share their locations, once alice shares hers. */
    @Test
    public void nearbyUsersAreFoundFromTheDevicesLocation() throws Exception {
        Peer bob = aliceWithBob();
        Peer carol = new Peer("carol", account("carol", "secret", null));
        // Bob is 0.01° of latitude north of the device's fix at 50.45, 30.52, about 1.1 km; carol
        // is 0.05° north and 0.08° east, about 5.6 km by 5.7 km, which gives 7.9 km.
        bob.call("setLocation", "latitude", 50.46, "longitude", 30.52);
        carol.call("setLocation", "latitude", 50.50, "longitude", 30.60);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.45);
        here.setLongitude(30.52);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);

        shadowOf(Activities.top()).clickMenuItem(R.id.action_find_contact);
        await("the find screen", () -> top(FindContactActivity.class));
        pick("People nearby");
        tap(android.R.id.button1);
        pick("Share my location");
        shows("bob\nDistance:1.1 km", "nearby");
        shows("carol\nDistance:7.9 km", "nearby");
    }

    /** Picks the item with this title from the find screen's menu. */
    static void pick(String title) throws Exception {
        tap(R.id.ivMenu);
        // The menu is looked for in the last window that Screen.windows lists; the wait polls
        // until a ListView is found there.
        await("the menu", () -> menu(Screen.windows().get(Screen.windows().size() - 1)) != null);
        ListView menu = menu(Screen.windows().get(Screen.windows().size() - 1));
        // Every item whose string form equals the title is clicked; if none matches, nothing is
        // clicked and no error is raised.
        for (int i = 0; i < menu.getCount(); i++)
            if (title.equals(String.valueOf(menu.getItemAtPosition(i))))
                menu.performItemClick(null, i, i);
    }

    static ListView menu(View view) {
        if (view instanceof ListView)
            return (ListView) view;
        // Depth-first over the children. A view that is neither a ListView nor a ViewGroup ends
        // the loop at once and yields null. A matching child is searched twice, once to test it
        // and once to return its result.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (menu(((ViewGroup) view).getChildAt(i)) != null)
                return menu(((ViewGroup) view).getChildAt(i));
        return null;
    }
}
