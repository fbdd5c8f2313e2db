/*
 * Drives a phone dial pad whose typed text filters a call-history list shown under it. Each key
 * press edits the dial field text, then asks the adapter to show only the rows whose session text
 * or first party's number contains that text. The host activity must implement
 * OnFragmentInteractionListener; it is told after edits whether the field is empty so it can show
 * or hide its call key. Picking a history row stores that session in currentCallHistory, and any
 * later manual edit resets it to null. The dial panel slides in and out, and scrolling the list
 * hides it.
 */
package smile.m1project.numpad;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.numpad.callhistory.CallHistoryRecyclerViewAdapter;

public class NumpadViewFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, OnCallsHistoryClick {
    private static final String ARG_PARAM1 = "param1";
    private TextView dialField;
    private TableLayout tlNumKeyboard;
    private LinearLayout tlAbcKeyboard;
    private TextView tvShift;
    /**
     * True means the letter keys show uppercase; the constructor sets false, onCreateView sets
     * true and setTlAbcKeyboard flips it.
     */
    private boolean isShiftOn;
    private TextView tvSwitchKeyboard;
    private LinearLayout llDialerView;
    private RecyclerView recyclerView;
    /**
     * Session chosen from the history list; it stays set only until the field is edited by a key,
     * long press, paste or clear, so getCallSession matches the shown text.
     */
    private SessionInfo currentCallHistory = null;
    /**
     * Set as soon as show or hide starts, not when the 100 ms animation ends.
     */
    private boolean isKeyboardVisible;
    /**
     * Stored in onAttach and used for clipboard, popup and colour lookups, so those paths need the
     * fragment attached.
     */
    private Context context;

    /**
     * Built with the fragment so the constructor can register this fragment as its click listener
     * before any view exists.
     */
    private CallHistoryRecyclerViewAdapter callHistoryRecyclerViewAdapter = new CallHistoryRecyclerViewAdapter();

    private OnFragmentInteractionListener mListener;

    public NumpadViewFragment() {
        isShiftOn = false;
        callHistoryRecyclerViewAdapter.setListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public boolean isKeyboardVisible() {
        return isKeyboardVisible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_numpad_view, container, false);

        // The backspace icon is drawn from an SVG raw resource through the application's image
        // cache.
        Bitmap bm = MobileApplication.getInstance().getImageCache().svgToBitmap(R.raw.ic_delete_grey, true);
        ImageButton ibBackSpace = (ImageButton) v.findViewById(R.id.ibBackSpace);
        ibBackSpace.setImageBitmap(bm);

        // Every child of the dial pad returned by getAllChildren gets this fragment as its click
        // listener, so onClick sees all key ids.
        setOnClickListeners(v.findViewById(R.id.llDialer));

        // Long press on the zero key (and on tv119) appends "+" in onLongClick.
        v.findViewById(R.id.tv110).setOnLongClickListener(this);
        v.findViewById(R.id.tv119).setOnLongClickListener(this);

        dialField = (TextView) v.findViewById(R.id.tvDialField);
        dialField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createPopup();
                return true;
            }
        });

        tlNumKeyboard = (TableLayout) v.findViewById(R.id.tlNumKayboard);
        tlAbcKeyboard = (LinearLayout) v.findViewById(R.id.tlAbcKayboard);
        tvShift = (TextView) v.findViewById(R.id.tvShift);
        isShiftOn = true;
        tvSwitchKeyboard = (TextView) v.findViewById(R.id.tvSwitchKeyboard);
        // The keyboard switch starts hidden, so the letter keyboard is not reachable from this
        // view at start.
        tvSwitchKeyboard.setVisibility(View.GONE);
        llDialerView = (LinearLayout) v.findViewById(R.id.dialpad);

        v.findViewById(R.id.ibBackSpace).setOnLongClickListener(this);

        recyclerView = (RecyclerView) v.findViewById(R.id.callrecycler);
        MyLinearLayoutManager mylm = new MyLinearLayoutManager(recyclerView);
        // Auto-measure off and a fixed-size list mean item changes do not resize the RecyclerView
        // itself.
        mylm.setAutoMeasureEnabled(false);
        mylm.setOrientation(RecyclerView.VERTICAL);
        mylm.setOverScrollMode(RecyclerView.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(mylm);

        recyclerView.setHasFixedSize(true);
        // Keeps up to 50 off-screen item views bound so scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Positive dy means the list scrolled toward later rows; that hides a visible dial
                // panel, which also clears the field.
                if (dy > 0 && llDialerView.getVisibility() == View.VISIBLE) {
                    hideDialer();
                }
            }
        });

        recyclerView.setAdapter(callHistoryRecyclerViewAdapter);

        MobileApplication.toLog(toString(), "NumpadViewFragment onCreateView");

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The history list is reloaded each time the fragment returns to the foreground.
        callHistoryRecyclerViewAdapter.updateCallHistories();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Refreshes the avatar of every on-screen row whose first party has the same user ID as
     * newContact, and only for event values 0 and 4; findViewHolderForAdapterPosition returns null
     * for rows not laid out, so off-screen rows are skipped.
     */
    public void updateHolder(ContactInfo newContact, int event) {
        for (int i = 0; i < callHistoryRecyclerViewAdapter.getValues().size(); i++) {
            SessionInfo callsHistoryItem = (SessionInfo) callHistoryRecyclerViewAdapter.getValues().get(i);
            if (!callsHistoryItem.getParties().isEmpty() && newContact.getUserID().equals(((ContactInfo) callsHistoryItem.getParties().get(0)).getUserID())) {
                CallHistoryRecyclerViewAdapter.ViewHolder callHistoryHolder = (CallHistoryRecyclerViewAdapter.ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                if (callHistoryHolder != null && (event == 0 || event == 4)) {
                    callHistoryHolder.avatarOnAttach(newContact);
                }
            }
        }
    }

    /**
     * Null checks let this run before the view exists or after detach; it also drops the selected
     * history session.
     */
    public void clearDialField() {
        if (mListener != null) mListener.onCallsKeyImageVisibility(View.GONE);
        currentCallHistory = null;
        if (dialField != null)
            dialField.setText("");
    }

    /**
     * Clears the field first, then slides the panel down; visibility becomes GONE only when the
     * animation ends so the panel stays drawn while moving.
     */
    public void hideDialer() {
        clearDialField();

        Animation hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_down);
        hideAnim.setDuration(100L);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llDialerView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        llDialerView.startAnimation(hideAnim);

        isKeyboardVisible = false;
    }

    /**
     * Does nothing when the view is not built yet or the panel is already visible; otherwise it
     * first passes every row index 0..size-1 so the whole history is shown again.
     */
    public void showDialer() {
        if (llDialerView == null || (llDialerView != null && llDialerView.getVisibility() == View.VISIBLE) || callHistoryRecyclerViewAdapter == null)
            return;
        List<Integer> indexList = new ArrayList<>();
        for (int i = 0, size = callHistoryRecyclerViewAdapter.getValues().size(); i < size; i++) {
            indexList.add(i);
        }
        callHistoryRecyclerViewAdapter.updateVisibleRows(indexList);
        try {
            Animation hideAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.bottom_up);
            hideAnim.setDuration(100L);
            hideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    llDialerView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            llDialerView.startAnimation(hideAnim);
        } catch (Exception e) {
            llDialerView.setVisibility(View.VISIBLE);
        }
        isKeyboardVisible = true;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public CallHistoryRecyclerViewAdapter getAdapter() {
        return callHistoryRecyclerViewAdapter;
    }

    /**
     * ImageButtons and any TextView subclass get the same listener; children with the android home
     * id are skipped.
     */
    private void setOnClickListeners(View v) {
        ArrayList<View> childs = MobileApplication.getInstance().getAllChildren(v);
        if (childs == null) return;
        for (View child : childs) {
            switch (child.getId()) {
                case android.R.id.home:
                    continue;
            }

            if (child instanceof ImageButton) {
                ImageButton ib = (ImageButton) child;
                ib.setOnClickListener(this);
            } else if (child instanceof TextView) {
                TextView tv = (TextView) child;
                tv.setOnClickListener(this);
            }
        }
    }

    /**
     * Only hides the host's call key; the field text is kept.
     */
    public void onBackPressed() {
        if (mListener != null) mListener.onCallsKeyImageVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // A host that does not implement the listener makes attach fail with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onClick, onLongClick and onCallsHistoryClick call mListener without a null check, so
        // they must only run while attached.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        String curStr = "";
        int id = v.getId();

        // Any key, including the keyboard switch, drops the selected history session.
        currentCallHistory = null;

        curStr = dialField.getText().toString();

        switch (id) {
            case R.id.ibBackSpace:
                // Backspace removes the last character, for example "123" becomes "12" and "1"
                // becomes ""; an empty field stays empty.
                if (curStr.length() > 0) {
                    if (curStr.length() == 1) {
                        curStr = "";
                    } else {
                        curStr = curStr.substring(0, curStr.length() - 1);
                    }
                }
                break;

            case R.id.tv1:
                curStr += "1";
                break;

            case R.id.tv2:
                curStr += "2";
                break;

            case R.id.tv3:
                curStr += "3";
                break;

            case R.id.tv4:
                curStr += "4";
                break;

            case R.id.tv5:
                curStr += "5";
                break;

            case R.id.tv6:
                curStr += "6";
                break;

            case R.id.tv7:
                curStr += "7";
                break;

            case R.id.tv8:
                curStr += "8";
                break;

            case R.id.tv9:
                curStr += "9";
                break;

            // tv10 types "*", tv110 types "0" and tv111 types "#".
            case R.id.tv10:
                curStr += "*";
                break;

            case R.id.tv110:
                curStr += "0";
                break;

            case R.id.tv111:
                curStr += "#";
                break;

            case R.id.tvSwitchKeyboard:
                if (tlAbcKeyboard.getVisibility() != View.VISIBLE) {
                    tlNumKeyboard.setVisibility(View.GONE);
                    tlAbcKeyboard.setVisibility(View.VISIBLE);
                    tvSwitchKeyboard.setText(getString(R.string.dialer_num));
                } else {
                    tlAbcKeyboard.setVisibility(View.GONE);
                    tlNumKeyboard.setVisibility(View.VISIBLE);
                    tvSwitchKeyboard.setText(getString(R.string.dialer_num));
                }

                // Switching keyboards returns early, so the field, the host's call key and the
                // list filter are left as they were.
                return;
        }

        if (curStr.length() == 0) {
            mListener.onCallsKeyImageVisibility(View.GONE);
        } else {
            mListener.onCallsKeyImageVisibility(View.VISIBLE);
        }

        final String searchStr = curStr;

        // An empty result clears the field and the filter instead of matching every row against
        // "".
        if (curStr.length() == 0) {
            clearDialField();
            callHistoryRecyclerViewAdapter.updateVisibleRows(null);
        } else {
            // Example: field "12", tap tv5, text "125"; a row stays if its session toString or its
            // first party's number contains "125", and the match is case-sensitive.
            List<Integer> indexList = new ArrayList<>();
            List<SessionInfo> sessionList = callHistoryRecyclerViewAdapter.getValues();
            for (int i = 0, size = sessionList.size(); i < size; i++) {
                SessionInfo callsHistoryItem = sessionList.get(i);
                if (callsHistoryItem.toString().contains(searchStr) || !callsHistoryItem.getParties().isEmpty() && ((ContactInfo) callsHistoryItem.getParties().get(0)).getNumber().contains(searchStr))
                    indexList.add(i);
            }
            callHistoryRecyclerViewAdapter.updateVisibleRows(indexList);
            dialField.setText(curStr);
        }
    }

    /**
     * Returns the text as it is now; the field is cleared 3 seconds later by onCall, even if the
     * user types more in the meantime.
     */
    public String getCallNumber() {
        String callStr = dialField.getText().toString();

        onCall();

        return callStr;
    }

    public SessionInfo getCallSession() {
        return currentCallHistory;
    }

    private void onCall() {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                clearDialField();
                callHistoryRecyclerViewAdapter.updateVisibleRows(null);
            }
        }, 3000L);
    }

    /**
     * Long press on tv110 or tv119 appends "+" (empty field becomes "+"), and on backspace clears
     * the whole field; the list filter is not updated here.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();

        String curStr = dialField.getText().toString();
        switch (id) {
            case R.id.tv119:
            case R.id.tv110:
                curStr += "+";
                break;
            case R.id.ibBackSpace:
                curStr = "";
                break;
        }

        mListener.onCallsKeyImageVisibility(curStr.length() == 0 ? View.GONE : View.VISIBLE);
        dialField.setText(curStr);
        currentCallHistory = null;
        // Returning true consumes the long press, so the normal click does not also fire.
        return true;
    }

    /**
     * Fills the field with the session's toString and opens the dial panel if it is GONE; setText
     * here does not refilter the list.
     */
    @Override
    public void onCallsHistoryClick(SessionInfo currentCallHistory) {
        this.currentCallHistory = currentCallHistory;
        dialField.setText(currentCallHistory.toString());
        mListener.onCallsKeyImageVisibility(View.VISIBLE);
        if (llDialerView.getVisibility() == View.GONE)
            showDialer();
    }

    /**
     * The paste item is shown only when the clipboard holds usable plain text, as decided by
     * isHasData when the menu is built.
     */
    private void createPopup() {
        PopupMenu menu = new PopupMenu(context, (dialField));
        menu.getMenuInflater().inflate(R.menu.copy_past_menu, menu.getMenu());
        MenuItem pastItem = menu.getMenu().findItem(R.id.action_past);
        pastItem.setVisible(isHasData());
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_copy:
                        setToClip();
                        break;

                    case R.id.action_past:
                        getFromClip();
                        break;

                }
                return true;
            }
        });
        menu.show();
    }

    /**
     * Needs a primary clip, a plain-text MIME type, at least one item and non-empty text in the
     * first item; any missing part gives false.
     */
    private boolean isHasData() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!(clipboard.hasPrimaryClip())) {
            return false;
        } else if (!(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))) {
            return false;
        } else {
            ClipData cd = clipboard.getPrimaryClip();
            if (cd.getItemCount() == 0) return false;
            ClipData.Item item = cd.getItemAt(0);
            if (item.getText() == null || item.getText().length() == 0)
                return false;

            return true;
        }
    }

    /**
     * Reads the first clip item without rechecking, relying on isHasData having passed when the
     * menu was shown; the pasted text does not refilter the list.
     */
    private void getFromClip() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData pastData = clipboard.getPrimaryClip();
        String pasteData = pastData.getItemAt(0).getText().toString();
        currentCallHistory = null;
        if (mListener != null) mListener.onCallsKeyImageVisibility(pasteData.length() == 0 ? View.GONE : View.VISIBLE);
        dialField.setText(pasteData);
    }

    private void setToClip() {
        String text = dialField.getText().toString();
        // An empty field copies nothing, so the clipboard keeps its old content.
        if (text.length() == 0) return;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text Numpadly", dialField.getText().toString());
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Filters the list on text changes like onClick does, but lowercases the keywords first, so a
     * row matches only where it holds the lowercase form.
     */
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            String keyWords = s.toString().toLowerCase();

            if (keyWords.length() == 0) {
                clearDialField();
                callHistoryRecyclerViewAdapter.updateVisibleRows(null);
            } else {
                List<Integer> indexList = new ArrayList<>();
                List<SessionInfo> sessionList = callHistoryRecyclerViewAdapter.getValues();
                for (int i = 0, size = sessionList.size(); i < size; i++) {
                    SessionInfo callsHistoryItem = sessionList.get(i);
                    if (callsHistoryItem.toString().contains(keyWords) || !callsHistoryItem.getParties().isEmpty() && ((ContactInfo) callsHistoryItem.getParties().get(0)).getNumber().contains(keyWords))
                        indexList.add(i);
                }
                callHistoryRecyclerViewAdapter.updateVisibleRows(indexList);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }
    }

    /**
     * Walks the visible rows, pairing layout child index i with adapter position j from the first
     * to the last visible position, and detaches the avatar of each bound row that has an item.
     */
    public void onPauseImageHolder() {
        if (recyclerView == null) return;
        MyLinearLayoutManager llm = ((MyLinearLayoutManager) recyclerView.getLayoutManager());
        for (int i = 0, j = llm.findFirstVisibleItemPosition(); j <= llm.findLastVisibleItemPosition(); i++, j++) {
            View view = llm.getChildAt(i);
            if (view == null) continue;
            RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(view);
            CallHistoryRecyclerViewAdapter.ViewHolder currViewHolder = (CallHistoryRecyclerViewAdapter.ViewHolder) vh;
            if (currViewHolder == null || currViewHolder.mItem == null) continue;
            currViewHolder.ivAvattar.onDetached();
        }
    }

    /**
     * Mirror of onPauseImageHolder: reattaches the avatars of bound visible rows.
     */
    public void onResumeImageHolder() {
        if (recyclerView == null) return;
        MyLinearLayoutManager llm = ((MyLinearLayoutManager) recyclerView.getLayoutManager());
        for (int i = 0, j = llm.findFirstVisibleItemPosition(); j <= llm.findLastVisibleItemPosition(); i++, j++) {
            View view = llm.getChildAt(i);
            if (view == null) continue;
            RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(view);
            CallHistoryRecyclerViewAdapter.ViewHolder currViewHolder = (CallHistoryRecyclerViewAdapter.ViewHolder) vh;
            if (currViewHolder == null || currViewHolder.mItem == null) continue;
            currViewHolder.ivAvattar.onAttached();
        }
    }

    /**
     * Flips the shift state, colours the shift key white when off or with the notify colour when
     * on, and re-cases every TextView label in the letter keyboard.
     */
    private void setTlAbcKeyboard() {
        isShiftOn = !isShiftOn;
        tvShift.setBackgroundColor(!isShiftOn ? ContextCompat.getColor(context, R.color.white) : ContextCompat.getColor(context, R.color.notify_bg));
        ArrayList<View> childs = MobileApplication.getInstance().getAllChildren(tlAbcKeyboard);
        if (childs == null) return;
        for (View child : childs) {
            if (child instanceof TextView) {
                TextView tv = (TextView) child;
                tv.setText(isShiftOn ? tv.getText().toString().toUpperCase() : tv.getText().toString().toLowerCase());
            }
        }
    }

    /**
     * Each letter key appends its label to the field and refilters the list with the same
     * substring rule as onClick.
     */
    private void setABCClickListeners() {

        ArrayList<View> childs = MobileApplication.getInstance().getAllChildren(tlAbcKeyboard);
        if (childs == null) return;
        for (View child : childs) {
            if (child instanceof TextView) {
                child.setOnClickListener(v -> {
                    String curStr = dialField.getText().toString();
                    String inputString = ((TextView) child).getText().toString();

                    // multi-character keys (e.g. shift) toggle the letter case instead of typing
                    if (inputString.length() > 1) {
                        setTlAbcKeyboard();
                        return;
                    }
                    // The field is never empty after this, so the host's call key is always shown.
                    curStr += inputString;
                    mListener.onCallsKeyImageVisibility(curStr.length() == 0 ? View.GONE : View.VISIBLE);

                    List<Integer> indexList = new ArrayList<>();
                    List<SessionInfo> sessionList = callHistoryRecyclerViewAdapter.getValues();
                    for (int i = 0, size = sessionList.size(); i < size; i++) {
                        SessionInfo callsHistoryItem = sessionList.get(i);
                        if (callsHistoryItem.toString().contains(curStr) || !callsHistoryItem.getParties().isEmpty() && ((ContactInfo) callsHistoryItem.getParties().get(0)).getNumber().contains(curStr))
                            indexList.add(i);
                    }
                    callHistoryRecyclerViewAdapter.updateVisibleRows(indexList);
                    dialField.setText(curStr);

                });
            }
        }
    }

    /**
     * The host receives VISIBLE when the dial field has text and GONE when it is empty.
     */
    public interface OnFragmentInteractionListener {
        void onCallsKeyImageVisibility(int visibility);
    }

}
