package com.smile.telephony.sip.stack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import smile.util.ResourceStore;

/**
 * This object implements Web Socket requests and multiplexes them to
 * WSMessageChannels. Its used by the SipStack to manage Web Socket Message
 * Channels.
 */
public class WSMessageProcessor implements MessageProcessor {

	/**
	 * Open channels. This list is read and changed only inside methods synchronized on this
	 * processor.
	 */
	private List channels = new ArrayList();
	protected SipStack sipStack;
	public static final String PROTOCOL_SIP = "sip";
	public static final String PROTOCOL_SIP_SMILE = "sip.vendor.example";
	public static final String[] PROTOCOLS = new String[] { PROTOCOL_SIP, PROTOCOL_SIP_SMILE };   

	public WSMessageProcessor(SipStack sipStack, int port) throws Exception {
		this.sipStack = sipStack;
	}  

	/**
	 * Returns a WSMessageChannel. The WSMessageProcessor uses its internal
	 * channels for multiplexing.
	 * 
	 * @param hop
	 *            hop params
	 * @param create
	 *            true create a new MessageChannel
	 * 
	 * @return MessageChannel
	 * @throws Exception
	 *             if an error occurs while getting the MessageChannel
	 */
	public synchronized MessageChannel getMessageChannel(Hop hop, boolean create)
			throws Exception {
		WSMessageChannel channel = null;
		// The first open channel is returned for any hop; the hop is used only when a new channel
		// is created.
		for (Iterator i = channels.iterator(); channel == null && i.hasNext();) {
			channel = (WSMessageChannel) i.next();
		}

		if (channel == null && create) {
			String target = hop.getTransport() + "://" + hop.getHost() + ":"
					+ hop.getPort();
			// Client stacks request the vendor sub-protocol; all others request plain "sip".
			String protocol = sipStack.isClient() ? PROTOCOL_SIP_SMILE : PROTOCOL_SIP;
			channel = new WSMessageChannel(target, protocol, this, sipStack);
			channels.add(channel);
			ResourceStore.toLog("open channel " + channel + " (" + channels + ")");
		} 

		return channel;
	}

	protected synchronized String removeMessageChannel(
			WSMessageChannel messageChannel) {

		channels.remove(messageChannel);

		ResourceStore.error("remove channel " + messageChannel + " (" + channels + ")");

		// Returns the host name even when the channel was already removed, so onClose() still
		// reports the loss after close() has run.
		return messageChannel.getPeerAddress().getHostName();

	}

	// destroy
	public synchronized void dispose() {
		// close() removes the channel from the list, so iterate over a copy
		for (Iterator i = new ArrayList(channels).iterator(); i.hasNext();) {
			((WSMessageChannel) i.next()).close();
		}
		channels.clear();
	}
}
