/*
 * alice opens bob's profile from the third tab and taps his avatar. There she picks a green PNG
 * written to the phone's pictures folder and saves it with OK. The test then polls the server over
 * HTTPS, as alice, for a file named after bob's global id until a non-empty one comes back.
 */
package smile.m1project;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import host.Activities;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import smile.android.api.client.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.m1project.profiles.ContactProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactProfileJobTest extends SignedIn {

    /** In bob's profile from the contacts tab alice gives him a picture, saved with the bar's OK and kept with his contact on the server. */
    @Test
    public void contactsProfileTakesANewAvatar() throws Exception {
        aliceWithBob();
        ((TabLayout) Screen.find(R.id.tabs)).getTabAt(2).select();
        shows("bob", "profile-contacts");
        ((RecyclerView) ((MainActivity) Activities.top()).getContactsFragment().getContactsFragment().getRecyclerView()).getChildAt(0).performClick();
        await("bob's profile", () -> top(ContactProfileActivity.class) && loaded());
        shows("bob", "profile");

        // a picture on the phone, picked in the picture picker from a tap on the profile's picture
        File picture = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/green.png");
        // The folder may not exist yet; without it the FileOutputStream below cannot create the
        // file.
        picture.getParentFile().mkdirs();
        // A 320×240 bitmap filled with one colour, written as PNG under the name that row() picks
        // below.
        Bitmap green = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A tap on the profile's picture opens the picture picker, where row() selects the file by
        // its name.
        tap(R.id.ivDefaultAvattar);
        row("green.png");
        await("the picture shown", () -> ((BitmapDrawable) ((ImageView) Screen.find(R.id.ivDefaultAvattar)).getDrawable()).getBitmap() == null);
        Screen.shot("profile-avatar");
        tap(R.id.action_ok);
        await("the profile closed", () -> top(MainActivity.class));

        // The first contact in the connector's list is taken as bob.
        ContactInfo bob = ClientSingleton.getClientConnector().getContacts().get(0);
        await("bob's picture on the server", () -> stored(bob.getGlobalId()) > 0);
    }

    /** The size of alice's file on the server, or -1. */
    static int stored(String name) {
        // Only a 200 reply yields a length; any other code or an IOException gives -1, so the
        // await above holds only once the server returns a non-empty body.
        try {
            // The file's name is the URL path on the server's port 443.
            HttpsURLConnection get = (HttpsURLConnection) new URL("https://" + server.Main.HOST + ":443/" + name).openConnection();
            get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:secret12".getBytes(StandardCharsets.UTF_8)));
            return get.getResponseCode() == 200 ? get.getInputStream().readAllBytes().length : -1;
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
