/*
 * Fragment that shows a list of contacts in a RecyclerView, a horizontal strip of avatars for the
 * selected members, and filters the list from a search field owned by the host. setParties must
 * run before the view is created, because onCreateView hands both lists to the adapter and
 * attaches a watcher to the given EditText. onAttach stores the host as the interaction listener,
 * which is then passed to the adapter. Typing in the search field computes the positions of
 * matching contacts and passes them to the adapter as the visible rows.
 */
package smile.m1project.sessions.addcontactstosession;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.avatarimages.AvatarImageViewWithGif;
import smile.cti.client.ContactInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.util.IndexLayoutManager;
import smile.m1project.util.scrollrecyclerlistview.ObservableRecyclerView;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnAddToChatListFragmentInteractionListener}
 * interface.
 */
public class GetSelContactsFragment extends Fragment {

    private static final String ARG_CONTACTS = "arg_contacts";
    private int mColumnCount = 1;
    private GetSelContactsRecyclerViewAdapter addToChatAdapter;
    private OnAddToChatListFragmentInteractionListener mListener;
    /**
     * Filled only through setParties; both lists are handed to the adapter in onCreateView.
     */
    private List<ContactInfo> members = new ArrayList<>();
    private List<ContactInfo> mValues = new ArrayList<>();
    private IndexLayoutManager mIndexLayoutManager;
    private View mView;
    private TextInputEditText about;
    private EditText etSearch;
    private ObservableRecyclerView recyclerView;
    private Context context;

    /**
     * Appends rather than replaces, so calling it twice duplicates contacts; the EditText must be
     * non-null because onCreateView adds a watcher to it.
     */
    public void setParties(List<ContactInfo> values, List<ContactInfo> members, EditText et){
        this.etSearch = et;
        this.members.addAll(members);
        this.mValues.addAll(values);
    }

    /**
     * Null until onCreateView has run.
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GetSelContactsFragment() {
    }

    /**
     * Stores the flag under the "search" argument key.
     */
    @SuppressWarnings("unused")
    public static GetSelContactsFragment newInstance(boolean search) {
        GetSelContactsFragment fragment = new GetSelContactsFragment();
        Bundle args = new Bundle();
        args.putBoolean("search", search);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated root is kept in mView because getAvattars looks up the avatar strip in it
        // later.
        mView = inflater.inflate(R.layout.selected_contacts_fragment_list, container, false);

        // Set the adapter
        context = mView.getContext();
        recyclerView = (ObservableRecyclerView) mView.findViewById(R.id.recyclerview);

        // mListener is already set here, since onAttach runs before onCreateView.
        addToChatAdapter = new GetSelContactsRecyclerViewAdapter(mValues, members, mListener);
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(recyclerView);
        layoutManager.setAutoMeasureEnabled(false);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        // Keeps up to 50 off-screen rows bound so scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setAdapter(addToChatAdapter);
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.white_white));
        mIndexLayoutManager = (IndexLayoutManager) mView.findViewById(R.id.index_layout);
        // The index view is attached only after the adapter and layout manager are in place.
        mIndexLayoutManager.attach(recyclerView);

        etSearch.addTextChangedListener(new SearchTextWatcher());

        // Builds the avatar strip from the field list filled by setParties.
        getAvattars(members);

        return mView;
    }

    /**
     * Filters by substring, case-insensitively, on contact number or name.
     */
    class SearchTextWatcher implements TextWatcher{

        public SearchTextWatcher(){
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Both the query and each field are lowercased, so "an" matches the name "Anna"
            // because "anna".indexOf("an") is 0.
            String s = editable.toString().toLowerCase();
            if(editable==null || editable.length() ==0){
                getAddToChatAdapter().updateVisibleRows(null);
            }
            ArrayList<Integer> list = new ArrayList<>();
            // Positions are taken from the adapter's own list, so the indices refer to its rows.
            List<ContactInfo>values = getAddToChatAdapter().getValues();
            for(int i=0, size=values.size(); i<size; i++){
                ContactInfo contactInfo = values.get(i);
                // A contact whose number and name are both null never matches.
                if ((contactInfo.getNumber()!=null && contactInfo.getNumber().toLowerCase().indexOf(s) > -1)
                        ||(contactInfo.getName()!=null && contactInfo.getName().toLowerCase().indexOf(s) > -1)) {
                    list.add(i);
                }
            }
            // The list of matching positions is the last value the adapter receives for this
            // change.
            getAddToChatAdapter().updateVisibleRows(list);
        }
    }



    public GetSelContactsRecyclerViewAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    /**
     * Returns the typed text, or the field's hint when nothing was typed.
     */
    public String getRequestInfo() {
        String value = about.getText().toString();
        if (value.length() == 0) {
            value = about.getHint().toString();
        }

        return value;
    }

    /**
     * Clears the strip first, so each call shows exactly the given members; it needs mView, so it
     * works only after onCreateView.
     */
    public void getAvattars(final List<ContactInfo> members) {
        final LinearLayout linearLayout = (LinearLayout) mView.findViewById(R.id.llHorizontal);
        linearLayout.removeAllViews();
        for (ContactInfo member : members) {
            linearLayout.addView(getAvattar(member));
        }
    }

    /**
     * Builds a square cell of chat_image_width on each side with a 16-pixel right margin, holding
     * the contact's avatar view.
     */
    private View getAvattar(ContactInfo contactInfo) {

        int imageWidth = (int) GetSelContactsFragment.this.getResources().getDimension(R.dimen.chat_image_width);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
        LinearLayout friendView = new LinearLayout(GetSelContactsFragment.this.getActivity());
        friendView.setLayoutParams(layoutParams);
        // The margins still apply because the same params object was set on the view above.
        layoutParams.setMargins(0, 0, 16, 0);
        friendView.setGravity(Gravity.CENTER);
        MobileApplication.getInstance().getImageCache();
        RelativeLayout imageParrentView = new RelativeLayout(GetSelContactsFragment.this.getActivity());
        // The child is added before its layout params are read, because addView gives it the
        // parent's default params; before that, getLayoutParams would return null.
        friendView.addView(imageParrentView);
        int imageSize = (int) GetSelContactsFragment.this.getResources().getDimension(R.dimen.chat_image_width);

        imageParrentView.getLayoutParams().height = imageSize;
        imageParrentView.getLayoutParams().width = imageSize;

        AvatarImageViewWithGif imageView = new AvatarImageViewWithGif(GetSelContactsFragment.this.getActivity());
        // Same ordering: the image view gets its params from addView before they are resized.
        imageParrentView.addView(imageView);
        imageView.getLayoutParams().height = imageSize;
        imageView.getLayoutParams().width = imageSize;

        imageView.setObjectInfo(contactInfo);


        return friendView;
    }

    /**
     * The host context must implement the listener interface, or attaching fails with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAddToChatListFragmentInteractionListener) {
            mListener = (OnAddToChatListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Drops the host reference when the fragment leaves it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnAddToChatListFragmentInteractionListener {
        /**
         * Called with a contact.
         */
        void onAddToChatListFragmentInteraction(ContactInfo item);

        /**
         * Called with a row position and a boolean flag.
         */
        void onAddToChatListFragmentInteraction(int position, boolean isKey);

    }
}
