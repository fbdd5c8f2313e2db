/*
 * Runs the in-call video screen inside a view it is handed. The constructor registers the screen
 * as an audio listener, picks a fallback decode size from the core count and starts a one-second
 * duration ticker. It then loads the remote video player and the local camera preview into their
 * containers, and schedules the title and line bars to hide. Button clicks go through onClick to
 * drop the call, toggle or switch the camera, open a chat session or flip mute. closeLayout
 * unregisters the listener and calls closeViewers, which releases the player and camera and stops
 * the ticker.
 */
package smile.android.api.audio.call.video;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lti.civil.CaptureException;
import com.lti.civil.VideoFormat;

import java.util.Timer;
import java.util.TimerTask;

import smile.android.api.R;
import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.LineActions;
import smile.android.api.util.images.ImageCache;
import smile.android.api.video.AVCaptureStream;
import smile.android.api.video.AVCaptureSystem;
import smile.android.api.video.CameraSurfaceTextureView;
import smile.android.api.video.VideoPlayer;
import smile.android.api.video.VideoPlayerView;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.util.Utils;

public class VideoCallScreen implements View.OnClickListener, AudioLineListener {
		private static final String TAG = "VideoCallActivity";
		public static final String EXT_EXT = "ext_ext";
		public static final String EXT_NAME = "ext_name";
		public static final String LINE_ID = "line_id";
		public static final int TYPE_SIP_LINE = 0;
		public static final int TYPE_CHANNEL_LINE = 1;

		private static final int NUM_CAMERA_PREVIEW_BUFFERS = 2;
		private View mView;
		private Context context;
		private LineInfo currentLineInfo;
		private ContactInfo contactInfo;
		/**
		 * Starts true and is flipped by the video button; startCamera and stopCamera do not change
		 * it.
		 */
		private boolean isCameraOn = true;
		private int PREVIEW_WIDTH = 144;
		private int PREVIEW_HEIGHT = 176;
		/**
		 * These are public and static, so the constructor's core-count choice overwrites them for
		 * every instance and every other reader.
		 */
		public static String DEC_CODEC_FORMAT = "NV21";
		public static int DEC_WIDTH = 640;
		public static int DEC_HEIGHT = 480;
		public static int FRAMERATES = 30;

		private boolean isVideoStarted = false;
		private Handler mHandler = new Handler();
		/**
		 * Elapsed-realtime milliseconds at which the call was counted as connected; 0 makes the
		 * ticker skip redrawing the duration text.
		 */
		private long startConnect = 0;
		/**
		 * The single message code used by the duration ticker, so removeMessages on it cancels
		 * every pending tick.
		 */
		private int UPDATE_RECORD_TIME = 2;
		private String secondsString, minutesString, text;
		private Handler timeHandler;
		private TextView tvConnectedTime;
		private String lineId;
		private RelativeLayout videoLayout;

		private AVCaptureStream captureStream;
		private VideoPlayer videoPlayer;
		private CameraSurfaceTextureView cameraView;

		/**
		 * @param view
		 *            - current view that represent a call screen
		 * @param contactInfo
		 *            - extension that contains an object ContactInfo from ClientAgent
		 * @param isVideoStarted
		 *            - if videoCall was started from contact list
		 * @param currentLineInfo
		 *            - contains an object LineInfo from ClientAgent
		 */
		public VideoCallScreen(View view, ContactInfo contactInfo, boolean isVideoStarted,                               LineInfo currentLineInfo) {
				super();
				this.contactInfo = contactInfo;

				this.context = ClientSingleton.getClassSingleton().getApplicationContext();

				this.currentLineInfo = currentLineInfo;
				this.isVideoStarted = isVideoStarted;
				this.mView = view;
				// Kept as a field because the ticker writes the duration into it once per second.
				tvConnectedTime = (TextView) mView.findViewById(R.id.tvVideoCallDuration);
				videoLayout = (RelativeLayout) mView.findViewById(R.id.llVideoLayout);

				// Registers for mute callbacks; closeLayout removes it again, and skipping that
				// would leave this screen registered.
				ClientSingleton.getClassSingleton().addAudioListener(this);

				((RelativeLayout) mView.findViewById(R.id.llVideoLayout))                        .setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
								// Any touch on the video area shows the line and title bars again,
								// then hides them 6 s later; each touch posts its own delayed
								// hide.
								mView.findViewById(R.id.llSipLine).setVisibility(View.VISIBLE);
								mView.findViewById(R.id.llSipLine).invalidate();
								mView.findViewById(R.id.llTitle).setVisibility(View.VISIBLE);
								mView.findViewById(R.id.llTitle).invalidate();

								new Handler().postDelayed(new Runnable() {

										@Override
										public void run() {
												hideButtons();
										}
								}, 6000);
								return true;
						}
				});

				// Two or fewer cores give 320x240, more give 640x480; loadVideoView uses these
				// only when the stream cannot report its own format.
				int countCores = Runtime.getRuntime().availableProcessors();
				if (countCores <= 2) {
						DEC_WIDTH = 320;
						DEC_HEIGHT = 240;
				} else {
						DEC_WIDTH = 640;
						DEC_HEIGHT = 480;
				}
				((TextView) mView.findViewById(R.id.tvVideoCallTitle)).setText(contactInfo.getName());
				((TextView) mView.findViewById(R.id.tvVideoCallDuration)).setText("00:00");
				// timer() has to run first because it creates timeHandler, which the next lines
				// use.
				timer();
				startConnect = SystemClock.elapsedRealtime();
				tvConnectedTime.setVisibility(View.VISIBLE);
				// Clearing pending ticks before sending one keeps a single chain of
				// once-per-second updates running.
				timeHandler.removeMessages(UPDATE_RECORD_TIME);
				timeHandler.sendEmptyMessage(UPDATE_RECORD_TIME);
				// A failure here is only logged, so the screen still shows the title and running
				// duration without video.
				try {
						loadVideoView();
				} catch (Exception e) {
						ClientApplication.errorToLog(e);
				}
				// Hides the bars 4 s after opening, through the shared timer.
				Utils.getTimer().schedule(new hideButtons(), 4000);
		}

		public void setLayoutsVisible() {
				mView.findViewById(R.id.llBottom).invalidate();
				mView.findViewById(R.id.llBottom).setVisibility(View.VISIBLE);
				mView.findViewById(R.id.llTitle).invalidate();
				mView.findViewById(R.id.llTitle).setVisibility(View.VISIBLE);
		}

		/**
		 * Gets the capture stream and falls back to the static decode format if it throws. It
		 * registers the new player as the connector's display channel, swaps the player's view
		 * into flVideoLayout and the camera preview into flCameraLayout, then wires the buttons
		 * and turns the speakerphone on.
		 */
		private void loadVideoView() throws Exception {
				captureStream = AVCaptureSystem.getCaptureStream();
				VideoFormat vformat = null;

				try {
						vformat = captureStream.getVideoFormat();
				} catch (CaptureException e) {
						vformat = new VideoFormat(DEC_CODEC_FORMAT, DEC_WIDTH, DEC_HEIGHT, FRAMERATES);
						ClientApplication.errorToLog(e);
				}
				videoPlayer = new VideoPlayer(vformat);

				ClientSingleton.getClassSingleton().getClientConnector().setDisplayChannel(videoPlayer);

				VideoPlayerView view = videoPlayer.getVideoTexture();
				// The preview is set as a media overlay and the remote video is not, so the
				// preview surface is drawn above the remote picture.
				view.setZOrderMediaOverlay(false);
				RelativeLayout rlVideoLayout = ((RelativeLayout) mView.findViewById(R.id.flVideoLayout));
				rlVideoLayout.removeAllViews();
				rlVideoLayout.addView(view);
				// if only 1 camera - open it, otherwise open front camera
				AVCaptureStream.CURRENT_CAMERA = (AVCaptureStream.CAMERA_COUNT == 1) ? 0 : 1;

				cameraView = captureStream.initCameraView();
				// Tapping the local preview switches between cameras, the same as the rotate
				// button.
				cameraView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
								captureStream.rotateCameras();
						}
				});
				LinearLayout previewBlock = (LinearLayout) mView.findViewById(R.id.flCameraLayout);
				cameraView.setZOrderMediaOverlay(true);
				final int margin = R.dimen.chat_image_margin;

				ClientSingleton.getClassSingleton().getResources()                                .getDimensionPixelSize(R.dimen.video_prev_width);
				ClientSingleton.getClassSingleton().getResources()                                .getDimensionPixelSize(R.dimen.video_prev_height);
				previewBlock.removeAllViews();
				previewBlock.addView(cameraView);
				Log.e(toString(), "SURFACES INITIATED cameraView=" + cameraView.getWidth() + "x" + cameraView.getHeight() + "  previewBlock=" + previewBlock.getWidth() + "x" + previewBlock.getHeight());

				// Passing the camera count lets the rotate control be hidden on single-camera
				// devices.
				initSvnBitmap(captureStream.getCamerasCount());
				ImageButton ivReject = (ImageButton) mView.findViewById(R.id.ibVideoCallReject);
				ivReject.setOnClickListener(this);
				ivReject.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()                                .getSvgBitmap(R.raw.vid_reject, false));
				ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);
		}

		/**
		 * Returns early when loadVideoView never finished or closeViewers has already cleared the
		 * player and preview. Portrait gives the preview the width-by-height dimension pair; any
		 * other orientation swaps them, so a w-by-h pair becomes h-by-w.
		 */
		public void screenOrientationChanged(int orientation) {
				if (videoPlayer == null || cameraView == null) {
						return;
				}
				captureStream.rotateDisplay();
				videoPlayer.rotateDisplay(orientation);
				if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						int width = ClientSingleton.getClassSingleton().getResources()                                        .getDimensionPixelSize(R.dimen.video_prev_width);
						int height = ClientSingleton.getClassSingleton().getResources()                                        .getDimensionPixelSize(R.dimen.video_prev_height);
						ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
						layoutParams.width = width;
						layoutParams.height = height;
						cameraView.setLayoutParams(layoutParams);
				} else {
						int width = ClientSingleton.getClassSingleton().getResources()                                        .getDimensionPixelSize(R.dimen.video_prev_width);
						int height = ClientSingleton.getClassSingleton().getResources()                                        .getDimensionPixelSize(R.dimen.video_prev_height);
						ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();
						layoutParams.width = height;
						layoutParams.height = width;
						cameraView.setLayoutParams(layoutParams);
				}

		}

		/**
		 * Closes current layout
		 */
		public void closeLayout() {
				// Capture on the phone's video device stops before the call is dropped and the
				// listener removed; closeViewers then releases the local objects.
				ClientSingleton.getClientConnector().getPhoneDevice().getVideoDevice()                        .setCapturing(false);
				LineActions.dropVideoCall();
				ClientSingleton.getClassSingleton().removeAudioListener(this);
				closeViewers();
		}

		/**
		 * Stops the video player, closes the camera and stops the call timer
		 */
		public void closeViewers() {
				// captureStream is closed without a null check, so it expects loadVideoView to
				// have set it first.
				if (videoPlayer != null) {
						videoPlayer.stopImagePainter();
						videoPlayer = null;
				}
				captureStream.closeCamera();
				if (cameraView != null) {
						cameraView.release();
						cameraView = null;
				}
				// Zeroing startConnect makes any tick that still arrives leave the text unchanged,
				// and removing pending messages ends the chain because only handleMessage
				// reschedules it.
				startConnect = 0;
				if (timeHandler != null) {
						timeHandler.removeMessages(UPDATE_RECORD_TIME);
				}
		}

		private void toLog(String msg) {
				ClientSingleton.getClassSingleton().toLog(TAG, msg);
		}

		/**
		 * Updates the mute button icon
		 */
		@Override
		public void setMicrophoneMute(final boolean ison) {
				// The callback may come from a non-UI thread, so the icon change is posted to the
				// main looper; the null check covers layouts without a mute button.
				Handler h = new Handler(ClientSingleton.getApplicationContext().getMainLooper());
				h.post(new Runnable() {

						@Override
						public void run() {
								ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
								ImageButton imageButton = (ImageButton) mView.findViewById(R.id.ibVideoCallMute);
								if (imageButton != null) {
										imageButton.setImageBitmap(imageCache.getSvgBitmap(ison ? R.raw.vid_mute_on                                                : R.raw.vid_mute_off, false));
								}
						}
				});
		}

		@Override
		public void setSpeakerphoneOn(boolean isOn) {
		}

		/**
		 * Sets icons from the image cache and attaches this screen as click listener. Chat and
		 * back buttons are null-checked because a layout may omit them. Video, mute and rotate are
		 * used without a check, so they must exist.
		 */
		private void initSvnBitmap(int camerasCount) {
				ImageButton ibVideo = (ImageButton) mView.findViewById(R.id.ibVideoCallVideo);
				ibVideo.setOnClickListener(this);
				ibVideo.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()                        .getSvgBitmap(R.raw.call_vid_off, false));

				ImageButton ibMute = (ImageButton) mView.findViewById(R.id.ibVideoCallMute);
				ibMute.setOnClickListener(this);
				ibMute.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()                        .getSvgBitmap(R.raw.vid_mute_off, false));

				ImageButton ibChat = (ImageButton) mView.findViewById(R.id.ibVideoCallChat);
				if (ibChat != null) {
						ibChat.setOnClickListener(this);
						ibChat.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()                                .getSvgBitmap(R.raw.vid_chat, false));
				}

				ImageView ivRotate = (ImageView) mView.findViewById(R.id.ivVideoCallRotate);
				// With one camera the rotate control stays invisible and gets no listener.
				if (camerasCount == 1) { // video device has only 1 camera
						ivRotate.setVisibility(View.INVISIBLE);
				} else {
						ivRotate.setOnClickListener(this);
						ivRotate.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()                                .getSvgBitmap(R.raw.vid_rotate, false));
				}
				ImageButton ivBack = (ImageButton) mView.findViewById(R.id.ivBackArrow);
				if (ivBack != null) {
						ivBack.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache()                                .getSvgBitmap(R.raw.nav_back_arrow, false));
						ivBack.setOnClickListener(this);
				}
		}

		@Override
		public void onClick(View v) {
				Log.e(toString(), "click v=" + v + " currentLineInfo=" + currentLineInfo);
				int id = v.getId();
				// The disconnect broadcast here carries no line hash, unlike
				// VideoCall.removeVideoCallLayout; the call is then dropped on the connector for
				// the current line.
				if (id == R.id.ibVideoCallReject) {
						Intent intent = new Intent(Constants.VIDEOCALL_DISCONNECT);
						context.sendBroadcast(intent);
						ClientSingleton.getClientConnector()                                        .dropCall(currentLineInfo);
						Log.e(toString(), "call dropped");
				} else if (id == R.id.ibVideoCallVideo) {
						isCameraOn = !isCameraOn;
						ImageButton videoCallButton = (ImageButton) mView.findViewById(R.id.ibVideoCallVideo);
						if (videoCallButton != null) {
								// The grey background marks the camera as off.
								int backgroundResId = (!isCameraOn) ? R.drawable.dark_grey_button_background : R.drawable.dark_button_background;
								// setBackground exists only from API 16, so older versions use
								// setBackgroundDrawable.
								if (Build.VERSION.SDK_INT > 15) {

										videoCallButton.setBackground(ClientSingleton                                                        .getApplicationContext().getResources()                                                        .getDrawable(backgroundResId));
								} else {
										videoCallButton.setBackgroundDrawable(ClientSingleton                                                        .getApplicationContext().getResources()                                                        .getDrawable(backgroundResId));
								}
						}
						// Turning the camera off closes it entirely, and turning it back on builds
						// a new preview.
						if (!isCameraOn) {
								captureStream.closeCamera();
						} else {
								captureStream.createCameraPreview();
						}
				} else if (id == R.id.ibVideoCallChat) {
						// Switches the app to the contact's chat sessions, keeps the speakerphone
						// on and notifies the audio call interface that a session was created.
						if (contactInfo != null) {
								Intent iSession = new Intent(Constants.SWITCH_TO_SESSIONS);
								iSession.putExtra(IntentConstants.KEY_CONTACT_ID, contactInfo.getUserID());
								ClientSingleton.getApplicationContext()                                        .sendBroadcast(iSession);
								ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);
								ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CREATE_SESSION, currentLineInfo);
						}
				} else if (id == R.id.ibVideoCallMute) {
						// Only the mute state is toggled here; the icon is repainted when the
						// setMicrophoneMute callback arrives.
						ClientSingleton.getClassSingleton().setMicrophoneMute(!ClientSingleton.getClassSingleton().isMicrophoneMute());
				} else if (id == R.id.ivVideoCallRotate) {
						captureStream.rotateCameras();
				} else if (id == R.id.ivBackArrow) {
						ClientSingleton.getClassSingleton().setSpeakerphoneOn(true);
				}
		}

		private void timer() {
				// The Handler binds to the constructing thread's looper. Adding 500 ms rounds to
				// the nearest second: 3,725,600 ms gives 3726 s, which is 1 h, 2 min and 6 s,
				// shown as "01:02:06". Under an hour only "MM:SS" appears.
				timeHandler = new Handler() {

						@Override
						public void handleMessage(Message msg) {
								if (startConnect > 0) {
										long seconds = (SystemClock.elapsedRealtime() - startConnect + 500L) / 1000L;
										long minutes = seconds / 60L;
										long hours = minutes / 60L;
										minutes -= hours * 60L;
										seconds -= minutes * 60L + hours * 3600L;
										secondsString = Long.toString(seconds);
										if (secondsString.length() < 2) {
												secondsString = "0" + secondsString;
										}
										minutesString = Long.toString(minutes);
										if (minutesString.length() < 2) {
												minutesString = "0" + minutesString;
										}
										text = minutesString + ":" + secondsString;
										if (hours > 0) {
												String hoursString = Long.toString(hours);
												if (hoursString.length() < 2) {
														hoursString = "0" + hoursString;
												}
												text = hoursString + ":" + text;
										}
										try {
												tvConnectedTime.setText(text);
										} catch (Exception e) {
												e.printStackTrace();
										}
								}
								// Every tick schedules the next one a second later, so the ticker
								// keeps running until its pending message is removed.
								if (timeHandler != null) {
										timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
								}
						}
				};
		}

		/**
		 * Closes without checking the started flag, unlike stopCamera.
		 */
		public void closeCamera() {
				captureStream.closeCamera();
		}

		public boolean isCameraOn() {
				return isCameraOn;
		}

		/**
		 * Checks the stream's started flag first, so a preview is only created when none is
		 * running.
		 */
		public void startCamera() {
				if (!captureStream.isCameraStarted()) {
						captureStream.createCameraPreview();
				}
		}

		public void stopCamera() {
				if (captureStream.isCameraStarted()) {
						captureStream.closeCamera();
				}
		}

		/**
		 * Touches views, so it must run on the UI thread; the touch listener's delayed runnable
		 * calls it there.
		 */
		private void hideButtons() {
				if (mView.findViewById(R.id.llSipLine).getVisibility() != View.GONE) {
						mView.findViewById(R.id.llSipLine).setVisibility(View.GONE);
				}
				if (mView.findViewById(R.id.llTitle).getVisibility() != View.GONE) {
						mView.findViewById(R.id.llTitle).setVisibility(View.GONE);
				}
				mView.findViewById(R.id.llSipLine).invalidate();
				mView.findViewById(R.id.llTitle).invalidate();
		}

		/**
		 * Runs on the shared timer's thread, so it posts the view changes to the main looper.
		 * After hiding the bars it cancels itself and purges cancelled tasks from the shared
		 * timer.
		 */
		public class hideButtons extends TimerTask {
				@Override
				public void run() {
						new Handler(Looper.getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
										if (mView.findViewById(R.id.llSipLine).getVisibility() != View.GONE) {
												mView.findViewById(R.id.llSipLine).setVisibility(View.GONE);
										}
										if (mView.findViewById(R.id.llTitle).getVisibility() != View.GONE) {
												mView.findViewById(R.id.llTitle).setVisibility(View.GONE);
										}
										mView.findViewById(R.id.llSipLine).invalidate();
										mView.findViewById(R.id.llTitle).invalidate();
										hideButtons.this.cancel();
										Utils.getTimer().purge();
								}
						});
				}
		}

}
