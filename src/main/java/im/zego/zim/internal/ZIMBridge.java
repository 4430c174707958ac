package im.zego.zim.internal;

import android.content.Context;
import android.util.Log;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMLogUploadedCallback;
import im.zego.zim.callback.ZIMLoggedInCallback;
import im.zego.zim.callback.ZIMMediaMessageSentCallback;
import im.zego.zim.callback.ZIMMessageDeletedCallback;
import im.zego.zim.callback.ZIMMessageSentCallback;
import im.zego.zim.callback.ZIMTokenRenewedCallback;
import im.zego.zim.callback.ZIMUserAvatarUrlUpdatedCallback;
import im.zego.zim.callback.ZIMUserExtendedDataUpdatedCallback;
import im.zego.zim.callback.ZIMUserNameUpdatedCallback;
import im.zego.zim.callback.ZIMUsersInfoQueriedCallback;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMErrorUserInfo;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMPushConfig;
import im.zego.zim.entity.ZIMUserFullInfo;
import im.zego.zim.enums.ZIMConnectionEvent;
import im.zego.zim.enums.ZIMConnectionState;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.enums.ZIMRoomEvent;
import im.zego.zim.enums.ZIMRoomState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implement jni interface.
 */
public final class ZIMBridge {

    // - 消息
    public static void onMessageSent(long handle, int taskID, String messageObjectJson, int errorCode, String errorMessage) {
        // Native code calls these methods on its own thread, so every result is posted to the UI
        // handler and callbacks always run on the main thread.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The instance is looked up by handle when the runnable runs, not when it is
                // posted. If the instance is gone by then, the event is dropped without any
                // callback.
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    // Send callbacks are keyed by taskID. A missing entry means there is nothing
                    // to notify, so the event is ignored.
                    ZIMMessageSentCallback callback = instance.messageSentCallbacks.get(taskID);
                    if (null == callback) {
                        return;
                    }
                    JSONObject messageJson = getJsonObject(messageObjectJson);
                    // If the caller's own message object was registered under this taskID, it is
                    // updated in place. That way the object the caller holds reflects the
                    // server-assigned fields. Otherwise a new message is built from the JSON.
                    ZIMMessage zimMessage = instance.messageObjMap.get(taskID);
                    ZIMError zimError = new ZIMError();
                    // Parse errors are only logged. The error code and message are set after
                    // parsing, so if parsing throws, the callback gets a default ZIMError and a
                    // message that may be null or only partly filled.
                    try {
                        if (zimMessage != null) {
                            convertMessageFromJson(zimMessage, messageJson);
                        } else {
                            zimMessage = getZIMMessageFromJson(messageJson);
                        }
                        zimError.setMessage(errorMessage);
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    } catch (JSONException e) {
                        Log.e("ZIM", "[onMessageSent] Can not parse the message!", e);
                    } finally {
                        callback.onMessageSent(zimMessage, zimError);
                        // Both map entries are removed only after the callback has run. This makes
                        // the send result the last event for this taskID, and any later event with
                        // the same ID finds nothing.
                        instance.messageSentCallbacks.remove(taskID);
                        instance.messageObjMap.remove(taskID);
                    }
                }
            }
        });
    }

    /**
     * This reports that a message was accepted locally, before the final send result. Either the
     * plain or the media send callback may be registered under the taskID.
     */
    public static void onMessageAttached(long handle, int taskID, String messageJson) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMMessageSentCallback callback = instance.messageSentCallbacks.get(taskID);
                    ZIMMediaMessageSentCallback mediaCallback = instance.mediaMessageSentCallbacks.get(taskID);
                    // The event is ignored only when neither kind of callback is waiting.
                    if (null == callback && null == mediaCallback) {
                        return;
                    }
                    JSONObject messageObject = getJsonObject(messageJson);
                    // The shared message object is used so the attached, progress and sent events
                    // all update the same instance.
                    ZIMMessage zimMessage = instance.messageObjMap.get(taskID);
                    try {
                        if (zimMessage != null) {
                            convertMessageFromJson(zimMessage, messageObject);
                        } else {
                            zimMessage = getZIMMessageFromJson(messageObject);
                        }
                    } catch (JSONException e) {
                        Log.e("ZIM", "[onMessageAttached] Can not parse the message!", e);
                    } finally {
                        // Map entries are deliberately left in place here, because the send result
                        // for the same taskID still needs them.
                        if (callback != null) {
                            callback.onMessageAttached(zimMessage);
                        }
                        if (mediaCallback != null) {
                            // A media callback exists only for media sends, so the object under
                            // this taskID is expected to be a ZIMMediaMessage.
                            mediaCallback.onMessageAttached((ZIMMediaMessage) zimMessage);
                        }
                    }
                }
            }
        });
    }

    /**
     * This can fire many times per upload. current and total are passed through unchanged; for
     * example, 512000 of 1024000 is half uploaded.
     */
    public static void onMediaMessageUploadingProgress(long handle, long current, long total, int taskID, String messageJson) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMMediaMessageSentCallback callback = instance.mediaMessageSentCallbacks.get(taskID);
                    if (null == callback) {
                        return;
                    }
                    JSONObject messageObject = getJsonObject(messageJson);
                    // The cast assumes any message registered for a media task is a
                    // ZIMMediaMessage.
                    ZIMMediaMessage zimMediaMessage = (ZIMMediaMessage) instance.messageObjMap.get(taskID);
                    try {
                        if (zimMediaMessage != null) {
                            convertMessageFromJson(zimMediaMessage, messageObject);
                        } else {
                            zimMediaMessage = getZIMMediaMessageFromJson(messageObject);
                        }
                    } catch (JSONException e) {
                        Log.e("ZIM", "[onMediaMessageUploadingProgress] Can not parse the message!", e);
                    } finally {
                        callback.onMediaUploadingProgress(zimMediaMessage, current, total);
                    }
                }
            }
        });
    }

    /**
     * Deletion results carry no message JSON, so there is no parse step. The raw info string is
     * passed through as is.
     */
    public static void onMessageDeleted(long handle, String info, int conversationType, int errorCode, int taskID, String errorMessage) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMMessageDeletedCallback callback = instance.messageDeletedCallbacks.get(taskID);
                    if (null == callback) {
                        return;
                    }
                    ZIMError zimError = new ZIMError();
                    // The native integer error code is mapped to the ZIMErrorCode enum before it
                    // reaches the caller.
                    zimError.code = ZIMErrorCode.getZIMErrorCode(errorCode);
                    zimError.message = errorMessage;
                    callback.onMessageDeleted(info, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                    // Each deletion callback is one-shot: after it runs, the taskID's entry is
                    // removed.
                    instance.messageDeletedCallbacks.remove(taskID);
                }
            }
        });
    }

    // - 上传日志
    public static void onLogUploaded(long handle, int errorCode, String errorMessage, int taskID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    // The callback is optional here. The taskID entry is removed even when no
                    // callback was registered, so the map does not keep stale keys.
                    ZIMLogUploadedCallback callback = instance.logUploadedCallbacks.get(taskID);
                    if (null != callback){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMessage);
                        callback.onLogUploaded(zimError);
                    }
                    instance.logUploadedCallbacks.remove(taskID);
                }
            }
        });
    }

    // - 错误通知
    public static void onError(long handle, int errorCode, String errorMessage) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Global error events go to the instance's event handler rather than to a per-task
                // callback. Nothing happens if no handler is set.
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }
                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler != null) {
                    ZIMError zimError = new ZIMError();
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    zimError.setMessage(errorMessage);
                    eventHandler.onError(instance, zimError);
                }
            }
        });
    }

    // - 登录结果
    public static void onLoggedIn(long handle, int errorCode, String errorMessage, int taskID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    // Same one-shot pattern as log upload: notify if a callback exists, then
                    // always remove the taskID entry.
                    ZIMLoggedInCallback callback = instance.loggedInCallbacks.get(taskID);
                    if (null != callback){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMessage);
                        callback.onLoggedIn(zimError);
                    }
                    instance.loggedInCallbacks.remove(taskID);
                }
            }
        });
    }

    // - 连接状态变化
    public static void onConnectionStateChanged(long handle, int state, int event, String extendedData) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMEventHandler eventHandler = instance.eventHandler;
                    if(eventHandler != null){
                        // Extended data arrives as a JSON string and is handed to the handler as a
                        // parsed object.
                        JSONObject extendedDataJson = getJsonObject(extendedData);
                        // State and event integers are converted to their enums before dispatch.
                        eventHandler.onConnectionStateChanged(instance, ZIMConnectionState.getZIMConnectionState(state), ZIMConnectionEvent.getZIMConnectionEvent(event), extendedDataJson);
                    }
                }
            }
        });
    }

    // - 查询用户信息结果
    public static void onUsersInfoQueried(long handle, String userList, String errorUserList, int errorCode, String errorMessage, int taskID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                // With no callback registered, this returns before removal, so the entry (absent
                // anyway) is not touched.
                ZIMUsersInfoQueriedCallback callback = instance.usersInfoQueriedCallbacks.get(taskID);
                if (null == callback) {
                    return;
                }

                JSONArray userListJson = getJsonArray(userList);
                JSONArray errorUserListJson = getJsonArray(errorUserList);
                ZIMError error = new ZIMError();
                // Both lists start out empty. If parsing fails, the callback still receives
                // non-null lists.
                ArrayList<ZIMUserFullInfo> infos = new ArrayList<>();
                ArrayList<ZIMErrorUserInfo> errorInfos = new ArrayList<>();

                try {
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(errorMessage);

                    // If the first list fails to parse, both lists stay empty. If only the second
                    // fails, the caller gets the parsed users and an empty error list.
                    infos = getZIMUserFullInfoListFromJson(userListJson);
                    errorInfos = getZIMErrorUserInfoListFromJson(errorUserListJson);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onUsersInfoQueried] Can not parse the info!", e);
                    // This return does not skip the finally block, so the callback still runs once
                    // and the entry is removed.
                    return;
                } finally {
                    callback.onUsersInfoQueried(infos, errorInfos, error);
                    instance.usersInfoQueriedCallbacks.remove(taskID);
                }
            }
        });
    }

    // - 房间状态变化
    public static void onRoomStateChanged(long handle, int state, int event, String extendedData, String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMEventHandler eventHandler = instance.eventHandler;
                    if(eventHandler != null){
                        // Room events carry the room ID so that one handler can serve several
                        // rooms.
                        JSONObject extendedDataJson = getJsonObject(extendedData);
                        eventHandler.onRoomStateChanged(instance, ZIMRoomState.getZIMRoomState(state), ZIMRoomEvent.getZIMRoomEvent(event), extendedDataJson, roomID);
                    }
                }
            }
        });
    }

    // - Token 即将过期通知
    public static void onTokenWillExpire(long handle, int second) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMEventHandler eventHandler = instance.eventHandler;
                    if(eventHandler != null){
                        // second is forwarded unchanged. It is the value native code reports about
                        // the token expiring.
                        eventHandler.onTokenWillExpire(instance, second);
                    }
                }
            }
        });
    }

    // - 刷新 Token 结果
    public static void onTokenReNewed(long handle, String token, int errorCode, String errorMessage, int taskID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    // Token renewal, user name, avatar and extended-data updates all follow the
                    // same one-shot pattern: notify if registered, then always remove the taskID.
                    ZIMTokenRenewedCallback callback = instance.tokenRenewedCallbacks.get(taskID);
                    if (null != callback){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMessage);
                        // The token passed back is the one native code reports, not the value held
                        // on the Java side.
                        callback.onTokenRenewed(token, zimError);
                    }
                    instance.tokenRenewedCallbacks.remove(taskID);
                }
            }
        });
    }

    public static void onUserNameUpdated(long handle, String userName, int errorCode, String errorMessage, int taskID){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMUserNameUpdatedCallback callback = instance.userNameUpdatedCallbacks.get(taskID);
                    if (null != callback){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMessage);
                        // The user name in the result comes from native code, so the caller can
                        // see the value that was actually applied.
                        callback.onUserNameUpdated(userName, zimError);
                    }
                    instance.userNameUpdatedCallbacks.remove(taskID);
                }
            }
        });
    }

    public static void onUserAvatarUpdated(long handle, String avatarUrl, int errorCode, String errorMessage, int taskID){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMUserAvatarUrlUpdatedCallback callback = instance.userAvatarUpdatedCallbacks.get(taskID);
                    if (null != callback){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMessage);
                        // The avatar URL reported by native code is returned to the caller
                        // together with the error.
                        callback.onUserAvatarUrlUpdated(avatarUrl, zimError);
                    }
                    instance.userAvatarUpdatedCallbacks.remove(taskID);
                }
            }
        });
    }

    public static void onUserExtendedDataUpdated(long handle, String extendedData, int errorCode, String errorMessage, int taskID){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMUserExtendedDataUpdatedCallback callback = instance.userExtendedDataUpdatedCallbacks.get(taskID);
                    if (null != callback){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMessage);
                        // The extended data reported by native code is returned unchanged
                        // alongside the error.
                        callback.onUserExtendedDataUpdated(extendedData, zimError);
                    }
                    instance.userExtendedDataUpdatedCallbacks.remove(taskID);
                }
            }
        });
    }

    // region Import Methods
    public static native String getVersion();
    /**
     * The long returned by create is the value that later comes back as the handle in the
     * callbacks above, and it is passed as index to the other native methods.
     */
    public static native long create(long index, String appSign, Context context);
    public static native long getInstance();
    public static native void setPushID(String pushID);
    /**
     * After destroy, callbacks that are already queued find no instance for their handle and are
     * dropped.
     */
    public static native void destroy(long index);
    public static native void setAdvancedConfig(String key, String value);
    public static native void setLogConfig(String logPath, long logSize);
    public static native void setCacheConfig(String cacheText);

    public static native int login(long index, String userID, String userName, String token);
    public static native void logout(long index);
    public static native int uploadLog(long index);

    public static native int queryRoomAllAttributes(long index, String roomID);

    public static native int renewToken(long index, String token);
    public static native int updateUserName(long index, String name);
    public static native int updateUserAvatar(long index, String url);
    public static native int updateUserExtendedData(long index, String extendedData);

    /**
     * Results for this query arrive asynchronously through onUsersInfoQueried.
     */
    public static native int queryUsersInfo(long index, List<String> userIDs, boolean isQueryInfoType);

    /**
     * Paging state is passed as separate key, seq and timestamp values. The taskID lets the result
     * be matched to its caller.
     */
    public static native int queryHistoryMessage(
            long index,
            String conversationID,
            int type,
            int count,
            boolean reverse,
            long nextMessageKey,
            long nextMessageSeq,
            long nextMessageTimestamp,
            long messageAttribute,
            int taskID,
            String routeMessageID
    );

    public static native int revokeMessage(long index, ZIMMessage message, ZIMPushConfig config, String messageConfig);

    /**
     * There are two deletion entry points. The second takes timestamps as a single string instead
     * of message objects.
     */
    public static native int deleteMessage(long index, String conversationID, int conversationType, List<ZIMMessage> messageList, boolean isAlsoDeleteServerMessage);
    public static native int deleteMessage2(long index, int deleteAlsoFromServer, String timestampList, boolean isHostMessage);
    public static native int sendMessageReceiptsRead(long index, List<ZIMMessage> messageList, String conversationID, int conversationType);
    public static native int queryMessageReceiptsInfo(long index, List<ZIMMessage> messageList, String conversationID, int conversationType);

    public static native int queryConversationList(long index, long nextConversationKey, int nextConversationSeq);
    public static native int deleteConversation(long index, String conversationID, int conversationType, boolean isAlsoDeleteMessage);
    public static native int clearConversationUnreadMessageCount(long index, String conversationID, int conversationType);

    public static native int setConversationNotificationStatus(long index, int status, String conversationID, int conversationType);
    public static native int sendConversationMessageReceiptRead(long index, String conversationID, int conversationType);

    /**
     * createRoom and enterRoom have the same signature. The int flag is passed as an int rather
     * than a boolean.
     */
    public static native int createRoom(long index, String roomID, HashMap<String, String> roomAttributes, int isNotificationForTempRoom, String roomName, int taskID);
    public static native int enterRoom(long index, String roomID, HashMap<String, String> roomAttributes, int isNotificationForTempRoom, String roomName, int taskID);
    public static native int joinRoom(long index, String roomID);
    public static native int leaveRoom(long index, String roomID);

    public static native int queryRoomMember(long index, String roomID, int count, String nextFlag);

    public static native int queryRoomOnlineMemberCount(long index, String roomID);

    /**
     * attributes is copied across JNI as a HashMap, and roomID comes last in this group of
     * room-attribute methods.
     */
    public static native int setRoomAttributes(long index, HashMap<String, String> attributes, int messageId, boolean isDeleteAfterOwnerLeft, boolean isForce, boolean isCanUpdate, String roomID);
    public static native int deleteRoomAttributes(long index, List<String> attributeKeys, boolean isForce, String roomID);

    /**
     * Attribute calls made between begin and end for the same room belong to one batch.
     */
    public static native int beginRoomAttributesBatchOperation(long index, String roomID, boolean isDeleteAfterOwnerLeft, boolean isForce, boolean isCanUpdate);
    public static native int endRoomAttributesBatchOperation(long index, String roomID);

    public static native int setRoomMembersAttributes(long index, HashMap<String, String> attributes, int messageId, String userIDs, List<String> userList, int attributeFlag, boolean isForce);
    public static native int queryRoomMembersAttributes(long index, List<String> attributeKeys, int count, String roomID);
    public static native int queryRoomMemberAttributesList(long index, String roomID, String userID, int nextFlag);

    // - 群处理
    public static native int createGroup(long index, String groupName, String groupNotice, String groupAvatarUrl, String groupID, List<String> memberIDs, HashMap<String, String> groupAttributes, int notificationFlag);
    public static native int dismissGroup(long index, String groupID);
    public static native int joinGroup(long index, String groupID);
    public static native int leaveGroup(long index, String groupID);
    public static native int inviteUsersIntoGroup(long index, List<String> userIDs, String groupID);
    public static native int kickoutGroupMember(long index, List<String> userIDs, String groupID);
    public static native int transferGroupOwner(long index, String toUserID, String groupID);
    public static native int updateGroupName(long index, String groupName, String groupID);
    public static native int updateGroupAvatar(long index, String groupAvatarUrl, String groupID);
    public static native int updateGroupNotice(long index, String groupNotice, String groupID);
    public static native int queryGroupInfo(long index, String groupID);
    public static native int queryGroupList(long index);
    public static native int queryGroupMemberList(long index, String groupID, int nextFlag, int count);
    public static native int queryGroupMemberCount(long index, String groupID);
    public static native int queryGroupMessageReceiptReadMemberList(long index, ZIMMessage message, String groupID, int count, int nextFlag);
    public static native int queryGroupMessageReceiptUnreadMemberList(long index, ZIMMessage message, String groupID, int count, int nextFlag);
    public static native int setGroupAttributes(long index, HashMap<String, String> groupAttributes, int ttl, String groupID);
    public static native int deleteGroupAttributes(long index, List<String> keys, String groupID);
    public static native int queryGroupAttributes(long index, List<String> keys, String groupID);
    public static native int queryGroupAllAttributes(long index, String groupID);

    // - 群成员处理
    public static native int setGroupMemberRole(long index, int role, String UserID, String groupID);
    public static native int setGroupMemberNickname(long index, String groupNickname, String UserID, String groupID);
    public static native int queryGroupMemberInfo(long index, String groupID, String UserID);

    // - 呼叫处理
    public static native int callInvite(long index, List<String> callees, int timeout, String extendedData, String callID, String pushTitle, String pushMessage, String pushPayload, boolean isPushBoolean);
    public static native int callCancel(long index, List<String> callees, String extendedData, String callID);
    public static native int callAccept(long index, String extendedData, String callID);
    public static native int callReject(long index, String extendedData, String callID);

    // - 插入本地消息
    public static native int insertMessageToLocalDB(long index, ZIMMessage messageObj, String conversationID, int conversationType, String senderUserID);
    // endregion

    // region Send Message
    public static native int sendPeerMessage(long index, byte[] messageObject, String toConversationID, int conversationType, int messageType, String sendConfigJson, int totalMessageCount, boolean isChatRecord, String pushTitle, String pushContent, String pushExtendedData, String payload, int taskID, boolean isRoute);
    public static native int sendRoomMessage(long index, byte[] messageObject, String toConversationID, int conversationType, int messageType, String sendConfigJson, int totalMessageCount, boolean isChatRecord, String pushTitle, String pushContent, String pushExtendedData, String payload, int taskID, boolean isRoute);
    public static native int sendGroupMessage(long index, byte[] messageObject, String toConversationID, int conversationType, int messageType, String sendConfigJson, int totalMessageCount, boolean isChatRecord, String pushTitle, String pushContent, String pushExtendedData, String payload, int taskID, boolean isRoute);
    public static native int sendMessage(long index, byte[] messageObject, String toConversationID, int conversationType, int messageType, String sendConfigJson, int totalMessageCount, int router,boolean isChatRecord, String pushTitle, String pushContent, String pushExtendedData, String payload, int taskID, boolean isRoute);
    /**
     * Media sends pass file paths instead of bytes. Upload progress and the result come back
     * through the media callbacks keyed by taskID.
     */
    public static native int sendMediaMessage(long index, String filePath, String thumbnailPath, long messageType, String toConversationID, String conversationID, String conversationType, String senderUserID, int priority, int config, boolean isNotification, String orderKey, String pushTitle, String pushContent, String pushExtendedData, int taskID, boolean isRoute);
    /**
     * Download also reports back under the given taskID.
     */
    public static native int downloadMediaFile(long index, ZIMMediaMessage message, int taskID);
    // endregion


}
