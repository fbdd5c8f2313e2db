/*
 * Builds the notification settings screen and keeps its checkboxes and sound labels in step with
 * stored preferences. onCreateView stores the vibration and sound views in fields before
 * setOnClickListeners runs, because rows 6 and 7 write to those fields. Each TableRow, and each
 * LinearLayout with a tag, gets a numeric row id from 0 to 7. Rows 0 to 5 go to SettingsActivity,
 * while row 6 ("systemnotify") and row 7 (vibration, saved as "keyCallVibro") are handled here.
 * While "systemnotify" is off, text views tagged 8 and 9 open the ringtone and notification-sound
 * choices and the vibration box can be toggled. Each icon's Boolean tag holds its on/off state
 * between clicks.
 */
package smile.m1project.settings.fragments;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.m1.M1Utils;
import smile.android.api.util.images.ImageCache;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.settings.SettingsActivity;

public class NotificationFragment extends Fragment implements View.OnClickListener {
	private ImageView ivVibro;
	private TextView tvVibro, tvRingtoneTitle, tvNotifySoundTitle, tvRingtone, tvNotifySound;

	public NotificationFragment() {
		// Required empty public constructor
	}

	public static NotificationFragment newInstance() {
		NotificationFragment fragment = new NotificationFragment();
		Bundle args = new Bundle();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.settings_fragment_notofication, container, false);

		// The popup row is hidden below Lollipop.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			View tfPopup = v.findViewById(R.id.tfPopup);
			tfPopup.setVisibility(View.GONE);
		}

		// These lookups must run before setOnClickListeners, since rows 6 and 7 use the fields at
		// once.
		tvVibro = (TextView)v.findViewById(R.id.tvVibro);
		ivVibro = (ImageView)v.findViewById(R.id.ivVibro);

		tvRingtone = (TextView)v.findViewById(R.id.tvRingtone);
		tvRingtoneTitle = (TextView)v.findViewById(R.id.tvRingtoneTitle);
		tvNotifySound = (TextView)v.findViewById(R.id.tvNotifySound);
		tvNotifySoundTitle = (TextView)v.findViewById(R.id.tvNotifySoundTitle);

		setOnClickListeners(v);
		return v;
	}

	private void setOnClickListeners(View view){
		ArrayList<View> views = MobileApplication.getInstance().getAllChildren(view);
		if (views != null){
			for (View v : views) {
				// A LinearLayout joins only if it has a tag; a TableRow must always have one, or
				// parseInt throws.
				if (v instanceof TableRow || ( v instanceof LinearLayout && v.getTag() != null ) ) {
					int id = Integer.parseInt(v.getTag().toString());
					v.setOnClickListener(this);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						TypedValue outValue = new TypedValue();
						getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
						v.setBackgroundResource(outValue.resourceId);
					}

					ArrayList<View> viewsSettings = MobileApplication.getInstance().getAllChildren(v);
					if (viewsSettings != null){
						for (View child : viewsSettings) {
							if( child instanceof TextView ) continue;
							if( child instanceof ImageView ){
								// Assumes every ImageView in a row is an AppCompatImageView,
								// otherwise ClassCastException.
								AppCompatImageView iv = (AppCompatImageView)child;
								switch(id){
									case 0:
										((SettingsActivity)getActivity()).setTag(iv, "preview");
										break;
									case 1:
										((SettingsActivity)getActivity()).setTag(iv, "connecttom1");
										break;
									case 2:
										((SettingsActivity)getActivity()).setTag(iv, "popupwindows");
										break;
									case 3:
										((SettingsActivity)getActivity()).setTag(iv, "inclusionwindows");
										break;
									case 4:
										((SettingsActivity)getActivity()).setTag(iv, "unlockscreen");
										break;
									case 5:
										((SettingsActivity)getActivity()).setTag(iv, "outgoingmessnotify");
										break;
									case 6:
										// Uses this class's setTag, which also enables or greys
										// the vibration and sound labels to match the stored
										// value.
										setTag(iv, "systemnotify");
										// Fills in the current ringtone and notification-sound
										// titles once the system-notification row is found.
										setRingtoneTitle();
										setNotifySoundTitle();
										break;
									case 7:
										// The state goes on the row's icon but the picture is
										// drawn on ivVibro.
										setVibroTag(iv);
										break;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		// Row id from the clicked view's tag, matched against the same numbers used at setup.
		int id = Integer.parseInt(v.getTag().toString());
		ArrayList<View> views = MobileApplication.getInstance().getAllChildren(v);
		if( views != null ){
			for (View child : views) {
				if ( child instanceof TextView ){
					// Read for each label, so a change made earlier in the same click is seen.
					boolean systemNotify = ClientSingleton.getBooleanProperty("systemnotify");
					if ( !systemNotify ) {
						try {
							// A label with a missing or non-numeric tag throws into the empty
							// catch and is skipped.
							int tagId = Integer.parseInt(child.getTag().toString());
							if (tagId == 8) {
								((SettingsActivity)getActivity()).setRingtone();
								continue;
							} else if (tagId == 9) {
								((SettingsActivity) getActivity()).setNotificationSound();
								continue;
							}
						} catch (Exception e) { }
					}
					// Labels never reach the icon switch below.
					continue;
				}
				if (child instanceof ImageView){
					ImageView iv = (ImageView) child;
					switch (id){
						case 0:
							((SettingsActivity)getActivity()).setProperty(iv, "preview");
							break;
						case 1:
							((SettingsActivity)getActivity()).setProperty(iv, "connecttom1");
							break;
						case 2:
							((SettingsActivity)getActivity()).setProperty(iv, "popupwindows");
							break;
						case 3:
							((SettingsActivity)getActivity()).setProperty(iv, "inclusionwindows");
							break;
						case 4:
							((SettingsActivity)getActivity()).setProperty(iv, "unlockscreen");
							break;
						case 5:
							((SettingsActivity)getActivity()).setProperty(iv, "outgoingmessnotify");
							break;
						case 6:
							// Handled locally so the labels are enabled or greyed along with the
							// checkbox.
							setProperty(iv, "systemnotify");
							break;
						case 7:
							boolean systemNotify = ClientSingleton.getBooleanProperty("systemnotify");
							// Vibration toggles only while "systemnotify" is off; otherwise the
							// click does nothing.
							if ( ! systemNotify ) setVibro(iv);
							break;
					}
				}
			}
		}
	}

	/**
	 * Looks up the current ringtone; if RingtoneManager returns null, the title text stays
	 * unchanged.
	 */
	public void setRingtoneTitle(){
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), M1Utils.getRingtoneUri());
		if (ringtone == null) return;
		String ringtoneName = ringtone.getTitle(getActivity());
		tvRingtoneTitle.setText(ringtoneName);
	}

	public void setNotifySoundTitle(){
		Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), M1Utils.getNotificationUri());
		if (ringtone == null) return;
		String ringtoneName = ringtone.getTitle(getActivity());
		tvNotifySoundTitle.setText(ringtoneName);
	}

	private void setViewEnabled(TextView view, boolean isOn){
		view.setEnabled(isOn);
		// Colour follows the flag: hint when on, black when off.
		view.setTextColor(getResources().getColor(isOn ? R.color.hint : R.color.black));
	}

	private void checking(ImageView iv, boolean isOn){
		// Draws the checkbox from a cached SVG, then applies the same state to all five labels.
		iv.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(isOn ? R.raw.ic_check_box_orane : R.raw.ic_check_box_outline_black, false));
		setViewEnabled(tvVibro, isOn);
		setViewEnabled(tvRingtone, isOn);
		setViewEnabled(tvNotifySound, isOn);
		setViewEnabled(tvRingtoneTitle, isOn);
		setViewEnabled(tvNotifySoundTitle, isOn);
	}

	private void setProperty(ImageView iv, String key) {
		// The icon's tag must already hold a Boolean from setTag, or the unboxing fails.
		boolean isOn = !(Boolean) iv.getTag();
		iv.setTag(isOn);
		checking(iv, isOn);
		try {
			// The checkbox and labels are updated first; a failure to store is ignored, so the
			// display can differ from the stored value.
			ClientSingleton.setProperty(key, isOn);
		} catch (Exception e) {}
	}

	private void setTag(ImageView iv, String key){
		boolean isOn = ClientSingleton.getBooleanProperty(key);
		iv.setTag(isOn);
		checking(iv, isOn);
		setViewEnabled(tvVibro, isOn);
		setViewEnabled(tvRingtone, isOn);
		setViewEnabled(tvNotifySound, isOn);
		setViewEnabled(tvRingtoneTitle, isOn);
		setViewEnabled(tvNotifySoundTitle, isOn);
	}

	private void setVibroTag(ImageView iv){
		// The initial state comes from M1Utils.isVibrate, not from the "keyCallVibro" parameter
		// that setVibro writes.
		boolean isOn = M1Utils.isVibrate();

		iv.setTag(isOn);
		ImageCache icache = MobileApplication.getInstance().getImageCache();
		ivVibro.setImageBitmap(icache.getSvgBitmap(isOn ? R.raw.ic_check_box_orane : R.raw.ic_check_box_outline_black, false));
	}

	private void setVibro(ImageView iv) {
		boolean isOn = !(Boolean) iv.getTag();
		iv.setTag(isOn);
		ImageCache icache = MobileApplication.getInstance().getImageCache();
		ivVibro.setImageBitmap(icache.getSvgBitmap(isOn ? R.raw.ic_check_box_orane : R.raw.ic_check_box_outline_black, false));
		// Saved under "keyCallVibro" on each toggle.
		ClientSettings.setParameter("keyCallVibro", isOn);
	}
}
