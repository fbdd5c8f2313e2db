/*
 * Shows a code-entry panel, built from R.layout.code_receiver, where digit keys append to a text
 * field, a backspace key trims it, and a send key tries to end the current call and then
 * broadcasts REMOVE_CODE_LAYOUT. RegistrationCodeService owns the instance. It switches the dial
 * pane and title through setDialpaneVisibility and reads the typed digits back with getCode when
 * the panel is removed.
 */
package smile.m1project.activities.registration.phoneregistration.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.ArrayList;

import smile.android.api.client.Constants;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;

/**
 * The layout is its own click listener for every key, so onClick tells the keys apart only by view
 * id.
 */
public class CodeReceiveLayout extends LinearLayout implements View.OnClickListener {
    private Context context;
    private View mView;
    private TextView dialField;

    public CodeReceiveLayout(Context context) {
        super(context);
        this.context = context;

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's views to this LinearLayout and returns
        // it, so mView is this same view and later lookups search its children.
        mView = mInflater.inflate(R.layout.code_receiver, this);

        dialField = mView.findViewById(R.id.tvDialField);

        View dialPane = mView.findViewById(R.id.llDialer);
        // Wires the clickable children under llDialer to onClick, so the digit keys need no
        // listeners of their own.
        setOnClickListeners(dialPane);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        Bitmap bmp = imageCache.svgToBitmap(R.raw.ic_delete_grey, false);

        ImageButton backSpace = mView.findViewById(R.id.ibBackSpace);
        backSpace.setImageBitmap(bmp);
        backSpace.setOnClickListener(this);

        // ibReject carries the send icon, and onClick treats it as the key that ends the call.
        ImageButton sendCode = mView.findViewById(R.id.ibReject);
        sendCode.setImageBitmap(imageCache.getSvgBitmap(R.raw.chat_send, false));
        sendCode.setOnClickListener(this);

        View keyBoardSwitch = mView.findViewById(R.id.tvSwitchKeyboard);
        keyBoardSwitch.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View paramView) {
        int id = paramView.getId();
        String result = "";
        Log.e(this.toString(), "onClick id == R.id.ibReject : " + (id == R.id.ibReject));
        String currentNumber = dialField.getText().toString();
        // Backspace on a one-character field leaves result as "", so "7" becomes empty and "123"
        // becomes "12". Backspace on an empty field falls into the else branch, where no case
        // matches and the field stays empty.
        if (id == R.id.ibBackSpace && currentNumber.length() > 0) {
            if (currentNumber.length() != 1)
                result = currentNumber.substring(0, currentNumber.length() - 1);
        } else {
            // dropCall only broadcasts, and the service handles it after this method returns. No
            // case below matches ibReject, so the field keeps currentNumber for getCode to read.
            if (id == R.id.ibReject)
                dropCall();

            switch (id) {
                case R.id.tv2:
                    result = "2";
                    break;
                case R.id.tv3:
                    result = "3";
                    break;
                case R.id.tv4:
                    result = "4";
                    break;
                case R.id.tv5:
                    result = "5";
                    break;
                case R.id.tv6:
                    result = "6";
                    break;
                case R.id.tv7:
                    result = "7";
                    break;
                case R.id.tv8:
                    result = "8";
                    break;
                case R.id.tv9:
                    result = "9";
                    break;
                case R.id.tv110:
                    result = "0";
                    break;
                case R.id.tv1:
                    result = "1";
                    break;
                default:
                    break;
            }
            // Ids with no case, such as ibReject, add "" and leave the text unchanged; tapping tv5
            // while the field holds "12" gives "125".
            result = currentNumber + result;
        }
        dialField.setText(result);
    }

    /**
     * GONE picks the title by isNewCode, while any other visibility uses reg1_label0_. In every
     * case the typed digits are cleared.
     */
    public void setDialpaneVisibility(int visibility, boolean isNewCode) {
        mView.findViewById(R.id.llDialpane).setVisibility(visibility);
        TextView tvTitle = mView.findViewById(R.id.title);
        if (visibility == View.GONE)
            tvTitle.setText(isNewCode ? context.getString(R.string.reg1_label) : context.getString(R.string.reg1_label0));
        else
            tvTitle.setText(context.getString(R.string.reg1_label0_));
        dialField.setText("");
    }

    public boolean isDialpaneVisibility() {
        return mView.findViewById(R.id.llDialpane).getVisibility() == View.VISIBLE;
    }

    public String getCode() {
        return dialField.getText().toString();
    }

    private void setOnClickListeners(View paramLayout) {
        ArrayList<View> views = MobileApplication.getInstance().getAllChildren(paramLayout);
        if (views != null)
            for (View view : views) {
                // Views with the android.R.id.home id get no listener here.
                if (view.getId() == android.R.id.home)
                    continue;
                // Only ImageButton and TextView children get onClick; other kinds of view returned
                // by getAllChildren are left as they are.
                if (view instanceof ImageButton)
                    ((ImageButton) view).setOnClickListener(this);
                else if (view instanceof TextView)
                    ((TextView) view).setOnClickListener(this);
            }
    }

    // Ends the current call through the hidden ITelephony interface.
    private void dropCall() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeclaredMethod looks only at methods declared on tm's runtime class, and
            // setAccessible allows the hidden method to be called. Any failure along the way is
            // logged, and the broadcast below still goes out.
            Class clazz = Class.forName(tm.getClass().getName());
            Method m = clazz.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm);
            telephonyService.getClass().getMethod("endCall").invoke(telephonyService);
            Log.e(this.toString(), "dropCall");
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }
        // Sent whether or not the call could be ended (Android 15 has no endCall), so the code
        // goes and the overlay closes. The intent is limited to this package.
        Intent i = new Intent(Constants.REMOVE_CODE_LAYOUT);
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
    }

}
