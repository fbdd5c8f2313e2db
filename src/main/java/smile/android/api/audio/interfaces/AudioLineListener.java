/*
 * Callback pair for changing the microphone mute state and the speakerphone state.
 */
package smile.android.api.audio.interfaces;

public interface AudioLineListener {

    void setMicrophoneMute(boolean isMute);

    void setSpeakerphoneOn(boolean isOn);
}
