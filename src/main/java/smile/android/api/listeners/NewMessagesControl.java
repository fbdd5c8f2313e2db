package smile.android.api.listeners;

import smile.android.api.client.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.Bages.ShortcutBadger;

/**
 * Keeps the launcher icon's badge at the number of unread messages; with none left the message
 * notification goes too.
 */
public class NewMessagesControl {

    public static void checkNewMessages() {
        if (ClientSingleton.getClientConnector() == null)
            return;
        int count = ClientSingleton.getClientConnector().getTotalNewMessagesCount();
        ClientSingleton.toLog("NewMessagesControl", "checkNewMessages count=" + count);
        ShortcutBadger.applyCount(ClientSingleton.getApplicationContext(), count);
        if (count == 0)
            NotificationsUtils.clearNotification();
    }
}
