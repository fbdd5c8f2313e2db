/*
 * Provides a self-contained phone keypad view with an editable number field. The layout is
 * inflated into this LinearLayout, and twelve key containers are mapped by view id to the strings
 * they enter. A key tap inserts that string at the cursor, and a long press on 0 puts "+" at the
 * front. The delete icon removes one character before the cursor, or clears the field on a long
 * press. A long press on the field opens a copy/paste menu backed by the system clipboard. The
 * field keeps its cursor and selection, but the soft keyboard is not shown on focus, so the keys
 * here are the input.
 */
package smile.android.api.audio.call.keyboard;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import smile.android.api.R;

public class CallKeyboard extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Maps a key's view id to the text it inserts; onClick looks the id up here.
     */
    SparseArray<String> keyValues = new SparseArray<>();
    InputConnection inputConnection;
    private LinearLayout mButton1;
    private LinearLayout mButton2;
    private LinearLayout mButton3;
    private LinearLayout mButton4;
    private LinearLayout mButton5;
    private LinearLayout mButton6;
    private LinearLayout mButton7;
    private LinearLayout mButton8;
    private LinearLayout mButton9;
    private LinearLayout mButton0;
    private LinearLayout mButtonStar;
    private LinearLayout mButtonHash;
    private EditText etDialField;
    private Context context;

    public CallKeyboard(Context context) {
        // Chains to the three-argument constructor with defStyleAttr 0, which already inflates and
        // wires the keys.
        this(context, null, 0);
        this.context = context;
    }

    public CallKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public CallKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        this.context = context;
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {

        // attachToRoot is true, so the keys become children of this view and the findViewById
        // calls below search them.
        LayoutInflater.from(context).inflate(R.layout.numpad_keyboard_call, this, true);

        mButton1 = findViewById(R.id.tv1);
        mButton2 = findViewById(R.id.tv2);
        mButton3 = findViewById(R.id.tv3);
        mButton4 = findViewById(R.id.tv4);
        mButton5 = findViewById(R.id.tv5);
        mButton6 = findViewById(R.id.tv6);
        mButton7 = findViewById(R.id.tv7);
        mButton8 = findViewById(R.id.tv8);
        mButton9 = findViewById(R.id.tv9);
        // The ids do not follow the digits: tv110 is the 0 key, tv10 is star and tv111 is hash.
        // keyValues below uses the same mapping.
        mButton0 = findViewById(R.id.tv110);

        mButtonStar = findViewById(R.id.tv10);
        mButtonHash = findViewById(R.id.tv111);
        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);
        mButton0.setOnClickListener(this);
        mButtonStar.setOnClickListener(this);
        mButtonHash.setOnClickListener(this);
        // Only the 0 key has a long-press action, which adds the "+" prefix.
        mButton0.setOnLongClickListener(this);
        // map each button to the text it enters

        keyValues.put(R.id.tv1, "1");
        keyValues.put(R.id.tv2, "2");
        keyValues.put(R.id.tv3, "3");
        keyValues.put(R.id.tv4, "4");
        keyValues.put(R.id.tv5, "5");
        keyValues.put(R.id.tv6, "6");
        keyValues.put(R.id.tv7, "7");
        keyValues.put(R.id.tv8, "8");
        keyValues.put(R.id.tv9, "9");
        keyValues.put(R.id.tv110, "0");
        keyValues.put(R.id.tv10, "*");
        keyValues.put(R.id.tv111, "#");

        etDialField = findViewById(R.id.tvDialField);

        etDialField.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createPopup();
                return true;
            }
        });

        // Raw text input with selectable text keeps a visible cursor and selection.
        // setShowSoftInputOnFocus exists only from API 21, which is why the version check guards
        // it.
        etDialField.setOnKeyListener(null);
        etDialField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etDialField.setTextIsSelectable(true);
        if (Build.VERSION.SDK_INT >= 21)
            etDialField.setShowSoftInputOnFocus(false);


        // handle the del button
        ImageView deleteButton = findViewById(R.id.ivBackArrow);
        deleteButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                etDialField.setText("");
                return true;
            }
        });
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // get the end position of the text selection
                int startSelection = etDialField.getSelectionEnd();

                // delete the character before the cursor
                if (startSelection > 0) {
                    // Example: with "1234" and the cursor at 4, delete(3,4) leaves "123" and the
                    // cursor moves to 3. It uses the selection end, so with "23" selected (1 to 3)
                    // only the '3' is removed, giving "124".
                    etDialField.setText(etDialField.getText().delete(startSelection - 1, startSelection));

                    // move the cursor back to where the deleted character was
                    etDialField.setSelection(startSelection - 1);
                }


            }
        });
    }

    /**
     * Inserts at the selection start and does not replace a selected range. Example: "123" with
     * the cursor at 2, then tapping 5, gives "1253".
     */
    @Override
    public void onClick(View view) {

        // get the corresponding text value

        String value = keyValues.get(view.getId());

        if (etDialField.getText() == null)
            etDialField.setText(value);
        else
            etDialField.getText().insert(etDialField.getSelectionStart(), value);

    }

    /**
     * Gives callers the dial field, so they can read or set the number.
     */
    public EditText getEditText() {
        return etDialField;
    }

    /**
     * Always inserts "+" at index 0, whatever the cursor position. Returning true consumes the
     * long press, so the 0 key's click does not also insert "0".
     */
    @Override
    public boolean onLongClick(View view) {
        if (etDialField.getText() == null)
            etDialField.setText("+");
        else
            etDialField.getText().insert(0, "+");

        return true;
    }


    /**
     * Replaces the whole field with the first clipboard item's text. It is reached only through
     * the paste menu item, which isHasData shows only when such text exists.
     */
    private void getFromClip() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = clipboard.getPrimaryClip();
        ClipData.Item item = data.getItemAt(0);
        String content = item.getText().toString();
        etDialField.setText(content);
    }

    private void setToClip() {
        String copy = etDialField.getText().toString();

        // An empty field leaves the clipboard as it was.
        if (copy.length() == 0)
            return;

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text Sampleco", etDialField.getText().toString());
        clipboard.setPrimaryClip(clip);
    }

    /**
     * The popup is anchored to the dial field. Paste is hidden unless the clipboard holds
     * non-empty plain text, while copy always stays visible.
     */
    private void createPopup() {
        PopupMenu popup = new PopupMenu(context, etDialField);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.copy_past_menu, popup.getMenu());
        popup.getMenu().findItem(R.id.action_past).setVisible(isHasData());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.action_past) {
                    getFromClip();
                } else if (item.getItemId() == R.id.action_copy) {
                    setToClip();
                }

                return true;
            }
        });
        popup.show();
    }


    /**
     * Returns true only when there is a primary clip of plain-text type whose first item has text
     * of length at least 1. Empty clips or empty text give false.
     */
    private boolean isHasData() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // only plain text on the clipboard can be pasted
        if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData clip = clipboard.getPrimaryClip();

            if (clip.getItemCount() == 0)
                return false;

            // Gets the first item from the clipboard data
            ClipData.Item item = clip.getItemAt(0);

            if (item.getText() != null && item.getText().length() != 0)
                return true;
        }

        return false;
    }

}
