/*
 * Read-only message variant that the no-argument constructor fixes to type REVOKE. Its revoke
 * details and the original message's type and text sit in private fields that have getters but no
 * setters in this class, so code outside this class must fill them. A freshly constructed instance
 * returns null from every object getter and 0 from getRevokeTimestamp.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMMessageRevokeStatus;
import im.zego.zim.enums.ZIMMessageType;
import im.zego.zim.enums.ZIMRevokeType;

/**
 * What a message becomes once revoked: the original type and text stay readable.
 */
public class ZIMRevokeMessage extends ZIMMessage {
    private ZIMRevokeType revokeType;
    private ZIMMessageRevokeStatus revokeStatus;
    private long revokeTimestamp;
    private String operatedUserID;
    private ZIMMessageType originalMessageType;
    private String originalTextMessageContent;
    private String revokeExtendedData;

    /**
     * Passes REVOKE to the ZIMMessage constructor, so the type cannot be chosen by the caller.
     */
    public ZIMRevokeMessage() {
        super(ZIMMessageType.REVOKE);
    }

    public ZIMRevokeType getRevokeType() {
        return revokeType;
    }

    public ZIMMessageRevokeStatus getRevokeStatus() {
        return revokeStatus;
    }

    public long getRevokeTimestamp() {
        return revokeTimestamp;
    }

    public String getOperatedUserID() {
        return operatedUserID;
    }

    public ZIMMessageType getOriginalMessageType() {
        return originalMessageType;
    }

    public String getOriginalTextMessageContent() {
        return originalTextMessageContent;
    }

    public String getRevokeExtendedData() {
        return revokeExtendedData;
    }
}
