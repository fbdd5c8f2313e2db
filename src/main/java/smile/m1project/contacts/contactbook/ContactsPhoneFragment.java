/*
 * Lists the contacts held in ClientSingleton.phoneList in an indexed, fast-scrolling recycler
 * list. A tap either opens a contact profile or hands the contact back to the hosting send-contact
 * activity. onCreateView copies and sorts the list, gives it to ImportRecyclerViewAdapter and
 * attaches the letter index. The adapter's rows call onListClickFragmentInteraction, which picks
 * the branch from isSendContactMode. That flag comes from the "param" argument that newInstance
 * stores and onCreate reads, and setMode can replace it later.
 */
package smile.m1project.contacts.contactbook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.m1project.MainActivity;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.profiles.ContactProfileActivity;
import smile.m1project.sessions.chat.SendContactToSession;
import smile.m1project.util.IndexLayoutManager;
import smile.m1project.util.scrollrecyclerlistview.ObservableRecyclerView;

public class ContactsPhoneFragment extends Fragment  {
    /**
     * Bundle key shared by newInstance, which writes the mode, and onCreate, which reads it back.
     */
    private static final String PARAM = "param";
    ImportRecyclerViewAdapter importRecyclerViewAdapter;

    private SimpleDateFormat S1FMT=new SimpleDateFormat("dd.MM.yyyy");
    private View mView;
    RelativeLayout rlPBContainer = null;
    /**
     * Defaults to false, which means a tap opens the profile screen rather than sending the
     * contact.
     */
    private boolean isSendContactMode;
    private List<ContactInfo> hasNumbers = new ArrayList<>();
    /**
     * Rewritten on every global layout pass by the listener set up in onCreateView.
     */
    private boolean showKeyBoard = false;
    private ObservableRecyclerView recyclerView;
    private boolean iconsLoaded = false;
    private boolean needLoadIcons;
    private IndexLayoutManager mIndexLayoutManager;

    public ContactsPhoneFragment() {
    }

    /**
     * The mode goes into the fragment arguments, which the framework keeps, so a re-created
     * fragment restores it in onCreate.
     */
    public static ContactsPhoneFragment newInstance(boolean isSendContactMode) {
        ContactsPhoneFragment fragment = new ContactsPhoneFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM, isSendContactMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Arguments are absent only when the no-argument constructor is used directly. When they
        // exist, they override any earlier setMode call.
        if (getArguments() != null) {
            isSendContactMode = getArguments().getBoolean(PARAM);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }
    /**
     * Changes only the field and leaves the arguments alone, so a re-created fragment returns to
     * the value given to newInstance.
     */
    public void setMode(boolean isSendContactMode){
        this.isSendContactMode = isSendContactMode;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState ) {
        mView = inflater.inflate(R.layout.fragment_contactsimport_list, container, false );
        recyclerView = mView.findViewById(R.id.recyclerview);

        // Working on a copy keeps the sort and the adapter's removal of nameless entries from
        // changing the shared ClientSingleton.phoneList.
        ArrayList<ContactInfo> array_albums = new ArrayList<>(ClientSingleton.phoneList);
        Collections.sort(array_albums);
        importRecyclerViewAdapter = new ImportRecyclerViewAdapter(this, array_albums);

        // A vertical LinearLayoutManager is installed only when the host is not MainActivity.
        // Under MainActivity the fragment sets no layout manager.
        if( !(getActivity() instanceof MainActivity) ){
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
        }
        recyclerView.setAdapter(importRecyclerViewAdapter);

        rlPBContainer = mView.findViewById(R.id.pbcontainer);

        // Treat the soft keyboard as shown when it covers more than 15% of the root view
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        recyclerView.getWindowVisibleDisplayFrame( r );
                        int screenHeight = recyclerView.getRootView().getHeight();
                        // The keyboard height is the part of the root view below the visible
                        // frame. For example, a root of 2000 px with a visible bottom of 1400
                        // gives 600, and 600 > 300 (15%) marks the keyboard as shown.
                        int keypadHeight = screenHeight - r.bottom;
                        showKeyBoard = (keypadHeight > screenHeight * 0.15);
                    }
                }
        );

        recyclerView.setThumbColor( getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.white_white));
        // Links the letter index strip to the list so that it follows and drives scrolling.
        mIndexLayoutManager = (IndexLayoutManager) mView.findViewById( R.id.index_layout );
        mIndexLayoutManager.attach( recyclerView );

        return mView;
    }


    public ImportRecyclerViewAdapter getContactsAdapter() {
        return importRecyclerViewAdapter;
    }


    /**
     * Called by adapter rows. In normal mode it wraps the contact in a one-element list, stores it
     * with setParsel and opens ContactProfileActivity with the user ID as "authId". In send mode
     * the host activity must be a SendContactToSession, or the cast throws ClassCastException.
     */
    public void onListClickFragmentInteraction(ContactInfo item ) {
        if( !isSendContactMode ){
            List<ContactInfo> parcelablePeerList = new ArrayList<>();
            parcelablePeerList.add(item);
            MobileApplication.getInstance().setParsel( parcelablePeerList);
            Intent intent = new Intent(getActivity(), ContactProfileActivity.class);
            intent.putExtra( "authId", item.getUserID() );
            getActivity().startActivity(intent);
        }else {
            ((SendContactToSession) getActivity()).onListFragmentInteraction(item, false);
        }
    }


    @Override
    public void onAttach(Context context ) {
        super.onAttach(context);
    }


    /**
     * Orders contacts by name with String.compareTo, so both names must be non-null.
     */
    class CustomComparator implements Comparator<ContactInfo> {

        public int compare(ContactInfo first, ContactInfo second) {

            return first.getName().compareTo(second.getName());
        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
