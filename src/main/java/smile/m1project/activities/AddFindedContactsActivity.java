package smile.m1project.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.fragments.getselected.GetSelContactsFragment;

/**
 * The users a server search found (handed over by setParsel), to pick and invite: the list's
 * invitation text, when done, sends an invite to each one picked and closes the screen.
 */
public class AddFindedContactsActivity extends PermissionRequestActivity
        implements GetSelContactsFragment.OnAddToChatListFragmentInteractionListener, View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_finded_contacts_activity);

        ImageButton ivHome = (ImageButton) findViewById(R.id.ivHome);
        ivHome.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(R.raw.ic_arrow_back_white));
        ivHome.setOnClickListener(this);
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.find_contact));

        List<ContactInfo> found = MobileApplication.getInstance().getParsel();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container_body, GetSelContactsFragment.newInstance(found, null, true))
                .commit();
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * The adapter keeps what is picked; the invitations go from the fragment.
     */
    @Override
    public void onAddToChatListFragmentInteraction(int position, boolean isChecked) {
    }

    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo info) {
    }
}
