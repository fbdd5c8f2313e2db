/*
 * Shows a delivery report for one chat message: the message in a report-mode chat pane fragment,
 * its date, and a list of the session's parties with their delivery times. The message and session
 * ids arrive as intent extras; without a message id only the toolbar is set up. The party list is
 * built on a background thread from the message status map, merged with parties that have no
 * entry, sorted, and passed to the adapter on the main thread through mHandler.
 */
package smile.m1project.sessions.chat.messagereport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.IntentConstants;
import smile.android.api.util.audiomessage.AudioPlayer;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MobileApplication;
import smile.m1project.R;
import smile.m1project.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;

public class MessageReportActivity extends PermissionRequestActivity implements ChatMessagesPaneFragmentR.OnListFragmentInteractionListener{
    private SessionInfo sessionInfo;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; initList uses it to hand results back from its worker thread.
     */
    private Handler mHandler = new Handler();
    private ChatMessagesPaneFragmentR chatMessagesPaneFragment = null;

    /**
     * Assigned only inside the delayed runnable in onCreate, so it is null for roughly the first
     * 100 ms.
     */
    private AudioPlayer audioPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.chat_message_report);

        Toolbar mToolbar = findViewById(R.id.chat_toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        //show back button on app bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //hide title
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        ((TextView)findViewById(R.id.tvUserName)).setText(getString(R.string.chat_delivery_report));

        Intent  Intent= getIntent();
        String messageId=Intent.getStringExtra(IntentConstants.KEY_MESSAGE_ID);
        String sessionId=Intent.getStringExtra(IntentConstants.KEY_SESSION_ID);

        if(messageId!=null) {

            MessageInfo messageInfo = ClientSingleton.getClientConnector().getMessageInfo(messageId);
            // The worker thread in initList reads sessionInfo, so it has to be set before initList
            // is called.
            sessionInfo = ClientSingleton.getClientConnector().getSessionInfo(sessionId);

            chatMessagesPaneFragment = new ChatMessagesPaneFragmentR();
            chatMessagesPaneFragment.setReportMode(true);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.message_body, chatMessagesPaneFragment, "chatMessagesPaneFragment");
            // commit() only schedules the transaction, so the fragment's adapter may not exist yet
            // when this method continues.
            fragmentTransaction.commit();

            try {
                chatMessagesPaneFragment.setContactInfo(sessionInfo);

                // The adapter is reached after 100 ms, giving the scheduled transaction time to
                // run first. A failure here is logged and does not stop the list or date setup
                // below.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chatMessagesPaneFragment.getListViewAdapter().updateChatMessagesBottom();
                        audioPlayer=new AudioPlayer(chatMessagesPaneFragment.getListViewAdapter());
                    }
                },100);
            }catch(Exception e){
                MobileApplication.errorToLog(e);
            }

            initList(messageId);

            // Stays empty if the lookup or formatting throws, for example when messageInfo is
            // null, leaving the day label blank.
            String dateString="";
            try {
                dateString = MobileApplication.getInstance().getDateWithMonthString(ClientSingleton.getClientConnector().getLocalTime(messageInfo.getTime()));
            }catch (Exception e){
                MobileApplication.errorToLog(e);
            }
            ((TextView)findViewById(R.id.tvDayMessage)).setText(dateString);
        }
    }


    /**
     * Attaches an empty adapter at once, then builds the rows on a new thread so getMessageStatus
     * and getContact run off the main thread.
     */
    private void initList(String messageId){
        final ReportRecyclerViewAdapter reportRecyclerViewAdapter = new ReportRecyclerViewAdapter();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.list);
        final MyLinearLayoutManager llm = new MyLinearLayoutManager(recyclerView);
        llm.setAutoMeasureEnabled(false);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        llm.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(reportRecyclerViewAdapter);

        Runnable task=new Runnable() {
            @Override
            public void run() {
                try{
                    // Keys are passed to getContact and values are read as delivery times. If the
                    // map is null or holds other types, the exception is logged by the catch below
                    // and the list stays empty.
                    Map<String, Long> map = (Map<String, Long>) ClientSingleton.getClientConnector().getMessageStatus(messageId);

                    MobileApplication.toLog(this.toString(),"map="+map);

                    List<DeliveryContactInfo> list=new ArrayList<>();
                    List<ContactInfo> listCI=new ArrayList<>();
                    for (String key: map.keySet()) {
                        ContactInfo ci = ClientSingleton.getClientConnector().getContact(key);

                        // Status entries without a known contact are left out of the report.
                        if (ci == null) {
                            continue;
                        }

                        list.add(new DeliveryContactInfo(ci, map.get(key).longValue()));
                        listCI.add(ci);
                    }

                    // Parties missing from the status map are added with time 0, which the adapter
                    // shows as not read; contains relies on ContactInfo.equals.
                    for(ContactInfo info:sessionInfo.getParties()){
                        if(!listCI.contains(info)){
                            list.add(new DeliveryContactInfo(info, 0));
                        }
                    }
                    // Ascending by time, so unread parties come first, then readers from earliest
                    // to latest; e.g. times 1500, 0, 900 become 0, 900, 1500.
                    Collections.sort(list);

                    // The RecyclerView adapter must be changed on the main thread, hence the post
                    // rather than a direct call.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            reportRecyclerViewAdapter.setValues(list);
                        }
                    });

                }catch(Exception e){
                    MobileApplication.errorToLog(e);
                }
            }
        };

        new Thread(task).start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow closes the report.
        if (item.getItemId()==android.R.id.home) {
            finish();
        }
        return false;
    }

    /**
     * The chat pane's selection, avatar and request callbacks have no effect on this screen.
     */
    @Override
    public void onMessageSelected(int index) {

    }

    @Override
    public void onListFragmentInteraction(MessageInfo item) {

    }

    @Override
    public void acceptRequestDialog(ContactInfo contactInfo) {

    }

    @Override
    public void onAvatarImagePress(ContactInfo contact) {

    }

    @Override
    public void stopPlayFile(File file){
        audioPlayer.playWavFile(file);
    }

    /**
     * Playback requests from the message pane go to the AudioPlayer bound to the fragment's
     * adapter.
     */
    @Override
    public void playWavFile(File file) {
        audioPlayer.playWavFile(file);
    }
}
