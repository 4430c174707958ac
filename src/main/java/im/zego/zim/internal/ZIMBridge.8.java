package im.zego.zim.internal;

import android.util.Base64;
import im.zego.zim.entity.ZIMAudioMessage;
import im.zego.zim.entity.ZIMBarrageMessage;
import im.zego.zim.entity.ZIMCommandMessage;
import im.zego.zim.entity.ZIMConversation;
import im.zego.zim.entity.ZIMConversationChangeInfo;
import im.zego.zim.entity.ZIMFileMessage;
import im.zego.zim.entity.ZIMGroupFullInfo;
import im.zego.zim.entity.ZIMGroupInfo;
import im.zego.zim.entity.ZIMGroupMemberInfo;
import im.zego.zim.entity.ZIMImageMessage;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMMessageReceiptInfo;
import im.zego.zim.entity.ZIMRevokeMessage;
import im.zego.zim.entity.ZIMSystemMessage;
import im.zego.zim.entity.ZIMTextMessage;
import im.zego.zim.entity.ZIMUserFullInfo;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.entity.ZIMVideoMessage;
import im.zego.zim.enums.ZIMConversationEvent;
import im.zego.zim.enums.ZIMConversationNotificationStatus;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMGroupMessageNotificationStatus;
import im.zego.zim.enums.ZIMMessageDirection;
import im.zego.zim.enums.ZIMMessageReceiptStatus;
import im.zego.zim.enums.ZIMMessageSentStatus;
import im.zego.zim.enums.ZIMMessageType;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ZIMBridge {

    /**
     * Fills an already-constructed message of the matching subclass from its JSON form; the caller
     * chooses the subclass. Returns false and leaves the message untouched when the JSON "type"
     * differs from the message's own type, so a mismatch never half-fills an object.
     */
    private static boolean convertMessageFromJson(ZIMMessage toMessage, JSONObject messageJson) throws JSONException {
        int type = messageJson.getInt("type");
        // This check must stay before any field is read or written, because every later cast in
        // the switch relies on the type agreeing.
        if (toMessage.getType().value() != type) {
            return false;
        }

        long messageID = messageJson.getLong("messageID");
        long timestamp = messageJson.getLong("timestamp");
        String userID = getJsonString(messageJson,"senderUserID");
        long orderKey = messageJson.getLong("orderKey");
        long conversationSeq = messageJson.getLong("conversationSeq");
        int direction = messageJson.getInt("direction");
        long localMessageID = messageJson.getLong("localMessageID");
        int conversationType = messageJson.getInt("conversationType");
        int sentStatus = messageJson.getInt("sentStatus");
        String conversationID = getJsonString(messageJson,"conversationID");
        String message = getJsonString(messageJson,"message");
        // The flag arrives as an integer, so any non-zero value counts as true.
        boolean isUserInserted = messageJson.getInt("isUserInserted") != 0;

        // Media fields are read for every message type, which is why they go through getJsonString
        // and getJsonInt rather than the strict getters used for the common fields above: text,
        // system, command and barrage JSON need not carry them.
        String fileLocalPath = getJsonString(messageJson,"fileLocalPath");
        String fileUid = getJsonString(messageJson,"fileUid");
        String fileUrl = getJsonString(messageJson,"fileUrl");
        String fileName = getJsonString(messageJson,"fileName");
        int fileSize = getJsonInt(messageJson,"fileSize");
        String base64CmdMessage = getJsonString(messageJson,"commandMessage");
        // Both values come from the same "type" integer, so after the check at the top zimType
        // always matches toMessage.getType().
        ZIMMessageType zimType = ZIMMessageType.getZIMMessageType(type);

        // Read with the strict getter, so a message JSON without "receiptStatus" throws
        // JSONException and the whole conversion fails.
        int receiptStatus = messageJson.getInt("receiptStatus");

        // Type-specific fields are written first and the common ZIMMessage fields after the
        // switch; a type with no case here still gets its common fields set and the method still
        // returns true.
        switch (zimType) {
            case IMAGE: {
                // The assert only runs when assertions are enabled; otherwise a wrong subclass
                // fails at the cast below with a ClassCastException.
                assert (toMessage instanceof ZIMImageMessage);

                ZIMImageMessage imageMessage = ((ZIMImageMessage) toMessage);
                imageMessage.setFileLocalPath(fileLocalPath);
                imageMessage.setFileDownloadUrl(fileUrl);
                // Fields without a public setter are written by name through setPrivateParam, and
                // the class argument names the class that declares the field (ZIMMediaMessage for
                // the shared file fields), so renaming a field in that class breaks this call, not
                // the compile.
                setPrivateParam(imageMessage, "fileUID", fileUid, ZIMMediaMessage.class);
                setPrivateParam(imageMessage, "fileName", fileName, ZIMMediaMessage.class);
                setPrivateParam(imageMessage, "fileSize", fileSize, ZIMMediaMessage.class);

                String thumbnailImageUrl = getJsonString(messageJson,"thumbnailImageUrl");
                imageMessage.setThumbnailDownloadUrl(thumbnailImageUrl);

                String thumbnailLocalPath = getJsonString(messageJson,"thumbnailImageLocalPath");
                setPrivateParam(imageMessage, "thumbnailLocalPath", thumbnailLocalPath, ZIMImageMessage.class);

                String largeImageUrl = getJsonString(messageJson,"largeImageUrl");
                imageMessage.setLargeImageDownloadUrl(largeImageUrl);

                String largeImageLocalPath = getJsonString(messageJson,"largeImageLocalPath");
                setPrivateParam(imageMessage, "largeImageLocalPath", largeImageLocalPath, ZIMImageMessage.class);


                int originalWidth = getJsonInt(messageJson,"originalImageWidth");
                setPrivateParam(imageMessage, "originalImageWidth", originalWidth, ZIMImageMessage.class);

                int originalHeight = getJsonInt(messageJson,"originalImageHeight");
                setPrivateParam(imageMessage, "originalImageHeight", originalHeight, ZIMImageMessage.class);

                int largeWidth = getJsonInt(messageJson,"largeImageWidth");
                setPrivateParam(imageMessage, "largeImageWidth", largeWidth, ZIMImageMessage.class);

                int largeHeight = getJsonInt(messageJson,"largeImageHeight");
                setPrivateParam(imageMessage, "largeImageHeight", largeHeight, ZIMImageMessage.class);

                int thumbWidth = getJsonInt(messageJson,"thumbnailWidth");
                setPrivateParam(imageMessage, "thumbnailWidth", thumbWidth, ZIMImageMessage.class);

                int thumbHeight = getJsonInt(messageJson,"thumbnailHeight");
                setPrivateParam(imageMessage, "thumbnailHeight", thumbHeight, ZIMImageMessage.class);

                break;
            }
            case FILE: {
                assert (toMessage instanceof ZIMFileMessage);

                ZIMFileMessage fileMessage = ((ZIMFileMessage) toMessage);

                fileMessage.setFileLocalPath(fileLocalPath);
                fileMessage.setFileDownloadUrl(fileUrl);
                setPrivateParam(fileMessage, "fileUID", fileUid, ZIMMediaMessage.class);
                setPrivateParam(fileMessage, "fileName", fileName, ZIMMediaMessage.class);
                setPrivateParam(fileMessage, "fileSize", fileSize, ZIMMediaMessage.class);

                break;
            }
            case AUDIO: {
                assert (toMessage instanceof ZIMAudioMessage);

                ZIMAudioMessage audioMessage = ((ZIMAudioMessage) toMessage);
                // The duration is read as an int and widened to long, since setPrivateParam writes
                // the long into the audioDuration field.
                long audioDuration = getJsonInt(messageJson,"mediaDuration");

                setPrivateParam(audioMessage, "audioDuration", audioDuration, ZIMAudioMessage.class);
                audioMessage.setFileLocalPath(fileLocalPath);
                audioMessage.setFileDownloadUrl(fileUrl);
                setPrivateParam(audioMessage, "fileUID", fileUid, ZIMMediaMessage.class);
                setPrivateParam(audioMessage, "fileName", fileName, ZIMMediaMessage.class);
                setPrivateParam(audioMessage, "fileSize", fileSize, ZIMMediaMessage.class);

                break;
            }
            case VIDEO: {
                assert (toMessage instanceof ZIMVideoMessage);

                ZIMVideoMessage videoMessage = ((ZIMVideoMessage) toMessage);
                // Same widening as for audio: mediaDuration is a JSON int stored into the long
                // videoDuration field.
                long videoDuration = getJsonInt(messageJson,"mediaDuration");

                setPrivateParam(videoMessage, "videoDuration", videoDuration, ZIMVideoMessage.class);

                videoMessage.setFileLocalPath(fileLocalPath);
                videoMessage.setFileDownloadUrl(fileUrl);
                setPrivateParam(videoMessage, "fileUID", fileUid, ZIMMediaMessage.class);
                setPrivateParam(videoMessage, "fileName", fileName, ZIMMediaMessage.class);
                setPrivateParam(videoMessage, "fileSize", fileSize, ZIMMediaMessage.class);

                String videoFirstFrameLocalPath = getJsonString(messageJson,"videoFirstFrameLocalPath");
                String videoFirstFrameDownloadUrl = getJsonString(messageJson,"videoFirstFrameDownloadUrl");
                setPrivateParam(videoMessage, "videoFirstFrameLocalPath",
                        videoFirstFrameLocalPath, ZIMVideoMessage.class);
                videoMessage.setVideoFirstFrameDownloadUrl(videoFirstFrameDownloadUrl);

                int videoFirstFrameWidth = getJsonInt(messageJson,"videoFirstFrameWidth");
                setPrivateParam(videoMessage, "videoFirstFrameWidth", videoFirstFrameWidth, ZIMVideoMessage.class);

                int videoFirstFrameHeight = getJsonInt(messageJson,"videoFirstFrameHeight");
                setPrivateParam(videoMessage, "videoFirstFrameHeight", videoFirstFrameHeight, ZIMVideoMessage.class);
                break;
            }
            case SYSTEM: {
                assert (toMessage instanceof ZIMSystemMessage);

                ZIMSystemMessage systemMessage = ((ZIMSystemMessage) toMessage);
                systemMessage.message = message;

                break;
            }
            case TEXT: {
                assert (toMessage instanceof ZIMTextMessage);

                ZIMTextMessage textMessage = ((ZIMTextMessage) toMessage);
                textMessage.message = message;

                break;
            }
            case COMMAND: {
                assert (toMessage instanceof ZIMCommandMessage);
                ZIMCommandMessage commandMessage = ((ZIMCommandMessage) toMessage);
                // Command payloads travel as Base64 text in "commandMessage" and are decoded back
                // to raw bytes here with Android's default Base64 flags.
                commandMessage.message = Base64.decode(base64CmdMessage, Base64.DEFAULT);

                break;
            }
            case BARRAGE: {
                assert (toMessage instanceof ZIMBarrageMessage);

                ZIMBarrageMessage barrageMessage = ((ZIMBarrageMessage) toMessage);
                barrageMessage.message = message;

                break;
            }
        }

        setPrivateParam(toMessage, "messageID", messageID, ZIMMessage.class);
        setPrivateParam(toMessage, "senderUserID", userID, ZIMMessage.class);
        setPrivateParam(toMessage, "timestamp", timestamp, ZIMMessage.class);
        setPrivateParam(toMessage, "localMessageID", localMessageID, ZIMMessage.class);
        setPrivateParam(toMessage, "conversationID", conversationID, ZIMMessage.class);
        setPrivateParam(toMessage, "conversationSeq", conversationSeq, ZIMMessage.class);
        // Enum-typed fields receive the mapped enum value, not the raw integer, so the value
        // passed must match the declared field type.
        setPrivateParam(toMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
        setPrivateParam(toMessage, "orderKey", orderKey, ZIMMessage.class);
        setPrivateParam(toMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(direction), ZIMMessage.class);
        setPrivateParam(toMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus), ZIMMessage.class);
        setPrivateParam(toMessage, "isUserInserted", isUserInserted, ZIMMessage.class);
        setPrivateParam(toMessage, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);
        return true;
    }

    /**
     * Each element goes through the general message parser and is cast to ZIMRevokeMessage; an
     * element that parses to another message class makes the cast throw ClassCastException.
     * Elements that parse to null are skipped, so the result can be shorter than the input.
     */
    private static ArrayList<ZIMRevokeMessage> getZIMRevokeMessageListFromJson(JSONArray jsonArr) throws JSONException {
        ArrayList<ZIMRevokeMessage> zimMessageList = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            ZIMRevokeMessage zimMessage = (ZIMRevokeMessage)(getZIMMessageFromJson(json));
            if (zimMessage != null) {
                zimMessageList.add(zimMessage);
            }
        }
        return zimMessageList;
    }

    /**
     * Elements for which getZIMMessageFromJson yields null are dropped, so indexes in the result
     * need not match indexes in jsonArr. An empty array gives an empty list.
     */
    private static ArrayList<ZIMMessage> getZIMMessageListFromJson(JSONArray jsonArr) throws JSONException {
        ArrayList<ZIMMessage> zimMessageList = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            ZIMMessage zimMessage = getZIMMessageFromJson(json);
            if (zimMessage != null) {
                zimMessageList.add(zimMessage);
            }
        }
        return zimMessageList;
    }

    /**
     * In receipt JSON the conversation type comes from "type" and the counts from "readCount" and
     * "unReadCount"; all but conversationID use strict getters and throw when absent.
     */
    private static ZIMMessageReceiptInfo getMessageReceiptInfo(JSONObject json) throws JSONException {
        ZIMMessageReceiptInfo messageReceiptInfo = new ZIMMessageReceiptInfo();
        messageReceiptInfo.conversationID = getJsonString(json,"conversationID");
        messageReceiptInfo.conversationType = ZIMConversationType.getZIMConversationType(json.getInt("type"));
        messageReceiptInfo.readMemberCount = json.getInt("readCount");
        messageReceiptInfo.unreadMemberCount= json.getInt("unReadCount");
        messageReceiptInfo.messageID = json.getLong("messageID");
        messageReceiptInfo.status = ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(json.getInt("status"));
        return messageReceiptInfo;
    }

    /**
     * "lastMessage" must be present as a JSON object or this throws; its result is stored even
     * when the message parser returns null, so lastMessage can be null.
     */
    private static ZIMConversation getZIMConversationFromJson(JSONObject json) throws JSONException {
        ZIMConversation conversation = new ZIMConversation();
        conversation.conversationID = getJsonString(json,"conversationID");
        conversation.conversationName = getJsonString(json,"conversationName");
        conversation.conversationAvatarUrl = getJsonString(json,"conversationAvatar");
        conversation.type = ZIMConversationType.getZIMConversationType(json.getInt("type"));
        conversation.unreadMessageCount = json.getInt("unreadMessageCount");
        conversation.orderKey = json.getLong("orderKey");

        JSONObject lastMessageJson = json.getJSONObject("lastMessage");
        conversation.lastMessage = getZIMMessageFromJson(lastMessageJson);

        conversation.notificationStatus = ZIMConversationNotificationStatus.getZIMConversationNotificationStatus(json.getInt("notificationStatus"));

        return conversation;
    }

    /**
     * The nested "conversation" object is required; a change entry without it fails the whole
     * array conversion.
     */
    private static ZIMConversationChangeInfo getZIMConversationChangeInfoFromJson(JSONObject json) throws JSONException {
        ZIMConversationChangeInfo conversationChangeInfo = new ZIMConversationChangeInfo();
        conversationChangeInfo.event = ZIMConversationEvent.getZIMConversationEvent(json.getInt("event"));
        conversationChangeInfo.conversation = getZIMConversationFromJson(json.getJSONObject("conversation"));
        return conversationChangeInfo;
    }

    /**
     * Unlike the message list, every element is added, and one malformed element throws and
     * discards the whole list.
     */
    private static ArrayList<ZIMConversation> getZIMConversationArrayFromJson(JSONArray jsonArr) throws JSONException {
        ArrayList<ZIMConversation> zimConversationList = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            ZIMConversation zimConversation = getZIMConversationFromJson(json);
            zimConversationList.add(zimConversation);
        }
        return zimConversationList;
    }

    private static ArrayList<ZIMMessageReceiptInfo> getMessageReceiptArrayFromJson(JSONArray jsonArr) throws JSONException {
        ArrayList<ZIMMessageReceiptInfo> zimMessageReceiptInfoArrayList = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            ZIMMessageReceiptInfo messageReceiptInfo = getMessageReceiptInfo(json);
            zimMessageReceiptInfoArrayList.add(messageReceiptInfo);
        }
        return zimMessageReceiptInfoArrayList;
    }

    private static ArrayList<ZIMConversationChangeInfo> getZIMConversationChangeInfoArrayFromJson(JSONArray jsonArr) throws JSONException {
        ArrayList<ZIMConversationChangeInfo> zimConversationChangeInfoList = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            ZIMConversationChangeInfo zimConversationChangeInfo = getZIMConversationChangeInfoFromJson(json);
            zimConversationChangeInfoList.add(zimConversationChangeInfo);
        }
        return zimConversationChangeInfoList;
    }

    /**
     * Only the ID and name are copied; missing keys are left to getJsonString rather than
     * throwing.
     */
    private static ZIMUserInfo getZIMUserInfoFromJson(JSONObject infoJson) throws JSONException {

        ZIMUserInfo userInfo = new ZIMUserInfo();
        userInfo.userID = getJsonString(infoJson, "userID");
        userInfo.userName = getJsonString(infoJson, "userName");
        return userInfo;
    }

    private static ArrayList<ZIMUserInfo> getZIMUserInfoListFromJson(JSONArray infoArrayJson) throws JSONException {
        ArrayList<ZIMUserInfo> zimUserInfoList = new ArrayList<>();
        for (int i = 0; i < infoArrayJson.length(); i++) {
            JSONObject infoObject = infoArrayJson.getJSONObject(i);
            ZIMUserInfo zimUserInfo = getZIMUserInfoFromJson(infoObject);
            zimUserInfoList.add(zimUserInfo);
        }
        return zimUserInfoList;
    }

    /**
     * Writes into baseInfo without creating it, so this relies on ZIMUserFullInfo's constructor to
     * supply a baseInfo instance.
     */
    private static ZIMUserFullInfo getZIMUserFullInfoFromJson(JSONObject infoJson) throws JSONException {

        ZIMUserFullInfo userInfo = new ZIMUserFullInfo();
        userInfo.baseInfo.userID = getJsonString(infoJson, "userID");
        userInfo.baseInfo.userName = getJsonString(infoJson, "userName");
        userInfo.userAvatarUrl = getJsonString(infoJson, "userAvatar");
        userInfo.extendedData = getJsonString(infoJson, "userExtendedData");
        return userInfo;
    }

    private static ArrayList<ZIMUserFullInfo> getZIMUserFullInfoListFromJson(JSONArray infoArrayJson) throws JSONException {
        ArrayList<ZIMUserFullInfo> zimUserFullInfoList = new ArrayList<>();
        for (int i = 0; i < infoArrayJson.length(); i++) {
            JSONObject infoObject = infoArrayJson.getJSONObject(i);
            ZIMUserFullInfo zimUserFullInfo = getZIMUserFullInfoFromJson(infoObject);
            zimUserFullInfoList.add(zimUserFullInfo);
        }
        return zimUserFullInfoList;
    }

    /**
     * baseInfo is created here before use, unlike the user full-info parser. The notification
     * status is read from the key "status" with the strict getter.
     */
    private static ZIMGroupFullInfo getZIMGroupFullInfoFromJson(JSONObject groupInfoJson) throws JSONException {
        ZIMGroupFullInfo groupFullInfo = new ZIMGroupFullInfo();
        groupFullInfo.baseInfo = new ZIMGroupInfo();
        groupFullInfo.baseInfo.groupID = getJsonString(groupInfoJson, "groupID");
        groupFullInfo.baseInfo.groupName = getJsonString(groupInfoJson, "groupName");
        groupFullInfo.baseInfo.groupAvatarUrl = getJsonString(groupInfoJson, "groupAvatar");
        groupFullInfo.groupNotice = getJsonString(groupInfoJson, "groupNotice");
        groupFullInfo.notificationStatus = ZIMGroupMessageNotificationStatus.getZIMGroupMessageNotificationStatus(groupInfoJson.getInt("status"));
        // Group attributes arrive as a JSON string holding an array of key/value objects
        String groupAttributesString = getJsonString(groupInfoJson, "groupAttributes");
        // An attribute entry lacking "key" or "value" throws JSONException. A repeated key keeps
        // the value that comes later in the array, since HashMap.put replaces the earlier one.
        JSONArray groupAttributesList = getJsonArray(groupAttributesString);
        HashMap<String, String> groupAttributes = new HashMap<String, String>();
        for (int i = 0; i < groupAttributesList.length(); i++) {
            JSONObject jsonObject = null;
            jsonObject = groupAttributesList.getJSONObject(i);
            groupAttributes.put(jsonObject.getString("key"), jsonObject.getString("value"));
        }
        groupFullInfo.groupAttributes = groupAttributes;
        return groupFullInfo;
    }

    /**
     * The role is kept as the raw integer from "role"; no enum mapping happens here, and a missing
     * "role" throws.
     */
    private static ZIMGroupMemberInfo getZIMGroupMemberInfoFromJson(JSONObject groupMemberInfoJson) throws JSONException {
        ZIMGroupMemberInfo groupMemberInfo = new ZIMGroupMemberInfo();
        groupMemberInfo.userID = getJsonString(groupMemberInfoJson, "userID");
        groupMemberInfo.userName = getJsonString(groupMemberInfoJson, "userName");
        groupMemberInfo.memberAvatarUrl = getJsonString(groupMemberInfoJson, "userAvatar");
        groupMemberInfo.memberNickname = getJsonString(groupMemberInfoJson, "nickname");
        groupMemberInfo.memberRole = groupMemberInfoJson.getInt("role");
        return groupMemberInfo;
    }

    /**
     * One bad member object throws and the partial list is discarded; an empty array yields an
     * empty list.
     */
    private static ArrayList<ZIMGroupMemberInfo> getZIMGroupMemberInfoListFromJson(JSONArray groupMemberInfoArrayJson) throws JSONException {
        ArrayList<ZIMGroupMemberInfo> groupMemberInfos = new ArrayList<ZIMGroupMemberInfo>();
        for (int i = 0; i < groupMemberInfoArrayJson.length(); i++) {
            JSONObject jsonObject = null;
            jsonObject = groupMemberInfoArrayJson.getJSONObject(i);
            ZIMGroupMemberInfo memberInfo = getZIMGroupMemberInfoFromJson(jsonObject);
            groupMemberInfos.add(memberInfo);
        }
        return groupMemberInfos;
    }
}
