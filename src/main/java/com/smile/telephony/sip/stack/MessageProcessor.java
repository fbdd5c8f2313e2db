package com.smile.telephony.sip.stack;

/**
 * One transport of a SipStack: it receives messages and hands out channels to peers.
 */
public interface MessageProcessor {

  /**
   * An open channel to the hop, or a new one when create is true (null otherwise).
   */
  MessageChannel getMessageChannel(Hop hop, boolean create) throws Exception;

  void dispose();
}
