/*
 * Hosts three child pages (contacts, live TV and the ContactsPhoneFragment page) in a
 * CustomViewPager with a row of tab headers above it. A tab click reaches switchFragment, which
 * moves the pager, records the page index in currentContactsFragment and restyles every tab's
 * indicator and text color. search, onPauseImageHolder and onResumeImageHolder read that recorded
 * index to decide which child to act on, so they follow whatever switchFragment last selected. The
 * child fragments are created when the fields are initialised and the pager adapter returns those
 * same instances.
 */
package smile.m1project.contacts.allcontacts;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.CustomViewPager;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.contacts.contactbook.ContactsPhoneFragment;
import smile.m1project.contacts.contacts.ContactsFragment;
import smile.m1project.livetv.fragments.LiveTvViewFragment;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment may implement the
 * {@link AllContactsBlankFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class AllContactsBlankFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach only when the host context implements OnFragmentInteractionListener and
     * cleared in onDetach; while it is null, onButtonPressed does nothing.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Constants to select fragment
     */
    private final int CURRENT_FRAME_CONTACTS_M1 = 0;
    /**
     * These indices are passed straight to pager.setCurrentItem, so they must agree with the index
     * checks in getItem.
     */
    private final int CURRENT_FRAME_LIVETV = 1;
    private final int CURRENT_FRAME_PHONE = 2;

    /**
     * Current selected fragment
     */
    private int currentContactsFragment = -1;

    /**
     * Must match the pages getItem can return. Index 0 is the contacts page, 2 the phone book and
     * every other index is live TV.
     */
    private final int FRAGMENT_COUNT = 3;

    /**
     * ViewPager for fragments
     */
    private CustomViewPager pager;

    /**
     * Contacts Fragment
     */
    private ContactsFragment contactsFragment = new ContactsFragment();

    /**
     * Live TV fragment
     */
    private LiveTvViewFragment liveTvViewFragment = new LiveTvViewFragment();

    /**
     * Built eagerly with newInstance(false); unlike the other two children, getItem returns it
     * without recreating it when null.
     */
    private ContactsPhoneFragment contactsPhoneFragment = ContactsPhoneFragment.newInstance(false);

    /**
     * Handler for delayed actions
     */
    private Handler mHandler = new Handler();

    /**
     * View
     */
    private View view;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AllContactsBlankFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_all_contacts_blank, container, false);

        // All three tab headers share onClick, which maps each view id to a page index.
        view.findViewById(R.id.tvM1Contacts).setOnClickListener(this);
        view.findViewById(R.id.tvPhoneContacts).setOnClickListener(this);
        view.findViewById(R.id.tvLiveTv).setOnClickListener(this);

        // Paging is turned off on the custom pager, and the code here changes pages only through
        // setCurrentItem in switchFragment.
        pager = (CustomViewPager) view.findViewById(R.id.view_pager);
        pager.setPagingEnabled(false);

        // FragmentPagerAdapter is built on the child fragment manager, so the pages live inside
        // this fragment rather than in the activity.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int index) {
                // Index 0 stands for CURRENT_FRAME_CONTACTS_M1 and index 2 for the phone page;
                // index 1 and any other index fall through to live TV.
                if (index == 0) {
                    if (contactsFragment == null) contactsFragment = new ContactsFragment();
                    return contactsFragment;
                } else if (index == CURRENT_FRAME_PHONE) {
                    return contactsPhoneFragment;
                } else {
                    if (liveTvViewFragment == null) liveTvViewFragment = new LiveTvViewFragment();
                    return liveTvViewFragment;
                }
            }

            @Override
            public int getCount() {
                return FRAGMENT_COUNT;
            }
        });

        // Must come after pager is assigned, because switchFragment returns early while pager is
        // null.
        switchFragment(CURRENT_FRAME_CONTACTS_M1);
        return view;
    }


    /**
     * Disable swiping in Live TV for five seconds.
     */
    public void viewChannel() {
        // Swiping is re-enabled 5000 ms later by a runnable on mHandler; each call posts its own
        // runnable, so calls at 0 s and 3 s re-enable at 5 s and again at 8 s.
        liveTvViewFragment.swipeLayoutEnable(false);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                liveTvViewFragment.swipeLayoutEnable(true);
            }
        }, 5000);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    public ContactsFragment getContactsFragment() {
        return contactsFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvM1Contacts:
                switchFragment(CURRENT_FRAME_CONTACTS_M1);
                break;
            case R.id.tvLiveTv:
                switchFragment(CURRENT_FRAME_LIVETV);
                break;
            case R.id.tvPhoneContacts:
                switchFragment(CURRENT_FRAME_PHONE);
                break;
        }
    }

    /**
     * Requires onCreateView to have run, since it uses both pager and view. The four header
     * backgrounds are first reset to one color, then the indicator views and text colors are set
     * for the chosen page.
     */
    public void switchFragment(int currentFragment) {
        if (pager == null) {
            return;
        }

        // search and the image-holder methods rely on currentContactsFragment, so it is updated
        // together with the pager.
        pager.setCurrentItem(currentFragment);
        currentContactsFragment = currentFragment;

        view.findViewById(R.id.llM1ContactsTab).setBackgroundColor(getResources().getColor(R.color.scrollbarThumbVertical));
        view.findViewById(R.id.llPhoneContactsTab).setBackgroundColor(getResources().getColor(R.color.scrollbarThumbVertical));
        view.findViewById(R.id.tvPhoneContacts).setBackgroundColor(getResources().getColor(R.color.scrollbarThumbVertical));
        view.findViewById(R.id.tvLiveTv).setBackgroundColor(getResources().getColor(R.color.scrollbarThumbVertical));

        // Any value other than CURRENT_FRAME_CONTACTS_M1 and CURRENT_FRAME_PHONE shows the live TV tab.
        if (currentContactsFragment == CURRENT_FRAME_CONTACTS_M1) {
            view.findViewById(R.id.vM1ContactsTab).setVisibility(View.VISIBLE);
            view.findViewById(R.id.vPhoneContactsTab).setVisibility(View.GONE);
            view.findViewById(R.id.vLiveTvTab).setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.tvM1Contacts)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.white_white));
            ((TextView) view.findViewById(R.id.tvPhoneContacts)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.trwhite));
            ((TextView) view.findViewById(R.id.tvLiveTv)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.trwhite));


        } else {
            // For example, switchFragment(1) makes phone false: the live TV indicator becomes
            // visible, its text turns white_white, and firstSearch is posted.
            boolean phone = currentContactsFragment == CURRENT_FRAME_PHONE;
            view.findViewById(R.id.vPhoneContactsTab).setVisibility(phone ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.vM1ContactsTab).setVisibility(View.GONE);
            view.findViewById(R.id.vLiveTvTab).setVisibility(phone ? View.GONE : View.VISIBLE);

            ((TextView) view.findViewById(R.id.tvPhoneContacts)).setTextColor(MobileApplication.getInstance().getResources().getColor(phone ? R.color.white_white : R.color.trwhite));
            ((TextView) view.findViewById(R.id.tvM1Contacts)).setTextColor(MobileApplication.getInstance().getResources().getColor(R.color.trwhite));
            ((TextView) view.findViewById(R.id.tvLiveTv)).setTextColor(MobileApplication.getInstance().getResources().getColor(phone ? R.color.trwhite : R.color.white_white));

            // firstSearch runs 100 ms later through mHandler rather than directly within this
            // call.
            if (!phone)
                mHandler.postDelayed(() -> liveTvViewFragment.firstSearch(), 100);
        }
    }

    public void clear() {
        contactsFragment.getContactsAdapter().clear();
        contactsFragment.getContactsAdapter().clear();
    }

    /**
     * The contact fields are lowercased but name is not, so a match ignores case only when the
     * caller passes lowercase text. Null or empty text passes null to updateVisibleRows instead of
     * a list. On the phone page nothing is filtered.
     */
    public void search(String name) {
        if (currentContactsFragment == CURRENT_FRAME_CONTACTS_M1) {
            if (name == null || name.length() == 0) {
                contactsFragment.getContactsAdapter().updateVisibleRows(null);
                return;
            }
            if (contactsFragment == null || contactsFragment.getContactsAdapter() == null) {
                return;
            }

            List<Integer> newVisibleRows = new ArrayList<>();

            List<ContactInfoObject> contacts = contactsFragment.getContactsAdapter().getValues();
            // Collects the adapter positions of matching contacts; with values [Anna/100, Bob/no
            // number] and name "10", only position 0 is added.
            for (int i = 0, size = contacts.size(); i < size; i++) {
                ContactInfoObject contact = contacts.get(i);

                // && binds tighter than ||, so a contact matches when its non-null number contains
                // the text or its toString contains it; a null number skips only the number check.
                if (contact.getNumber() != null && contact.getNumber().toLowerCase().contains(name)
                        || contact.toString().toLowerCase().contains(name)) {
                    newVisibleRows.add(i);
                }
            }
            contactsFragment.getContactsAdapter().updateVisibleRows(newVisibleRows);
        } else if (currentContactsFragment == CURRENT_FRAME_LIVETV) {
            if (name == null || name.length() == 0) {
                liveTvViewFragment.getFindContactAdapter().updateVisibleRows(null);
                return;
            }

            List<Integer> newVisibleRows = new ArrayList<>();

            List<ContactInfo> contacts = liveTvViewFragment.getFindContactAdapter().getValues();
            for (int i = 0, size = contacts.size(); i < size; i++) {
                ContactInfo contact = contacts.get(i);

                // The live TV list checks getName instead of toString, using indexOf in place of
                // contains.
                if (contact.getNumber() != null && contact.getNumber().toLowerCase().indexOf(name) > -1
                        || contact.getName().toLowerCase().indexOf(name) > -1) {
                    newVisibleRows.add(i);
                }
            }
            liveTvViewFragment.getFindContactAdapter().updateVisibleRows(newVisibleRows);
        }
    }

    public void onPauseImageHolder() {
        // Any page other than contacts, including the phone page, forwards to liveTvViewFragment.
        if (currentContactsFragment == CURRENT_FRAME_CONTACTS_M1)
            contactsFragment.onPauseImageHolder();
        else liveTvViewFragment.onPauseImageHolder();
    }

    public void onResumeImageHolder() {
        if (currentContactsFragment == CURRENT_FRAME_CONTACTS_M1)
            contactsFragment.onResumeImageHolder();
        else liveTvViewFragment.onResumeImageHolder();
    }

    /**
     * Implemented by activities that contain this fragment
     * to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
