/*
 * Holds the common message metadata behind read-only getters; type is the only field this class
 * assigns itself, through the constructor each subclass calls with its own ZIMMessageType.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMMessageDirection;
import im.zego.zim.enums.ZIMMessageReceiptStatus;
import im.zego.zim.enums.ZIMMessageSentStatus;
import im.zego.zim.enums.ZIMMessageType;

/**
 * Base of every message. The engine fills these fields (by name, through ZIMBridge), so they have
 * getters only.
 */
public class ZIMMessage {
    /**
     * Fixed at construction; ZIMFileMessage, for example, passes FILE, and nothing here can change
     * it afterwards.
     */
    private ZIMMessageType type;
    /**
     * messageID and localMessageID are separate longs, both 0 on a new message; the example reads
     * getMessageID only inside onMessageSent.
     */
    private long messageID;
    private long localMessageID;
    /**
     * The object and enum fields start null, so a freshly built message returns null from getters
     * such as getDirection, getSentStatus and getReceiptStatus.
     */
    private String senderUserID;
    private String conversationID;
    private ZIMConversationType conversationType;
    private ZIMMessageDirection direction;
    private ZIMMessageSentStatus sentStatus;
    private ZIMMessageReceiptStatus receiptStatus;
    private long timestamp;
    private long conversationSeq;
    private long orderKey;
    private boolean isUserInserted;

    public ZIMMessage(ZIMMessageType type) {
        this.type = type;
    }

    public ZIMMessageType getType() {
        return type;
    }

    public long getMessageID() {
        return messageID;
    }

    public long getLocalMessageID() {
        return localMessageID;
    }

    public String getSenderUserID() {
        return senderUserID;
    }

    public String getConversationID() {
        return conversationID;
    }

    public ZIMConversationType getConversationType() {
        return conversationType;
    }

    public ZIMMessageDirection getDirection() {
        return direction;
    }

    public ZIMMessageSentStatus getSentStatus() {
        return sentStatus;
    }

    public ZIMMessageReceiptStatus getReceiptStatus() {
        return receiptStatus;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getConversationSeq() {
        return conversationSeq;
    }

    public long getOrderKey() {
        return orderKey;
    }

    public boolean isUserInserted() {
        return isUserInserted;
    }
}
