/*
 * No-op base of AudioCallInterface on a LinearLayout: every callback has an empty body, so a
 * subclass overrides only what it needs, as CallLayoutAlert does.
 */
package smile.android.api.audio.call.layouts;

import android.content.Context;
import android.widget.LinearLayout;

import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class CallLayoutBase extends LinearLayout implements AudioCallInterface {
    public CallLayoutBase(Context context) {
        super(context);
    }

    @Override
    public void hasCall(LineInfo lineInfo) {

    }

    @Override
    public void connectCall(LineInfo lineInfo) {

    }

    @Override
    public void disconnectCall(LineInfo lineInfo) {

    }

    /**
     * CallLayoutAlert does not override this, so hold events do nothing there.
     */
    @Override
    public void callOnHold(LineInfo lineInfo) {

    }

    @Override
    public void showCallWindow() {

    }

    @Override
    public void hideCallWindow() {

    }

    @Override
    public void createSession(ContactInfo contactInfo) {

    }

    @Override
    public void showVideoCallWindow() {

    }
}
