/*
 * Checks under Robolectric that ActionEditText drops IME_FLAG_NO_ENTER_ACTION from the options it
 * hands the keyboard in onCreateInputConnection, so the enter key carries the send action instead
 * of being left without it.
 */
package smile.m1project.sessions.chat.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.inputmethod.EditorInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActionEditTextTest {

    @Test
    public void keyboardKeepsOnlyTheSendAction() {
        ActionEditText text = new ActionEditText(RuntimeEnvironment.getApplication());
        text.setImeOptions(EditorInfo.IME_ACTION_SEND | EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        EditorInfo info = new EditorInfo();
        text.onCreateInputConnection(info);
        // Equality with the bare send action shows that no other flag is left in imeOptions.
        assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions);
    }
}
