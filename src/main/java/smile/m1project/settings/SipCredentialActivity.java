/*
 * Shows the account's SIP connection details and lets the user call their own user id. A worker
 * thread reads the credential map from the client connector, then posts to the UI handler, which
 * splits the server into host and port, fills the labels and stores userid for onClick. A
 * broadcast receiver registered in onCreate and unregistered in onDestroy refreshes the
 * connection-state label whenever the credential-state action arrives.
 */
package smile.m1project.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.Map;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.m1project.MobileApplication;
import smile.m1project.R;

public class SipCredentialActivity extends PermissionRequestActivity implements View.OnClickListener
{
    /**
     * Created on the UI thread, so the runnable posted from the worker can update views.
     */
    private Handler mHandler = new Handler();
    /**
     * Empty until the credentials load, which makes onClick do nothing before then.
     */
    private String userid = "";
    private CredentialStateBroadcastReceiver credentialStateBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_sip_credential);

        Toolbar toolbar = (Toolbar) findViewById(R.id.chat_toolbar);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.tvUserName)).setText(getString(R.string.sip_title1));

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Fetched off the UI thread. An exception here is logged and the labels stay
                    // as laid out.
                    final Map cred = ClientSingleton.getClientConnector().getSIPCredentials(false);

                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String port;
                            userid = (String) cred.get("userid");
                            String pass = (String) cred.get("passw");
                            String server = (String) cred.get("server");
                            // Splits at the first colon, so "host:5070" gives host "host" and port
                            // "5070". Without a colon the port shown is 5060, the standard SIP
                            // port.
                            if (server != null && server.indexOf(":") != -1)
                            {
                                port = server.substring(server.indexOf(":") + 1);
                                server = server.substring(0, server.indexOf(":"));
                            }
                            else
                                port = "5060";

                            ((TextView) findViewById(R.id.tvLabel1)).setText(server);//SIP Сервер
                            ((TextView) findViewById(R.id.tvLabel2)).setText(port);//Порт
                            ((TextView) findViewById(R.id.tvLabel3)).setText("50");//Количество линий
                            ((TextView) findViewById(R.id.tvLabel4)).setText(userid);//Имя пользователя
                            ((TextView) findViewById(R.id.tvLabel5)).setText(pass);//Пароль
                            ((TextView) findViewById(R.id.tvLabel6)).setText(getString(ClientSingleton.SIP_CREDENTIAL_CONN == 1 ? R.string.sip_label6 : R.string.sip_label6_));

                        }
                    });
                }
                catch (Exception e)
                {
                    MobileApplication.errorToLog(e);
                }

            }
        }).start();

        findViewById(R.id.bIntercom).setOnClickListener(this);
        // Listens for Constants.SIP_CRENENTIAL_STATE so the state label follows later changes to
        // SIP_CREDENTIAL_CONN.
        IntentFilter intentFilter = new IntentFilter(Constants.SIP_CRENENTIAL_STATE);
        credentialStateBroadcastReceiver = new CredentialStateBroadcastReceiver();
        registerReceiver(credentialStateBroadcastReceiver, intentFilter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return false;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(credentialStateBroadcastReceiver);
    }

    @Override
    public void onClick(View v)
    {
        // Calls only when SIP_CREDENTIAL_CONN is 1 and a user id has loaded.
        if (ClientSingleton.SIP_CREDENTIAL_CONN == 1 && userid.length() > 0)
        {
            MobileApplication.toLog(this.toString(), "onClick userid=" + userid);
            MobileApplication.makeCall(userid, false);
        }
    }

    class CredentialStateBroadcastReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is checked before the label is redrawn from the current value of
            // SIP_CREDENTIAL_CONN.
            if (Constants.SIP_CRENENTIAL_STATE.equals(action))
            {
                ((TextView) findViewById(R.id.tvLabel6)).setText(getString(ClientSingleton.SIP_CREDENTIAL_CONN == 1 ? R.string.sip_label6 : R.string.sip_label6_));
            }
        }
    }

}
