package smile.m1project.settings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import smile.android.api.client.ClientSingleton;
import smile.m1project.MobileApplication;
import smile.m1project.R;

/**
 * Door phone settings: the key that the call screen's open-the-door button sends to a door phone
 * during its video call, kept in the "command_button" property ("1" while unset, as the call
 * screen reads it). The key is stored when the screen is left.
 */
public class DoorphoneSettingFragment extends Fragment {
    private EditText etCommandButton;

    public DoorphoneSettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_fragment_doorphone, container, false);
        etCommandButton = (EditText) v.findViewById(R.id.etCommandButton);
        Object key = ClientSingleton.getClientConnector().getProperty("command_button");
        etCommandButton.setText(key != null ? (String) key : "1");
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // One key is sent; an emptied field keeps the key stored before.
        if (etCommandButton.length() == 1) {
            try {
                ClientSingleton.setProperty("command_button", etCommandButton.getText().toString());
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }
    }
}
