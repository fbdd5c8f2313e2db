/*
 * Runs a background worker that drains a queue of broadcast actions, each paired with its Intent,
 * and refreshes the main activity's session, contact and numpad fragments to match. Producers call
 * addAction from any thread. The worker, started by the constructor, takes the oldest command
 * every 10 ms and dispatches it in makeAction. stop ends the loop after the current pass. The
 * UPDATE_* constants are the holder-update codes handed to the fragments' updateHolder methods.
 */
package smile.m1project.activities;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientSingleton;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.m1project.MainActivity;
import smile.m1project.MobileApplication;
import smile.m1project.contacts.allcontacts.AllContactsBlankFragment;
import smile.m1project.numpad.NumpadViewFragment;
import smile.m1project.sessions.tab_fragments.SessionsFragment;

public class ActionsThread implements Runnable {

    private MainActivity context;
    private Thread thread;
    /**
     * A synchronized list, because addAction is called from other threads while the worker removes
     * from the head.
     */
    private List<Command> actions = Collections.synchronizedList(new ArrayList<Command>());
    /**
     * Volatile so that a stop() from another thread is seen by the polling loop.
     */
    private volatile boolean down = false;
    private String TAG = getClass().getSimpleName();

    public static final int
        UPDATE_AVATAR = 0,
        UPDATE_STATUS = 1,
        UPDATE_LAST_MESSAGE = 2,
        UPDATE_STATE = 3,
        LOAD_NEW_AVATAR = 4,
        NEW_COUNT = 5,
        NAME_CHANGED = 7,
        UPDATE_IMAGE = 8,
        NO_DISTURB = 16
    ;

    /**
     * The worker thread starts immediately, so commands can be queued as soon as the object
     * exists.
     */
    public ActionsThread(MainActivity context) {
        this.context = context;
        thread = new Thread(this);
        thread.start();
    }

    public void addAction(String action, Intent intent) {
        actions.add(new Command(action, intent));
    }

    /**
     * Only sets the flag. The loop exits after its current command and sleep, and any commands
     * still queued are never processed.
     */
    public void stop() {
        down = true;
    }


    @Override
    public void run() {
        // Handles at most one command per pass, then sleeps 10 ms. A burst of 50 queued commands
        // therefore takes at least about half a second to drain.
        while (!down) {
            if (!actions.isEmpty()) {
                // This thread is the only consumer, so the list cannot be emptied between the
                // isEmpty check and this remove. Removing index 0 keeps commands in arrival order.
                Command a = actions.remove(0);

                // Each command's exception is caught so that one failing action does not end the
                // worker loop.
                try {
                    makeAction(a);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on the action string. Apart from the work it passes to new threads or the UI
     * thread, everything runs on this worker thread.
     */
    private synchronized void makeAction(Command a) {
        String action = a.action;
        Intent intent = a.intent;
        if (Constants.IMAGE_LOAD.equals(action) || Constants.GIF_AVATAR_LOAD.equals(action)) {
            // An avatar load for a session refreshes only that session row and returns, so contact
            // rows are not touched.
            if (intent.hasExtra("sessionId")) {
                SessionsFragment sessionsFragment = context.getSessionFragment();
                if (sessionsFragment != null) {
                    String sessionId = intent.getStringExtra(IntentConstants.KEY_SESSION_ID);
                    sessionsFragment.updateHolder(sessionId, UPDATE_AVATAR);
                }
                return;
            }

            // An avatar load for a contact refreshes the contact row and also the numpad holder
            // for the same contact looked up through the connector.
            if (intent.hasExtra(IntentConstants.KEY_CONTACT_ID)) {

                AllContactsBlankFragment contactsFragment = context.getContactsFragment();
                if (contactsFragment != null) {
                    try {
                        String userId = intent.getStringExtra(IntentConstants.KEY_CONTACT_ID);
                        contactsFragment.getContactsFragment().updateHolder(userId, UPDATE_AVATAR);
                    } catch (Exception ex) {
                    }
                }
                NumpadViewFragment numpadFragment = context.getNumpadViewFragment();
                if (numpadFragment != null) {
                    String userId = intent.getStringExtra(IntentConstants.KEY_CONTACT_ID);
                    ContactInfo ci = ClientSingleton.getClientConnector().getContactInfo(userId);
                    numpadFragment.updateHolder(ci, UPDATE_AVATAR);
                }
            }
        } else if (IntentConstants.CONTACT_STATE_CHANGED.equals(action)) {
            // When the contact is found, an undefined state ends the action with no refresh. Any
            // other state refreshes both the session and contact lists. When no contact matches
            // the id, the activity's userStateChanged runs on the UI thread instead. Any exception
            // in this branch is swallowed silently.
            try {
                String userId = intent.getStringExtra(IntentConstants.KEY_CONTACT_ID);
                ContactInfo ci = ClientSingleton.getClientConnector().getContactInfo(userId);
                if(ci != null) {
                    Log.e(TAG, "BroadcastContacts.STATE_CHANGED contactInfo=" + ci + " state=" + ci.getState());
                    if (ci.getState() == ContactInfo.STATE_UNDEFINED) return;

                    SessionsFragment sessionsFragment = context.getSessionFragment();
                    if (sessionsFragment != null) {
                        sessionsFragment.getSessionsAdapter().updateSessionInfos();
                    }

                    AllContactsBlankFragment contactsFragment = context.getContactsFragment();
                    if (contactsFragment != null) {
                        contactsFragment.getContactsFragment().getContactsAdapter().updateContactInfos();
                    }
                } else {
                    int state = intent.getIntExtra("state", 0);

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            context.userStateChanged();
                        }
                    });
                }
            } catch (Exception ex) {
            }

        } else if (Constants.REFRESH_ALL.equals(action)) {
            try {
                context.updateData();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (IntentConstants.CONTACT_REMOVED.equals(action) || IntentConstants.CONTACT_ADDED.equals(action)) {
            AllContactsBlankFragment contactsFragment = context.getContactsFragment();
            if (contactsFragment != null) {
                contactsFragment.getContactsFragment().getContactsAdapter().updateContactInfos();
            }
        } else if (IntentConstants.CONTACT_STATUS_CHANGED.equals(action)) {

            SessionsFragment sessionsFragment = context.getSessionFragment();
            String userId = intent.getStringExtra(IntentConstants.KEY_CONTACT_ID);
            ContactInfo ci = ClientSingleton.getClientConnector().getContactInfo(userId);

            AllContactsBlankFragment contactsFragment = context.getContactsFragment();
            if (contactsFragment != null) {
                contactsFragment.getContactsFragment().getContactsAdapter().updateContactInfos();
            }

            if (sessionsFragment != null) {
                sessionsFragment.getSessionsAdapter().updateSessionInfos();
            }
        } else if (Constants.SESSION_CLEARE.equals(action)) {
            // Deleting the session runs on its own thread, so the connector call does not stall
            // the action queue. The per-session setting removed afterwards is keyed by the session
            // id plus a suffix; for session "42" it is "42.keySessMessagesLifeTime". If no session
            // matches the id, nothing is deleted.
            final String sessionId = intent.getStringExtra(IntentConstants.KEY_SESSION_ID);
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    SessionInfo sessionInfo = ClientSingleton.getClientConnector().getSessionInfo(sessionId);
                    if (sessionInfo == null) {
                        return;
                    }
                    sessionInfo.getParties();
                    String name = sessionInfo.getName();
                    try {
                        ClientSingleton.getClientConnector().deleteSession(sessionInfo);
                        ClientSettings.removeParameter(sessionInfo.getSessionId() + ".keySessMessagesLifeTime");
                        SessionsFragment sessionsFragment = context.getSessionFragment();
                        if (sessionsFragment != null) {
                            sessionsFragment.getSessionsAdapter().updateSessionInfos();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            t.start();
        } else if (IntentConstants.SESSION_CREATED.equals(action) || IntentConstants.SESSION_REMOVED.equals(action)) {

            SessionsFragment sessionsFragment = context.getSessionFragment();
            if (sessionsFragment != null) {
                // setToTop is called only for newly created sessions, and always before the list
                // is refreshed.
                if (IntentConstants.SESSION_CREATED.equals(action)) {
                    sessionsFragment.getSessionsAdapter().setToTop();
                }
                sessionsFragment.getSessionsAdapter().updateSessionInfos();
            }
        } else if (IntentConstants.SESSION_UPDATED.equals(action)) {
            try {
                SessionsFragment sessionsFragment = context.getSessionFragment();
                if (sessionsFragment != null) {
                    sessionsFragment.getSessionsAdapter().updateSessionInfos();
                }
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }

        } else if (IntentConstants.SESSIONS_EVENT.equals(action)) {
            // The event code is matched by its literal value: 16 sets the no-disturb holder
            // update, 3 the avatar update and 4 the name change. A missing extra reads as -1, and
            // that value and other codes do nothing.
            int event = intent.getIntExtra(IntentConstants.KEY_SESSION_EVENT, -1);
            String sessionId = intent.getStringExtra(IntentConstants.KEY_SESSION_ID);

            SessionsFragment sessionsFragment = context.getSessionFragment();

            Log.e(this.getClass().getSimpleName(), "SESSIONS_EVENT  event=" + event + " sessionId=" + sessionId);

            if (sessionsFragment != null) {
                Log.e(this.getClass().getSimpleName(), "SESSIONS_EVENT  sessionsFragment=" + event + " sessionId=" + sessionId);

                if (event == 16) {
                    sessionsFragment.updateHolder(sessionId, NO_DISTURB);
                } else
                if (event == 3) {
                    sessionsFragment.updateHolder(sessionId, UPDATE_AVATAR);
                }


                else if (event == 4) {
                    sessionsFragment.updateHolder(sessionId, NAME_CHANGED);
                }
            }

        } else if (IntentConstants.REMOVED_MESSAGE.equals(action) || Constants.REMOVE_HIDEN_MESSAGE.equals(action)) {
            String sessionId = intent.getStringExtra(IntentConstants.KEY_SESSION_ID);
            SessionsFragment sessionsFragment = context.getSessionFragment();
            if (sessionsFragment != null) {
                sessionsFragment.getSessionsAdapter().updateSessionInfos();
            }
        } else if (IntentConstants.MESSAGES_LOADED.equals(action) || IntentConstants.MESSAGE_RECEIVED.equals(action) || IntentConstants.UPDATED_MESSAGE.equals(action)) {
            String sessionId = intent.getStringExtra(IntentConstants.KEY_SESSION_ID);


            Log.e(TAG,"IntentConstants.MESSAGE_RECEIVED sessionId=" + sessionId);

            // Message events without a session id are ignored, so the session list is not
            // refreshed for them.
            if (sessionId == null) {
                return;
            }
            SessionInfo sessionInfo = ClientSingleton.getClientConnector().getSessionInfo(sessionId);
            Log.e(TAG,"IntentConstants.MESSAGE_RECEIVED sessionInfo=" + sessionInfo);

            if(sessionInfo != null && IntentConstants.MESSAGE_RECEIVED.equals(action)) {

                int type = intent.getIntExtra(IntentConstants.KEY_MESSAGE_TYPE, -1);
                int status = intent.getIntExtra(IntentConstants.KEY_MESSAGE_STATUS, -1);

                boolean nodisturb = false;

                if (type != 14 && status == 1) {
                    if (sessionInfo.getProperty("nodisturb") != null) {
                        nodisturb = (boolean) sessionInfo.getProperty("nodisturb");
                    }
                }
            }

            // Each loaded, received or updated message calls setToTop and then refreshes the
            // session list.
            final SessionsFragment sessionsFragment = context.getSessionFragment();
            Log.e(TAG,"MESSAGE_RECEIVED sessionsFragment" + sessionsFragment);
            if (sessionsFragment != null) {
                sessionsFragment.getSessionsAdapter().setToTop();
                sessionsFragment.getSessionsAdapter().updateSessionInfos();

            }


        }
    }

    /**
     * Pairs a queued action name with the Intent it arrived in; instances are created by addAction
     * and consumed once by the worker.
     */
    class Command {
        public String action;
        public Intent intent;

        public Command(String action, Intent intent) {
            this.action = action;
            this.intent = intent;
        }
    }

}
