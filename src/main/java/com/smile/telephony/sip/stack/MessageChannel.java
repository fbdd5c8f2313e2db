package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Message;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A path to one peer over one transport, as a MessageProcessor hands it out.
 */
public interface MessageChannel {

  void sendMessage(Message message) throws IOException;

  InetAddress getPeerAddress();

  int getPeerPort();

  void close();
}
