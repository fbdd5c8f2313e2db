/*
 * Builds the message settings screen and a dialog for how long a session's messages live.
 * onCreateView inflates the layout and walks every descendant view. Each TableRow carries a
 * numeric tag that becomes its row id and the view's click listener. Rows 1 and 2 hand their icon
 * to SettingsActivity.setTag when built and to setProperty when clicked, under the keys
 * "videocall" and "enterkey". Row 3 opens another settings view through displayView, and row 4
 * does nothing on click. The static dialog reads and writes the lifetime under a per-session
 * ClientSettings key and also sends it to the server as "messageTTL".
 */
package smile.m1project.settings.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.settings.SettingsActivity;

public class MessagesFragment extends Fragment implements View.OnClickListener {
	/**
	 * Root of the inflated layout, kept from onCreateView.
	 */
	private View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.settings_fragment_messages, container, false);

		setOnClickListeners(view);

		return view;
	}

	private void setOnClickListeners(View view) {
		// getAllChildren returns descendants, so rows nested at any depth are found; a null result
		// leaves the screen without listeners.
		ArrayList<View> views = MobileApplication.getInstance().getAllChildren(view);
		if (views != null){
			for (View v : views) {
				if (v instanceof TableRow) {
					// Every TableRow must carry a tag that parses as an int, or
					// NumberFormatException stops the setup; the same id later drives onClick.
					int id = Integer.parseInt(v.getTag().toString());
					v.setOnClickListener(this);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						TypedValue outValue = new TypedValue();
						// Resolves the theme's selectableItemBackground attribute to a drawable
						// resource so rows show touch feedback.
						getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
						v.setBackgroundResource(outValue.resourceId);
					}

					ArrayList<View> viewsSettings = MobileApplication.getInstance().getAllChildren(v);
					if (viewsSettings != null){
						for (View child : viewsSettings) {
							// Labels are skipped so only the row's icon is passed to the activity.
							if( child instanceof TextView ) continue;
							if( child instanceof ImageView ){
								// The cast assumes every ImageView in a row is an
								// AppCompatImageView; any other ImageView throws
								// ClassCastException.
								AppCompatImageView iv = (AppCompatImageView)child;
								// Row ids other than 1 and 2 leave their icon unset.
								switch(id){
									case 1:
										((SettingsActivity)getActivity()).setTag(iv, "videocall");
										break;
									case 2:
										((SettingsActivity)getActivity()).setTag(iv, "enterkey");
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
	public void onClick(View v) {
		int id = Integer.parseInt(v.getTag().toString());
		// Failures such as a host that is not a SettingsActivity are logged instead of thrown.
		if (id == 3){
			try {
				((SettingsActivity) getActivity()).displayView(8);
			} catch (Exception e) {
				MobileApplication.errorToLog(e);
			}
		} else if(id != 4){
			ArrayList<View> views = MobileApplication.getInstance().getAllChildren(v);
			if (views != null) {
				for (View child : views) {
					// Any ImageView under the clicked row is passed with the row's key; rows 1 and
					// 2 are the only ones that have one.
					if (child instanceof ImageView) {
						ImageView iv = (ImageView) child;
						switch (id) {
							case 1:
								((SettingsActivity)getActivity()).setProperty(iv, "videocall");
								break;
							case 2:
								((SettingsActivity)getActivity()).setProperty(iv, "enterkey");
								break;
						}
					}
				}
			}
		}
	}

	public static void createHidenValuesDialog(final Activity activity, final SessionInfo sessionInfo, ViewGroup root){
		// Defaults to -1, so no button starts checked unless an entry value is the string "-1".
		final int hiddenMinutes = ClientSettings.getInteger(sessionInfo.getSessionId() + ".keySessMessagesLifeTime", -1);

		LayoutInflater inflater = activity.getLayoutInflater();
		// With a non-null root the layout is attached to root and root is returned, so view and
		// the lookup below refer to root.
		final View view = inflater.inflate(R.layout.radiobuttonsgroup, root);

		final RadioGroup rg = (RadioGroup)view.findViewById(R.id.radio_group);
		// entries holds the labels and entry_values the stored numbers, matched by index;
		// entry_values must be at least as long as entries.
		final String[] entries = activity.getResources().getStringArray(R.array.entries);
		final String[] entryValues = activity.getResources().getStringArray(R.array.entry_values);
		for (int i=0; i<entries.length; i++) {
			RadioButton rb = new RadioButton(activity);
			rb.setText(entries[i]);
			rg.addView(rb);
			rb.setTag(i);
			// The button id equals its index, so getCheckedRadioButtonId later gives the index
			// into entryValues; the third button has id 2 and maps to entryValues[2].
			rb.setId(i);
			rb.setTextSize(18);
			// Compared as strings: a stored 60 checks the button whose value is "60".
			if (entryValues[i].equals(String.valueOf(hiddenMinutes))) {
			 	rb.setChecked(true);
			 	rg.check(rg.getCheckedRadioButtonId());
			 }
			rb.setMinimumHeight(60);
		}

		final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
				.setTitle(activity.getString(R.string.chat_menu_item12))
				.setView(view)
				.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						int index = rg.getCheckedRadioButtonId();
						// nothing selected
						if (index < 0) return;
						// Entry values must be numeric, or parseInt throws inside the click
						// handler.
						int hiddenMinutes = Integer.parseInt(entryValues[index]);
						try {
							ClientSingleton.getClientConnector().setSessionProperty(sessionInfo, "messageTTL", hiddenMinutes);
						} catch (Exception e) {
							e.printStackTrace();
						}
						ClientSettings.setParameter(sessionInfo.getSessionId() + ".keySessMessagesLifeTime", hiddenMinutes);
					}
				}).create();

		// Margins are applied in onShow because the positive button is only looked up once the
		// dialog is shown.
		dialog.setOnShowListener( new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface arg) {
				Button positiveButton = ((AlertDialog)arg).getButton(AlertDialog.BUTTON_POSITIVE);
				LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
				positiveButtonLL.setMargins(margin, 0, margin, 0);
				positiveButton.setLayoutParams(positiveButtonLL);
			}
		});
		dialog.show();
	}
}
