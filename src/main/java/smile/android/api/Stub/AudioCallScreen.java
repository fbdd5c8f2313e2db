/*
 * Provides a call screen view whose call-line callbacks and view getters do nothing, return zero
 * or return null. Only the chat-opened and outgoing-call flags keep state, set and read through
 * their accessors.
 */
package smile.android.api.Stub;

import android.view.View;
import android.widget.LinearLayout;

import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.client.ClientApplication;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;

public class AudioCallScreen extends LinearLayout implements AudioLineListener {

    /**
     * Package-private, unlike isOutgoingCall, so classes in this package can read or set it
     * directly.
     */
    boolean isChatOpened = false;
    private boolean isOutgoingCall = false;

    public AudioCallScreen()
    {
        // Uses the application singleton as its Context, so no constructor argument is needed.
        super(ClientApplication.getClassSingleton());
    }

    public void setChatOpened(boolean chatOpened) {
        isChatOpened = chatOpened;
    }

    public boolean isChatOpened() {
        return isChatOpened;
    }

    public void setOutgoingCall(boolean outgoingCall) {
        isOutgoingCall = outgoingCall;
    }

    public boolean isOutgoingCall() {
        return isOutgoingCall;
    }

    public void restoreAvatar(){

    }
    public void setBackarrowAvatar(){
    }

    @Override
    public void setSpeakerphoneOn(boolean on) {
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
    }

    /**
     * Reports zero lines regardless of any call state.
     */
    public int getLinesCount(){
        return 0;
    }

    public void callVideoActivity(ContactInfo info){

    }

    /**
     * Callers of these getters receive null and must check before using the result.
     */
    public View getTime(){
        return null;
    }

    public View getName(){
        return null;
    }

    public View getAvattarView(){
        return  null;
    }

    public void clickOnAvattar(){
    }

    public void gotIncomingCall(LineInfo info){
    };
    public void gotConference(LineInfo info){

    };
    public void setHoldLine(LineInfo active){
    };
    public void gotOutgoingCall(LineInfo line){
    }
    public void setIncomingCall(LineInfo li){
    }
    public void setIncomingVideoCall(LineInfo li){
    }
    public void gotConnected(LineInfo li){
    }
    public void gotDisconnected(LineInfo li){
    }



    public void endCallScreen(LineInfo li){
    }
}
