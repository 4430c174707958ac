/*
 * Receipt state of one message in a conversation, with read and unread member tallies that
 * ConversationsTest prints as read/unread.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMMessageReceiptStatus;

public class ZIMMessageReceiptInfo {
    public String conversationID;
    public ZIMConversationType conversationType;
    public long messageID;
    public ZIMMessageReceiptStatus status;
    public int readMemberCount;
    public int unreadMemberCount;
}
