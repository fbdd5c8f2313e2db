/*
 * File-type message whose content is the given text and whose id is always "outgoing".
 */
package smile.m1project.sessions.chat.utils;

import smile.cti.client.MessageInfo;

public class TmpFileInfo extends MessageInfo {

    public TmpFileInfo(String text){
        super.setId("outgoing");
        this.setContent(text,MessageInfo.MESSAGE_TYPE_FILE);
    }

}
