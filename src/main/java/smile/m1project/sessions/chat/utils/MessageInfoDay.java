/*
 * Synthetic message holding the given text as content type 1001, with the current time in
 * milliseconds as its id.
 */
package smile.m1project.sessions.chat.utils;

import smile.cti.client.MessageInfo;

public class MessageInfoDay extends MessageInfo {
    public MessageInfoDay(String text) {
        super.setId(String.valueOf(System.currentTimeMillis()));
        this.setContent(text,1001);
    }
}
