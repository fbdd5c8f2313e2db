package com.smile.telephony.sip.stack;

import com.smile.net.WebSocket;
import com.smile.telephony.sip.header.ContentLengthHeader;
import com.smile.telephony.sip.message.Message;
import com.smile.telephony.sip.message.Request;
import com.smile.telephony.sip.message.Response;

import java.io.IOException;
import java.net.InetAddress;

import smile.util.ResourceStore;

/**
 * Represents a Web Socket Message Channel. This object is returned to SipStack
 * by the MessageProcessor and its used to send/receive Message.
 */
public class WSMessageChannel extends WebSocket implements MessageChannel {
	
	private WSMessageProcessor messageProcessor;
	private SipStack sipStack;
	private InetAddress peerAddress;
	private int peerPort;

	/**
	 * Creates a new WSMessageChannel.
	 * 
	 * @param target
	 *            url of the WebSocket Server ("ws://<address>:<port>").
	 * 
	 * @param protocol
	 *            the WebSocket sub-protocol.
	 * 
	 * @param sipStack
	 *            the SipStack this process belongs to.
	 * 
	 * @throws Exception
	 */
	protected WSMessageChannel(String target, String protocol, WSMessageProcessor messageProcessor, SipStack sipStack) throws Exception {
		super(target, protocol, null, null, sipStack.getOutboundProxy());
		this.messageProcessor = messageProcessor;
		this.sipStack = sipStack;
		// Peer address and port are read once, after the connection is set up, and are used for
		// logging and for the received values stamped on incoming requests.
		this.peerAddress = super.getInetAddress();
		this.peerPort = super.getPort();
	}
	
	public InetAddress getPeerAddress() {		
		return peerAddress;
	}

	public int getPeerPort() {
		return peerPort;
	}

	/**
	 * Synchronized so sends on this channel run one at a time; the one-second wait before closing
	 * also holds this lock, so other sends block during it.
	 */
	public synchronized void sendMessage(Message message) throws IOException {
		sendTextFrame(message.encodeAsBytes());
		log: {
			if (sipStack.channelLog()) {
				ResourceStore.toLog(peerAddress
						+ ":"
						+ peerPort
						+ "\t<-\t"
						+ message.getCSeq().getSequenceNumber()
						+ " "
						+ message.getCSeq().getMethod()
						+ " "
						+ ((message instanceof Response) ? ((Response) message)
								.getStatusCode() : ""));
			}
			// close the connection after a REGISTER response that redirects
			// (302) or carries a Warning header
			if (!(message instanceof Response)
					|| !message.getCSeq().getMethod().equals("REGISTER")
					|| (((Response) message).getStatusCode() != 302 && !message
							.hasHeader("Warning"))) {
				break log;
			}
			// Waits one second after the response is sent before closing, while still holding the
			// send lock.
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
			}
			close();
		}
	}

	// receiveMessage
	protected void onTextFrame(byte[] bytes) {
		try {
			boolean end;
			String line, prevLine;
			Message message = null;
			int i, l, c0, lineStart;

			prevLine = "";
			end = false;
			// c0 is set right after a CRLF, and a second CRLF while it is set ends the headers.
			// The i++ then leaves i on the first body byte. lineStart is the start of the line being
			// collected.
			for (c0 = lineStart = i = 0, l = bytes.length; !end && i < l; i++) {
				if (bytes[i] == '\n' && i > 0 && bytes[i - 1] == '\r') {
					if (end = c0 > 0) {
						i++;
						break;
					} else {
						c0 = 1;
					}
				} else if (c0 > 0) {
					// A line is flushed only when the first byte of the following line is seen,
					// because a following space or tab folds that next line into it.
					if (bytes[i] != ' ' && bytes[i] != '\t') {
						line = prevLine;
						line += new String(bytes, lineStart, i - lineStart).trim();
						if (message == null) {
							if (line.startsWith("SIP")) {
								message = new Response(line);
							} else {
								message = new Request(line);
								((Request) message).setReceived(
										peerAddress.getHostAddress(), peerPort);
							}
						} else {
							message.addHeader(line);
						}
						// next header line
						if (bytes[i] != '\r') {
							// Skipped when the next line is empty (starts with CR), so that line's
							// LF ends the header block.
							c0 = 0;
						}
						prevLine = "";
					} else {
						// Folded continuation: the trailing CRLF is dropped and the pieces are
						// joined with a single space.
						prevLine += new String(bytes, lineStart, i - lineStart - 2).trim()
								+ ' ';
						c0 = 0;
					}
					lineStart = i;
				}
			}
			// A frame with no CRLF followed by further bytes gives no start line and is dropped.
			if (message == null) {
				return;
			}
			ContentLengthHeader contentLengthHeader = message
					.getContentLengthHeader();
			// A Content-Length larger than the bytes left in the frame is rejected; a smaller one
			// leaves the extra bytes unused. Without the header, the rest of the frame is the
			// body.
			if (contentLengthHeader != null) {
				c0 = contentLengthHeader.getContentLength();
				if (c0 > bytes.length - i) {
					throw new IOException("Content-Length " + c0
							+ " exceeds frame body size " + (bytes.length - i));
				}
			} else {
				c0 = bytes.length - i;
			}
			// is there any body ?
			if (c0 > 0) {
				byte[] content = new byte[c0];
				System.arraycopy(bytes, i, content, 0, c0);
				message.setContentBytes(content);
			}
			if (sipStack.channelLog()) {
				ResourceStore.toLog(peerAddress
						+ ":"
						+ peerPort
						+ "\t-> "
						+ message.getCSeq().getSequenceNumber()
						+ " "
						+ message.getCSeq().getMethod()
						+ (message instanceof Request ? "" : " "
								+ ((Response) message).getStatusCode()));
			}
			sipStack.processMessage(message, this);

		} catch (Throwable e) {
			// Any parse or handling failure drops only this frame; the connection stays open.
			e.printStackTrace();
			System.out.println(new String(bytes));
			if (sipStack.channelLog()) {
				ResourceStore
						.toLog(peerAddress + "\tInvalid message - " + e.getMessage());
			}
			return;
		}
	}

	public void close() {
		super.close();
		messageProcessor.removeMessageChannel(this);
	}

	public void onClose(int statusCode, int reason) {
		super.onClose(statusCode, reason);
		String peerAddress = messageProcessor.removeMessageChannel(this);
		if (peerAddress != null) {
			sipStack.onConnectionLost(peerAddress);
		}
	}
}
