/*
 * Holds the call direction codes and the action names that call handling exchanges. Each action
 * name is the app's package name plus a fixed suffix. Every string value is computed when the
 * class is first loaded, from the context ClientApplication stores in onCreate. Nothing may touch
 * this class before onCreate has run, or getPackageName is called with no context and class
 * initialization fails.
 */
package smile.android.api.client;

public class CallConstants {

  public static final int INCOMING_CALL = 0;
  public static final int OUTGOING_CALL = 1;

  /**
   * Event names for call state changes. With a package name p, this one reads p.gotIncomingCall,
   * so apps built under different package names use different names.
   */
  public static final String GOT_INCOMING_CALL = ClientApplication.getMyApplicationContext().getPackageName()+".gotIncomingCall";
  public static final String GOT_OUTGOING_CALL = ClientApplication.getMyApplicationContext().getPackageName()+".gotOutgoingCall";
  public static final String GOT_CONNECT_CALL = ClientApplication.getMyApplicationContext().getPackageName()+".gotConnectCall";
  public static final String GOT_DISCONNECT_CALL = ClientApplication.getMyApplicationContext().getPackageName()+".gotDisconnectCall";
  public static final String GOT_MUTING_CALL = ClientApplication.getMyApplicationContext().getPackageName()+".gotMutingCall";
  public static final String GOT_SPEAKER_CALL = ClientApplication.getMyApplicationContext().getPackageName()+".gotSpeakerCall";
  public static final String GOT_SHOW_END_CALL = ClientApplication.getMyApplicationContext().getPackageName()+".gotShowEndCall";
  public static final String GOT_HIDE_SCREEN = ClientApplication.getMyApplicationContext().getPackageName()+".gotHideCallScreen";
  public static final String GOT_SHOW_SCREEN = ClientApplication.getMyApplicationContext().getPackageName()+".gotShowCallScreen";
  public static final String GOT_FINISH_SCREEN = ClientApplication.getMyApplicationContext().getPackageName()+".gotFinishScreen";
  public static final String GOT_VIDEO_CALL = ClientApplication.getMyApplicationContext().getPackageName()+".gotVideoCall";
  public static final String GOT_ON_HOLD = ClientApplication.getMyApplicationContext().getPackageName()+".gotOnHold";
  public static final String GOT_ON_CONFERENCE = ClientApplication.getMyApplicationContext().getPackageName()+".gotConference";
  public static final String GOT_CREATE_SESSION = ClientApplication.getMyApplicationContext().getPackageName()+".gotCreateSession";

  //EVENT MANAGER CALL
  public static final String ACTION_CALL_HANG_UP = ClientApplication.getMyApplicationContext().getPackageName() + ".callHang_up";
  /**
   * Action names for user requests on a call, built the same way as the event names above.
   */
  public static final String ACTION_CALL_REJECT = ClientApplication.getMyApplicationContext().getPackageName() + ".callReject";
  public static final String ACTION_SWITCH_MODE = ClientApplication.getMyApplicationContext().getPackageName() + ".setSwitchViewMode";
  public static final String ACTION_MICROPHONE_SET = ClientApplication.getMyApplicationContext().getPackageName() + ".setMicrophoneMute";
  public static final String ACTION_SPEAKER_SET = ClientApplication.getMyApplicationContext().getPackageName() + ".setSwitchNotConnectedSpeakerMode";
  /**
   * Unlike its neighbours, this is a plain int constant rather than a package-prefixed string.
   */
  public static final int ACTION_MUTE_SET = 520;
  public static final String ACTION_SPEAKER_NOT_CONNECTED_SET = ClientApplication.getMyApplicationContext().getPackageName() + ".setSwitchSpeakerMode";
  public static final String ACTION_SWITCH_FROM_HOLD_SET = ClientApplication.getMyApplicationContext().getPackageName() + ".setSwitchFromHold";
  public static final String ACTION_CONFERENCE_SET = ClientApplication.getMyApplicationContext().getPackageName() + ".setConference";
  /**
   * These two are not final, so other code can replace them at run time, and every reader then
   * sees the last value set.
   */
  public static String ACTION_CALL_ANSWER = ClientApplication.getMyApplicationContext().getPackageName() + ".CallAnswer";
  public static String ACTION_CALL_DROP = ClientApplication.getMyApplicationContext().getPackageName() + ".CallDrop";

}
