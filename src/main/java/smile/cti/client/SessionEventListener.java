package smile.cti.client;

import java.util.List;

public interface SessionEventListener
{
  /**
   * The event codes are those of SessionInfo: 1 parties, 2 contact state, 3 image, 4 name or
   * contact data, 5 status, 6 no more history, 7 all messages cleared.
   */
  public void sessionEvent(int type, SessionInfo sessionInfo);

  public void messagesLoaded(List<MessageInfo> messages, SessionInfo sessionInfo);

  public void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo);

  public void messageRemoved(MessageInfo messageInfo, SessionInfo sessionInfo);

  public void messageUpdated(MessageInfo messageInfo, SessionInfo sessionInfo);
}
