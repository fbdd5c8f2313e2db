/*
 * Builds the auto-answer settings screen: a main switch, a second switch for a time window, and
 * two 24-hour time pickers for its start and stop. onCreateView reads the connector properties
 * "Autoanswer", "Autoanswer On" and "Autoanswer Off"; -1 for either time means no window. Changes
 * in the pickers only update startCalendar and stopCalendar. Nothing is saved until update() is
 * called, which passes the switch and window to MobileApplication. The main switch enables the
 * window switch, and the window switch enables both pickers.
 */
package smile.m1project.settings.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.util.Calendar;

import smile.android.api.client.ClientSingleton;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class RadioSettingFragment extends Fragment {
    private SwitchCompat swBackground, swBackgroundNight;
    private TimePicker mTimePickerStart, mTimePickerStop;

    /**
     * Both start at the moment the fragment is created; only hour and minute are changed later, so
     * the saved millis keep that date and its seconds. Picking 20:00 gives that day at 20:00 plus
     * the creation seconds.
     */
    private Calendar startCalendar = Calendar.getInstance();
    private Calendar stopCalendar = Calendar.getInstance();

    public RadioSettingFragment() {
        // Required empty public constructor
    }

    public static RadioSettingFragment newInstance() {
        RadioSettingFragment fragment = new RadioSettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_radio_setting, container, false);

        // Autoanswer
        MobileApplication.toLog(RadioSettingFragment.this.toString(), "isAutoanswer="+ClientSingleton.getClientConnector().getProperty("Autoanswer"));
        boolean isAutoanswer;
        // When the property is unset, autoanswer is shown as on and true is written on a separate
        // thread, so the screen does not wait for the write.
        if (ClientSingleton.getClientConnector().getProperty("Autoanswer") != null){
            isAutoanswer = (Boolean)ClientSingleton.getClientConnector().getProperty("Autoanswer");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        ClientSingleton.getClientConnector().setProperty("Autoanswer", true);
                    } catch (Exception e){
                        MobileApplication.errorToLog(e);
                    }
                }
            }).start();
            isAutoanswer = true;
        }

        // -1 means no stored window time.
        long spanStartTime = -1, spanEndTime = -1;
        try {
            // The stored values must be Long; a ClassCastException is logged and leaves the times
            // at -1.
            if (ClientSingleton.getClientConnector().getProperty("Autoanswer On") != null)
                spanStartTime = (Long) ClientSingleton.getClientConnector().getProperty("Autoanswer On");
            if (ClientSingleton.getClientConnector().getProperty("Autoanswer Off") != null)
                spanEndTime = (Long) ClientSingleton.getClientConnector().getProperty("Autoanswer Off");
        } catch (Exception e) {
            MobileApplication.errorToLog(e);
        }

        // The window counts as set only when both ends are stored; one missing end turns the
        // window switch off.
        boolean AutoanswerSwitcher = spanStartTime != -1 && spanEndTime != -1;

        if (spanStartTime != -1) {
            startCalendar.setTimeInMillis(spanStartTime);
        } else {
            // Without a stored start, the picker shows 20:00.
            startCalendar.set(Calendar.HOUR_OF_DAY, 20);
            startCalendar.set(Calendar.MINUTE, 0);
        }
        mTimePickerStart = (TimePicker) v.findViewById(R.id.timePickerStart);
        mTimePickerStart.setEnabled(AutoanswerSwitcher);
        Boolean is24Hour = true;
        mTimePickerStart.setIs24HourView(is24Hour);
        // API 23 added setHour/setMinute; older devices use setCurrentHour/setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePickerStart.setHour(startCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePickerStart.setMinute(startCalendar.get(Calendar.MINUTE));
        } else {
            mTimePickerStart.setCurrentHour(startCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePickerStart.setCurrentMinute(startCalendar.get(Calendar.MINUTE));
        }
        mTimePickerStart.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Only the calendar changes here; the new time is saved by update().
                startCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                startCalendar.set(Calendar.MINUTE, minute);
            }
        });

        if (spanEndTime != -1) {
            stopCalendar.setTimeInMillis(spanEndTime);
        } else {
            // Without a stored stop, the picker shows 07:00.
            stopCalendar.set(Calendar.HOUR_OF_DAY, 7);
            stopCalendar.set(Calendar.MINUTE, 0);
        }
        mTimePickerStop = (TimePicker) v.findViewById(R.id.timePickerStop);
        mTimePickerStop.setEnabled(AutoanswerSwitcher);
        mTimePickerStop.setIs24HourView(is24Hour);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePickerStop.setHour(stopCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePickerStop.setMinute(stopCalendar.get(Calendar.MINUTE));
        } else {
            mTimePickerStop.setCurrentHour(stopCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePickerStop.setCurrentMinute(stopCalendar.get(Calendar.MINUTE));
        }
        mTimePickerStop.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                stopCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                stopCalendar.set(Calendar.MINUTE, minute);
            }
        });

        swBackground = (SwitchCompat) v.findViewById(R.id.swBackground);
        // The checked state is set before the listener is attached, so the listener does not run
        // while swBackgroundNight is still null.
        swBackground.setChecked(isAutoanswer);
        swBackground.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the window switch follows the main switch; the pickers keep their own
                // enabled state.
                swBackgroundNight.setEnabled(isChecked);
            }
        });
        swBackgroundNight = (SwitchCompat) v.findViewById(R.id.swBackgroundNight);
        // The window switch is usable only when autoanswer is on, and starts checked only when
        // both times were stored.
        swBackgroundNight.setEnabled(isAutoanswer);
        swBackgroundNight.setChecked(AutoanswerSwitcher);
        swBackgroundNight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both pickers follow the window switch, even when the main switch is off.
                mTimePickerStart.setEnabled(isChecked);
                mTimePickerStop.setEnabled(isChecked);
            }
        });

        return v;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * When the main switch is off, the window is cleared to -1, -1. When both switches are on, the
     * picked times are saved. With only the main switch on, the window is cleared to -1, -1.
     * Exceptions go to the caller.
     */
    public void update() throws Exception {
        // Must run after onCreateView, since the switches are null before then; the on/off state
        // is passed before the window.
        MobileApplication.getInstance().switchAutoanswer(swBackground.isChecked());
        if (!swBackground.isChecked())
            MobileApplication.getInstance().setAtoanswerSwitcher(-1, -1);
        else {
            if (swBackgroundNight.isChecked())
                MobileApplication.getInstance().setAtoanswerSwitcher(
                        startCalendar.getTimeInMillis(),
                        stopCalendar.getTimeInMillis());
            else
                MobileApplication.getInstance().setAtoanswerSwitcher(-1, -1);
        }
    }
}
