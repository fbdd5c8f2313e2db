/*
 * Shows a contact list for adding people to the current call, in one of two modes. In conference
 * mode the floating button joins the selected contacts to a conference; otherwise it swaps in a
 * dial keyboard for entering a number. The line hash and mode travel through newInstance's
 * arguments, onCreate resolves the line, and onCreateView passes that line's contact user IDs to
 * the adapter. The search field belongs to the host activity's layout, so onAttach must capture
 * the activity before the view is built. Typing filters the adapter through SearchTextWatcher, and
 * every call, join and contact-book pick is handed to the listener.
 */
package smile.android.api.audio.call.addtoconference;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.R;
import smile.android.api.audio.call.keyboard.CallKeyboard;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.listeners.LineActions;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class AddGetSelectedFragment extends Fragment {

    /**
     * The host activity as listener. It is set in onAttach and reset to null in onDetach, so it is
     * only usable while the fragment is attached.
     */
    private OnListFragmentInteractionListener mListener;
    private AddContactsRecyclerViewAdapter contactsRecyclerViewAdapter;
    private int mColumnCount = 1;
    /**
     * Stays null when there are no arguments or the hash does not resolve; the adapter then
     * receives an empty list of user IDs.
     */
    private LineInfo lineInfo = null;
    /**
     * Picks both the floating button's icon and what it does when clicked.
     */
    private boolean isConferenceMode;

    public AddGetSelectedFragment() { }

    /**
     * Returns null until onCreateView has run.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    private ObservableRecyclerView recyclerView;
    private IndexLayoutManager mIndexLayoutManager;

    /**
     * Only the line's int hash goes into the Bundle; onCreate turns it back into a LineInfo
     * through LineActions.getLineInfo.
     */
    public static AddGetSelectedFragment newInstance(int lineInfoHash, boolean isConferenceMode) {
        AddGetSelectedFragment fragment = new AddGetSelectedFragment();
        Bundle args = new Bundle();
        args.putInt(Constants.LINE_INFO_HASH, lineInfoHash);
        args.putBoolean(Constants.IS_CONFERENCE_MODE, isConferenceMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lineInfo = LineActions.getLineInfo(getArguments().getInt(Constants.LINE_INFO_HASH));
            // Falls back to conference mode when the key is absent from the arguments.
            isConferenceMode = getArguments().getBoolean(Constants.IS_CONFERENCE_MODE, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_addcontacts_list, container, false);

        recyclerView = view.findViewById(R.id.contactsrecyclerC);
        // Uses the context field, which onAttach fills before onCreateView is called in the
        // fragment lifecycle.
        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));

        recyclerView.setThumbColor(getResources().getColor(R.color.te70colorAccent));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.te70colorAccent));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.textColor));

        // Any exception during setup is only printed, and the partly wired view is still returned.
        try {
            List<String> lineContacts = new ArrayList<>();

            // Gathers the user IDs of the contacts already on this line, so the adapter can take
            // them into account along with the mode.
            if (lineInfo != null) {
                for (ContactInfo contactInfo : lineInfo.getContacts()) {
                    lineContacts.add(contactInfo.getUserID());
                }
            }

            contactsRecyclerViewAdapter = new AddContactsRecyclerViewAdapter(lineContacts, mListener, isConferenceMode);

            recyclerView.setAdapter(contactsRecyclerViewAdapter);


            myKeyboard = view.findViewById(R.id.keyboardAdd);

            fabC = view.findViewById(R.id.fabC);
            Bitmap bitmapC = ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(
                    isConferenceMode ? R.raw.profile_audio_call : R.raw.ic_dialpad
                    , false);
            fabC.setImageBitmap(bitmapC);
            // In conference mode the click hands the adapter's selected contacts to the listener.
            // Otherwise it hides the soft input of the activity's search field and, after 300 ms,
            // opens the dial keyboard.
            fabC.setOnClickListener(clickedView -> {
                if (isConferenceMode) {
                    List<ContactInfo> contactInfoList = contactsRecyclerViewAdapter.getSelectedContacts();
                    mListener.onJoinToConference(contactInfoList);
                } else {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(context.findViewById(R.id.etSearch).getWindowToken(), 0);

                    Handler handler = new Handler(Looper.getMainLooper());

                    // Show the dial keyboard once the soft keyboard has been hidden
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Clearing the search text makes SearchTextWatcher reset the adapter
                            // to the full list before the dial keyboard appears.
                            if (!((EditText) context.findViewById(R.id.etSearch)).getText().toString().isEmpty()) {
                                ((EditText) context.findViewById(R.id.etSearch)).setText("");
                            }

                            fabC.hide();
                            ClientSingleton.toLog("ADDGET", "fabC=" + fabC.isShown());
                            myKeyboard.setVisibility(View.VISIBLE);
                            ClientSingleton.toLog("ADDGET", "myKeyboard=" + myKeyboard.getVisibility());
                        }
                    }, 300);
                }

            });

            EditText editText = context.findViewById(R.id.etSearch);

            // Runs on every layout pass of the activity's view tree to detect when the soft
            // keyboard has opened.
            editText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                    context.findViewById(R.id.etSearch).getWindowVisibleDisplayFrame(r);

                    int screenHeight = context.findViewById(R.id.etSearch).getRootView().getHeight();
                    // The soft keyboard is considered shown when it covers more than 15% of the screen
                    boolean show = screenHeight - r.bottom > screenHeight * 0.15;
                    // For a 2000 px root view whose visible frame ends at 1200, the gap of 800
                    // exceeds 300, so the keyboard counts as shown. The dial keyboard is then
                    // closed, its digits are cleared and the button is restored, so the two
                    // keyboards are not shown together.
                    if (show) {
                        if (myKeyboard.getVisibility() == View.VISIBLE) {
                            fabC.show();
                            myKeyboard.setVisibility(View.GONE);
                            myKeyboard.getEditText().setText("");
                        }
                    }

                }
            });

            // Typing in the activity's search field filters this fragment's list.
            editText.addTextChangedListener(new SearchTextWatcher());
            editText.setTextColor(getActivity().getResources().getColor(R.color.textColor));
            // The shared layout's send button is hidden on this screen.
            view.findViewById(R.id.ivSendSmsButton).setVisibility(View.GONE);

            ImageView addcontact = view.findViewById(R.id.ibAddContact);
            addcontact.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_activity));
            addcontact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delegates to the host, which opens the device contact picker.
                    mListener.onMakeCallFromContactsBook();
                }
            });

            boolean isDarkTheme = ClientSettings.getBoolean(Constants.IS_DARK_THEME);

            ImageButton ibHideKeyboard = view.findViewById(R.id.ibHideKeyboard);
            ibHideKeyboard.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(R.raw.menu_down,
                    false));
            // Performs the same reset as the layout listener: the button comes back, the dial
            // keyboard is hidden and its digits are cleared.
            ibHideKeyboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fabC.show();
                    myKeyboard.setVisibility(View.GONE);
                    myKeyboard.getEditText().setText("");
                }
            });

            Bitmap bMap = ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(R.raw.nav_audiocall, false);
            ImageButton ibCall = view.findViewById(R.id.ibCall);
            ibCall.setImageBitmap(bMap);
            ibCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The number comes from the dial keyboard's own edit text, not from the search
                    // field.
                    String number = myKeyboard.getEditText().getText().toString();

                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(context.findViewById(R.id.etSearch).getWindowToken(), 0);

                    // An empty number only hides the soft input. A non-empty one is handed to the
                    // listener, when attached, and the digits are then cleared.
                    if (number.length() > 0) {
                        if (mListener != null) {
                            mListener.onMakeCallInteraction(number);
                        }

                        myKeyboard.getEditText().setText("");
                    }
                }
            });

            ImageView backArrow = view.findViewById(R.id.ivBackArrow);
            backArrow.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().svgToBitmap(R.raw.numpad_delete,
                    false));

            // The index sidebar is bound to the list so it can scroll it.
            mIndexLayoutManager = view.findViewById(R.id.index_layout);
            mIndexLayoutManager.attach(recyclerView);

            // Fills the adapter with the unfiltered list once everything is wired.
            contactsRecyclerViewAdapter.setContactList();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Returns null until onCreateView has created the adapter.
     */
    public AddContactsRecyclerViewAdapter getAdapter() {
        return contactsRecyclerViewAdapter;
    }

    /**
     * Delegates the filter to the adapter, so it needs onCreateView to have run first.
     */
    public void setContacts(String filter) {
        contactsRecyclerViewAdapter.setContactList(filter);
    }

    /**
     * The host activity, used to look up activity-level views such as etSearch and to get system
     * services.
     */
    AddToConferenceActivity context;
    /**
     * Both views are assigned in onCreateView and then shared by the click and layout listeners.
     */
    CallKeyboard myKeyboard;
    FloatingActionButton fabC;

    /**
     * A host that does not implement OnListFragmentInteractionListener is rejected with a
     * RuntimeException. The host is then cast to AddToConferenceActivity, so it must also be that
     * class.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

        this.context = (AddToConferenceActivity) context;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Only afterTextChanged acts; the other two callbacks are empty.
     */
    class SearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The query is lower-cased before searching; for example, "ANN" is passed to
            // searchInList as "ann".
            String searchText = editable.toString().toLowerCase();
            Log.e(getClass().getSimpleName(), "str=" + searchText);
            if (editable == null) searchText = "";

            // Empty text shows the full list instead of searching.
            if (searchText.isEmpty()) {
                contactsRecyclerViewAdapter.setContactList();
            } else {
                contactsRecyclerViewAdapter.searchInList(searchText);
            }
        }
    }

}
