package smile.android.api.activity;

import smile.android.api.client.ClientSingleton;

/**
 * Base of the app's main screen. The app hands it to ClientSingleton.setContext; once it is gone
 * the library no longer counts an activity as loaded.
 */
public class MainActivity extends PermissionRequestActivity {

    @Override
    protected void onDestroy() {
        if (ClientSingleton.getClassSingleton() != null && ClientSingleton.getClassSingleton().getContext() == this)
            ClientSingleton.getClassSingleton().setContext(null);
        super.onDestroy();
    }
}
