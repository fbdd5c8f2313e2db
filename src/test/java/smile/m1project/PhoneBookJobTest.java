/*
 * Checks that a contact in the device's phone book is read into the client's contacts after
 * sign-in. Phone is the test's application: it grants contact permissions and registers PhoneBook
 * under the ContactsContract authority before the app starts. PhoneBook answers queries from one
 * static list of rows, each tagged with a URI path.
 */
package smile.m1project;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.android.material.tabs.TabLayout;

import host.HostApplication;
import host.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smile.android.api.client.ClientSingleton;
import smile.cti.client.ContactInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneBookJobTest.Phone.class)
public class PhoneBookJobTest extends SignedIn {

    /** A contact in the phone book before sign-in is read into the contacts, and the phone book tab lists it. */
    @Test
    public void phoneBookContactsAreUploaded() throws Exception {
        // Each row is keyed by column name; table holds the URI path a query must match, and the
        // phone and email rows point to _id 7 through contact_id.
        PhoneBook.rows.add(Map.of("table", "/contacts", "_id", "7", "display_name", "Dora Phone", "has_phone_number", "1", "lookup", "k7"));
        PhoneBook.rows.add(Map.of("table", "/data/phones", "contact_id", "7", "data1", "+1 555 000 7777", "data2", 2));
        PhoneBook.rows.add(Map.of("table", "/data/emails", "contact_id", "7", "data1", "dora@example.com", "data2", 1));
        // The rows are added before sign-in so they are in place when the app reads the phone
        // book.
        aliceWithBob();
        await("Dora among the contacts", () -> ClientSingleton.getClientConnector().getContacts().stream()
                .anyMatch(c -> "Dora Phone".equals(c.getName())));
        ((TabLayout) Screen.find(R.id.tabs)).getTabAt(2).select();
        tap(R.id.tvPhoneContacts);
        shows("Dora Phone", "phone-book");
    }

    /** The phone: contacts access granted, and its phone book. */
    public static class Phone extends HostApplication {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
            // Registered before super.onCreate so the provider exists when the app's own start-up
            // runs.
            Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
            super.onCreate();
        }
    }

    /** The phone book's contacts, phone numbers and emails, each row under its table's path. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Static so the test method and the provider instance Robolectric creates share one list.
         */
        static final List<Map<String, Object>> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows)
                if (row.get("table").equals(uri.getPath()) && (args == null || args[0].equals(row.get("_id")))) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++)
                        values[i] = row.get(projection[i]);
                    cursor.addRow(values);
                }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
