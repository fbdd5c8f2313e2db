/*
 * Static helpers that turn user actions such as contact, session, message, file, presence and
 * account changes into calls on the shared client connector from ClientSingleton. Most methods
 * queue their work on the ThreadPoolManager pool and return at once. A failure inside the task is
 * sent back to the UI as a Constants.ALERT_MESSAGE broadcast, usually with the exception text, and
 * is usually also written to the error log. Several operations also clean up local state around
 * the connector call: settings entries keyed by message or session id, the image cache, files on
 * disk, the Foreground loading lists and the system phone book. sendInviteContact and
 * deleteMessageInfo instead run on the caller's thread.
 */
package smile.android.api.client;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.services.SipService;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.secure.securedelete.Gutmann;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ContactException;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SendRequest {
    
    private static List<MessageInfo> newMessages = new ArrayList<>();
    
    /**
     * Queues a request to remove the device with the given UID. Because the work runs on a pool
     * thread, the caller learns of failure only through the alert broadcast that the catch block
     * sends.
     */
    public static void deleteDevice(Context context, String deviceUID) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().deleteDevice(deviceUID);
            } catch (Exception e) {
                // Every queued task reports failure in the same way: a broadcast whose KEY_ALERT
                // extra holds the exception message, which may be null, followed by an entry in
                // the application error log.
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Queues removal of the signed-in user's account through the connector. No local data is
     * cleared here.
     */
    public static void deleteUser(Context context) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().deleteUser();
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Passes the raw map through to the connector unchanged. Any check of its keys is left to the
     * connector.
     */
    public static void updateUserInfo(Context context, Map user) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().updateUserInfo(user);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    public static void updateUserContact(Context context, Map userContact) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().updateUserContact(userContact);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    public static void addUserContact(Context context, Map userContact) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().addUserContact(userContact);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Uploads the given contact list with the connector's setContacts. An empty or partial list is
     * sent as it is.
     */
    public static void sendContacts(Context context, List<ContactInfo> contacts) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().setContacts(contacts);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    public static void removeUserContact(Context context, Map user) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().removeUserContact(user);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Adds the user id to Foreground's image-uploading list before the connector call, so the
     * upload is already tracked when the request starts. A ContactException sends an alert
     * carrying only the boolean "ContactException" flag rather than a message text, so receivers
     * can tell it apart from other failures.
     */
    public static void setUserInfo(Context context, ContactInfo contactInfo, boolean includePhoto) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Log.e("SendRequest", "start setContactInfo withImage=" + includePhoto);
                Foreground.addToImagesUploadingList(contactInfo.getUserID());
                ClientSingleton.getClientConnector().setUserInfo(contactInfo, includePhoto);
                Log.e("SendRequest", "stop setContactInfo");
            } catch (ContactException e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra("ContactException", true);
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Same flow as setUserInfo, but it calls the connector's setContactInfo, for a contact record
     * instead of the user's own. The id is again registered as uploading first, and
     * ContactException again produces the flagged alert.
     */
    public static void setContactInfo(Context context, ContactInfo contactInfo, boolean includePhoto) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Log.e("SendRequest", "start setContactInfo withImage=" + includePhoto);
                Foreground.addToImagesUploadingList(contactInfo.getUserID());
                ClientSingleton.getClientConnector().setContactInfo(contactInfo, includePhoto);
                Log.e("SendRequest", "stop setContactInfo");
            } catch (ContactException e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra("ContactException", true);
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Runs on the caller's thread and returns the connector's result directly. On any exception,
     * including a NullPointerException from a null contactInfo while building the log line, it
     * broadcasts the alert, logs the error and returns -1, so -1 is the failure value callers must
     * check.
     */
    public static int sendInviteContact(Context context, ContactInfo contactInfo, String message) {
        try {
            Log.e("SendRequest", "sendContactRequest contactInfo=" + contactInfo + " hash=" + contactInfo.hashCode());
            return ClientSingleton.getClientConnector().inviteContact(contactInfo, message);
        } catch (Exception e) {
            Intent alert = new Intent(Constants.ALERT_MESSAGE);
            alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
            context.sendBroadcast(alert);
            ClientApplication.errorToLog(e);
            return -1;
        }
    }

    /**
     * The task sleeps three seconds on the pool thread before sending the change, so the caller is
     * never blocked. An interrupt during the sleep ends up in the same alert path as a connector
     * failure.
     */
    public static void changePassword(Context context, String oldPassword, String newPassword) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Thread.sleep(3000);
                ClientSingleton.getClientConnector().changePassword(oldPassword, newPassword);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    public static void blockContact(Context context, ContactInfo contactInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().blockContact(contactInfo);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Deletes any session tied to this contact before deleting the contact itself. The session is
     * found by the contact's user id, and its "<sessionId>.keySessMessagesLifeTime" setting is
     * removed with it. The contact is then removed from the system phone book by number. A failure
     * at any step skips the steps after it.
     */
    public static void deleteContact(Context context, ContactInfo contactInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getContactSessionInfo(contactInfo.getUserID());
                ClientSingleton.toLog("SendRequest", "deleteContact sessionInfo=" + sessionInfo);
                if (sessionInfo != null) {
                    ClientSingleton.getClientConnector().deleteSession(sessionInfo);
                    ClientSettings.removeParameter(sessionInfo.getSessionId() + ".keySessMessagesLifeTime");
                }
                ClientSingleton.toLog("SendRequest", "deleteContact contactInfo=" + contactInfo);
                ClientSingleton.getClientConnector().deleteContact(contactInfo);
                ContactBookPhones.deleteContact(context, contactInfo.getNumber()); // видаляємо контак з системної бк
            } catch (Exception e) {
                e.printStackTrace();
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }
    
    /**
     * Takes the contact from the first party of the session, so an empty party list throws and
     * only produces an alert. deleteSession queues its own task, so the connector's deleteContact
     * here can run before that session deletion finishes. Errors from that task never reach this
     * catch.
     */
    public static void deleteSessionWithContact(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                deleteSession(context, sessionInfo);
                ClientSingleton.getClientConnector().deleteContact(contactInfo);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }
    
    /**
     * The connector receives status 16 when adding to favourites and 4 otherwise. No other value
     * is sent from here.
     */
    public static void updateFavoriteStatus(Context context, ContactInfo contactInfo, boolean addToFavorite) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                int favorStatus = addToFavorite ? 16 : 4;
                ClientSingleton.getClientConnector().updateContactStatus(contactInfo, favorStatus);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    public static void unblockContact(Context context, ContactInfo contactInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().unblockContact(contactInfo);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Forwards the presence value and note as given. The range of presence is not checked here.
     */
    public static void setState(Context context, int presence, String note) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().setState(presence, note);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * The session is deleted and its message-lifetime setting removed before the reject is sent to
     * the first party. If the deletion throws, the reject is never sent. This catch only
     * broadcasts the alert.
     */
    public static void sendContactReject(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ContactInfo contactInfo = sessionInfo.getParties().get(0);
                ClientSingleton.getClientConnector().deleteSession(sessionInfo);
                ClientSettings.removeParameter(sessionInfo.getSessionId() + ".keySessMessagesLifeTime");
                ClientSingleton.getClientConnector().sendContactReject(contactInfo.getUserID());
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
            }
        });
    }

    public static void sendContactAccept(Context context, ContactInfo contactInfo, String message) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().sendContactAccept(contactInfo.getUserID(), message);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Empty or null text returns before anything is queued, so no alert is raised for it. The
     * lifeTime and recipients values go to the connector unchanged.
     */
    public static void sendMessage(Context context, String messageText, SessionInfo sessionInfo, int lifeTime, List recipients) {
        if (messageText == null || messageText.length() == 0) return;
        
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().sendMessage(messageText, sessionInfo, lifeTime, recipients);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }
    
    /**
     * Quoted reply with defaults: lifeTime -1 and a new empty recipient list. It goes through the
     * six-argument overload, so the empty-text check also applies here.
     */
    public static void sendMessage(Context context, String messageText, SessionInfo sessionInfo, MessageInfo quotedMessage) {
        sendMessage(context, messageText, sessionInfo, -1, new ArrayList(), quotedMessage);
    }

    public static void sendMessage(Context context, String messageText, SessionInfo sessionInfo, int lifeTime, List recipients, MessageInfo quotedMessage) {
        if (messageText == null || messageText.length() == 0) return;
        
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().sendMessage(messageText, sessionInfo, lifeTime, recipients, quotedMessage);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Plain text send in a session, using the connector's two-argument sendMessage. Empty text is
     * dropped before queuing.
     */
    public static void sendMessage(Context context, String messageText, SessionInfo sessionInfo) {
        if (messageText == null || messageText.length() == 0) return;
        
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().sendMessage(messageText, sessionInfo);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }
    
    public static void updateMessage(Context context, SessionInfo sessionInfo, MessageInfo messageInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().updateMessage(sessionInfo, messageInfo);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }
    
    public static void removeMessageInfo(Context context, String id) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().removeMessageInfo(id);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Runs deleteMessageInfo on a pool thread. The empty catch is there because deleteMessageInfo
     * has already broadcast and logged the error before rethrowing.
     */
    public static void deleteMessage(Context context, SessionInfo sessionInfo, MessageInfo messageInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                deleteMessageInfo(context, sessionInfo, messageInfo);
            } catch (Exception e) {}
        });
    }
    
    /**
     * Synchronous. The message is deleted through the connector first, and then any local traces
     * of a file message are cleared. On failure it broadcasts and logs, then rethrows a new
     * Exception holding only the original message text. If that text is null, nothing is thrown,
     * so callers see success.
     */
    public static void deleteMessageInfo(Context context, SessionInfo sessionInfo, MessageInfo messageInfo) throws Exception {
        try {
            ClientSingleton.getClientConnector().deleteMessage(sessionInfo, messageInfo);
            //видаляємо інфу від img cache i shaform
            if (messageInfo.getType() == MessageInfo.MESSAGE_TYPE_FILE) {
                // The cached bitmap is dropped for every file message, outgoing ones included.
                ClientSingleton.getClassSingleton().getImageCache().removeBitmap(messageInfo.getId());
                // The settings entry keyed by message id holds a stored file path that deleteFile
                // below can remove.
                String uri = ClientSettings.getString(messageInfo.getId());
                // Outgoing messages in any of the three outgoing states keep their local files.
                // Only received files are removed from disk.
                if (messageInfo.getStatus() != MessageInfo.MESSAGE_OUTGOING
                        && messageInfo.getStatus() != MessageInfo.MESSAGE_OUTGOING_NEW
                        && messageInfo.getStatus() != MessageInfo.MESSAGE_OUTGOING_READ) {
                    if (uri != null) {
                        deleteFile(context, uri);
                        ClientSettings.removeParameter(messageInfo.getId());
                    }

                    File mFile = FileLocation.getFile((FileInfo)messageInfo);
                    // Unlike the list-deleting methods, this does not check exists() before asking
                    // the connector to delete the file.
                    if (mFile != null) ClientSingleton.getClientConnector().deleteFile(mFile);
                }
            }
        } catch (Exception e) {
            Intent alert = new Intent(Constants.ALERT_MESSAGE);
            alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
            context.sendBroadcast(alert);
            ClientApplication.errorToLog(e);
            if (e.getMessage() != null) {
                throw new Exception(e.getMessage());
            }
        }        
    }

    /**
     * Clears local file traces for every message in the session, then asks the connector to delete
     * all of the session's messages. An exception part way through the loop stops it, and the
     * connector deletion below is skipped as well.
     */
    public static void deleteMessages(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                for (MessageInfo message : sessionInfo.getMessages()) {
                    if (message.getType() == MessageInfo.MESSAGE_TYPE_FILE) {
                        ClientSingleton.getClassSingleton().getImageCache().removeBitmap(message.getId());
                        String uri = ClientSettings.getString(message.getId());
                        if (message.getStatus() == MessageInfo.MESSAGE_OUTGOING
                                || message.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW
                                || message.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ) {
                            // For outgoing files, only the bitmap was removed above. Their disk
                            // copy and settings entry are kept.
                            continue;
                        }
                        if (uri != null) {
                            deleteFile(context, uri);
                            ClientSettings.removeParameter(message.getId());
                        }

                        File mFile = FileLocation.getFile((FileInfo)message);
                        if (mFile != null && mFile.exists()) {
                            ClientSingleton.getClientConnector().deleteFile(mFile);
                        }
                    }
                }
                 ClientSingleton.getClientConnector().deleteMessages(sessionInfo);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Same cleanup as the session-wide version, applied only to the given messages. It finishes
     * with the connector's removeMessages for that subset. For example, a list of one received
     * file and one outgoing file erases only the received file from disk, but both are passed to
     * removeMessages.
     */
    public static void deleteMessages(Context context, SessionInfo sessionInfo, List<MessageInfo> messages) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                for (MessageInfo message : messages) {
                    if (message.getType() == MessageInfo.MESSAGE_TYPE_FILE) {
                        ClientSingleton.getClassSingleton().getImageCache().removeBitmap(message.getId());
                        String uri = ClientSettings.getString(message.getId());
                        if (message.getStatus() == MessageInfo.MESSAGE_OUTGOING
                                || message.getStatus() == MessageInfo.MESSAGE_OUTGOING_NEW
                                || message.getStatus() == MessageInfo.MESSAGE_OUTGOING_READ) {
                            continue;
                        }
                        if (uri != null) {
                            deleteFile(context, uri);
                            ClientSettings.removeParameter(message.getId());
                        }

                        File mFile = FileLocation.getFile((FileInfo)message);
                        if (mFile != null && mFile.exists()) {
                            ClientSingleton.getClientConnector().deleteFile(mFile);
                        }
                    }
                }
                 ClientSingleton.getClientConnector().removeMessages(sessionInfo, messages);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Asks the connector to delete its files in bulk. No settings entries or cache bitmaps are
     * touched here.
     */
    public static void deleteFiles(Context context) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().deleteFiles();
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Registers a per-send transfer listener on the session before starting the upload, so early
     * callbacks are not missed. The listener removes itself when the transfer ends. If sendFile
     * throws, it is removed here instead and the exception is rethrown into the outer catch, which
     * raises the alert.
     */
    public static void sendFile(Context context, File file, SessionInfo sessionInfo, boolean isEncrypt) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {

                FileTransferListener listener = new FileTransferListener() {
                    // Makes the FILE_TRANSFER_STARTED broadcast go out once per transfer, on the
                    // first progress callback. It is reset in transferEnded.
                    private boolean isTransferStarted = false;
                    
                    @Override
                    public void transferStarted(FileInfo fileInfo) {
                        Foreground.addToFilesLoadingList(fileInfo);
                    }
                    
                    @Override
                    public void transferProgress(FileInfo fileInfo) {
                        if (!isTransferStarted) {
                            isTransferStarted = true;
                            // A file without an id yet is reported under the key "outgoing".
                            // Receivers must match on that literal until an id is assigned.
                            String uploadID = fileInfo.getId() == null ? "outgoing" : fileInfo.getId();
                            // If Foreground refuses the entry, the method returns with the flag
                            // already set. The started broadcast is then skipped for the rest of
                            // this transfer, while the progress updates below still run on later
                            // callbacks.
                            if (!Foreground.addToFilesLoadingList(fileInfo)) return;
                            
                            Intent intent = new Intent(IntentConstants.FILE_TRANSFER_STARTED);
                            intent.putExtra(IntentConstants.KEY_MESSAGE_ID, uploadID);
                            context.sendBroadcast(intent);
                        }
                        Foreground.addToFilesLoadingList(fileInfo);
                    }
                    
                    @Override
                    public void transferEnded(FileInfo fileInfo) {
                        // The ended broadcast uses the same id-or-"outgoing" key as the started
                        // one, so receivers can pair the two.
                        String uploadID = fileInfo.getId() == null ? "outgoing" : fileInfo.getId();
                        Intent intent = new Intent(IntentConstants.FILE_TRANSFER_ENDED);
                        intent.putExtra(IntentConstants.KEY_MESSAGE_ID, uploadID);
                        context.sendBroadcast(intent);
                        
                        isTransferStarted = false;
                        Foreground.removeFromFilesLoadingList(fileInfo);
                        sessionInfo.removeFileTransferListener(this);
                    }

                    
                };
                sessionInfo.addFileTransferListener(listener);
                try {
                    ClientSingleton.getClientConnector().sendFile(file, sessionInfo);
                } catch (Exception ex) {
                    sessionInfo.removeFileTransferListener(listener);
                    throw ex;
                }
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Sends a contact card into the session with the given message lifetime. lifeTime is forwarded
     * without checks.
     */
    public static void sendContact(Context context, ContactInfo contactInfo, SessionInfo sessionInfo, int lifeTime) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().sendContact(contactInfo, sessionInfo, lifeTime);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }


    /**
     * Each call queues a separate task. Typing on and off indications are not merged, and their
     * order is decided by the pool.
     */
    public static void sendTypingIndication(Context context, SessionInfo sessionInfo, boolean typing) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().sendTypingIndication(sessionInfo, typing);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }
    
    /**
     * Waits 10 ms on the pool thread before loading. On failure it only broadcasts and prints the
     * stack trace, without an error-log entry.
     */
    public static void loadPreviousMessages(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Thread.sleep(10);
                ClientSingleton.getClientConnector().loadPreviousMessages(sessionInfo);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                e.printStackTrace();
            }
        });
    }

    /**
     * Uses the time of the given message as the anchor for loading earlier history. A null
     * messageInfo throws inside the task and ends in an alert.
     */
    public static void loadPreviousMessages(Context context, SessionInfo sessionInfo, MessageInfo messageInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().loadPreviousMessages(sessionInfo, messageInfo.getTime());
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Starts a download for the described file. Progress is reported by the connector's own
     * listeners, not here.
     */
    public static void loadFile(Context context, FileInfo fileInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().loadFile(fileInfo);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * The caller's listener is handed straight to the connector, so this method does not track
     * progress.
     */
    public static void loadFile(Context context, File file, FileTransferListener listener) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().loadFile(file, listener);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Re-posts the foreground notification only when the session still counts new messages and
     * SipService runs in the foreground. The count is read before sendRead marks the session read.
     * checkNewMessages then runs after the read report has been sent.
     */
    public static void sendDeliveryReport(final Context context, final SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                if (sessionInfo.getNewMessagesCount() > 0 && SipService.isForeground()) {
                    NotificationsUtils.reNotifyForeground();
                }

                ClientSingleton.getClientConnector().sendRead(sessionInfo);
                NewMessagesControl.checkNewMessages();
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
            }
        });
    }

    /**
     * First calls updateSession with status 2 and a set holding only the user's own info. It then
     * waits one second and deletes the session locally through the connector. An exception at the
     * first step prevents the deletion.
     */
    public static void leaveSession(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Set<ContactInfo> contacts = new HashSet<>();
                contacts.add(ClientSingleton.getClientConnector().getUserInfo(false));
                ClientSingleton.getClientConnector().updateSession(sessionInfo, 2, contacts, false);
                Thread.sleep(1000);
                ClientSingleton.getClientConnector().deleteSession(sessionInfo);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Closes the session through the connector without removing its stored lifetime setting.
     * deleteSession does remove that setting.
     */
    public static void closeSession(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().closeSession(sessionInfo);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Deletes the session, removes its "<sessionId>.keySessMessagesLifeTime" setting and then
     * rechecks new messages, so unread state reflects the removal. A connector failure skips both
     * follow-up steps.
     */
    public static void deleteSession(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().deleteSession(sessionInfo);
                ClientSettings.removeParameter(sessionInfo.getSessionId() + ".keySessMessagesLifeTime");
                NewMessagesControl.checkNewMessages();
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }


    /**
     * Sends status 0 with null recipients, so only the session's own fields, such as a new name
     * already set on sessionInfo, go to the connector.
     */
    public static void changeSessionName(Context context, SessionInfo sessionInfo) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().updateSession(sessionInfo, 0, null, false);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Registers the session id in Foreground's image-uploading list before the update, in the same
     * way setUserInfo registers a user id.
     */
    public static void updateSession(Context context, SessionInfo sessionInfo, int statusCode, Set<ContactInfo> recipients, boolean isBroadcastSession) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                Foreground.addToImagesUploadingList(sessionInfo.getSessionId());
                ClientSingleton.getClientConnector().updateSession(sessionInfo, statusCode, recipients, isBroadcastSession);
            } catch (Exception e) {
                Intent alert = new Intent(Constants.ALERT_MESSAGE);
                alert.putExtra(IntentConstants.KEY_ALERT, e.getMessage());
                context.sendBroadcast(alert);
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Has no Context, so failures are only logged and no alert is broadcast.
     */
    public static void setLocation(double lat, double lng) {
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClientConnector().setLocation(lat, lng);
            } catch (Exception e) {
                ClientApplication.errorToLog(e);
            }
        });
    }

    /**
     * Deletes a stored file path through Gutmann.deleteFile. A null path or a missing file does
     * nothing beyond the log line.
     */
    private static void deleteFile(Context context, String oldFileURI) {
        ClientSingleton.toLog("ExternalStorage","deleteFile uri="+oldFileURI);
        if (oldFileURI != null) {
            File oldFile = new File(oldFileURI);
            if (oldFile.exists()) {
                boolean isDeleted = Gutmann.deleteFile(oldFile);
                if (isDeleted) {
                    // Only paths that contain this folder name are handed to the Android media
                    // scanner, so media listings drop the deleted file. The scan callback only
                    // logs the path and the resulting uri.
                    if (oldFileURI.indexOf("Mobile One") != -1) {
                        MediaScannerConnection.scanFile(context, new String[]{oldFileURI}, null,
                              new MediaScannerConnection.OnScanCompletedListener() {
                                  @Override
                                  public void onScanCompleted(String path, Uri uri) {
                                      ClientSingleton.toLog("ExternalStorage", "Scanned " + path + ":");
                                      ClientSingleton.toLog("ExternalStorage", "-> uri=" + uri);
                                  }
                              });
                    }
                } else {
                    // A failed deletion is only logged. Callers such as deleteMessageInfo still
                    // remove the settings entry afterwards.
                    ClientSingleton.toLog("-->", "file not Deleted :" + oldFileURI);
                }
            }
        }
    }
}
