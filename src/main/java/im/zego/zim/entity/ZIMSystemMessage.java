/*
 * Message of type SYSTEM that carries one public text field, which starts empty.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMMessageType;

public class ZIMSystemMessage extends ZIMMessage {
    public String message = "";

    public ZIMSystemMessage() {
        super(ZIMMessageType.SYSTEM);
    }
}
