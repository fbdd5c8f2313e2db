/*
 * Builds a dialing keypad for a call already in progress and returns it as a separate view rather
 * than adding it to this layout. create() inflates the numpad layout and stores the
 * ActiveLineBase. It fills each key image with an SVG bitmap from the shared image cache and
 * routes taps on the keys, the close area and the hang-up button to onClick. onClick turns a key
 * into a DTMF character, appends it to the dial field and sends it through the client connector.
 * Close and hang-up hand control back to ActiveLineBase.hideNumpad, and hang-up first drops the
 * active line. create() must run before any tap, because onClick relies on activeLineBase and
 * dialField, which only create() sets.
 */
package smile.android.api.audio.call.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.ActiveLineBase;
import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.LineActions;
import smile.cti.client.LineInfo;

public class KeypadFragment extends LinearLayout implements View.OnClickListener {

    private TextView dialField;
    private View mView;
    private ActiveLineBase activeLineBase;

    public KeypadFragment(Context context) {
        super(context);
    }

    public KeypadFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeypadFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public KeypadFragment(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Keeps the owner so that onClick can later hide the numpad, then inflates and decorates the
     * keypad. It returns the inflated view for the caller to place; this LinearLayout itself stays
     * empty.
     */
    public View create(ActiveLineBase activeLineBase) {
        this.activeLineBase = activeLineBase;

        LayoutInflater mInflater = ClientSingleton.getClassSingleton().getContext().getLayoutInflater();

        // With a null root and attachToRoot false, the inflated tree is returned detached and gets
        // no layout params from a parent; the caller must add it to a container.
        mView = mInflater.inflate(R.layout.add_call_numpad_view, null, false);

        Bitmap bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_num_back_arrow, false);
        ((ImageView) mView.findViewById(R.id.ivCloseNumpad)).setImageBitmap(bit);

        // Listeners are wired before dialField is assigned a few lines below, so onClick checks
        // dialField for null before appending.
        setOnClickListeners(mView);

        dialField = (TextView) mView.findViewById(R.id.tvDialField);
        // A scrolling movement method lets a long digit string scroll inside the single text view
        // instead of being cut off.
        dialField.setMovementMethod(new ScrollingMovementMethod());
        // Every call to create starts with an empty dial field, because each call inflates a fresh
        // view.
        dialField.setText("");

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.call_pbx_hang_up, false);
        ((ImageView) mView.findViewById(R.id.ivNumpadReject)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_0, false);
        ((ImageView) mView.findViewById(R.id.iv0)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_1, false);
        ((ImageView) mView.findViewById(R.id.iv1)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_2, false);
        ((ImageView) mView.findViewById(R.id.iv2)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_3, false);
        ((ImageView) mView.findViewById(R.id.iv3)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_4, false);
        ((ImageView) mView.findViewById(R.id.iv4)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_5, false);
        ((ImageView) mView.findViewById(R.id.iv5)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_6, false);
        ((ImageView) mView.findViewById(R.id.iv6)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_7, false);
        ((ImageView) mView.findViewById(R.id.iv7)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_8, false);
        ((ImageView) mView.findViewById(R.id.iv8)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_9, false);
        ((ImageView) mView.findViewById(R.id.iv9)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_01, false);
        ((ImageView) mView.findViewById(R.id.iv01)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_02, false);
        ((ImageView) mView.findViewById(R.id.iv02)).setImageBitmap(bit);

        bit = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_num_backspace, false);
        ((ImageView) mView.findViewById(R.id.ivNumpadBackSpace)).setImageBitmap(bit);

        return mView;
    }

    @Override
    public void onClick(View v) {
        ClientSingleton.toLog(toString(), "dialField=" + dialField + " v=" + v);

        // DTMF character of the pressed key, 0 if no digit key was pressed
        int digit = 0;

        // Each digit key maps to its own character, and iv01 and iv02 give '*' and '#'. The close
        // and hang-up branches leave digit at 0, so the append-and-send block below is skipped for
        // them.
        if (v.getId() == R.id.iv1) {
            digit = '1';
        } else if (v.getId() == R.id.iv2) {
            digit = '2';
        } else if (v.getId() == R.id.iv3) {
            digit = '3';
        } else if (v.getId() == R.id.iv4) {
            digit = '4';
        } else if (v.getId() == R.id.iv5) {
            digit = '5';
        } else if (v.getId() == R.id.iv6) {
            digit = '6';
        } else if (v.getId() == R.id.iv7) {
            digit = '7';
        } else if (v.getId() == R.id.iv8) {
            digit = '8';
        } else if (v.getId() == R.id.iv9) {
            digit = '9';
        } else if (v.getId() == R.id.iv01) {
            digit = '*';
        } else if (v.getId() == R.id.iv0) {
            digit = '0';
        } else if (v.getId() == R.id.iv02) {
            digit = '#';
        } else if (v.getId() == R.id.llCloseNumpad) {
            activeLineBase.hideNumpad();
        } else if (v.getId() == R.id.ivNumpadReject) {
            // Hang-up works on whatever line LineActions reports as active, not on a line held by
            // this view. It asks the connector to drop the call, updates LineActions through
            // disconnectLine, and then closes the keypad.
            LineInfo line = LineActions.getActiveLine();
            ClientSingleton.getClientConnector().dropCall(line);
            LineActions.disconnectLine(line);
            activeLineBase.hideNumpad();
        }

        // The field is updated before sending. If sendDigit throws, the failure is logged and the
        // earlier text is shown again.
        if (dialField != null && digit != 0) {
            // Example: the field shows "12" and the 3 key is pressed, so "123" is shown and
            // sendDigit('3') is called. If that throws, the field goes back to "12".
            String origText = dialField.getText().toString();
            String newText = origText + (char) digit;
            dialField.setText(newText);

            try {
                ClientSingleton.getClientConnector().sendDigit((char) digit);
            } catch (Exception e) {
                dialField.setText(origText);
                ClientSingleton.toLog(toString(), "sendDigit failed: " + e);
            }

        }

    }

    /**
     * Registers this view for fourteen ids: the twelve dial keys, the close area and the hang-up
     * button. Every id must exist in the inflated layout, or findViewById returns null and the
     * call fails.
     */
    private void setOnClickListeners(View v) {
        v.findViewById(R.id.iv1).setOnClickListener(this);
        v.findViewById(R.id.iv2).setOnClickListener(this);
        v.findViewById(R.id.iv3).setOnClickListener(this);
        v.findViewById(R.id.iv4).setOnClickListener(this);
        v.findViewById(R.id.iv5).setOnClickListener(this);
        v.findViewById(R.id.iv6).setOnClickListener(this);
        v.findViewById(R.id.iv7).setOnClickListener(this);
        v.findViewById(R.id.iv8).setOnClickListener(this);
        v.findViewById(R.id.iv9).setOnClickListener(this);
        v.findViewById(R.id.iv0).setOnClickListener(this);
        v.findViewById(R.id.iv01).setOnClickListener(this);
        v.findViewById(R.id.iv02).setOnClickListener(this);
        v.findViewById(R.id.llCloseNumpad).setOnClickListener(this);
        v.findViewById(R.id.ivNumpadReject).setOnClickListener(this);

    }
}
