package smile.android.api.client;

import static org.junit.Assert.assertFalse;

import host.HostApplication;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.android.api.util.images.ImageCache;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostApplication.class)
public class AvatarJobTest extends AppHost {

    /** bob's avatar on the server reaches alice's image cache for his contact. */
    @Test
    public void contactAvatarIsLoadedFromServer() throws Exception {
        // Legacy graphics: Robolectric's native ones abort the JVM when first used off the main
        // thread, as the avatar loader does.
        Peer bob = aliceWithBob(picture(Color.RED));
        ImageCache cache = ClientSingleton.getClassSingleton().getImageCache();
        await("bob's avatar", () -> ClientSingleton.getClientConnector().getContact(bob.userId) != null
                && cache.getContactInfoAvatar(ClientSingleton.getClientConnector().getContact(bob.userId)) != null);
        assertFalse(cache.getContactInfoAvatar(ClientSingleton.getClientConnector().getContact(bob.userId)).isRecycled());
    }
}
