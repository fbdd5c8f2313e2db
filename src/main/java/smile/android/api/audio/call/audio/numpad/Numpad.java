/*
 * Builds a slide-up keypad inside the llNumpad container and sends each tapped key to the client
 * connector as a digit, echoing it in the dial field. numpadUpDown toggles the keypad: it places
 * it just below mainScreen, makes it visible and plays bottom_up, or else calls hideNumpad, which
 * clears the field, plays bottom_down and hides the keypad when the animation ends. isNumpadShown
 * is the state shared by the toggle and the hide path. setScreenHeight should be called before the
 * first toggle, because screenHeight is the bottom edge of the keypad's starting rectangle and
 * starts at 0.
 */
package smile.android.api.audio.call.audio.numpad;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.client.ClientSingleton;
import smile.android.api.listeners.LineActions;
import smile.cti.client.LineInfo;

/**
 * One listener instance serves all 14 views registered in setOnClickListeners: 12 keys plus the
 * close and reject images.
 */
public class Numpad implements View.OnClickListener {
	private ViewGroup mainScreen;
	private ViewGroup llNumpad;
	private LinearLayout llNumpadLayout;
	private TextView dialField;
	/**
	 * Bottom coordinate for the keypad's parked position below mainScreen; it stays 0 until
	 * setScreenHeight is called.
	 */
	private int screenHeight;
	/**
	 * Set true as soon as the show animation starts and false as soon as hiding starts, so a
	 * toggle during bottom_down shows the keypad again.
	 */
	private boolean isNumpadShown;

	
	public Numpad(View v){
		screenHeight = 0;
	    mainScreen = (ViewGroup) v.findViewById(R.id.mainScreen);
	    llNumpad = (ViewGroup) v.findViewById(R.id.llNumpad);

	    LayoutInflater layoutInflater = ClientSingleton.getClassSingleton().getContext().getLayoutInflater();
	    // Inflated without attaching, then added to llNumpad explicitly on the next line.
	    llNumpadLayout = (LinearLayout) layoutInflater.inflate(R.layout.add_call_numpad_view, llNumpadLayout, false);
	    llNumpad.addView(llNumpadLayout);
	    
	    
	    Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.chat_close, false);
	    ImageView ivCloseNumpad = (ImageView) llNumpadLayout.findViewById(R.id.ivCloseNumpad);
	    ivCloseNumpad.setImageBitmap(bitmap);


	    // Must run after inflation, because every registered view is looked up inside
	    // llNumpadLayout.
	    setOnClickListeners(llNumpadLayout);
	    
	    dialField = (TextView) llNumpadLayout.findViewById(R.id.tvDialField);
	    dialField.setText("");

	    isNumpadShown = false;
	    
	    
		// The reject icon is looked up in the outer view v, not in the inflated keypad.
		bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.call_reject, false);
		ImageView ivReject = (ImageView) v.findViewById(R.id.ivNumpadReject);
		ivReject.setImageBitmap(bitmap);
	}
	
	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}
	
	@Override
	public void onClick(View v) {
		ClientSingleton.toLog(toString(),"dialField=" + dialField  + " v=" +v);
		// 0 means that no digit was tapped; only a non-zero c is sent. Note that tv10, tv110 and
		// tv111 map to '*', '0' and '#'.
		char c=0;
		if (v.getId()==R.id.tv1){
			c='1';
		}else if (v.getId()==R.id.tv2){
			c='2';
		}else if (v.getId()==R.id.tv3){
			c='3';
		}else if (v.getId()==R.id.tv4){
			c='4';
		}else if (v.getId()==R.id.tv5){
			c='5';
		}else if (v.getId()==R.id.tv6){
			c='6';
		}else if (v.getId()==R.id.tv7){
			c='7';
		}else if (v.getId()==R.id.tv8){
			c='8';
		}else if (v.getId()==R.id.tv9){
			c='9';
		}else if (v.getId()==R.id.tv10){
			c='*';
		}else if (v.getId()==R.id.tv110){
			c='0';
		}else if (v.getId()==R.id.tv111){
			c='#';
		}else{
			// Close and reject leave c at 0, so nothing is sent for them; reject drops the active
			// line on the server and then disconnects it locally.
			if (v.getId() == R.id.ivCloseNumpad){
				hideNumpad();
			}else if (v.getId() == R.id.ivNumpadReject){
				LineInfo li = LineActions.getActiveLine();
				ClientSingleton.getClientConnector().dropCall(li);
				LineActions.disconnectLine(li);
			}
		}
		if (dialField!=null && c!=0){
			// The digit is added to the field only after the tone was sent; send failures are logged.
			try {
				ClientSingleton.getClientConnector().sendDigit(c);
				// Example: with "12" shown and tv3 tapped, '3' is sent and the field becomes
				// "123"; if sendDigit throws, the field stays "12".
				String s = dialField.getText().toString();
				s+=c;
				dialField.setText(s);
			} catch (Exception e) {
				ClientSingleton.toLog(toString(), "sendDigit failed c=" + c + " e=" + e);
			}
		}

	}

	/**
	 * The field is cleared and the flag is reset before the animation runs, so a second toggle
	 * does not wait for bottom_down to finish.
	 */
	private void hideNumpad(){
		if (dialField != null) dialField.setText("");
		isNumpadShown = false;
		Animation bottomDown = AnimationUtils.loadAnimation(ClientSingleton.getClassSingleton().getContext(),
				R.anim.bottom_down);
		bottomDown.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				isNumpadShown = false;
				// Parks the keypad in the same rectangle numpadUpDown uses before showing it, so
				// the next bottom_up starts from the same place.
				llNumpadLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(),
						mainScreen.getRight(), screenHeight);
				llNumpadLayout.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		llNumpadLayout.startAnimation(bottomDown);
	}
	
	
	public void numpadUpDown() {
	    if(!isNumpadShown) {
	      // Layout happens before VISIBLE and the animation, so bottom_up runs from a rectangle
	      // spanning mainScreen's width, with its top at mainScreen's bottom and its bottom at
	      // screenHeight.
	      llNumpadLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(),mainScreen.getRight(), screenHeight);
	      llNumpadLayout.setVisibility(View.VISIBLE);
	      Animation bottomUp = AnimationUtils.loadAnimation(ClientSingleton.getClassSingleton().getContext(), R.anim.bottom_up);
	      llNumpadLayout.startAnimation(bottomUp);
	      isNumpadShown = true;
	    } else {
	      hideNumpad();
	    }
	  }
	public boolean isNumpadShown(){
		return isNumpadShown;
	}

	/**
	 * The parameter shadows the field; the constructor passes the same inflated keypad.
	 */
	private void setOnClickListeners(LinearLayout llNumpadLayout) {
		llNumpadLayout.findViewById(R.id.tv1).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.tv2).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.tv3).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.tv4).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.tv5).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.tv6).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.tv7).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.tv8).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.tv9).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.tv10).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.tv111).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.tv110).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.ivCloseNumpad).setOnClickListener(this);
		llNumpadLayout.findViewById(R.id.ivNumpadReject).setOnClickListener(this);
	}

}
