package smile.android.api.util.Bages;

import android.content.Context;

/**
 * Sets the unread count on the launcher icon through the ShortcutBadger library
 * (me.leolin.shortcutbadger), which picks the badger for the device's launcher.
 */
public final class ShortcutBadger {

    private ShortcutBadger() {
    }

    public static boolean applyCount(Context context, int badgeCount) {
        return me.leolin.shortcutbadger.ShortcutBadger.applyCount(context, badgeCount);
    }
}
