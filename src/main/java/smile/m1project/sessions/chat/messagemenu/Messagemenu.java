/*
 * Drives the action bar shown when messages are selected in a ChatActivity. The constructor
 * inflates the bar into the activity's llSelectedmessage container, hidden, and wires its image
 * buttons according to the session status. onClick sends each button to an action that reads the
 * activity's current selection, works on the first or on every selected message, and then clears
 * the selection through onMessageSelected(View.GONE), often 300 ms later through the shared
 * Handler. chatmenuUpDown and chatmenuDown slide the bar in and out, tracking this in
 * isChatmenuShown. The quote action runs from sendQuote through a dialog in sendQuoteMessage to
 * sendMessage, which builds and posts the bracketed quote text.
 */
package smile.m1project.sessions.chat.messagemenu;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.ChatActivity;
import smile.m1project.sessions.chat.messagereport.MessageReportActivity;

public class Messagemenu implements View.OnClickListener {
	
	/**
	 * Hosting chat activity; it supplies the views, the selected messages, the session info and
	 * the selection-clearing callbacks.
	 */
	private ChatActivity context;
	/**
	 * Holds the current quote dialog so the editor action listener can dismiss it; each call to
	 * sendQuoteMessage replaces it.
	 */
	private AlertDialog customDialog;
	/**
	 * mainScreen supplies the left, right and bottom bounds used to place the menu;
	 * llChatmenuLayout is the inflated bar that is animated and shown or hidden.
	 */
	private View mainScreen, llChatmenuLayout;
	private ViewGroup llChatmenu;
	/**
	 * Set true when the slide-in starts, and false both when the hide begins and again when the
	 * slide-out ends.
	 */
	private boolean isChatmenuShown;
	/**
	 * Bottom edge passed to layout() when the bar is placed; it stays 0 until setScreenHeight is
	 * called.
	 */
	private int screenHeight=0;
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the delayed
	 * runnables run on that thread.
	 */
	private Handler mHandler=new Handler();
	
	/**
	 * Inflates with attachToRoot false and then adds the view explicitly. In system sessions only
	 * the trash button gets a listener and an icon here.
	 */
	public Messagemenu (ChatActivity context) {
		this.context=context;
		mainScreen=context.findViewById(R.id.mainScreen);
		llChatmenu=(ViewGroup)context.findViewById(R.id.llSelectedmessage);
		llChatmenuLayout=context.getLayoutInflater().inflate(R.layout.chat_messagemenu, llChatmenu,false);
		llChatmenu.addView(llChatmenuLayout);
		llChatmenuLayout.setVisibility(View.GONE);
		isChatmenuShown=false;
		final ImageCache imageCache=MobileApplication.getInstance().getImageCache();
		if (context.getSessionInfo().getStatus() == SessionInfo.SESSION_STATUS_SYSTEM) {
			ImageButton ibTrash = ((ImageButton) context.findViewById(R.id.ibTrash));
			ibTrash.setOnClickListener(this);
			ibTrash.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_delete_white));
		} else {
			ImageButton ibHelp = (ImageButton) context.findViewById(R.id.ibHelp);
			// Delivery reports are offered only for group master or client sessions, or for
			// sessions with more than one party; otherwise the help button is hidden.
			if (context.getSessionInfo().getStatus() == SessionInfo.SESSION_STATUS_GROUP_MASTER
					|| context.getSessionInfo().getStatus() == SessionInfo.SESSION_STATUS_GROUP_CLIENT
					|| context.getSessionInfo().getParties().size() > 1) {
				ibHelp.setOnClickListener(this);
				ibHelp.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_info_white));
			}else{
				ibHelp.setVisibility(View.GONE);
			}
			ImageButton ibCopy = ((ImageButton) context.findViewById(R.id.ibCopy));
			ibCopy.setOnClickListener(this);
			ibCopy.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_copy_white));
			ImageButton ibTrash = ((ImageButton) context.findViewById(R.id.ibTrash));
			ibTrash.setOnClickListener(this);
			ibTrash.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_delete_white));
			ImageButton ibSend = ((ImageButton) context.findViewById(R.id.ibSend));
			ibSend.setOnClickListener(this);
			ibSend.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_forward_white));
			ImageButton ibShare = ((ImageButton) context.findViewById(R.id.ibShare));
			ibShare.setOnClickListener(this);
			ibShare.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_share));
			ImageButton ibQuote = ((ImageButton) context.findViewById(R.id.ibQuote));
			ibQuote.setOnClickListener(this);
			ibQuote.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_quote));
			ImageButton ibStar = ((ImageButton) context.findViewById(R.id.ibStar));
			ibStar.setOnClickListener(this);
			ibStar.setImageBitmap(imageCache.getSvgBitmap(R.raw.ic_star_outline));
		}
	}
	
	
	
	public void setScreenHeight(int screenHeight) {
		this.screenHeight=screenHeight;
	}

	public boolean isChatmenuShown() {
		return isChatmenuShown;
	}
	
	/**
	 * Shows the empty-selection warning when the list is null or empty; with a non-empty selection
	 * it returns with no further effect.
	 */
	private void selectAll(boolean all) {
		List<MessageInfo> messages = context.getSelectedMessages();
		if (messages == null || messages.isEmpty()) {
			MobileApplication.showAlert(context,
					context.getString(R.string.session_warning2), context
							.getString(R.string.alert_dialog_title1));
			return;
		}
	}
	
	/**
	 * Opens MessageReportActivity for the first selected message, passing its id and the current
	 * session id.
	 */
	private void getDeliveryReport() {
		final List<MessageInfo> messages = context.getSelectedMessages();
		// The selection clear is scheduled before the emptiness check, so it runs even when
		// nothing is opened.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				context.onMessageSelected(View.GONE);
			}
		}, 300);

		if (messages==null || messages.isEmpty()) {
			return;
		}
		Intent intent = new Intent(context, MessageReportActivity.class);
		intent.putExtra(IntentConstants.KEY_MESSAGE_ID, messages.get(0).getId());
		intent.putExtra(IntentConstants.KEY_SESSION_ID, context.getSessionInfo().getSessionId());
		context.startActivity(intent);
	}

	/**
	 * Deletes each selected message with its own request, then clears the selection at once rather
	 * than after a delay.
	 */
	private void deleteMessage() {
		final List<MessageInfo> messages = context.getSelectedMessages();
		Log.e(toString(), "deleteMessage messages=" + messages);
		if (messages==null || messages.isEmpty()) {
			MobileApplication.showAlert(context,
					context.getString(R.string.session_warning2), context
							.getString(R.string.alert_dialog_title1));
			return;
		}
		for (MessageInfo message : messages) {
			// A failure on one message is logged, and the loop goes on with the rest.
			try {
				SendRequest.deleteMessage(context, context.getSessionInfo(),
						message);
			} catch (Exception e) {
				MobileApplication.errorToLog(e);
			}
		}
		context.onMessageSelected(View.GONE);
	}
	
	/**
	 * Copies only the first selected message, and only when it is a text message.
	 */
	private void copyToClipboard() {
		final List<MessageInfo> messages = context.getSelectedMessages();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				context.onMessageSelected(View.GONE);
			}
		}, 300);

		if (messages.isEmpty()) {
			return;
		}
		MessageInfo messageInfo = messages.get(0);
		// Only text messages are copied
		if (messageInfo != null && messageInfo.getType() == MessageInfo.MESSAGE_TYPE_TEXT){
			String ClipText = messageInfo.getContent();
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			// The first argument is the clip's descriptive label; the message content is the
			// copied text.
			ClipData clip = ClipData.newPlainText("Copied Text M1",ClipText);
			clipboard.setPrimaryClip(clip);
			// Clears the selection at once; the runnable posted above clears it again 300 ms
			// later.
			context.onMessageSelected(View.GONE);
		}
	}
	
	/**
	 * Opens the quote dialog for the first selected message when it is a text message.
	 */
	private void sendQuote() {
		final List<MessageInfo> messages = context.getSelectedMessages();

		mHandler.postDelayed(() -> {
			context.onMessageSelected(View.GONE);
		}, 300);

		if (messages.isEmpty()) {
			return;
		}
		MessageInfo messageInfo = messages.get(0);

		// Only text messages are quoted
		if (messageInfo != null && messageInfo.getType() == MessageInfo.MESSAGE_TYPE_TEXT) {

			// Since the type is already known to be text, this test passes and the dialog opens.
			if (messageInfo.getType() != MessageInfo.MESSAGE_TYPE_FILE || messageInfo.getType() != MessageInfo.MESSAGE_TYPE_TYPING) {
				sendQuoteMessage(messageInfo);
			}
			// The selection is cleared while the dialog stays open, since the dialog keeps its own
			// messageInfo reference.
			context.onMessageSelected(View.GONE);
		}
	}
	
	/**
	 * Recomputes the code of every selected message, updates it in place and sends an update
	 * request. About 300 ms later the activity's setStarMessage runs.
	 */
	private void makeStarMessage() {
		final List<MessageInfo> messages = context.getSelectedMessages();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				context.setStarMessage();
			}
		}, 300);
		if (messages.isEmpty()) {
			return;
		}
		for (int i = 0; i < messages.size(); i++) {
			MessageInfo messageInfo = messages.get(i);
			int newCode;
			MobileApplication.toLog(toString(), messageInfo.getContent() + " 1 code=" + messageInfo.getCode());
			// Clear bit 0x02 when it is set
			if ((messageInfo.getCode() & 2) != 0) {
				MobileApplication.toLog(toString(), messageInfo.getContent() + " 2 code=" + (messageInfo.getCode() & 0xfffd));
				newCode = messageInfo.getCode() & 0xFFFD;
			}
			else if (messageInfo.getCode() == 2) {
				newCode = messageInfo.getCode() | 2;
			}
			else if (messageInfo.getCode() == 0) {
				newCode = 1;
			} 
			else {
				// Clears bit 0 and keeps bits 1 to 15, e.g. 1 becomes 0 and 5 becomes 4.
				newCode = messageInfo.getCode() & 0xFFFE;
			}
			MobileApplication.toLog(toString(), " 3 code=" + newCode);
			// The MessageInfo object from the selection is changed before updateMessage sends it.
			messageInfo.setCode(newCode);
			MobileApplication.toLog(toString(), messageInfo.getContent() + " 4 code=" + messageInfo.getCode());
			SendRequest.updateMessage(context, context.getSessionInfo(), messageInfo);
		} 
	}
	
	/**
	 * Hands the first selected message to MobileApplication.shareIntentSpecificApps. Like the star
	 * action, it schedules setStarMessage rather than onMessageSelected.
	 */
	private void shareMessage() {
		final List<MessageInfo> messages = context.getSelectedMessages();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				context.setStarMessage();
			}
		}, 300);
		if (messages.isEmpty()) {
			return;
		}
		MessageInfo messageInfo = messages.get(0);
		MobileApplication.getInstance().shareIntentSpecificApps(messageInfo);
	}
	
	/**
	 * Any view id not listed is ignored. The send button calls displayView(2) on the activity and
	 * logs any exception it throws.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibHelp:
			getDeliveryReport();
			break;
		case R.id.ibShare:
			shareMessage();
			break;
		case R.id.ibStar:
			makeStarMessage();
			break;
		case R.id.ibTrash:
			deleteMessage();
			break;
		case R.id.ibCopy:
			copyToClipboard();
			break;
		case R.id.ibSend:
			try {
				context.displayView(2);
			} catch (Exception e) {
				MobileApplication.errorToLog(e);
			}
			break;
		case R.id.ibQuote:
			sendQuote();
			break;
		}
	}

	/**
	 * Sets the container height to moveDist pixels and then toggles, so if the bar is already
	 * shown this call hides it.
	 */
	public void chatmenuUp(int moveDist) {
		llChatmenu.getLayoutParams().height = moveDist;
		chatmenuUpDown();
	}
	
	/**
	 * Toggles the bar without changing the container height.
	 */
	public void chatmenuUp() {
		chatmenuUpDown();
	}

	/**
	 * Acts only while the bar is shown. It starts the slide-out and posts the selection clear to
	 * run on a later turn of the message loop.
	 */
	public void chatmenuDown() {
		if (isChatmenuShown) {
			hideChatmenu();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					context.onMessageSelected(View.GONE);
					// The runnable is already running here; this drops any further queued posts of
					// the same instance.
					mHandler.removeCallbacks(this);
				}
			});
		}
	}
	
	/**
	 * The flag is cleared before the animation, so a toggle during the slide-out starts a new
	 * show; the view goes GONE only when the animation ends.
	 */
	private void hideChatmenu() {
		isChatmenuShown=false;
		Animation slide_left=AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
		slide_left.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				isChatmenuShown=false;
				// Puts the bar back between mainScreen's bottom and screenHeight before hiding it,
				// matching where the show path places it.
				llChatmenuLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
				llChatmenuLayout.setVisibility(View.GONE);
			}
		});
		llChatmenuLayout.startAnimation(slide_left);
	}

	/**
	 * The show path closes the soft keyboard, places the bar, makes it visible and slides it in
	 * from the left; the other path hides it.
	 */
	public void chatmenuUpDown() {
		if (!isChatmenuShown) {
			context.closeSoftKey();
			llChatmenuLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
			llChatmenuLayout.setVisibility(View.VISIBLE);
			Animation slide_right=AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
			llChatmenuLayout.startAnimation(slide_right);
			isChatmenuShown=true;
		} else {
			hideChatmenu();
		}
	}

	/**
	 * Builds the quote dialog with the readable quoted text and an input field. When the
	 * "enterkey" property is true, focus attaches a listener that sends on IME_ACTION_SEND and
	 * dismisses the dialog. Otherwise the field becomes multiline with no IME action, so only the
	 * positive button sends.
	 */
	private void sendQuoteMessage(MessageInfo messageInfo){

		LayoutInflater inflater = LayoutInflater.from(context);
		View addView = inflater.inflate(R.layout.quote_message_comment, (ViewGroup) context.findViewById(R.id.content_body), false);
		TextView tvQuoteMessage = (TextView) addView.findViewById(R.id.tvQuoteMessage);
		tvQuoteMessage.setText(checkContent(messageInfo));

		EditText etMessage = (EditText) addView.findViewById(R.id.etChatMessage);
		etMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean isFocus) {
				if (isFocus){
					if (ClientSingleton.getBooleanProperty("enterkey")) {
						// A new listener is set each time the field gains focus, replacing the
						// previous one.
						etMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
								if (actionId == EditorInfo.IME_ACTION_SEND) {
									sendMessage(messageInfo, "\n" + etMessage.getText().toString());
									customDialog.dismiss();
								}
								// Returning false leaves the event unconsumed even after sending.
								return false;
							}
						});
					} else {
						etMessage.setSingleLine(false);
						etMessage.setImeOptions(EditorInfo.IME_ACTION_NONE);
					}
				}
			}
		});
		// The negative button has a null listener, so clicking it only dismisses the dialog; the
		// positive button sends and the dialog then closes.
		customDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
				.setTitle(context.getString(R.string.chat_quote_title))
				.setView(addView)
				.setPositiveButton(context.getString(R.string.chat_quote_send), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						sendMessage(messageInfo, "\n" + etMessage.getText().toString());
					}
				}).setNegativeButton(context.getString(R.string.chat_quote_cancel), null).create();

		// Buttons exist only once the dialog is shown, so the negative button's margins are set in
		// onShow.
		customDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE);
				LinearLayout.LayoutParams  layoutParams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				int margins = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
				layoutParams.setMargins(margins, 0, margins, 0);
				b.setLayoutParams(layoutParams);
			}
		});
		customDialog.show();
	}

	/**
	 * Example: the user's own message "hi" with typed text "ok" becomes "[" + the
	 * chat_quote_sender string + ":\n\"hi\"]\nok". Another sender's name comes from
	 * contactInfo.toString().
	 */
	private void sendMessage(MessageInfo messageInfo, String quotedMessage){
		ContactInfo contactInfo = ClientSingleton.getClientConnector().getContact(messageInfo.getSenderId());
		String message = "[" +
				(contactInfo.getUserID().equals(ClientSingleton.getClientConnector().getUserId()) ?
						context.getString(R.string.chat_quote_sender) :
						contactInfo.toString()) +":\n\"" +
						checkContent(messageInfo) +
						"\"]" + quotedMessage;

		SendRequest.sendMessage(context, message, context.getSessionInfo());
	}

	/**
	 * Maps the contact-accepted texts to one of two localized strings, chosen by whether the
	 * message is incoming. GEO_REQUEST and GEO_DISABLE map to their own strings, and any other
	 * content is returned unchanged.
	 */
	private String checkContent(MessageInfo messageInfo){
		String content = messageInfo.getContent();
		if (content.equals("contact accepted") || content.startsWith("I have added you")){
			if (messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING_NEW ||
					messageInfo.getStatus() == MessageInfo.MESSAGE_INCOMING)
				content = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message_
				);
			else
				content = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message);
		}else if (content.equals(Constants.GEO_REQUEST)) {
			content = ClientSingleton.getApplicationContext().getString(R.string.chat_menu_item17);
		} else if (content.equals(Constants.GEO_DISABLE)) {
			content = ClientSingleton.getApplicationContext().getString(R.string.chat_geo_disabled);
		}
		return content;
	}
}
