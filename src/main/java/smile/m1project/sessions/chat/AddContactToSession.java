/*
 * Lets the user pick contacts for a chat session, in one of two modes chosen by the boolean mode
 * extra. onCreate reads the session, its admins and its parties from the intent extras or from the
 * session itself. It then starts a background task that filters the candidate contacts and, in
 * admin mode, pre-checks the current admins. When the task finishes on the main thread, it
 * installs the picker fragment with the candidates and the pre-checked members. The check button
 * returns the user IDs of all checked contacts as the result, and the back button cancels.
 */
package smile.m1project.sessions.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.client.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.addcontactstosession.GetSelContactsFragment;

public class AddContactToSession extends AppCompatActivity implements GetSelContactsFragment.OnAddToChatListFragmentInteractionListener, View.OnClickListener
{

    /**
     * Null when no sessionId extra was given; the background filter then keeps admins in the list.
     */
    private SessionInfo sessionInfo;

    /**
     * From the mode extra: true picks from the session's parties, false picks from all contacts.
     */
    private boolean addAdministrators = false;

    private GetSelContactsFragment addToChatFragment;

    private Handler mHandler = new Handler();

    /**
     * Candidate pool, filled only in admin mode.
     */
    private List<ContactInfo> parties = new ArrayList<>();

    /**
     * Contacts handed to the picker as already checked.
     */
    private List<ContactInfo> members = new ArrayList<>();

    /**
     * User IDs of the session admins.
     */
    private List<String> admins = new ArrayList<>();

    /**
     * Filtered candidates, filled on the background thread and handed to the fragment.
     */
    private List<ContactInfo> contacts = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.add_contact_to_session_activity);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        View llBackground = findViewById(R.id.llBackground);
        int colorPrimary = getResources().getColor(R.color.colorPrimary);
        llBackground.setBackgroundColor(colorPrimary);

        Bundle extras = getIntent().getExtras();
        // Without a sessionId extra nothing is read here, so the lists stay empty and the picker
        // offers all contacts in member mode.
        if (getIntent().hasExtra("sessionId"))
        {
            String sessionId = extras.getString("sessionId");
            addAdministrators = extras.getBoolean("mode", false);
            sessionInfo = ClientSingleton.getClientConnector().getSessionInfo(sessionId);

            // Admins sent by the caller take precedence over the session's stored list.
            MyParsel parsel = (MyParsel) extras.getSerializable("admins");
            if (parsel != null)
            {
                List list = parsel.getList();
                admins.addAll(list);
            }
            else
            {
                admins = sessionInfo.getAdmins();
            }
            // Parties arrive as user IDs and each is looked up; a failed lookup is logged and
            // skipped so the rest still load.
            parsel = (MyParsel) extras.getSerializable("parties");
            if (parsel != null)
            {
                List<Object> list = parsel.getList();
                List<ContactInfo> listForSort = new ArrayList<>();
                for (int i = 0; i < list.size(); i++)
                {
                    String userId = (String) list.get(i);
                    try
                    {
                        ContactInfo info = ClientSingleton.getClientConnector().getContact(userId);
                        listForSort.add(info);
                    }
                    catch (Exception e)
                    {
                        MobileApplication.errorToLog(e);
                    }


                }
                // In member mode the current parties become pre-checked members; in admin mode
                // they become the candidate pool.
                if (addAdministrators == false)
                {
                    members.addAll(listForSort);
                }
                else
                {
                    parties.addAll(listForSort);
                }
            }
            else if (!addAdministrators)
            {
                members.addAll(sessionInfo.getParties());
            }
            else

            {
                parties.addAll(sessionInfo.getParties());
            }

        }

        // The fragment is created only when this task finishes, so until then the check button
        // does nothing.
        new MyAsyncTask().execute();


        initSvnImages();

        if (addAdministrators)
        {
            TextView tvAction = (TextView) findViewById(R.id.tvTitle);
            tvAction.setText(getString(R.string.group_label7_));
        }
        else
        {
            TextView tvAction = (TextView) findViewById(R.id.tvTitle);
            tvAction.setText(R.string.search_label1);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    private void initSvnImages()
    {
        ImageCache imgCache = MobileApplication.getInstance().getImageCache();

        ImageButton ivHome = (ImageButton) findViewById(R.id.ivHome);
        ivHome.setOnClickListener(this);
        Bitmap bitmap = imgCache.getSvgBitmap(R.raw.ic_arrow_back_white);
        ivHome.setImageBitmap(bitmap);

        ImageButton ivAction = (ImageButton) findViewById(R.id.ivAction);

        ivAction.setImageBitmap(imgCache.getSvgBitmap(R.raw.ic_check_white));
        ivAction.setOnClickListener(this);


        ImageButton ivSearch = (ImageButton) findViewById(R.id.ivSearch);
        ivSearch.setImageBitmap(imgCache.getSvgBitmap(R.raw.ic_search_white));

    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.ivHome:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.ivAction:
                // Ignores taps made before the background task has installed the fragment.
                if (addToChatFragment == null || addToChatFragment.getAddToChatAdapter() == null)
                {
                    break;
                }
                // Example: checking Ann and Bob returns RESULT_OK with a parcel of their two user
                // IDs under "parties" and the mode flag under "admins".
                List<ContactInfo> contacts = addToChatFragment.getAddToChatAdapter().getChecketContacts();
                MyParsel parsel = new MyParsel();
                for (ContactInfo contact : contacts)
                {
                    MobileApplication.toLog(toString(), "AddContact list contactInfo=" + contact);
                    parsel.addObject(contact.getUserID());
                }
                Intent intent = new Intent();
                intent.putExtra("parties", parsel);
                intent.putExtra("admins", addAdministrators);
                setResult(RESULT_OK, intent);
                finish();
                break;

        }
    }


    @Override
    public void onAddToChatListFragmentInteraction(int position, boolean checked)
    {


        // Looks among the descendants of the recycler child at this index for the checkbox and
        // swaps its image to match the new state.
        ArrayList<View> views = MobileApplication.getInstance().getAllChildren(addToChatFragment.getRecyclerView().getChildAt(position));


        if (views != null)
        {
            for (View view : views)
            {
                if (view instanceof ImageView)
                {
                    ImageView ivCheckBox = (ImageView) view;
                    if (ivCheckBox.getId() == R.id.cbSelectItem)
                    {
                        try
                        {

                            ivCheckBox.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(checked ? R.raw.check : R.raw.uncheck));
                        }
                        catch (Exception e)
                        {
                            MobileApplication.errorToLog(e);
                        }
                    }
                }
            }
        }

        // Passes the full set of checked contacts to the fragment after each toggle.
        addToChatFragment.getAvattars(addToChatFragment.getAddToChatAdapter().getChecketContacts());
    }

    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo item)
    {

    }

    class MyAsyncTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Void doInBackground(Void... voids)
        {

            List<ContactInfo> list = null;
            try
            {

                // Admin mode draws candidates only from the session parties; member mode loads
                // every contact from the connector.
                list = addAdministrators ? parties : ClientSingleton.getClientConnector().getContacts();

                for (ContactInfo info : list)
                {
                    // Skips custom contacts and those whose status is -1, requested or waiting.
                    if (info.getStatus() != -1 && info.getStatus() != ContactInfo.STATUS_REQUESTED && info.getStatus() != ContactInfo.STATUS_WAITING && !info.isCustom())
                    {
                        // In member mode on a session with master status, existing admins are left
                        // out; every other case keeps the contact.
                        if (addAdministrators || sessionInfo == null || sessionInfo.getStatus() != SessionInfo.SESSION_STATUS_MASTER || admins == null || !(admins.contains(info.getUserID())))
                        {
                            // In admin mode, current admins are both listed and pre-checked.
                            if (addAdministrators && admins.contains(info.getUserID()))
                            {
                                members.add(info);
                            }
                            contacts.add(info);
                        }
                    }

                }
            }
            catch (Exception e)
            {
                // A failure stops the loop, and the contacts gathered so far are still shown.
                MobileApplication.errorToLog(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Runs on the main thread after doInBackground returns, so contacts and members are
            // complete when the fragment receives them together with the search field.
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction ft = fragmentManager.beginTransaction();

            addToChatFragment = GetSelContactsFragment.newInstance(false);

            addToChatFragment.setParties(contacts, members, (EditText) findViewById(R.id.etSearch));



            ft.replace(R.id.container_body, addToChatFragment, "addToChatFragment");

            ft.commit();

            // The progress bar is hidden only after the fragment transaction is committed.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            Log.e(this.getClass().getSimpleName(),"3="+System.currentTimeMillis());

        }
    }
}
