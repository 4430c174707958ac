package im.zego.zim.internal;
import android.util.Log;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMGroupMessageReceiptMemberListQueriedCallback;
import im.zego.zim.callback.ZIMMessageReceiptsInfoQueriedCallback;
import im.zego.zim.entity.ZIMAudioMessage;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMFileMessage;
import im.zego.zim.entity.ZIMGroupMemberInfo;
import im.zego.zim.entity.ZIMImageMessage;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMMessageReceiptInfo;
import im.zego.zim.entity.ZIMVideoMessage;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMErrorCode;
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

    public static void onMessageReceiptQueried(final long id, final String messageReceiptInfoJson,
                                               final ArrayList<Long> errorMessageIDs, final int errorCode, final String description, final int sequence) {
        // Work is posted to the UI handler, so the instance lookup and callback run on that
        // thread, not the caller's. If the instance for id has gone by then, the result is dropped
        // silently.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (null == zim) {
                    return;
                }
                // Pending query callbacks are keyed by the sequence passed in, which pairs this
                // result with the request that registered it.
                ZIMMessageReceiptsInfoQueriedCallback callback = zim.messageReceiptsInfoQueriedCallback.get(sequence);
                if (null == callback) {
                    return;
                }
                ZIMError error = new ZIMError();
                // getJsonArray never throws: null, "", "[]" and malformed text all become an empty
                // array. Only the per-element conversion can raise JSONException.
                JSONArray messageReceiptInfoArray = getJsonArray(messageReceiptInfoJson);
                ArrayList<ZIMMessageReceiptInfo> infoList = new ArrayList<>();
                try {
                    infoList = getMessageReceiptArrayFromJson(messageReceiptInfoArray);
                    error.setMessage(description);
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMessageReceiptQueried] Can not parse the messageReceiptInfoArray!", e);
                } finally {
                    callback.onMessageReceiptsInfoQueried(infoList, errorMessageIDs, error);
                    // The entry is removed only after the callback returns, so each sequence
                    // answers at most once. A later report with the same sequence finds no
                    // callback and returns at line 41.
                    zim.messageReceiptsInfoQueriedCallback.remove(sequence);
                }
            }
        });
    }

    public static void onConversationMessageReceiptChanged(final long id, final String messageReceiptInfoJson) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (null == zim) {
                    return;
                }
                // With no event handler set, the receipt change is ignored, and nothing is parsed.
                ZIMEventHandler handler = zim.eventHandler;
                if (null == handler) {
                    return;
                }
                JSONArray messageReceiptInfoArray = getJsonArray(messageReceiptInfoJson);

                ArrayList<ZIMMessageReceiptInfo> infoList = new ArrayList<>();
                try {
                    infoList = getMessageReceiptArrayFromJson(messageReceiptInfoArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onConversationMessageReceiptChanged] Can not parse the message!", e);
                } finally {
                    // The handler is notified even when parsing fails, with an empty list.
                    // Listeners therefore cannot tell a parse failure from a change that carried
                    // no receipts.
                    handler.onConversationMessageReceiptChanged(zim, infoList);
                }
            }
        });
    }

    public static void onGroupMessageReceiptMemberListQueried(final long id, final String groupId, final String memberInfos, final int nextFlag, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(id);
                if (null == zim) {
                    return;
                }
                ZIMGroupMessageReceiptMemberListQueriedCallback callback = zim.groupMessageReceiptMemberListCallback.get(sequence);
                if (null == callback) {
                    return;
                }
                ArrayList<ZIMGroupMemberInfo> groupMemberInfoList = new ArrayList<>();
                ZIMError error = new ZIMError();
                try {
                    // This is inside the try, unlike the other two callbacks. That makes no
                    // difference, because getJsonArray catches its own parse errors.
                    JSONArray groupMemberInfoArray = getJsonArray(memberInfos);
                    groupMemberInfoList = getZIMGroupMemberInfoListFromJson(groupMemberInfoArray);
                    error.setMessage(description);
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupMessageReceiptMemberListQueried] Can not parse groupMemberInfos!", e);
                } finally {
                    // As with receipt queries, this always fires once the callback is found. A
                    // parse failure delivers an empty member list together with the nextFlag as
                    // received, and an error left at its defaults.
                    callback.onGroupMessageReceiptMemberListQueried(groupId, groupMemberInfoList, nextFlag, error);
                    // Removing the entry keyed by sequence makes any repeat report for the same
                    // query return early at line 97.
                    zim.groupMessageReceiptMemberListCallback.remove(sequence);
                }
            }
        });
    }

    // ------------------------------------------------ private method start ------------------------------------------------

    private static JSONObject getJsonObject(String jsonString) {
        // null, "" and "{}" short-circuit to an empty object before parsing. Malformed text also
        // yields an empty object after logging, so callers never see null or an exception.
        if ("".equals(jsonString) || (null == jsonString) || "{}".equals(jsonString)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            Log.e("ZIM", "getJsonObject error", e);
            return new JSONObject();
        }
    }

    private static JSONArray getJsonArray(String jsonString) {
        // Same contract as getJsonObject: null, "", "[]" or malformed input always give an empty
        // JSONArray, never null.
        if ("".equals(jsonString) || (null == jsonString) || "[]".equals(jsonString)) {
            return new JSONArray();
        }
        try {
            return new JSONArray(jsonString);
        } catch (JSONException e) {
            Log.e("ZIM", "getJsonArray error", e);
            return new JSONArray();
        }
    }

    /**
     * Returns null, rather than throwing, when the key is missing or its value cannot be read as a
     * string. Fields read this way may therefore be null on the built message.
     */
    private static String getJsonString(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            Log.e("ZIM", "getJsonString error", e);
            return null;
        }
    }

    /**
     * Each element must be an object with string "key" and "value" entries, or JSONException
     * propagates. A duplicate key keeps the later value, for example
     * [{key:a,value:1},{key:a,value:2}] gives a -> 2. An empty array gives an empty map.
     */
    private static HashMap<String, String> getZIMAttributesFromJson(JSONArray attributesArrayJson) throws JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONObject jsonObject = null;
        for (int i = 0; i < attributesArrayJson.length(); i++) {
            jsonObject = attributesArrayJson.getJSONObject(i);
            map.put(jsonObject.getString("key"), jsonObject.getString("value"));
        }
        return map;
    }

    /**
     * Builds a media message from one JSON object. The common numeric fields use the throwing
     * getters, so a missing messageID, timestamp, orderKey, conversationSeq, direction,
     * localMessageID, conversationType, sentStatus, receiptStatus or isUserInserted aborts the
     * whole message with JSONException. String fields go through getJsonString and fall back to
     * null instead.
     */
    private static ZIMMediaMessage getZIMMediaMessageFromJson(JSONObject messageJson) throws JSONException {
        int type = messageJson.getInt("type");
        long messageID = messageJson.getLong("messageID");
        long timestamp = messageJson.getLong("timestamp");
        String senderUserID = getJsonString(messageJson, "senderUserID");
        long orderKey = messageJson.getLong("orderKey");
        long conversationSeq = messageJson.getLong("conversationSeq");
        int direction = messageJson.getInt("direction");
        long localMessageID = messageJson.getLong("localMessageID");
        int conversationType = messageJson.getInt("conversationType");
        int sentStatus = messageJson.getInt("sentStatus");
        int receiptStatus = messageJson.getInt("receiptStatus");
        String conversationID = getJsonString(messageJson, "conversationID");

        String fileLocalPath = getJsonString(messageJson, "fileLocalPath");
        // The JSON key is "fileUid", but it is stored under the field name "fileUID". The key used
        // to read it and the name used to store it are separate strings.
        String fileUID = getJsonString(messageJson, "fileUid");
        // The JSON key "fileUrl" feeds the public setFileDownloadUrl in every branch.
        String fileDownloadUrl = getJsonString(messageJson, "fileUrl");
        String fileName = getJsonString(messageJson, "fileName");
        int fileSize = getJsonInt(messageJson, "fileSize");

        // Any nonzero value counts as inserted by the user, so 1 and 2 both give true.
        boolean isUserInsert = messageJson.getInt("isUserInserted") != 0;

        // The enum is looked up before the -1 check. The raw type, not the enum, decides whether
        // the method returns null at line 185.
        ZIMMessageType messageType = ZIMMessageType.getZIMMessageType(type);
        if (type == -1) {
            return null;
        }
        // Only FILE, AUDIO, VIDEO, IMAGE and UNKNOWN are built here. Any other message type falls
        // through to return null at line 346.
        switch (messageType) {
            case FILE: {
                // Every branch sets the media fields first, then any subtype fields, then the
                // ZIMMessage fields under the common marker. The declaring class passed with each
                // field name must match where that field is declared: ZIMMediaMessage,
                // ZIMVideoMessage, ZIMImageMessage or ZIMMessage.
                ZIMFileMessage message = new ZIMFileMessage(fileLocalPath);
                setPrivateParam(message, "fileUID", fileUID, ZIMMediaMessage.class);
                message.setFileDownloadUrl(fileDownloadUrl);
                setPrivateParam(message, "fileName", fileName, ZIMMediaMessage.class);
                setPrivateParam(message, "fileSize", fileSize, ZIMMediaMessage.class);

                // common

                setPrivateParam(message, "messageID", messageID, ZIMMessage.class);
                // The resolved enum is stored, not the raw int, so the message reports the mapped
                // ZIMMessageType.
                setPrivateParam(message, "type", messageType, ZIMMessage.class);
                setPrivateParam(message, "senderUserID", senderUserID, ZIMMessage.class);
                setPrivateParam(message, "timestamp", timestamp, ZIMMessage.class);
                setPrivateParam(message, "localMessageID", localMessageID, ZIMMessage.class);
                setPrivateParam(message, "conversationID", conversationID, ZIMMessage.class);
                setPrivateParam(message, "conversationSeq", conversationSeq, ZIMMessage.class);
                // The stored value is the raw int mapped to its enum. The same mapping is used for
                // direction, sentStatus and receiptStatus below.
                setPrivateParam(message, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
                setPrivateParam(message, "orderKey", orderKey, ZIMMessage.class);
                setPrivateParam(message, "direction", ZIMMessageDirection.getZIMMessageDirection(direction), ZIMMessage.class);
                setPrivateParam(message, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus), ZIMMessage.class);
                setPrivateParam(message, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);

                setPrivateParam(message, "isUserInserted", isUserInsert, ZIMMessage.class);
                return message;
            }
            case AUDIO: {
                // The duration is read with the int helper and then widened to long for the
                // constructor.
                long audioDuration = getJsonInt(messageJson, "mediaDuration");
                ZIMAudioMessage message = new ZIMAudioMessage(fileLocalPath, audioDuration);
                setPrivateParam(message, "fileUID", fileUID, ZIMMediaMessage.class);
                message.setFileDownloadUrl(fileDownloadUrl);
                setPrivateParam(message, "fileName", fileName, ZIMMediaMessage.class);
                setPrivateParam(message, "fileSize", fileSize, ZIMMediaMessage.class);

                // common

                setPrivateParam(message, "messageID", messageID, ZIMMessage.class);
                setPrivateParam(message, "type", messageType, ZIMMessage.class);
                setPrivateParam(message, "senderUserID", senderUserID, ZIMMessage.class);
                setPrivateParam(message, "timestamp", timestamp, ZIMMessage.class);
                setPrivateParam(message, "localMessageID", localMessageID, ZIMMessage.class);
                setPrivateParam(message, "conversationID", conversationID, ZIMMessage.class);
                setPrivateParam(message, "conversationSeq", conversationSeq, ZIMMessage.class);
                setPrivateParam(message, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
                setPrivateParam(message, "orderKey", orderKey, ZIMMessage.class);
                setPrivateParam(message, "direction", ZIMMessageDirection.getZIMMessageDirection(direction), ZIMMessage.class);
                setPrivateParam(message, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus), ZIMMessage.class);
                setPrivateParam(message, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);

                setPrivateParam(message, "isUserInserted", isUserInsert, ZIMMessage.class);
                return message;
            }
            case VIDEO: {
                // The duration is read the same way as for audio, as an int widened to long.
                long videoDuration = getJsonInt(messageJson, "mediaDuration");
                ZIMVideoMessage message = new ZIMVideoMessage(fileLocalPath, videoDuration);
                setPrivateParam(message, "fileUID", fileUID, ZIMMediaMessage.class);
                message.setFileDownloadUrl(fileDownloadUrl);
                setPrivateParam(message, "fileName", fileName, ZIMMediaMessage.class);
                setPrivateParam(message, "fileSize", fileSize, ZIMMediaMessage.class);

                // The first-frame URL goes through the public setter, while the local path and
                // dimensions are set by field name on ZIMVideoMessage.
                String videoFirstFrameDownloadUrl = getJsonString(messageJson, "videoFirstFrameDownloadUrl");
                String videoFirstFrameLocalPath = getJsonString(messageJson, "videoFirstFrameLocalPath");
                setPrivateParam(message, "videoFirstFrameLocalPath", videoFirstFrameLocalPath, ZIMVideoMessage.class);
                message.setVideoFirstFrameDownloadUrl(videoFirstFrameDownloadUrl);
                int firstFrameWidth = getJsonInt(messageJson, "videoFirstFrameWidth");
                setPrivateParam(message, "videoFirstFrameWidth", firstFrameWidth, ZIMVideoMessage.class);
                int firstFrameHeight = getJsonInt(messageJson, "videoFirstFrameHeight");
                setPrivateParam(message, "videoFirstFrameHeight", firstFrameHeight, ZIMVideoMessage.class);

                // common

                setPrivateParam(message, "messageID", messageID, ZIMMessage.class);
                setPrivateParam(message, "type", messageType, ZIMMessage.class);
                setPrivateParam(message, "senderUserID", senderUserID, ZIMMessage.class);
                setPrivateParam(message, "timestamp", timestamp, ZIMMessage.class);
                setPrivateParam(message, "localMessageID", localMessageID, ZIMMessage.class);
                setPrivateParam(message, "conversationID", conversationID, ZIMMessage.class);
                setPrivateParam(message, "conversationSeq", conversationSeq, ZIMMessage.class);
                setPrivateParam(message, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
                setPrivateParam(message, "orderKey", orderKey, ZIMMessage.class);
                setPrivateParam(message, "direction", ZIMMessageDirection.getZIMMessageDirection(direction), ZIMMessage.class);
                setPrivateParam(message, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus), ZIMMessage.class);
                setPrivateParam(message, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);

                setPrivateParam(message, "isUserInserted", isUserInsert, ZIMMessage.class);
                return message;
            }
            case IMAGE: {
                ZIMImageMessage message = new ZIMImageMessage(fileLocalPath);
                setPrivateParam(message, "fileUID", fileUID, ZIMMediaMessage.class);
                message.setFileDownloadUrl(fileDownloadUrl);
                setPrivateParam(message, "fileName", fileName, ZIMMediaMessage.class);
                setPrivateParam(message, "fileSize", fileSize, ZIMMediaMessage.class);

                // The JSON keys differ from the field names here: thumbnailImageUrl maps to the
                // thumbnail download URL, and largeImageUrl maps to the large image download URL.
                // Renaming either side needs both kept in step.
                String thumbnailDownloadUrl = getJsonString(messageJson, "thumbnailImageUrl");
                message.setThumbnailDownloadUrl(thumbnailDownloadUrl);
                String thumbnailLocalPath = getJsonString(messageJson, "thumbnailImageLocalPath");
                setPrivateParam(message, "thumbnailLocalPath", thumbnailLocalPath, ZIMImageMessage.class);
                String largeImageDownloadUrl = getJsonString(messageJson, "largeImageUrl");
                message.setLargeImageDownloadUrl(largeImageDownloadUrl);
                String largeImageLocalPath = getJsonString(messageJson, "largeImageLocalPath");
                setPrivateParam(message, "largeImageLocalPath", largeImageLocalPath, ZIMImageMessage.class);
                int originalWidth = getJsonInt(messageJson, "originalImageWidth");
                setPrivateParam(message, "originalImageWidth", originalWidth, ZIMImageMessage.class);
                int originalHeight = getJsonInt(messageJson, "originalImageHeight");
                setPrivateParam(message, "originalImageHeight", originalHeight, ZIMImageMessage.class);
                int largeWidth = getJsonInt(messageJson, "largeImageWidth");
                setPrivateParam(message, "largeImageWidth", largeWidth, ZIMImageMessage.class);
                int largeHeight = getJsonInt(messageJson, "largeImageHeight");
                setPrivateParam(message, "largeImageHeight", largeHeight, ZIMImageMessage.class);
                int thumbnailWidth = getJsonInt(messageJson, "thumbnailWidth");
                setPrivateParam(message, "thumbnailWidth", thumbnailWidth, ZIMImageMessage.class);
                int thumbnailHeight = getJsonInt(messageJson, "thumbnailHeight");
                setPrivateParam(message, "thumbnailHeight", thumbnailHeight, ZIMImageMessage.class);

                // common

                setPrivateParam(message, "messageID", messageID, ZIMMessage.class);
                setPrivateParam(message, "type", messageType, ZIMMessage.class);
                setPrivateParam(message, "senderUserID", senderUserID, ZIMMessage.class);
                setPrivateParam(message, "timestamp", timestamp, ZIMMessage.class);
                setPrivateParam(message, "localMessageID", localMessageID, ZIMMessage.class);
                setPrivateParam(message, "conversationID", conversationID, ZIMMessage.class);
                setPrivateParam(message, "conversationSeq", conversationSeq, ZIMMessage.class);
                setPrivateParam(message, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
                setPrivateParam(message, "orderKey", orderKey, ZIMMessage.class);
                setPrivateParam(message, "direction", ZIMMessageDirection.getZIMMessageDirection(direction), ZIMMessage.class);
                setPrivateParam(message, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus), ZIMMessage.class);
                setPrivateParam(message, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);

                setPrivateParam(message, "isUserInserted", isUserInsert, ZIMMessage.class);
                return message;
            }
            case UNKNOWN: {
                // The UNKNOWN type is still built as a plain ZIMMediaMessage, so callers get the
                // file fields even when the subtype is not recognised.
                ZIMMediaMessage message = new ZIMMediaMessage(ZIMMessageType.UNKNOWN, fileLocalPath);
                setPrivateParam(message, "fileUID", fileUID, ZIMMediaMessage.class);
                message.setFileDownloadUrl(fileDownloadUrl);
                setPrivateParam(message, "fileName", fileName, ZIMMediaMessage.class);
                setPrivateParam(message, "fileSize", fileSize, ZIMMediaMessage.class);

                // common

                setPrivateParam(message, "messageID", messageID, ZIMMessage.class);
                setPrivateParam(message, "type", messageType, ZIMMessage.class);
                setPrivateParam(message, "senderUserID", senderUserID, ZIMMessage.class);
                setPrivateParam(message, "timestamp", timestamp, ZIMMessage.class);
                setPrivateParam(message, "localMessageID", localMessageID, ZIMMessage.class);
                setPrivateParam(message, "conversationID", conversationID, ZIMMessage.class);
                setPrivateParam(message, "conversationSeq", conversationSeq, ZIMMessage.class);
                setPrivateParam(message, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
                setPrivateParam(message, "orderKey", orderKey, ZIMMessage.class);
                setPrivateParam(message, "direction", ZIMMessageDirection.getZIMMessageDirection(direction), ZIMMessage.class);
                setPrivateParam(message, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus), ZIMMessage.class);
                setPrivateParam(message, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);

                setPrivateParam(message, "isUserInserted", isUserInsert, ZIMMessage.class);
                return message;
            }
        }
        // This is reached only when the enum value has no case above.
        return null;
    }

}
