/*
 * EditText that lets the platform build its input connection, then masks imeOptions so only bit 4
 * can remain before the keyboard reads them. For example, 0x10000004 becomes 4, and a value
 * without bit 4 becomes 0.
 */
package smile.m1project.sessions.chat.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class ActionEditText extends EditText {

    public ActionEditText(Context context) {
        super(context);
    }

    public ActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        outAttrs.imeOptions &= 4; // clears every IME option bit except 4
        return conn;
    }

}
