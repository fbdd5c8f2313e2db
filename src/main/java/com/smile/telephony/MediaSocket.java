package com.smile.telephony;

/**
 * Marks a socket whose media goes over the network (RTP), as opposed to a local device or a mixer.
 */
public interface MediaSocket {
}
