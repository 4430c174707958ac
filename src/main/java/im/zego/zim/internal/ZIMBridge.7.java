package im.zego.zim.internal;
import android.util.Base64;
import im.zego.zim.entity.ZIMBarrageMessage;
import im.zego.zim.entity.ZIMCommandMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMRevokeMessage;
import im.zego.zim.entity.ZIMSystemMessage;
import im.zego.zim.entity.ZIMTextMessage;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMMessageDirection;
import im.zego.zim.enums.ZIMMessageReceiptStatus;
import im.zego.zim.enums.ZIMMessageRevokeStatus;
import im.zego.zim.enums.ZIMMessageSentStatus;
import im.zego.zim.enums.ZIMMessageType;
import im.zego.zim.enums.ZIMRevokeType;
import org.json.JSONException;
import org.json.JSONObject;

public final class ZIMBridge {
    /**
     * Builds a typed ZIMMessage from one message JSON object. Every common key is read before the
     * type is checked, so a missing key throws JSONException even when the type is -1 and null
     * would otherwise be returned. Keys that only some types use (revoke fields, commandMessage
     * text) are read inside their case or read for all types through getJsonString.
     */
    private static ZIMMessage getZIMMessageFromJson(JSONObject messageJson) throws JSONException {
        int type = messageJson.getInt("type");
        long messageID = messageJson.getLong("messageID");
        long timestamp = messageJson.getLong("timestamp");
        String senderUserID = getJsonString(messageJson, "senderUserID");
        long orderKey = messageJson.getLong("orderKey");
        long conversationSeq = messageJson.getLong("conversationSeq");
        int messageDirection = messageJson.getInt("direction");
        long localMessageID = messageJson.getLong("localMessageID");
        int conversationType = messageJson.getInt("conversationType");
        int messageSentStatus = messageJson.getInt("sentStatus");
        int receiptStatus = messageJson.getInt("receiptStatus");
        String conversationID = getJsonString(messageJson, "conversationID");
        String textContent = getJsonString(messageJson, "message");
        // The flag arrives as an int; any nonzero value counts as true, so 0 gives false and 1 or
        // 2 give true.
        boolean userInserted = messageJson.getInt("isUserInserted") != 0x00;
        String commandMessage = getJsonString(messageJson, "commandMessage");
        // A type of -1 yields null rather than a message, so callers must handle a null result
        // before touching any field.
        if (type == -0x01) {
            return null;
        } else {
            // The numeric type picks the subclass below; any value that maps to none of the listed
            // cases falls through to the media parser in the default branch.
            ZIMMessageType zimMessageType = ZIMMessageType.getZIMMessageType(type);
            switch (zimMessageType) {
                case UNKNOWN:
                    // Each case sets the shared fields through setPrivateParam against
                    // ZIMMessage.class, because those fields are declared on the base class and
                    // not on the subclass. Passing the subclass there would name a class that does
                    // not declare them.
                    ZIMMessage zimMessage = new ZIMMessage(ZIMMessageType.UNKNOWN);
                    
                    // The common field list is repeated in every case; a new base field has to be
                    // added to each case, including the revoke case, or that message type will
                    // leave it unset.
                    setPrivateParam(zimMessage, "messageID", messageID, ZIMMessage.class);
                    setPrivateParam(zimMessage, "type", zimMessageType, ZIMMessage.class);
                    setPrivateParam(zimMessage, "senderUserID", senderUserID, ZIMMessage.class);
                    setPrivateParam(zimMessage, "timestamp", timestamp, ZIMMessage.class);
                    setPrivateParam(zimMessage, "localMessageID", localMessageID, ZIMMessage.class);
                    setPrivateParam(zimMessage, "conversationID", conversationID, ZIMMessage.class);
                    setPrivateParam(zimMessage, "conversationSeq", conversationSeq, ZIMMessage.class);
                    setPrivateParam(zimMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
                    setPrivateParam(zimMessage, "orderKey", orderKey, ZIMMessage.class);
                    setPrivateParam(zimMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(messageDirection), ZIMMessage.class);
                    setPrivateParam(zimMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(messageSentStatus), ZIMMessage.class);
                    setPrivateParam(zimMessage, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);
                    setPrivateParam(zimMessage, "isUserInserted", userInserted, ZIMMessage.class);
                    return zimMessage;
                // The revoke case sets the base fields but never sets isUserInserted, so revoke
                // messages keep whatever default the constructor gives that field.
                case REVOKE:
                    ZIMRevokeMessage zimRevokeMessage = new ZIMRevokeMessage();
                    
                    setPrivateParam(zimRevokeMessage, "messageID", messageID, ZIMMessage.class);
                    setPrivateParam(zimRevokeMessage, "type", zimMessageType, ZIMMessage.class);
                    setPrivateParam(zimRevokeMessage, "senderUserID", senderUserID, ZIMMessage.class);
                    setPrivateParam(zimRevokeMessage, "timestamp", timestamp, ZIMMessage.class);
                    setPrivateParam(zimRevokeMessage, "localMessageID", localMessageID, ZIMMessage.class);
                    setPrivateParam(zimRevokeMessage, "conversationID", conversationID, ZIMMessage.class);
                    setPrivateParam(zimRevokeMessage, "conversationSeq", conversationSeq, ZIMMessage.class);
                    setPrivateParam(zimRevokeMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
                    setPrivateParam(zimRevokeMessage, "orderKey", orderKey, ZIMMessage.class);
                    setPrivateParam(zimRevokeMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(messageDirection), ZIMMessage.class);
                    setPrivateParam(zimRevokeMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(messageSentStatus), ZIMMessage.class);

                    // Revoke-only keys are read here, so a revoke JSON object missing any of them
                    // throws, while other types never need these keys.
                    int revokeType = messageJson.getInt("revokeType");
                    // Revoke-specific fields are declared on ZIMRevokeMessage, so the declaring
                    // class passed here differs from the base-field calls above.
                    setPrivateParam(zimRevokeMessage, "revokeType", ZIMRevokeType.getZIMRevokeType(revokeType), ZIMRevokeMessage.class);

                    int revokeStatus = messageJson.getInt("revokeStatus");
                    setPrivateParam(zimRevokeMessage, "revokeStatus", ZIMMessageRevokeStatus.getZIMMessageRevokeStatus(revokeStatus), ZIMRevokeMessage.class);

                    long revokeTimestamp = messageJson.getLong("revokeTimestamp");
                    setPrivateParam(zimRevokeMessage, "revokeTimestamp", revokeTimestamp, ZIMRevokeMessage.class);

                    String operatedUserID = getJsonString(messageJson, "operatedUserID");
                    setPrivateParam(zimRevokeMessage, "operatedUserID", operatedUserID, ZIMRevokeMessage.class);

                    // The type of the message before it was revoked is mapped through the same
                    // ZIMMessageType lookup as the outer type.
                    int originalMessageType = messageJson.getInt("originalMessageType");
                    setPrivateParam(zimRevokeMessage, "originalMessageType", ZIMMessageType.getZIMMessageType(originalMessageType), ZIMRevokeMessage.class);

                    String originalTextMessageContent = getJsonString(messageJson, "originalTextMessageContent");
                    setPrivateParam(zimRevokeMessage, "originalTextMessageContent", originalTextMessageContent, ZIMRevokeMessage.class);

                    String revokeExtendedData = getJsonString(messageJson, "revokeExtendedData");
                    setPrivateParam(zimRevokeMessage, "revokeExtendedData", revokeExtendedData, ZIMRevokeMessage.class);

                    // receiptStatus is set last in this case, after the revoke fields, and it
                    // still targets the base class.
                    setPrivateParam(zimRevokeMessage, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);
                    return zimRevokeMessage;
                case SYSTEM:
                    ZIMSystemMessage zimSystemMessage = new ZIMSystemMessage();
                    // For system, text and barrage messages the public message field takes the raw
                    // "message" string as read by getJsonString.
                    zimSystemMessage.message = textContent;
                    
                    setPrivateParam(zimSystemMessage, "messageID", messageID, ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "type", zimMessageType, ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "senderUserID", senderUserID, ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "timestamp", timestamp, ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "localMessageID", localMessageID, ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "conversationID", conversationID, ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "conversationSeq", conversationSeq, ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "orderKey", orderKey, ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(messageDirection), ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(messageSentStatus), ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);
                    setPrivateParam(zimSystemMessage, "isUserInserted", userInserted, ZIMMessage.class);
                    return zimSystemMessage;
                case TEXT:
                    ZIMTextMessage zimTextMessage = new ZIMTextMessage();
                    zimTextMessage.message = textContent;
                    
                    setPrivateParam(zimTextMessage, "messageID", messageID, ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "type", zimMessageType, ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "senderUserID", senderUserID, ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "timestamp", timestamp, ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "localMessageID", localMessageID, ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "conversationID", conversationID, ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "conversationSeq", conversationSeq, ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "orderKey", orderKey, ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(messageDirection), ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(messageSentStatus), ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);
                    setPrivateParam(zimTextMessage, "isUserInserted", userInserted, ZIMMessage.class);
                    return zimTextMessage;
                case COMMAND:
                    ZIMCommandMessage zimCommandMessage = new ZIMCommandMessage();
                    // Command payloads travel as Base64 text in "commandMessage" and are decoded
                    // to bytes with Base64.DEFAULT. Input that is not valid Base64 makes
                    // Base64.decode throw IllegalArgumentException, which is not a JSONException
                    // and so passes through the declared throws clause unchecked.
                    zimCommandMessage.message = Base64.decode(commandMessage, Base64.DEFAULT);
                    
                    setPrivateParam(zimCommandMessage, "messageID", messageID, ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "type", zimMessageType, ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "senderUserID", senderUserID, ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "timestamp", timestamp, ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "localMessageID", localMessageID, ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "conversationID", conversationID, ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "conversationSeq", conversationSeq, ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "orderKey", orderKey, ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(messageDirection), ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(messageSentStatus), ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);
                    setPrivateParam(zimCommandMessage, "isUserInserted", userInserted, ZIMMessage.class);
                    return zimCommandMessage;
                case BARRAGE:
                    ZIMBarrageMessage zimBarrageMessage = new ZIMBarrageMessage();
                    zimBarrageMessage.message = textContent;
                    
                    setPrivateParam(zimBarrageMessage, "messageID", messageID, ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "type", zimMessageType, ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "senderUserID", senderUserID, ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "timestamp", timestamp, ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "localMessageID", localMessageID, ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "conversationID", conversationID, ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "conversationSeq", conversationSeq, ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "orderKey", orderKey, ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(messageDirection), ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(messageSentStatus), ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);
                    setPrivateParam(zimBarrageMessage, "isUserInserted", userInserted, ZIMMessage.class);
                    return zimBarrageMessage;
                // Types that have no case here are handed on whole, as the original JSON object,
                // so the media parser reads its own keys again; the common values read above are
                // not passed along.
                default:
                    return getZIMMediaMessageFromJson(messageJson);
            }
        }
    }
}
