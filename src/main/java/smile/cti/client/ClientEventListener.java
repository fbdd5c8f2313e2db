/*
 * Callback interface through which the client reports contacts, groups, sessions, messages, files,
 * assistant state and init results to the application.
 */
package smile.cti.client;

import java.util.Map;

public interface ClientEventListener
{
  /**
   * Integer event codes; they run 0 to 4 and 6 to 12, and no constant has the value 5.
   */
  public final static int SESSION_LOADED = 0;
  public final static int MESSAGES_LOADED = 1;
  public final static int CALLHISTORY_LOADED = 2;
  public final static int CONTACTS_LOADED = 3;
  public final static int AVATARS_LOADED = 4;
  public final static int INITIATED_OFFLINE = 6;
  public final static int INITIATED_ONLINE = 7;
  public final static int NOT_CONNECTED = 8;
  public final static int ICON_UPLOADED = 9;
  public final static int SIGNIN_INITIATED_ONLINE = 10;
  public final static int FILE_UPLOADING = 11;
  public final static int FILE_UPLOADED = 12;
  
  public void contactAdded(ContactInfo contactInfo);

  public void contactRemoved(ContactInfo contactInfo);

  public void contactStatusChanged(ContactInfo contactInfo);

  public void sessionCreated(SessionInfo sessionInfo);

  public void sessionUpdated(SessionInfo sessionInfo);

  public void sessionDeleted(SessionInfo sessionInfo);
  
  public void groupAdded(ContactGroup group);
  
  public void groupRemoved(ContactGroup group);

  /**
   * initOk and initError report whether initialization succeeded; stateChanged carries an int
   * state.
   */
  public void initOk();

  public void stateChanged(int state);

  public void initError(String error);
  
  public void messageReceived(MessageInfo mess, SessionInfo sess);

  public void messageQueueUpdated(MessageInfo mess);

  public void messageDeleted(MessageInfo mess, SessionInfo sess);

  public void dataLoaded(int data);

  public void assistantStateChanged(int server);
  
  public void commandReceived(String command, Map params);

  public void contactImageChanged(ContactInfo contact);

  public void fileLoaded(FileInfo file);

  /**
   * Unlike the other methods, this one returns a value: the listener is asked to resolve a contact
   * id to a ContactInfo.
   */
  public ContactInfo findContact(String contactid);
}
