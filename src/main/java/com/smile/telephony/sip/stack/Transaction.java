package com.smile.telephony.sip.stack;

import com.smile.telephony.sip.header.ViaHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.util.TimerTask;

import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * A client transaction (RFC 3261 17.1): over UDP the request is sent again after T1, 2*T1, ...
 * (INVITE until a provisional response, others up to T2 apart) and a request left without a final
 * response times out after 64*T1. A repeated final response is absorbed; a repeated 2xx to INVITE
 * gets the ACK again.
 */
public class Transaction {
  protected SipStack stack;
  protected Request request;
  protected MessageChannel channel;
  private String key;
  private TimerTask retransmitTask, timeoutTask;
  private int status;
  private Request ack;

  Transaction(SipStack stack, Request request, MessageChannel channel) {
    this.stack = stack;
    this.request = request;
    this.channel = channel;
    key = ((ViaHeader) request.getHeader("Via")).getBranch() + " " + request.getMethod();
  }

  String getKey() {
    return key;
  }

  public Request getRequest() {
    return request;
  }

  public MessageChannel getChannel() {
    return channel;
  }

  public String getMethod() {
    return request.getMethod();
  }

  public String getCallId() {
    return request.getCallId();
  }

  /**
   * The ACK sent for a 2xx, sent again if the 2xx comes again.
   */
  public void setAck(Request ack) {
    this.ack = ack;
  }

  void start() {
    if (!stack.isReliable())
      retransmit(request, SipStack.T1, request.getMethod().equals("INVITE") ? Integer.MAX_VALUE : SipStack.T2);
    timeoutTask = schedule(64 * SipStack.T1, () -> stack.timeout(this));
  }

  /**
   * Returns false for a final response that repeats one already handled.
   */
  synchronized boolean processResponse(Response response) {
    int code = response.getStatusCode();
    if (status >= 200) {
      if (ack != null && code < 300)
        send(ack);
      return false;
    }
    if (code < 200) {
      if (request.getMethod().equals("INVITE"))
        terminate();
      return true;
    }
    status = code;
    terminate();
    if (stack.isReliable())
      stack.remove(this);
    else
      schedule(64 * SipStack.T1, () -> stack.remove(this));
    return true;
  }

  /**
   * Sends m again and again, the pause doubling from interval up to cap.
   */
  protected synchronized void retransmit(Message m, int interval, int cap) {
    if (retransmitTask != null)
      retransmitTask.cancel();
    retransmitTask = schedule(interval, () -> {
      send(m);
      retransmit(m, Math.min(interval * 2, cap), cap);
    });
  }

  protected void send(Message m) {
    try {
      channel.sendMessage(m);
    } catch (Exception e) {
      ResourceStore.error("SIP send " + key + ": " + e);
    }
  }

  protected TimerTask schedule(long delay, Runnable r) {
    TimerTask task = new TimerTask() {
      public void run() {
        r.run();
      }
    };
    Utils.getTimer().schedule(task, delay);
    return task;
  }

  synchronized void terminate() {
    if (retransmitTask != null)
      retransmitTask.cancel();
    if (timeoutTask != null)
      timeoutTask.cancel();
    retransmitTask = timeoutTask = null;
  }
}
