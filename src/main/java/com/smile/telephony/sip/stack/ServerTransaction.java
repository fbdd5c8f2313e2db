package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.io.IOException;

/**
 * A server transaction (RFC 3261 17.2): the last response is sent again when the request comes
 * again; over UDP a final response to INVITE is repeated (T1 doubling up to T2) until the ACK.
 * The transaction is kept 64*T1 after its final response.
 */
public class ServerTransaction extends Transaction {
  private Response response;

  ServerTransaction(SipStack stack, Request request, MessageChannel channel) {
    super(stack, request, channel);
  }

  public void sendResponse(Response response) throws IOException {
    channel.sendMessage(response);
    this.response = response;
    if (response.getStatusCode() < 200)
      return;
    if (!stack.isReliable() && getMethod().equals("INVITE"))
      retransmit(response, SipStack.T1, SipStack.T2);
    schedule(64 * SipStack.T1, () -> {
      terminate();
      stack.remove(this);
    });
  }

  public Response getResponse() {
    return response;
  }

  void processRetransmission() {
    if (response != null)
      send(response);
  }

  /**
   * Stops the repeating; true when the ACK answers a failure and so ends here.
   */
  boolean processAck() {
    terminate();
    return response != null && response.getStatusCode() >= 300;
  }
}
