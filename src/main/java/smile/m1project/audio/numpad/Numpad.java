package smile.m1project.audio.numpad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.client.ClientSingleton;
import smile.m1project.R;

/**
 * Handle numpad for dialing.
 */
public class Numpad implements View.OnClickListener {

    /**
     * Height of screen.
     */
    private int screenHeight = 0;

    /**
     * Activity that is running. Used for loading
     * animations (slide up from bottom, slide down
     * to bottom).
     */
    private Activity context;

    /**
     * Root view.
     */
    private ViewGroup mainScreen;

    /**
     * LinearLayout for call numpad.
     */
    private ViewGroup llNumpad;

    /**
     * Root layout for numpad.
     */
    private LinearLayout llNumpadLayout;

    /**
     * TextView where the typed digits are shown.
     */
    private TextView dialField;

    /**
     * Flag for controlling is numpad shown or not.
     */
    private boolean isNumpadShown;


    /**
     * Constructor. Creates number pad for tone view in call.
     *
     * @param context    Activity.
     * @param mainScreen View.
     */
    public Numpad(Activity context, LinearLayout mainScreen) {
        // Set context.
        this.context = context;

        // Set root layout for numpad.
        this.mainScreen = mainScreen;

        // Get ll for keyboard.
        llNumpad = (ViewGroup) mainScreen.findViewById(R.id.llNumpad);

        // Add keyboard.
        llNumpadLayout = (LinearLayout) context.getLayoutInflater().inflate(R.layout.call_numpad__tone_view,
                llNumpadLayout, false);

        // Add numpad to screen.
        llNumpad.addView(llNumpadLayout);

        // Add listeners to numbers on numpad.
        setOnClickListeners(llNumpadLayout);

        // The dial field belongs to the inflated numpad layout, so it can only be looked up after
        // inflation.
        dialField = (TextView) llNumpadLayout.findViewById(R.id.tvDialField);
        dialField.setText("");

        // Set flag.
        isNumpadShown = false;
    }

    /**
     * This is the bottom edge passed to layout() when placing the numpad below the main screen. It
     * stays 0 until this is called.
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    @Override
    public void onClick(View view) {
        // 0 means "no digit". The back key leaves it at 0, so nothing is appended or sent for it.
        char digit = 0;
        switch (view.getId()) {

            case R.id.tv1:
                digit = '1';
                break;
            case R.id.tv2:
                digit = '2';
                break;
            case R.id.tv3:
                digit = '3';
                break;
            case R.id.tv4:
                digit = '4';
                break;
            case R.id.tv5:
                digit = '5';
                break;
            case R.id.tv6:
                digit = '6';
                break;
            case R.id.tv7:
                digit = '7';
                break;
            case R.id.tv8:
                digit = '8';
                break;
            case R.id.tv9:
                digit = '9';
                break;
            case R.id.tv10:
                digit = '*';
                break;
            case R.id.tv110:
                digit = '0';
                break;
            case R.id.tv111:
                digit = '#';
                break;
            case R.id.tvBackPressed:
                hideNumpad();
                break;
        }

        // Each digit key appends one character to the field and sends that same single character.
        // For example, pressing 1 then # shows "1#" and sends '1', then '#'.
        if (dialField != null && digit != 0) {
            String digitOnField = dialField.getText().toString();
            digitOnField += digit;

            dialField.setText(digitOnField);

            ClientSingleton.getClientConnector().sendDigit(digit);
        }
    }

    /**
     * Hide numpad and empty dial field.
     */
    private void hideNumpad() {
        // Empty dial field.
        if (dialField != null) {
            // Clearing the field does not take back digits already sent.
            dialField.setText("");
        }

        // Change flag.
        isNumpadShown = false;

        // Collapse keyboard view.
        Animation slide = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        // Hiding waits for the slide-down to finish so the numpad stays visible while it animates
        // out.
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set flag.
                isNumpadShown = false;

                // Layout keyboard view.
                llNumpadLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);

                // Hide.
                llNumpadLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        llNumpadLayout.startAnimation(slide);
    }

    /**
     * Slide up from bottom or slide down to bottom
     * keyboard view depending on keyboard state.
     */
    public void numpadUpDown() {
        // Execute.
        if (!isNumpadShown) {
            // Layout numpad view.
            llNumpadLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);

            // Show.
            llNumpadLayout.setVisibility(View.VISIBLE);

            // Open numpad view.
            Animation slide = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
            // The flag is set as soon as the slide starts, so toggling again during the slide-up
            // starts hiding.
            llNumpadLayout.startAnimation(slide);

            // Set flag.
            isNumpadShown = true;
        } else {
            // Hiding also empties the dial field.
            hideNumpad();
        }
    }

    /**
     * tv10, tv110 and tv111 map to '*', '0' and '#' in onClick.
     */
    private void setOnClickListeners(LinearLayout numpad) {
        numpad.findViewById(R.id.tv1).setOnClickListener(this);
        numpad.findViewById(R.id.tv2).setOnClickListener(this);
        numpad.findViewById(R.id.tv3).setOnClickListener(this);
        numpad.findViewById(R.id.tv4).setOnClickListener(this);
        numpad.findViewById(R.id.tv5).setOnClickListener(this);
        numpad.findViewById(R.id.tv6).setOnClickListener(this);
        numpad.findViewById(R.id.tv7).setOnClickListener(this);
        numpad.findViewById(R.id.tv8).setOnClickListener(this);
        numpad.findViewById(R.id.tv9).setOnClickListener(this);
        numpad.findViewById(R.id.tv10).setOnClickListener(this);
        numpad.findViewById(R.id.tv111).setOnClickListener(this);
        numpad.findViewById(R.id.tv110).setOnClickListener(this);
        numpad.findViewById(R.id.tvBackPressed).setOnClickListener(this);
    }
}
