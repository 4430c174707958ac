/*
 * Connects a native messaging engine to Java code in two directions. Static native methods send
 * requests and settings to the engine. Static on* methods receive results and events as
 * primitives, lists and JSON strings, turn them into entity objects, and pass them to a
 * per-request callback or to the instance's ZIMEventHandler. Request results are matched by an int
 * task ID against callback maps held on ZIMImpl; final results remove their entry and progress
 * reports keep it. A message object stored in messageObjMap under the same ID is refreshed in
 * place, and entity fields are written through reflection helpers at the end of the class.
 */
package im.zego.zim.internal;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import im.zego.zim.callback.ZIMCallAcceptanceSentCallback;
import im.zego.zim.callback.ZIMCallCancelSentCallback;
import im.zego.zim.callback.ZIMCallInvitationSentCallback;
import im.zego.zim.callback.ZIMCallRejectionSentCallback;
import im.zego.zim.callback.ZIMConversationDeletedCallback;
import im.zego.zim.callback.ZIMConversationListQueriedCallback;
import im.zego.zim.callback.ZIMConversationMessageReceiptReadSentCallback;
import im.zego.zim.callback.ZIMConversationNotificationStatusSetCallback;
import im.zego.zim.callback.ZIMConversationUnreadMessageCountClearedCallback;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMGroupAttributesOperatedCallback;
import im.zego.zim.callback.ZIMGroupAttributesQueriedCallback;
import im.zego.zim.callback.ZIMGroupAvatarUrlUpdatedCallback;
import im.zego.zim.callback.ZIMGroupCreatedCallback;
import im.zego.zim.callback.ZIMGroupDismissedCallback;
import im.zego.zim.callback.ZIMGroupInfoQueriedCallback;
import im.zego.zim.callback.ZIMGroupJoinedCallback;
import im.zego.zim.callback.ZIMGroupLeftCallback;
import im.zego.zim.callback.ZIMGroupListQueriedCallback;
import im.zego.zim.callback.ZIMGroupMemberCountQueriedCallback;
import im.zego.zim.callback.ZIMGroupMemberInfoQueriedCallback;
import im.zego.zim.callback.ZIMGroupMemberKickedCallback;
import im.zego.zim.callback.ZIMGroupMemberListQueriedCallback;
import im.zego.zim.callback.ZIMGroupMemberNicknameUpdatedCallback;
import im.zego.zim.callback.ZIMGroupMemberRoleUpdatedCallback;
import im.zego.zim.callback.ZIMGroupMessageReceiptMemberListQueriedCallback;
import im.zego.zim.callback.ZIMGroupNameUpdatedCallback;
import im.zego.zim.callback.ZIMGroupNoticeUpdatedCallback;
import im.zego.zim.callback.ZIMGroupOwnerTransferredCallback;
import im.zego.zim.callback.ZIMGroupUsersInvitedCallback;
import im.zego.zim.callback.ZIMLogUploadedCallback;
import im.zego.zim.callback.ZIMLoggedInCallback;
import im.zego.zim.callback.ZIMMediaDownloadedCallback;
import im.zego.zim.callback.ZIMMediaMessageSentCallback;
import im.zego.zim.callback.ZIMMessageDeletedCallback;
import im.zego.zim.callback.ZIMMessageInsertedCallback;
import im.zego.zim.callback.ZIMMessageQueriedCallback;
import im.zego.zim.callback.ZIMMessageReceiptsInfoQueriedCallback;
import im.zego.zim.callback.ZIMMessageReceiptsReadSentCallback;
import im.zego.zim.callback.ZIMMessageRevokedCallback;
import im.zego.zim.callback.ZIMMessageSentCallback;
import im.zego.zim.callback.ZIMRoomAttributesBatchOperatedCallback;
import im.zego.zim.callback.ZIMRoomAttributesOperatedCallback;
import im.zego.zim.callback.ZIMRoomAttributesQueriedCallback;
import im.zego.zim.callback.ZIMRoomCreatedCallback;
import im.zego.zim.callback.ZIMRoomEnteredCallback;
import im.zego.zim.callback.ZIMRoomJoinedCallback;
import im.zego.zim.callback.ZIMRoomLeftCallback;
import im.zego.zim.callback.ZIMRoomMemberAttributesListQueriedCallback;
import im.zego.zim.callback.ZIMRoomMemberQueriedCallback;
import im.zego.zim.callback.ZIMRoomMembersAttributesOperatedCallback;
import im.zego.zim.callback.ZIMRoomMembersAttributesQueriedCallback;
import im.zego.zim.callback.ZIMRoomOnlineMemberCountQueriedCallback;
import im.zego.zim.callback.ZIMTokenRenewedCallback;
import im.zego.zim.callback.ZIMUserAvatarUrlUpdatedCallback;
import im.zego.zim.callback.ZIMUserExtendedDataUpdatedCallback;
import im.zego.zim.callback.ZIMUserNameUpdatedCallback;
import im.zego.zim.callback.ZIMUsersInfoQueriedCallback;
import im.zego.zim.entity.ZIMAudioMessage;
import im.zego.zim.entity.ZIMBarrageMessage;
import im.zego.zim.entity.ZIMCallInvitationAcceptedInfo;
import im.zego.zim.entity.ZIMCallInvitationCancelledInfo;
import im.zego.zim.entity.ZIMCallInvitationReceivedInfo;
import im.zego.zim.entity.ZIMCallInvitationRejectedInfo;
import im.zego.zim.entity.ZIMCallInvitationSentInfo;
import im.zego.zim.entity.ZIMCallUserInfo;
import im.zego.zim.entity.ZIMCommandMessage;
import im.zego.zim.entity.ZIMConversation;
import im.zego.zim.entity.ZIMConversationChangeInfo;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMErrorUserInfo;
import im.zego.zim.entity.ZIMFileMessage;
import im.zego.zim.entity.ZIMGroup;
import im.zego.zim.entity.ZIMGroupAttributesUpdateInfo;
import im.zego.zim.entity.ZIMGroupFullInfo;
import im.zego.zim.entity.ZIMGroupInfo;
import im.zego.zim.entity.ZIMGroupMemberInfo;
import im.zego.zim.entity.ZIMGroupOperatedInfo;
import im.zego.zim.entity.ZIMImageMessage;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMMessageReceiptInfo;
import im.zego.zim.entity.ZIMPushConfig;
import im.zego.zim.entity.ZIMRevokeMessage;
import im.zego.zim.entity.ZIMRoomAttributesUpdateInfo;
import im.zego.zim.entity.ZIMRoomFullInfo;
import im.zego.zim.entity.ZIMRoomInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesOperatedInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesUpdateInfo;
import im.zego.zim.entity.ZIMRoomOperatedInfo;
import im.zego.zim.entity.ZIMSystemMessage;
import im.zego.zim.entity.ZIMTextMessage;
import im.zego.zim.entity.ZIMUserFullInfo;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.entity.ZIMVideoMessage;
import im.zego.zim.enums.ZIMCallUserState;
import im.zego.zim.enums.ZIMConnectionEvent;
import im.zego.zim.enums.ZIMConnectionState;
import im.zego.zim.enums.ZIMConversationEvent;
import im.zego.zim.enums.ZIMConversationNotificationStatus;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.enums.ZIMGroupAttributesUpdateAction;
import im.zego.zim.enums.ZIMGroupEvent;
import im.zego.zim.enums.ZIMGroupMemberEvent;
import im.zego.zim.enums.ZIMGroupMemberState;
import im.zego.zim.enums.ZIMGroupMessageNotificationStatus;
import im.zego.zim.enums.ZIMGroupState;
import im.zego.zim.enums.ZIMMessageDirection;
import im.zego.zim.enums.ZIMMessageReceiptStatus;
import im.zego.zim.enums.ZIMMessageRevokeStatus;
import im.zego.zim.enums.ZIMMessageSentStatus;
import im.zego.zim.enums.ZIMMessageType;
import im.zego.zim.enums.ZIMRevokeType;
import im.zego.zim.enums.ZIMRoomAttributesUpdateAction;
import im.zego.zim.enums.ZIMRoomEvent;
import im.zego.zim.enums.ZIMRoomState;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implement jni interface.
 *
 * Static entry points for native events. Each method posts its work to ZIMImpl.uiHandler, so every
 * callback and event-handler call runs on that handler's thread, never on the calling thread. Each
 * one first resolves the instance by handle and returns silently when the instance or its listener
 * is gone.
 *
 * Results of asynchronous calls carry the sequence under which that instance stored the callback
 * for the request. Their JSON payloads are parsed into entities before the callback or event
 * handler is called.
 */
public final class ZIMBridge {

    // - 消息
    public static void onMessageSent(long handle, int taskID, String messageObjectJson, int errorCode, String errorMessage) {
        // Final result of a plain message send. The callback is looked up under taskID. If the
        // caller's message object was kept in messageObjMap under the same ID, it is refreshed in
        // place; otherwise a new message is built from the JSON. Both map entries are dropped
        // after the callback, so a repeated report for this taskID finds no callback and returns
        // before any parsing.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    // The lookup happens on the handler thread, and every Runnable in this class
                    // runs on that same Looper thread. A get here and the remove in the finally
                    // block below therefore cannot interleave with another result for the same
                    // key.
                    ZIMMessageSentCallback callback = instance.messageSentCallbacks.get(taskID);
                    if (null == callback) {
                        return;
                    }
                    // getJsonObject never returns null. An empty, null or malformed string becomes
                    // an empty object, whose first required getInt then throws JSONException. The
                    // message handed on is then either the stored object unchanged or null.
                    JSONObject messageJson = getJsonObject(messageObjectJson);
                    // Shares its key with messageSentCallbacks. The two entries describe one
                    // request and are removed together in the finally block, so a leftover stored
                    // message cannot be picked up by a later request that reuses the ID.
                    ZIMMessage zimMessage = instance.messageObjMap.get(taskID);
                    ZIMError zimError = new ZIMError();
                    // Parse errors are only logged. The error code and message are set before
                    // parsing, so if parsing throws, the callback still gets the native error and a
                    // message that may be null or only partly filled.
                    zimError.setMessage(errorMessage);
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    try {
                        // convertMessageFromJson returns false and writes nothing when the JSON
                        // type differs from the stored message's type. Its result is ignored here,
                        // so in that case the caller receives its own object exactly as it was
                        // before the send.
                        if (zimMessage != null) {
                            convertMessageFromJson(zimMessage, messageJson);
                        } else {
                            zimMessage = getZIMMessageFromJson(messageJson);
                        }
                    } catch (JSONException e) {
                        Log.e("ZIM", "[onMessageSent] Can not parse the message!", e);
                    } finally {
                        callback.onMessageSent(zimMessage, zimError);
                        instance.messageSentCallbacks.remove(taskID);
                        instance.messageObjMap.remove(taskID);
                    }
                }
            }
        });
    }

    /**
     * Intermediate report that arrives before the final send result. One task ID may sit in the
     * plain-send map, the media-send map or both. The stored message is refreshed and whichever
     * callbacks exist are told, but nothing is removed, because the final result handler still has
     * to find both entries under this taskID.
     */
    public static void onMessageAttached(long handle, int taskID, String messageJson) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMMessageSentCallback callback = instance.messageSentCallbacks.get(taskID);
                    ZIMMediaMessageSentCallback mediaCallback = instance.mediaMessageSentCallbacks.get(taskID);
                    // Returns only when neither map holds the task; a callback in either one alone
                    // is enough to continue and parse the JSON.
                    if (null == callback && null == mediaCallback) {
                        return;
                    }
                    JSONObject messageObject = getJsonObject(messageJson);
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
                        // When both callbacks are registered, they receive the same message
                        // instance, so a change one callback makes to the object is visible to the
                        // other.
                        if (callback != null) {
                            callback.onMessageAttached(zimMessage);
                        }
                        if (mediaCallback != null) {
                            // The object is cast to ZIMMediaMessage before the media callback sees
                            // it, so the media callback is given the media view of whatever was
                            // stored or built.
                            mediaCallback.onMessageAttached((ZIMMediaMessage) zimMessage);
                        }
                    }
                }
            }
        });
    }

    /**
     * Upload progress for a media send. It can fire many times per task, so neither the callback
     * nor the stored message is removed here. Each report rewrites the stored object from the
     * latest JSON, then passes current and total through unchanged; for example, current 512 and
     * total 2048 reach the callback as exactly those two longs.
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
                    // The cast assumes the media send stored a media message under this taskID.
                    // When nothing was stored, the cast of null simply yields null and the else
                    // branch builds a message.
                    ZIMMediaMessage zimMediaMessage = (ZIMMediaMessage) instance.messageObjMap.get(taskID);
                    try {
                        if (zimMediaMessage != null) {
                            convertMessageFromJson(zimMediaMessage, messageObject);
                        } else {
                            // Without a stored object, a new message is parsed on every progress
                            // report, so successive reports for one task hand the callback
                            // different instances.
                            zimMediaMessage = getZIMMediaMessageFromJson(messageObject);
                        }
                    } catch (JSONException e) {
                        Log.e("ZIM", "[onMediaMessageUploadingProgress] Can not parse the message!", e);
                    } finally {
                        // Runs in finally, so progress is reported even when the JSON failed to
                        // parse; the message argument may then be null or only partly refreshed.
                        callback.onMediaUploadingProgress(zimMediaMessage, current, total);
                    }
                }
            }
        });
    }

    /**
     * Deletion results carry no message JSON, so there is no parse step. The conversationID is
     * passed through as is.
     */
    public static void onMessageDeleted(long handle, String conversationID, int conversationType, int errorCode, int taskID, String errorMessage) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Every handler starts by resolving the ZIMImpl for this handle on the handler
                // thread, not at call time, so an instance destroyed between the native call and
                // the posted Runnable is seen as gone.
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMMessageDeletedCallback callback = instance.messageDeletedCallbacks.get(taskID);
                    if (null == callback) {
                        return;
                    }
                    ZIMError zimError = new ZIMError();
                    // Here the error fields are assigned directly, while most handlers use setCode
                    // and setMessage; either way both are filled before the callback runs.
                    zimError.code = ZIMErrorCode.getZIMErrorCode(errorCode);
                    zimError.message = errorMessage;
                    // The conversation type arrives as a raw int and is mapped to the enum only at
                    // delivery time.
                    callback.onMessageDeleted(conversationID, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                    // The entry is removed only on the path where a callback was found; a report
                    // with an unknown taskID returns early and leaves the map untouched.
                    instance.messageDeletedCallbacks.remove(taskID);
                }
            }
        });
    }

    // - 上传日志
    public static void onLogUploaded(long handle, int errorCode, String errorMessage, int taskID) {
        // Log upload result. Unlike the message handlers, the map entry is removed whether or not
        // a callback was found, so an unmatched report still clears its key.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMLogUploadedCallback callback = instance.logUploadedCallbacks.get(taskID);
                    if (null != callback){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMessage);
                        // The ZIMError carries the native int mapped through ZIMErrorCode and the
                        // message text as received.
                        callback.onLogUploaded(zimError);
                    }
                    instance.logUploadedCallbacks.remove(taskID);
                }
            }
        });
    }

    // - 错误通知
    public static void onError(long handle, int errorCode, String errorMessage) {
        // Global error notice. It has no task ID and touches no callback map; only the event
        // handler hears about it, with the native code mapped to ZIMErrorCode.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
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
        // Login result, matched by taskID like the other one-shot requests. The entry is removed
        // after delivery and also when no callback was registered.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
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
        // Connection state report for the event handler. State and event ints are mapped to their
        // enums at delivery time.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMEventHandler eventHandler = instance.eventHandler;
                    if(eventHandler != null){
                        // extendedData is always handed on as a JSONObject and never as null: an
                        // empty string, null, "{}" or malformed text all reach the handler as an
                        // empty object.
                        JSONObject extendedDataJson = getJsonObject(extendedData);
                        eventHandler.onConnectionStateChanged(instance, ZIMConnectionState.getZIMConnectionState(state), ZIMConnectionEvent.getZIMConnectionEvent(event), extendedDataJson);
                    }
                }
            }
        });
    }

    // - 查询用户信息结果
    public static void onUsersInfoQueried(long handle, String userList, String errorUserList, int errorCode, String errorMessage, int taskID) {
        // Result of a user info query: two JSON arrays, users found and users that failed, are
        // parsed into entity lists before the callback.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMUsersInfoQueriedCallback callback = instance.usersInfoQueriedCallbacks.get(taskID);
                if (null == callback) {
                    return;
                }

                // Both arrays are produced before parsing starts; bad text becomes an empty array,
                // so that list then comes out empty rather than failing.
                JSONArray userListJson = getJsonArray(userList);
                JSONArray errorUserListJson = getJsonArray(errorUserList);
                ZIMError error = new ZIMError();
                ArrayList<ZIMUserFullInfo> infos = new ArrayList<>();
                ArrayList<ZIMErrorUserInfo> errorInfos = new ArrayList<>();

                // The return in the catch does not skip the finally block, which still calls the
                // callback and removes the entry. If the first list parsed and the second threw,
                // infos holds the parsed users and errorInfos stays the empty list created above.
                try {
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(errorMessage);

                    infos = getZIMUserFullInfoListFromJson(userListJson);
                    errorInfos = getZIMErrorUserInfoListFromJson(errorUserListJson);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onUsersInfoQueried] Can not parse the info!", e);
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
        // Room state report for the event handler, shaped like the connection report but with the
        // roomID passed last and unchanged.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMEventHandler eventHandler = instance.eventHandler;
                    if(eventHandler != null){
                        JSONObject extendedDataJson = getJsonObject(extendedData);
                        eventHandler.onRoomStateChanged(instance, ZIMRoomState.getZIMRoomState(state), ZIMRoomEvent.getZIMRoomEvent(event), extendedDataJson, roomID);
                    }
                }
            }
        });
    }

    // - Token 即将过期通知
    public static void onTokenWillExpire(long handle, int second) {
        // Token expiry warning. The seconds value is passed through as an int with no conversion,
        // so 30 from native code reaches the handler as 30.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMEventHandler eventHandler = instance.eventHandler;
                    if(eventHandler != null){
                        eventHandler.onTokenWillExpire(instance, second);
                    }
                }
            }
        });
    }

    // - 刷新 Token 结果
    public static void onTokenReNewed(long handle, String token, int errorCode, String errorMessage, int taskID) {
        // Token renewal result. The token string is handed to the callback as received, and the
        // entry is removed even when no callback is registered.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null) {
                    ZIMTokenRenewedCallback callback = instance.tokenRenewedCallbacks.get(taskID);
                    if (null != callback){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(errorMessage);
                        callback.onTokenRenewed(token, zimError);
                    }
                    instance.tokenRenewedCallbacks.remove(taskID);
                }
            }
        });
    }

    /**
     * User name update result. The new name from native code is passed to the callback as is;
     * removal happens whether or not a callback exists.
     */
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
                        callback.onUserNameUpdated(userName, zimError);
                    }
                    instance.userNameUpdatedCallbacks.remove(taskID);
                }
            }
        });
    }

    /**
     * Avatar update result, same shape as the name update: URL passed through, error mapped, entry
     * removed afterwards on every path past the instance check.
     */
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
                        callback.onUserAvatarUrlUpdated(avatarUrl, zimError);
                    }
                    instance.userAvatarUpdatedCallbacks.remove(taskID);
                }
            }
        });
    }

    /**
     * Extended data update result. The data arrives as a plain string and is not parsed as JSON
     * here.
     */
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
     * JNI declarations. Each native method is bound by its class, name and parameter types, so
     * changing a signature here without changing the native implementation ends in
     * UnsatisfiedLinkError at the first call.
     */
    public static native long create(long appID, String appSign, Context context);
    public static native long getInstance();
    public static native void setPushID(String pushID);
    public static native void destroy(long index);
    public static native void setAdvancedConfig(String key, String value);
    public static native void setLogConfig(String logPath, long logSize);
    public static native void setCacheConfig(String cachePath);

    /**
     * Request methods here return an int, while logout, destroy and the config setters return
     * nothing. The result handlers in this class match their callbacks by an int task ID.
     */
    public static native int login(long index, String userID, String userName, String token);
    public static native void logout(long index);
    public static native int uploadLog(long index);

    public static native int queryRoomAllAttributes(long index, String roomID);

    public static native int renewToken(long index, String token);
    public static native int updateUserName(long index, String name);
    public static native int updateUserAvatar(long index, String url);
    public static native int updateUserExtendedData(long index, String extendedData);

    public static native int queryUsersInfo(long index, List<String> userIDs, boolean isQueryFromServer);

    /**
     * The anchor message is passed as its messageID, localMessageID, orderKey and conversationSeq,
     * each -1 when there is no anchor.
     */
    public static native int queryHistoryMessage(
            long index,
            String conversationID,
            int conversationType,
            int count,
            boolean reverse,
            long nextMessageID,
            long nextLocalMessageID,
            long nextOrderKey,
            long nextConversationSeq,
            int type,
            String senderUserID
    );

    public static native int revokeMessage(long index, ZIMMessage message, ZIMPushConfig pushConfig, String revokeExtendedData);

    /**
     * There are two deletion entry points. The second deletes every message of the conversation
     * instead of the listed ones.
     */
    public static native int deleteMessage(long index, String conversationID, int conversationType, List<ZIMMessage> messageList, boolean isAlsoDeleteServerMessage);
    /**
     * Parameter order differs from deleteMessage: conversationType comes before conversationID
     * here, so arguments cannot be copied across from the other overload in the same order.
     */
    public static native int deleteMessage2(long index, int conversationType, String conversationID, boolean isAlsoDeleteServerMessage);
    public static native int sendMessageReceiptsRead(long index, List<ZIMMessage> messageList, String conversationID, int conversationType);
    public static native int queryMessageReceiptsInfo(long index, List<ZIMMessage> messageList, String conversationID, int conversationType);

    public static native int queryConversationList(long index, long nextOrderKey, int count);
    public static native int deleteConversation(long index, String conversationID, int conversationType, boolean isAlsoDeleteServerConversation);
    public static native int clearConversationUnreadMessageCount(long index, String conversationID, int conversationType);

    /**
     * The notification status int is passed first, ahead of the conversation ID and type.
     */
    public static native int setConversationNotificationStatus(long index, int status, String conversationID, int conversationType);
    public static native int sendConversationMessageReceiptRead(long index, String conversationID, int conversationType);

    /**
     * createRoom and enterRoom have the same signature. attributeCount is the size of
     * roomAttributes.
     */
    public static native int createRoom(long index, String roomID, HashMap<String, String> roomAttributes, int attributeCount, String roomName, int destroyDelay);
    public static native int enterRoom(long index, String roomID, HashMap<String, String> roomAttributes, int attributeCount, String roomName, int destroyDelay);
    public static native int joinRoom(long index, String roomID);
    public static native int leaveRoom(long index, String roomID);

    /**
     * nextFlag is a String for room member paging, while group member paging below uses an int
     * nextFlag.
     */
    public static native int queryRoomMember(long index, String nextFlag, int count, String roomID);

    public static native int queryRoomOnlineMemberCount(long index, String roomID);

    /**
     * The three flags come before roomID here, while beginRoomAttributesBatchOperation takes
     * roomID second; argument order differs between these related calls.
     */
    public static native int setRoomAttributes(long index, HashMap<String, String> attributes, int count, boolean isDeleteAfterOwnerLeft, boolean isForce, boolean isUpdateOwner, String roomID);
    public static native int deleteRoomAttributes(long index, List<String> attributeKeys, boolean isForce, String roomID);

    public static native int beginRoomAttributesBatchOperation(long index, String roomID, boolean isForce, boolean isDeleteAfterOwnerLeft, boolean isUpdateOwner);
    public static native int endRoomAttributesBatchOperation(long index, String roomID);

    public static native int setRoomMembersAttributes(long index, HashMap<String, String> attributes, int attributeCount, String roomID, List<String> userIDs, int userCount, boolean isDeleteAfterOwnerLeft);
    public static native int queryRoomMembersAttributes(long index, List<String> userIDs, int count, String roomID);
    public static native int queryRoomMemberAttributesList(long index, String roomID, String nextFlag, int count);

    // - 群处理
    public static native int createGroup(long index, String groupID, String groupName, String groupAvatarUrl, String groupNotice, List<String> userIDs, HashMap<String, String> groupAttributes, int attributeCount);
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
    /**
     * Group member paging uses an int nextFlag, the same type onGroupMemberListQueried delivers
     * back.
     */
    public static native int queryGroupMemberList(long index, String groupID, int count, int nextFlag);
    public static native int queryGroupMemberCount(long index, String groupID);
    /**
     * Read and unread member list queries share one signature and differ only by name.
     */
    public static native int queryGroupMessageReceiptReadMemberList(long index, ZIMMessage message, String groupID, int count, int nextFlag);
    public static native int queryGroupMessageReceiptUnreadMemberList(long index, ZIMMessage message, String groupID, int count, int nextFlag);
    public static native int setGroupAttributes(long index, HashMap<String, String> groupAttributes, int count, String groupID);
    public static native int deleteGroupAttributes(long index, List<String> keys, String groupID);
    public static native int queryGroupAttributes(long index, List<String> keys, String groupID);
    public static native int queryGroupAllAttributes(long index, String groupID);

    // - 群成员处理
    public static native int setGroupMemberRole(long index, int role, String forUserID, String groupID);
    public static native int setGroupMemberNickname(long index, String groupNickname, String forUserID, String groupID);
    public static native int queryGroupMemberInfo(long index, String userID, String groupID);

    // - 呼叫处理
    public static native int callInvite(long index, List<String> invitees, int timeout, String extendedData, String title, String content, String payload, String resourcesID, boolean isPush);
    /**
     * callCancel takes the invitee list and the callID; callAccept and callReject below take only
     * the callID and extended data.
     */
    public static native int callCancel(long index, List<String> invitees, String callID, String extendedData);
    public static native int callAccept(long index, String callID, String extendedData);
    public static native int callReject(long index, String callID, String extendedData);

    // - 插入本地消息
    public static native int insertMessageToLocalDB(long index, ZIMMessage message, String conversationID, int conversationType, String senderUserID);
    // endregion

    // region Send Message
    public static native int sendPeerMessage(long index, byte[] binary, String text, int textLength, int binaryLength, String toUserID, int priority, boolean isPush, String payload, String content, String title, String resourcesID, int messageType, boolean hasReceipt);
    /**
     * Peer, room and group sends share one layout: binary data and text, each with its own length
     * argument, then the target ID, priority, push fields, message type and receipt flag.
     */
    public static native int sendRoomMessage(long index, byte[] binary, String text, int textLength, int binaryLength, String roomID, int priority, boolean isPush, String payload, String content, String title, String resourcesID, int messageType, boolean hasReceipt);
    public static native int sendGroupMessage(long index, byte[] binary, String text, int textLength, int binaryLength, String groupID, int priority, boolean isPush, String payload, String content, String title, String resourcesID, int messageType, boolean hasReceipt);
    /**
     * sendMessage orders the push strings payload, content, title, while sendMediaMessage orders
     * them title, content, payload; passing them in the wrong order swaps the strings silently.
     */
    public static native int sendMessage(long index, byte[] binary, String text, int textLength, int binaryLength, String toConversationID, int conversationType, int priority, boolean isPush, String payload, String content, String title, String resourcesID, int messageType, boolean hasReceipt);
    /**
     * Media sends pass file paths instead of bytes. Upload progress and the result come back
     * through the media callbacks keyed by the returned sequence number.
     */
    public static native int sendMediaMessage(long index, String fileLocalPath, String fileDownloadUrl, long duration, String largeImageDownloadUrl, String thumbnailDownloadUrl, String videoFirstFrameDownloadUrl, String toConversationID, int conversationType, int priority, boolean isPush, String title, String content, String payload, String resourcesID, int messageType, boolean hasReceipt);
    /**
     * Download also reports back under the returned sequence number.
     */
    public static native int downloadMediaFile(long index, ZIMMediaMessage message, int fileType);
    // endregion



    public static void onMediaMessageSent(long handle, int seq, String messageObjectJson, int errorCode, String message) {
        // Final result of a media send, like onMessageSent but keyed in mediaMessageSentCallbacks.
        // Dropping the callback here also stops upload progress reports for this seq, which return
        // early once the callback is gone.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMMediaMessageSentCallback callback = zimImpl.mediaMessageSentCallbacks.get(seq);
                if( callback == null) {
                    return;
                }
                JSONObject jsonObject = getJsonObject(messageObjectJson);

                // The cast assumes a media message was stored under seq; if nothing was stored,
                // null falls through to a fresh parse.
                ZIMMediaMessage mediaMessage = (ZIMMediaMessage) zimImpl.messageObjMap.get(seq);

                ZIMError error = new ZIMError();
                error.setMessage(message);
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                try {
                    if (mediaMessage != null) {
                        convertMessageFromJson(mediaMessage, jsonObject);
                    } else {
                        mediaMessage = getZIMMediaMessageFromJson(jsonObject);
                    }
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMediaMessageSent] Can not parse the message!", e);
                } finally {
                    // Runs in finally, so the caller is always notified, even when parsing fails.
                    // On a JSONException the callback still gets the native error code and
                    // message, and mediaMessage is either the stored object, possibly only partly
                    // updated, or null.
                    callback.onMessageSent(mediaMessage, error);
                    zimImpl.mediaMessageSentCallbacks.remove(seq);
                    zimImpl.messageObjMap.remove(seq);
                }
            }
        });
    }

    /**
     * Download progress. It shares messageObjMap with sends, keyed by the download's seq, and
     * keeps both entries so later progress and the final onMediaDownloaded still find them. Its
     * parse failures are logged under the onMediaDownloaded tag.
     */
    public static void onMediaDownloadingProgress(long handle, String messageJson, long currentFileSize, long totalFileSize, int seq) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMMediaDownloadedCallback callback = zimImpl.mediaDownloadedCallbacks.get(seq);
                if (callback == null) {
                    return;
                }
                JSONObject jsonObject = getJsonObject(messageJson);

                // The stored message is refreshed in place, so the object passed in for the
                // download reflects the newest local path and sizes after each report.
                ZIMMediaMessage mediaMessage = (ZIMMediaMessage) zimImpl.messageObjMap.get(seq);
                try {
                    if (mediaMessage != null) {
                        convertMessageFromJson(mediaMessage, jsonObject);
                    } else {
                        mediaMessage = getZIMMediaMessageFromJson(jsonObject);
                    }
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMediaDownloaded] Can not parse the message!", e);
                } finally {
                    // currentFileSize and totalFileSize pass through unchanged; no ratio is
                    // computed here.
                    callback.onMediaDownloadingProgress(mediaMessage, currentFileSize, totalFileSize);
                }
            }
        });
    }

    /**
     * Download result. Unlike other results, seq is the second argument and the message JSON comes
     * last.
     */
    public static void onMediaDownloaded(long handle, int seq, int errorCode, String message, String messageJson) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMMediaDownloadedCallback callback = zimImpl.mediaDownloadedCallbacks.get(seq);
                if (callback == null) {
                    return;
                }
                JSONObject jsonObject = getJsonObject(messageJson);

                ZIMMediaMessage mediaMessage = (ZIMMediaMessage) zimImpl.messageObjMap.get(seq);
                ZIMError error = new ZIMError();
                error.setMessage(message);
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                try {
                    if (mediaMessage != null) {
                        convertMessageFromJson(mediaMessage, jsonObject);
                    } else {
                        mediaMessage = getZIMMediaMessageFromJson(jsonObject);
                    }
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMediaDownloaded] Can not parse the message!", e);
                } finally {
                    // The caller is always notified, even if parsing threw. In that case the
                    // ZIMError still carries the native error. The callback and message object are
                    // then removed, which ends the progress sequence for this seq.
                    callback.onMediaDownloaded(mediaMessage, error);
                    zimImpl.mediaDownloadedCallbacks.remove(seq);
                    zimImpl.messageObjMap.remove(seq);
                }
            }
        });
    }

    /**
     * Incoming peer messages, one JSON array per call. Elements of type -1, or of a type the
     * parsers do not build, are dropped, so the list may be shorter than the array. If any element
     * throws, the handler gets the empty list instead of the entries parsed before it, because
     * messageList is reassigned only when the whole parse returns.
     */
    public static void onReceivePeerMessage(long handle, String messagesJson, String fromUserID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zimImpl.eventHandler;
                if (eventHandler == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(messagesJson);
                ArrayList<ZIMMessage> messageList = new ArrayList();
                try {
                    messageList = getZIMMessageListFromJson(jsonArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onReceivePeerMessage] Can not parse the message!", e);
                } finally {
                    // In finally, so the handler always hears about the delivery, even as an empty
                    // list after a parse failure.
                    eventHandler.onReceivePeerMessage(zimImpl, messageList, fromUserID);
                }
            }
        });
    }

    /**
     * Incoming room messages. Parsing, dropping of null entries and the empty list on failure all
     * work as in the peer handler; only the source ID and the handler method differ.
     */
    public static void onReceiveRoomMessage(long handle, String messagesJson, String fromRoomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zimImpl.eventHandler;
                if (eventHandler == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(messagesJson);
                ArrayList<ZIMMessage> messageList = new ArrayList();
                try {
                    messageList = getZIMMessageListFromJson(jsonArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onReceiveRoomMessage] Can not parse the message!", e);
                } finally {
                    eventHandler.onReceiveRoomMessage(zimImpl, messageList, fromRoomID);
                }
            }
        });
    }

    /**
     * Incoming group messages, handled exactly like room and peer messages, with fromGroupID
     * passed through to the handler.
     */
    public static void onReceiveGroupMessage(long handle, String messagesJson, String fromGroupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zimImpl.eventHandler;
                if (eventHandler == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(messagesJson);
                ArrayList<ZIMMessage> messageList = new ArrayList();
                try {
                    messageList = getZIMMessageListFromJson(jsonArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onReceiveGroupMessage] Can not parse the message!", e);
                } finally {
                    eventHandler.onReceiveGroupMessage(zimImpl, messageList, fromGroupID);
                }
            }
        });
    }

    /**
     * History query result. The conversation ID and type come from the arguments, not the JSON, so
     * they stay correct even when the list is empty.
     */
    public static void onMessageQueried(long handle, String conversationID, int conversationType, int seq, String messagesJson, int errorCode, String error) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }
                ZIMMessageQueriedCallback callback = zimImpl.messageQueriedCallbacks.get(seq);
                if (callback == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(messagesJson);
                ArrayList<ZIMMessage> messageList = new ArrayList();
                ZIMError zimError = new ZIMError();
                // The error fields are set before the list parses. If parsing throws, the
                // callback still runs in finally, with an empty list and the native error.
                zimError.setMessage(error);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                try {
                    // The list builder skips null entries, so a queried page can hold fewer
                    // messages than the native array had.
                    messageList = getZIMMessageListFromJson(jsonArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMessageQueried] Can not parse the message!", e);
                } finally {
                    callback.onMessageQueried(conversationID, ZIMConversationType.getZIMConversationType(conversationType), messageList, zimError);
                    zimImpl.messageQueriedCallbacks.remove(seq);
                }
            }
        });
    }

    /**
     * Conversation changes. Each element must hold an int event and a conversation object that
     * itself contains a lastMessage object; a missing required key in any element leaves the
     * handler with an empty list.
     */
    public static void onConversationChanged(long handle, String conversationChangeInfoJson) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zimImpl.eventHandler;
                if (eventHandler == null) {
                    return;
                }
                JSONArray jsonArray = getJsonArray(conversationChangeInfoJson);
                ArrayList<ZIMConversationChangeInfo> conversationChangeInfoList = new ArrayList();
                try {
                    conversationChangeInfoList = getZIMConversationChangeInfoArrayFromJson(jsonArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onConversationChanged] Can not parse the message!", e);
                } finally {
                    eventHandler.onConversationChanged(zimImpl, conversationChangeInfoList);
                }
            }
        });
    }

    /**
     * The total unread count reaches the handler unchanged; there is no JSON and no callback map
     * involved.
     */
    public static void onConversationTotalUnreadMessageCountUpdated(long handle, int totalUnreadMessageCount) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zimImpl.eventHandler;
                if (eventHandler == null) {
                    return;
                }
                eventHandler.onConversationTotalUnreadMessageCountUpdated(zimImpl, totalUnreadMessageCount);
            }
        });
    }

    /**
     * Conversation list query result, matched by seq and removed after delivery.
     */
    public static void onConversationListQueried(long handle, int seq, String conversationListJson, int errorCode, String error) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMConversationListQueriedCallback callback = zimImpl.conversationListQueriedCallbacks.get(seq);
                if (callback == null) {
                    return;
                }
                // Each conversation's lastMessage goes through the general message parser, so a
                // conversation can arrive with a null lastMessage when that message's type is -1.
                JSONArray jsonArray = getJsonArray(conversationListJson);
                ArrayList<ZIMConversation> zimConversationList = new ArrayList();
                ZIMError zimError = new ZIMError();
                zimError.setMessage(error);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                try {
                    // If conversion throws, the callback still gets an empty list and a ZIMError
                    // with the native code and message.
                    zimConversationList = getZIMConversationArrayFromJson(jsonArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onConversationListQueried] Can not parse the message!", e);
                } finally {
                    callback.onConversationListQueried(zimConversationList, zimError);
                    zimImpl.conversationListQueriedCallbacks.remove(seq);
                }
            }
        });
    }

    /**
     * Conversation deletion result. There is no payload to parse; the callback gets the ID and
     * type it was called with plus the mapped error.
     */
    public static void onConversationDeleted(long handle, String conversationID, int conversationType, int seq, int errorCode, String error) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMConversationDeletedCallback callback = zimImpl.conversationDeletedCallbacks.get(seq);
                if (callback == null) {
                    return;
                }

                ZIMError zimError = new ZIMError();
                zimError.setMessage(error);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));

                callback.onConversationDeleted(conversationID, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                zimImpl.conversationDeletedCallbacks.remove(seq);
            }
        });
    }

    /**
     * Unread-count clearing result, same shape as deletion: pass-through IDs, mapped error,
     * removal after the callback.
     */
    public static void onConversationUnreadMessageCountCleared(long handle, String conversationID, int conversationType, int seq, int errorCode, String error) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMConversationUnreadMessageCountClearedCallback callback = zimImpl.conversationUnreadMessageCountClearedCallbacks.get(seq);
                if (callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setMessage(error);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));

                callback.onConversationUnreadMessageCountCleared(conversationID, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                zimImpl.conversationUnreadMessageCountClearedCallbacks.remove(seq);
            }
        });
    }

    /**
     * Revoke result. messageObjMap is never used here: the message is always rebuilt from JSON, so
     * the callback gets a new object rather than any stored instance.
     */
    public static void onMessageRevoked(long handle, String messageObjectJson, int seq, int errorCode, String error){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMMessageRevokedCallback callback = zimImpl.messageRevokedCallbacks.get(seq);
                if (callback == null) {
                    return;
                }

                ZIMError zimError = new ZIMError();
                ZIMMessage zimMessage = null;
                try {
                    // The error is filled before the JSON is parsed, so a parse failure keeps the
                    // native error and only leaves zimMessage null.
                    zimError.setMessage(error);
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));

                    JSONObject jsonObject = getJsonObject(messageObjectJson);
                    zimMessage = getZIMMessageFromJson(jsonObject);
                }catch (JSONException e){
                    // Parse failures are printed with printStackTrace, not through the ZIM log tag
                    // used by the other handlers.
                    e.printStackTrace();
                }
                // This call sits after the try, not in a finally, but still runs after a
                // JSONException because the catch swallows it; zimMessage is then null.
                callback.onMessageRevoked(zimMessage,zimError);
                zimImpl.messageRevokedCallbacks.remove(seq);
            }
        });
    }

    /**
     * Revokes received from others. The handler call is inside the try, so a JSONException on any
     * element skips the notification entirely, unlike the receive handlers above, which deliver an
     * empty list.
     */
    public static void onMessageRevokeReceived(long handle, String messageArrJson){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zimImpl.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                try {
                    JSONArray messageArray = getJsonArray(messageArrJson);
                    // Each element goes through the general message parser and is cast to
                    // ZIMRevokeMessage; elements of type -1 yield null and are left out.
                    ArrayList<ZIMRevokeMessage> messageList = getZIMRevokeMessageListFromJson(messageArray);

                    eventHandler.onMessageRevokeReceived(zimImpl,messageList);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Result of setting a conversation's notification status; the IDs pass through and the entry
     * is removed after the callback.
     */
    public static void onConversationNotificationStatusSet(long handle, String conversationID, int conversationType, int seq, int errorCode, String error){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMConversationNotificationStatusSetCallback callback = zimImpl.conversationNotificationStatusSetCallbacks.get(seq);
                if (callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setMessage(error);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));

                callback.onConversationNotificationStatusSet(conversationID, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                zimImpl.conversationNotificationStatusSetCallbacks.remove(seq);
            }
        });
    }

    /**
     * Result of marking a conversation's messages read. The map used is
     * conversationReceiptReadCallback, and it is cleared only after a callback was found.
     */
    public static void onConversationMessageReceiptReadSent(long handle, String conversationID, int conversationType, int seq, int errorCode, String error){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                ZIMConversationMessageReceiptReadSentCallback callback = zimImpl.conversationReceiptReadCallback.get(seq);
                if (callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setMessage(error);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));

                callback.onConversationMessageReceiptReadSent(conversationID, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                zimImpl.conversationReceiptReadCallback.remove(seq);
            }
        });
    }

    /**
     * Room creation result. Native code sends only ID and name, so a ZIMRoomFullInfo is built
     * around a ZIMRoomInfo holding those two; any other fields keep the values they get at
     * construction.
     */
    public static void onRoomCreated(long handle, int seq, String roomID, String roomName, int errorCode, String error) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if(zimImpl == null){
                    return;
                }

                ZIMRoomCreatedCallback callback = zimImpl.roomCreatedCallbacks.get(seq);
                if(callback == null){
                    return;
                }

                ZIMRoomInfo roomInfo = new ZIMRoomInfo();
                roomInfo.roomID =  roomID;
                roomInfo.roomName = roomName;
                ZIMRoomFullInfo roomFullInfo = new ZIMRoomFullInfo();
                roomFullInfo.baseInfo = roomInfo;

                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(error);

                callback.onRoomCreated(roomFullInfo, zimError);
                zimImpl.roomCreatedCallbacks.remove(seq);
            }
        });
    }

    /**
     * Room join result, built the same way as creation from roomID and roomName only.
     */
    public static void onRoomJoined(long handle, int seq, String roomID, String roomName, int errorCode, String error) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if(zimImpl == null){
                    return;
                }

                ZIMRoomJoinedCallback callback = zimImpl.roomJoinedCallbacks.get(seq);
                if(callback == null){
                    return;
                }

                ZIMRoomInfo roomInfo = new ZIMRoomInfo();
                roomInfo.roomID =  roomID;
                roomInfo.roomName = roomName;
                ZIMRoomFullInfo roomFullInfo = new ZIMRoomFullInfo();
                roomFullInfo.baseInfo = roomInfo;

                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(error);

                callback.onRoomJoined(roomFullInfo, zimError);
                zimImpl.roomJoinedCallbacks.remove(seq);
            }
        });
    }

    /**
     * Room enter result, also built from ID and name only and matched through
     * roomEnteredCallbacks.
     */
    public static void onRoomEntered(long handle, int seq, String roomID, String roomName, int errorCode, String error) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if(zimImpl == null){
                    return;
                }

                ZIMRoomEnteredCallback callback = zimImpl.roomEnteredCallbacks.get(seq);
                if(callback == null){
                    return;
                }

                ZIMRoomInfo roomInfo = new ZIMRoomInfo();
                roomInfo.roomID =  roomID;
                roomInfo.roomName = roomName;
                ZIMRoomFullInfo roomFullInfo = new ZIMRoomFullInfo();
                roomFullInfo.baseInfo = roomInfo;

                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(error);

                callback.onRoomEntered(roomFullInfo, zimError);
                zimImpl.roomEnteredCallbacks.remove(seq);
            }
        });

    }


    /**
     * Room leave result. Here the lookup itself is done with remove, unlike most handlers.
     */
    public static void onRoomLeft(long handle, final String roomID, final int sequence, final int errorCode, final String message) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                // remove returns the callback and detaches it in one step, so the entry is already
                // gone when the callback runs and an exception thrown inside it cannot leave it
                // behind. The remove after the call then finds nothing to take out.
                ZIMRoomLeftCallback callback = instance.roomLeftCallbacks.remove(sequence);
                if (callback == null) {
                    return;
                }

                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(message);

                callback.onRoomLeft(roomID, error);
                instance.roomLeftCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Room member page. nextFlag is a String passed back untouched for the next page request;
     * after a parse failure the callback gets an empty list together with that flag.
     */
    public static void onMemberQueried(long handle, final String roomID, final int sequence, final String userInfoJson, final String nextFlag, final int errorCode, final String message){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMRoomMemberQueriedCallback callback = instance.roomMemberQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }

                JSONArray infosArray = getJsonArray(userInfoJson);
                ArrayList<ZIMUserInfo> retUserInfoList = new ArrayList<>();
                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(message);
                try {
                    retUserInfoList = getZIMUserInfoListFromJson(infosArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMemberQueried] Can not parse the user info!", e);
                } finally {
                    callback.onRoomMemberQueried(roomID, retUserInfoList, nextFlag, zimError);
                    instance.roomMemberQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Online member count result; count passes through unchanged, e.g. 0 for an empty room, with
     * the mapped error.
     */
    public static void onRoomOnlineMemberCountQueried(long handle, final String roomID, final int sequence, final int count, final int errorCode, final String message) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMRoomOnlineMemberCountQueriedCallback callback = instance.onlineCountQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }

                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(message);

                callback.onRoomOnlineMemberCountQueried(roomID, count, error);
                instance.onlineCountQueriedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Members joined a room. userInfoJson is an array of objects with userID and userName; a
     * missing name becomes null through getJsonString instead of failing the parse.
     */
    public static void onRoomMemberJoined(long handle, final String userInfoJson, final String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                JSONArray infosArray = getJsonArray(userInfoJson);
                ArrayList<ZIMUserInfo> memberInfos = new ArrayList<>();
                try {
                    memberInfos = getZIMUserInfoListFromJson(infosArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onRoomMemberJoined] Can not parse the user info!", e);
                } finally {
                    eventHandler.onRoomMemberJoined(instance, memberInfos, roomID);
                }
            }
        });
    }

    /**
     * Members left a room; parsing and the empty-list fallback match the join event.
     */
    public static void onRoomMemberLeft(long handle, final String userInfoJson, final String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                JSONArray infosArray = getJsonArray(userInfoJson);
                ArrayList<ZIMUserInfo> memberInfos = new ArrayList<>();
                try {
                    memberInfos = getZIMUserInfoListFromJson(infosArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onRoomMemberLeft] Can not parse the user info!", e);
                } finally {
                    eventHandler.onRoomMemberLeft(instance, memberInfos, roomID);
                }
            }
        });
    }

    /**
     * Room attribute set/delete result. errorKeys arrive as a ready Java list; the callback is
     * detached with remove before it runs, as in onRoomLeft.
     */
    public static void onRoomAttributesOperated(long handle, final String roomID, final int sequence, final ArrayList<String> errorKeys, final int errorCode, final String message) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMRoomAttributesOperatedCallback callback = instance.roomAttributesOperatedCallbacks.remove(sequence);
                if (callback == null) {
                    return;
                }

                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(message);

                callback.onRoomAttributesOperated(roomID, errorKeys, error);
                instance.roomAttributesOperatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Batch attribute result; it has no payload beyond roomID and the error, and is removed after
     * the callback.
     */
    public static void onRoomAttributesBatchOperated(long handle, final String roomID, final int sequence, final int errorCode, final String message) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMRoomAttributesBatchOperatedCallback callback = instance.roomAttributesBatchOperatedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }

                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(message);

                callback.onRoomAttributesBatchOperated(roomID, error);
                instance.roomAttributesBatchOperatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Full attribute query. The payload is an array of key/value objects turned into a map. The
     * catch takes any Exception, so every parse failure still delivers the callback with an empty
     * map.
     */
    public static void onAllAttributesQueried(long handle, final String roomID, final String roomAttributesJson, final int errorCode, final String message, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMRoomAttributesQueriedCallback callback = instance.roomAllAttributesQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }

                JSONArray attributesJsonArray = getJsonArray(roomAttributesJson);
                ZIMError error = new ZIMError();
                HashMap<String, String> retRoomAttributeMap = new HashMap<>();

                try {
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(message);
                    retRoomAttributeMap = getZIMAttributesFromJson(attributesJsonArray);
                } catch (Exception e) {
                    Log.e("ZIM", "[onRoomAttributesQueried] Can not parse the info!", e);
                } finally {
                    callback.onRoomAttributesQueried(roomID, retRoomAttributeMap, error);
                    instance.roomAllAttributesQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Room attribute update event for the event handler.
     */
    public static void onRoomAttributesUpdated(long handle, final String roomAttributesJson, final int actionValue, final String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                ZIMRoomAttributesUpdateInfo info = new ZIMRoomAttributesUpdateInfo();
                // The action is set before parsing, so a failed parse still delivers the correct
                // action, with roomAttributes left as the info object had it after construction.
                info.action = ZIMRoomAttributesUpdateAction.getZIMRoomAttributesUpdateAction(actionValue);
                try {
                    JSONArray attributesJsonArray = getJsonArray(roomAttributesJson);
                    HashMap<String, String> retRoomAttributeMap = getZIMAttributesFromJson(attributesJsonArray);
                    info.roomAttributes = retRoomAttributeMap;
                } catch (JSONException e) {
                    Log.e("ZIM", "[onRoomAttributesUpdated] parse json info error", e);
                } finally {
                    eventHandler.onRoomAttributesUpdated(instance, info, roomID);
                }
            }
        });
    }

    /**
     * Batch updates arrive as already built entity objects, not JSON. The list is cast to a raw
     * ArrayList to fit the handler signature.
     */
    public static void onRoomAttributesBatchUpdated(long handle, final List<ZIMRoomAttributesUpdateInfo> updateInfos, final String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                eventHandler.onRoomAttributesBatchUpdated(instance, (ArrayList)updateInfos, roomID);
            }
        });
    }

    /**
     * Result of setting room member attributes. Unlike most results, the lists start as null
     * rather than empty, so a parse failure leaves every list not yet parsed as null. For example,
     * if the update array parses and the error-user array throws, updateInfos is filled and
     * errorUserList is null. The entry is removed whether or not a callback exists.
     */
    public static void onRoomMembersAttributesOperated(long handle, final String roomID, final int errorCode, final String message,
                                               final String updateInfosJson,
                                               final String errorUsersJson,
                                               final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMRoomMembersAttributesOperatedCallback callback = instance.roomMembersAttributesOperatedCallbacks.get(sequence);
                ArrayList<ZIMRoomMemberAttributesOperatedInfo> updateInfos = null;
                ArrayList<String> errorUserList = null;
                ZIMError error = new ZIMError();
                if (callback != null) {
                    try {
                        // Error code and message are set before any parsing, so they survive a
                        // later parse failure.
                        error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        error.setMessage(message);
                        JSONArray updateInfosArray = getJsonArray(updateInfosJson);
                        updateInfos = getZIMRoomMemberAttributesOperatedInfoListFromJson(updateInfosArray);
                        JSONArray errorUserArray = getJsonArray(errorUsersJson);
                        errorUserList = getZIMRoomErrorUserList(errorUserArray);
                    } catch (JSONException e) {
                        Log.e("ZIM", "[onRoomAttributesUpdated] parse json info error", e);
                    } finally {
                        callback.onRoomMembersAttributesOperated(roomID, updateInfos, errorUserList, error);
                    }
                }

                instance.roomMembersAttributesOperatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Member attribute query result. The list starts null, so a parse failure passes null to the
     * callback, not an empty list.
     */
    public static void onRoomMembersAttributesQueried(long handle, final String roomID, final int errorCode, final String message,
                                        final String infosJson,
                                        final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMRoomMembersAttributesQueriedCallback callback = instance.roomMembersAttributesQueriedCallbacks.get(sequence);
                ArrayList<ZIMRoomMemberAttributesInfo> updateInfos = null;
                ZIMError error = new ZIMError();
                if (callback != null) {
                    try {
                        error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        error.setMessage(message);
                        JSONArray updateInfosArray = getJsonArray(infosJson);
                        updateInfos = getZIMRoomMemberAttributesInfoListFromJson(updateInfosArray);
                    } catch (JSONException e) {
                        Log.e("ZIM", "[onRoomAttributesUpdated] parse json info error", e);
                    } finally {
                        callback.onRoomMembersAttributesQueried(roomID, updateInfos, error);
                    }
                }

                instance.roomMembersAttributesQueriedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Paged member attribute query. nextFlag passes through unchanged, and the list is null after
     * a parse failure.
     */
    public static void onRoomMemberAttributesListQueried(long handle, final String roomID, final String nextFlag, final int errorCode, final String message,
                                                      final String infosJson,
                                                      final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMRoomMemberAttributesListQueriedCallback callback = instance.roomMemberAttributesListQueriedCallbacks.get(sequence);
                ArrayList<ZIMRoomMemberAttributesInfo> updateInfos = null;
                ZIMError error = new ZIMError();
                if (callback != null) {
                    try {
                        error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        error.setMessage(message);
                        JSONArray updateInfosArray = getJsonArray(infosJson);
                        updateInfos = getZIMRoomMemberAttributesInfoListFromJson(updateInfosArray);
                    } catch (JSONException e) {
                        Log.e("ZIM", "[onRoomAttributesUpdated] parse json info error", e);
                    } finally {
                        callback.onRoomMemberAttributesListQueried(roomID, updateInfos, nextFlag, error);
                    }
                }

                instance.roomMemberAttributesListQueriedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Member attribute change event. The operated info is built in finally from operatedUserID
     * alone, so it is always present; updateInfos is null if the JSON failed.
     */
    public static void onRoomMemberAttributesUpdated(long handle, final String operatedUserID, final String roomID,
                                        final String infosJson) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                ArrayList<ZIMRoomMemberAttributesUpdateInfo> updateInfos = null;
                ZIMError error = new ZIMError();
                try {
                    JSONArray updateInfosArray = getJsonArray(infosJson);
                    updateInfos = getZIMRoomMemberAttributesUpdateInfoListFromJson(updateInfosArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onRoomAttributesUpdated] parse json info error", e);
                } finally {
                    ZIMRoomOperatedInfo operatedInfo = new ZIMRoomOperatedInfo();
                    operatedInfo.userID = operatedUserID;
                    eventHandler.onRoomMemberAttributesUpdated(instance, updateInfos, operatedInfo, roomID);
                }
            }
        });
    }

    /**
     * Incoming call invitation. The info object is already built, so there is no parsing; note the
     * argument order is reversed, with callID first here and last in the handler call.
     */
    public static void onCallInvitationReceived(long handle, final String callID, final ZIMCallInvitationReceivedInfo info) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                eventHandler.onCallInvitationReceived(instance, info, callID);
            }
        });
    }

    /**
     * Invitation cancelled by the inviter: info and callID are forwarded with the order swapped,
     * as in the other call events.
     */
    public static void onCallInvitationCancelled(long handle, final String callID, final ZIMCallInvitationCancelledInfo info) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                eventHandler.onCallInvitationCancelled(instance, info, callID);
            }
        });
    }

    /**
     * Invitation accepted event, forwarded as is.
     */
    public static void onCallInvitationAccepted(long handle, final String callID, final ZIMCallInvitationAcceptedInfo info) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                eventHandler.onCallInvitationAccepted(instance, info, callID);
            }
        });
    }

    /**
     * Invitation rejected event, forwarded as is.
     */
    public static void onCallInvitationRejected(long handle, final String callID, final ZIMCallInvitationRejectedInfo info) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                eventHandler.onCallInvitationRejected(instance, info, callID);
            }
        });
    }

    /**
     * Invitation timed out; only the callID is carried.
     */
    public static void onCallInvitationTimeout(long handle, final String callID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                eventHandler.onCallInvitationTimeout(instance, callID);
            }
        });
    }

    /**
     * Some invitees did not answer in time; their IDs arrive as a ready list and are passed on
     * unchanged.
     */
    public static void onCallInviteesAnsweredTimeout(long handle, final String callID, final ArrayList<String> timeoutInvitees) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                eventHandler.onCallInviteesAnsweredTimeout(instance, timeoutInvitees, callID);
            }
        });
    }

    /**
     * Delivers the outcome of sending a call invitation, including invitees that could not be
     * reached, parsed from errorInviteesJson.
     */
    public static void onCallInvitationSent(long handle, final String callID, final int timeout, final String errorInviteesJson, final int errorCode, final String message, final int sequence) {
        // Sent-invitation result with the sequence last in the argument list.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                ZIMCallInvitationSentCallback callback = instance.callInvitationSentCallback.get(sequence);
                if (callback == null) {
                    return;
                }

                JSONArray errorInviteesArray = getJsonArray(errorInviteesJson);
                ZIMError error = new ZIMError();
                ZIMCallInvitationSentInfo sentInfo = new ZIMCallInvitationSentInfo();

                // timeout and errorInvitees are assigned only after the list parses. On a failure,
                // sentInfo keeps the values it had after construction, so a native timeout of 60
                // would not reach the callback in that case.
                try {
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(message);

                    ArrayList<ZIMCallUserInfo> retErrorUserInfoList = getZIMCallUserInfoListFromJson(errorInviteesArray);
                    sentInfo.timeout = timeout;
                    sentInfo.errorInvitees = retErrorUserInfoList;
                } catch (Exception e) {
                    Log.e("ZIM", "[onCallInvitationSent] Can not parse the info!", e);
                } finally {
                    callback.onCallInvitationSent(callID, sentInfo, error);
                    instance.callInvitationSentCallback.remove(sequence);
                }
            }
        });
    }


    /**
     * Cancel result. The errorInvitees list arrives ready-made, and the entry is removed even when
     * no callback was registered.
     */
    public static void onCallCancelSent(final long handle, final String callID, final ArrayList<String> errorInvitees, final int errorCode,
                                        final String description, final int sequence){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null){
                    ZIMCallCancelSentCallback callback = instance.callCancelSentCallback.get(sequence);
                    if(callback != null){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(description);
                        callback.onCallCancelSent(callID, errorInvitees, zimError);
                    }
                    instance.callCancelSentCallback.remove(sequence);
                }
            }
        });
    }

    /**
     * Acceptance result; callID and mapped error only, removal on every path past the instance
     * check.
     */
    public static void onCallAcceptanceSent(final long handle, final String callID, final int errorCode,
                                            final String description, final int sequence){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null){
                    ZIMCallAcceptanceSentCallback callback = instance.callAcceptanceSentCallback.get(sequence);
                    if(callback != null){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(description);
                        callback.onCallAcceptanceSent(callID, zimError);
                    }
                    instance.callAcceptanceSentCallback.remove(sequence);
                }
            }
        });
    }

    /**
     * Rejection result, same shape as acceptance.
     */
    public static void onCallRejectionSent(final long handle, final String callID, final int errorCode,
                                           final String description, final int sequence){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null){
                    ZIMCallRejectionSentCallback callback = instance.callRejectionSentCallback.get(sequence);
                    if(callback != null){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(description);
                        callback.onCallRejectionSent(callID, zimError);
                    }
                    instance.callRejectionSentCallback.remove(sequence);
                }
            }
        });
    }

    /**
     * Group creation result with three payloads: the group info object, the member array and the
     * error-member array.
     */
    public static void onGroupCreated(final long handle, final String groupFullInfoJson, final String groupMemberArrayJson,
                                      final String errorMemberArrayJson, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupCreatedCallback callback = instance.groupCreatedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                JSONObject groupFullInfoObject = getJsonObject(groupFullInfoJson);
                JSONArray groupMemberArray = getJsonArray(groupMemberArrayJson);
                JSONArray errorMemberArray = getJsonArray(errorMemberArrayJson);
                ZIMGroupFullInfo groupInfo = new ZIMGroupFullInfo();
                ArrayList<ZIMGroupMemberInfo> memberArrayList = new ArrayList<>();
                ArrayList<ZIMErrorUserInfo> errorMemberArrayList = new ArrayList<>();
                ZIMError zimError = new ZIMError();
                // The return in the catch cannot skip the finally block, so the callback still
                // runs with whatever parsed so far. If the member array throws, groupInfo is
                // already parsed and both lists stay empty; if group info throws first, all three
                // keep their fresh defaults.
                try {
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    zimError.setMessage(description);
                    groupInfo = getZIMGroupFullInfoFromJson(groupFullInfoObject);
                    memberArrayList = getZIMGroupMemberInfoListFromJson(groupMemberArray);
                    errorMemberArrayList = getZIMErrorUserInfoListFromJson(errorMemberArray);
                } catch (Exception ex) {
                    Log.e("ZIM", "[onGroupCreated] Can not parse the info!", ex);
                    return;
                } finally {
                    callback.onGroupCreated(groupInfo, memberArrayList, errorMemberArrayList, zimError);
                    instance.groupCreatedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Group dismissal result; no parsing, groupID passed through.
     */
    public static void onGroupDismissed(final long handle, final String groupID, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupDismissedCallback callback = instance.groupDismissedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(description);
                callback.onGroupDismissed(groupID, zimError);
                instance.groupDismissedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Group join result. If parsing throws, the return in the catch still lets finally deliver the
     * freshly constructed ZIMGroupFullInfo.
     */
    public static void onGroupJoined(final long handle, final String groupFullInfoJson, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupJoinedCallback callback = instance.groupJoinedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                // An empty or bad string gives an empty object; getJsonString then returns nulls,
                // and the required getInt for status throws, so the fresh info is delivered.
                JSONObject groupFullInfoObject = getJsonObject(groupFullInfoJson);
                ZIMError zimError = new ZIMError();
                ZIMGroupFullInfo groupFullInfo = new ZIMGroupFullInfo();
                try {
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    zimError.setMessage(description);
                    groupFullInfo = getZIMGroupFullInfoFromJson(groupFullInfoObject);
                } catch (Exception ex) {
                    Log.e("ZIM", "[onGroupJoined] Can not parse the info!", ex);
                    return;
                } finally {
                    callback.onGroupJoined(groupFullInfo, zimError);
                    instance.groupJoinedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Group leave result; no payload besides groupID.
     */
    public static void onGroupLeft(final long handle, final String groupID, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupLeftCallback callback = instance.groupLeftCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(description);
                callback.onGroupLeft(groupID, zimError);
                instance.groupLeftCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Invitation into a group. Both arrays are parsed; a failure in the second keeps the parsed
     * member list and an empty error list.
     */
    public static void onGroupUsersInvited(final long handle, final String groupID, final String groupMemberArrayJson,
                                           final String errorMemberArrayJson, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupUsersInvitedCallback callback = instance.groupUsersInvitedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                JSONArray groupMemberArray = getJsonArray(groupMemberArrayJson);
                JSONArray errorMemberArray = getJsonArray(errorMemberArrayJson);
                ArrayList<ZIMGroupMemberInfo> memberArrayList = new ArrayList<>();
                ArrayList<ZIMErrorUserInfo> errorMemberArrayList = new ArrayList<>();
                ZIMError zimError = new ZIMError();
                try {
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    zimError.setMessage(description);
                    memberArrayList = getZIMGroupMemberInfoListFromJson(groupMemberArray);
                    errorMemberArrayList = getZIMErrorUserInfoListFromJson(errorMemberArray);
                } catch (Exception ex) {
                    Log.e("ZIM", "[onGroupUsersInvited] Can not parse the info!", ex);
                    return;
                } finally {
                    callback.onGroupUsersInvited(groupID, memberArrayList, errorMemberArrayList, zimError);
                    instance.groupUsersInvitedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Kick result. The kicked IDs arrive as a ready list, and only the error members are JSON.
     */
    public static void onGroupMemberKickedout(final long handle, final String groupID, final ArrayList<String> kickedoutMemberIDList,
                                              final String errorMemberArrayJson, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupMemberKickedCallback callback = instance.groupMemberKickedoutCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                JSONArray errorMemberArray = getJsonArray(errorMemberArrayJson);
                ArrayList<ZIMErrorUserInfo> errorMemberArrayList = new ArrayList<>();
                ZIMError zimError = new ZIMError();
                try {
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    zimError.setMessage(description);
                    errorMemberArrayList = getZIMErrorUserInfoListFromJson(errorMemberArray);
                } catch (Exception ex) {
                    Log.e("ZIM", "[onGroupMemberKickedout] Can not parse the info!", ex);
                    return;
                } finally {
                    callback.onGroupMemberKicked(groupID, kickedoutMemberIDList, errorMemberArrayList, zimError);
                    instance.groupMemberKickedoutCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Owner transfer result; the new owner's userID is passed through unchanged.
     */
    public static void onGroupOwnerTransferred(final long handle, final String groupID, final String userID, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupOwnerTransferredCallback callback = instance.groupOwnerTransferredCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(description);
                callback.onGroupOwnerTransferred(groupID, userID, zimError);
                instance.groupOwnerTransferredCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Group name update result, matched in groupNameUpdatedCallbacks and removed after delivery.
     */
    public static void onGroupNameUpdated(final long handle, final String groupID, final String groupName, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupNameUpdatedCallback callback = instance.groupNameUpdatedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(description);
                callback.onGroupNameUpdated(groupID, groupName, zimError);
                instance.groupNameUpdatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Group avatar update result; the URL string is passed through unchanged.
     */
    public static void onGroupAvatarUpdated(final long handle, final String groupID, final String groupAvatar, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupAvatarUrlUpdatedCallback callback = instance.groupAvatarUpdatedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(description);
                callback.onGroupAvatarUrlUpdated(groupID, groupAvatar, zimError);
                instance.groupAvatarUpdatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Group notice update result; the notice text passes through unchanged.
     */
    public static void onGroupNoticeUpdated(final long handle, final String groupID, final String groupNotice, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupNoticeUpdatedCallback callback = instance.groupNoticeUpdatedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(description);
                callback.onGroupNoticeUpdated(groupID, groupNotice, zimError);
                instance.groupNoticeUpdatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Group info query. Unlike onGroupJoined, which parses one object, the info here is assembled
     * from separate scalar arguments plus an attributes JSON array.
     */
    public static void onGroupInfoQueried(
            final long handle, final String groupID, final String groupName, final String groupAvatar, final String groupNotice,
            final String groupAttributesArrayJson, final int status, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupInfoQueriedCallback callback = instance.groupInfoQueriedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                ZIMGroupFullInfo groupInfoFull = new ZIMGroupFullInfo();
                ZIMError zimError = new ZIMError();
                try{
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    zimError.setMessage(description);
                    groupInfoFull.baseInfo = new ZIMGroupInfo();
                    groupInfoFull.baseInfo.groupID = groupID;
                    groupInfoFull.baseInfo.groupName = groupName;
                    groupInfoFull.baseInfo.groupAvatarUrl = groupAvatar;
                    groupInfoFull.groupNotice = groupNotice;
                    // The raw status int is mapped to ZIMGroupMessageNotificationStatus here,
                    // before attributes are parsed.
                    groupInfoFull.notificationStatus = ZIMGroupMessageNotificationStatus.getZIMGroupMessageNotificationStatus(status);
                    // The attributes come last in the try, so if they fail, the scalar fields are
                    // already filled and the callback still gets them in finally.
                    JSONArray groupAttributesArray = getJsonArray(groupAttributesArrayJson);
                    groupInfoFull.groupAttributes = getZIMAttributesFromJson(groupAttributesArray);
                } catch (Exception ex) {
                    Log.e("ZIM", "[onGroupInfoQueried] Can not parse the info!", ex);
                    return;
                }
                finally {
                    callback.onGroupInfoQueried(groupInfoFull, zimError);
                    instance.groupInfoQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Result of setting or deleting group attributes; the failed keys arrive as a ready list.
     */
    public static void onGroupAttributesOperated(final long handle, final String groupID, final ArrayList<String> errorKeys,
                                                 final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupAttributesOperatedCallback callback = instance.groupAttributesOperatedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(description);
                callback.onGroupAttributesOperated(groupID, errorKeys, zimError);
                instance.groupAttributesOperatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Group attribute query. The array of key/value objects becomes a map, which is empty after a
     * parse failure.
     */
    public static void onGroupAttributesQueried(final long handle, final String groupID, final String groupAttributesArrayJson, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupAttributesQueriedCallback callback = instance.groupAttributesQueriedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                JSONArray groupAttributesArray = getJsonArray(groupAttributesArrayJson);
                ZIMError zimError = new ZIMError();
                HashMap<String, String> groupAttributes = new HashMap<>();
                try{
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    zimError.setMessage(description);
                    groupAttributes = getZIMAttributesFromJson(groupAttributesArray);
                } catch (Exception ex) {
                    Log.e("ZIM", "[onGroupAttributesQueried] Can not parse the info!", ex);
                    return;
                }
                finally {
                    callback.onGroupAttributesQueried(groupID, groupAttributes, zimError);
                    instance.groupAttributesQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Member nickname update result; the group, user and new nickname pass through.
     */
    public static void onGroupMemberNicknameUpdated(final long handle, final String groupID, final String userID, final String userNickname,
                                                    final int errorCode, final String description, final int sequence){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupMemberNicknameUpdatedCallback callback = instance.groupMemberNicknameUpdatedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(description);
                callback.onGroupMemberNicknameUpdated(groupID, userID, userNickname, zimError);
                instance.groupMemberNicknameUpdatedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Member role update result; the role stays a raw int, with no enum mapping.
     */
    public static void onGroupMemberRoleUpdated(final long handle, final String groupID, final String userID, final int role,
                                                final int errorCode, final String description, final int sequence){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null){
                    return;
                }
                ZIMGroupMemberRoleUpdatedCallback callback = instance.groupMemberRoleUpdatedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(description);
                callback.onGroupMemberRoleUpdated(groupID, userID, role, zimError);
                instance.groupMemberRoleUpdatedCallbacks.remove(sequence);
            }
        });
    }
    /**
     * Single member info query. On a parse failure the callback gets the freshly constructed
     * ZIMGroupMemberInfo, since the catch has no return.
     */
    public static void onGroupMemberInfoQueried(final long handle, final String groupMemberInfoJson, final String groupID,
                                                final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMGroupMemberInfoQueriedCallback callback = zim.groupMemberInfoQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }

                JSONObject groupMemberInfoObject = getJsonObject(groupMemberInfoJson);
                ZIMGroupMemberInfo info = new ZIMGroupMemberInfo();

                ZIMError error = new ZIMError();

                try {
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(description);
                    info = getZIMGroupMemberInfoFromJson(groupMemberInfoObject);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupMemberInfoQueried] Can not parse the info!", e);
                } finally {
                    callback.onGroupMemberInfoQueried(groupID, info, error);
                    zim.groupMemberInfoQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Group list query. Entries are parsed with lenient reads, including the status key
     * statusInfo, so a missing key gives null or 0 rather than a failure.
     */
    public static void onGroupListQueried(final long handle, final String groupArrayJson,
                                          final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMGroupListQueriedCallback callback = zim.groupListQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }

                JSONArray groupArray = getJsonArray(groupArrayJson);
                ArrayList<ZIMGroup> groupList = new ArrayList<ZIMGroup>();

                ZIMError error = new ZIMError();

                try {
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(description);
                    groupList = getZIMGroupInfoListFromJson(groupArray);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupListQueried] Can not parse the info!", e);
                } finally {
                    callback.onGroupListQueried(groupList, error);
                    zim.groupListQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Member list page; the int nextFlag is passed back for the next request.
     */
    public static void onGroupMemberListQueried(final long handle, final String groupID, final String groupMemberArrayJson,
                                                final int nextFlag, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMGroupMemberListQueriedCallback callback = zim.groupMemberListQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }

                JSONArray groupMemberArray = getJsonArray(groupMemberArrayJson);
                ZIMError error = new ZIMError();
                ArrayList<ZIMGroupMemberInfo> groupMemberList = new ArrayList<ZIMGroupMemberInfo>();

                try {
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(description);
                    groupMemberList = getZIMGroupMemberInfoListFromJson(groupMemberArray);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupMemberListQueried] Can not parse the info!", e);
                } finally {
                    callback.onGroupMemberListQueried(groupID, groupMemberList, nextFlag, error);
                    zim.groupMemberListQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Member count result; count passes through unchanged.
     */
    public static void onGroupMemberCountQueried(final long handle, final String groupID, final int sequence,
                                                 final int count, final int errorCode, final String description) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMGroupMemberCountQueriedCallback callback = zim.groupMemberCountQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }

                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(description);

                callback.onGroupMemberCountQueried(groupID, count, error);
                zim.groupMemberCountQueriedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Group state event. Operated info is parsed before group info, so if the first throws,
     * groupFullInfo is never parsed and the handler gets a freshly constructed one.
     */
    public static void onGroupStateChangedEvent(final long handle, final int state, final int event,
                                                final String operatedInfoJson, final String groupFullInfoJson) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zim.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                ZIMGroupOperatedInfo operatedInfo = new ZIMGroupOperatedInfo();
                ZIMGroupFullInfo groupFullInfo = new ZIMGroupFullInfo();

                try {
                    JSONObject operatedInfoObject = getJsonObject(operatedInfoJson);
                    operatedInfo = getZIMGroupOperatedInfoFromJson(operatedInfoObject);
                    JSONObject groupFullInfoObject = getJsonObject(groupFullInfoJson);
                    groupFullInfo = getZIMGroupFullInfoFromJson(groupFullInfoObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupStateChangedEvent] Can not parse the user info!", e);
                } finally {
                    eventHandler.onGroupStateChanged(zim, ZIMGroupState.getZIMGroupState(state),
                            ZIMGroupEvent.getZIMGroupEvent(event), operatedInfo, groupFullInfo);
                }
            }
        });
    }

    /**
     * Group name change event. Only the operated info is JSON; the name and groupID pass through.
     */
    public static void onGroupNameUpdatedEvent(final long handle, final String groupName,
                                               final String operatedInfoJson, final String groupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zim.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                ZIMGroupOperatedInfo operatedInfo = new ZIMGroupOperatedInfo();
                try {
                    JSONObject operatedInfoObject = getJsonObject(operatedInfoJson);
                    operatedInfo = getZIMGroupOperatedInfoFromJson(operatedInfoObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupNameUpdatedEvent] Can not parse the user info!", e);
                } finally {
                    eventHandler.onGroupNameUpdated(zim, groupName, operatedInfo, groupID);
                }
            }
        });
    }

    /**
     * Group avatar change event. Its parse failures are logged under an
     * onGroupAvatarUrlUpdatedEvent tag.
     */
    public static void onGroupAvatarUpdatedEvent(final long handle, final String groupAvatar,
                                                 final String operatedInfoJson, final String groupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zim.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                ZIMGroupOperatedInfo operatedInfo = new ZIMGroupOperatedInfo();
                try {
                    JSONObject operatedInfoObject = getJsonObject(operatedInfoJson);
                    operatedInfo = getZIMGroupOperatedInfoFromJson(operatedInfoObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupAvatarUrlUpdatedEvent] Can not parse the user info!", e);
                } finally {
                    eventHandler.onGroupAvatarUrlUpdated(zim, groupAvatar, operatedInfo, groupID);
                }
            }
        });
    }

    /**
     * Group notice change event, same structure as the name and avatar events.
     */
    public static void onGroupNoticeUpdatedEvent(final long handle, final String groupNotice,
                                                 final String operatedInfoJson, final String groupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zim.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                ZIMGroupOperatedInfo operatedInfo = new ZIMGroupOperatedInfo();
                try {
                    JSONObject operatedInfoObject = getJsonObject(operatedInfoJson);
                    operatedInfo = getZIMGroupOperatedInfoFromJson(operatedInfoObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupNoticeUpdatedEvent] Can not parse the user info!", e);
                } finally {
                    eventHandler.onGroupNoticeUpdated(zim, groupNotice, operatedInfo, groupID);
                }
            }
        });
    }

    /**
     * Group attribute change event. Two arrays, set keys and deleted keys, become up to two update
     * entries, and an empty one is left out. Example: two set pairs and no deletions give a list
     * with one SET entry holding two keys.
     */
    public static void onGroupAttributesUpdatedEvent(final long handle, final String groupAttributesSetArrayJsonStr, final String groupAttributesDeleteArrayJsonStr,
                                                     final String operatedInfoJsonStr, final String groupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zim.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                ZIMGroupOperatedInfo operatedInfo = new ZIMGroupOperatedInfo();
                ArrayList<ZIMGroupAttributesUpdateInfo> groupAttributesUpdateInfos = new ArrayList<ZIMGroupAttributesUpdateInfo>();

                try {
                    // Operated info parses first; if it throws, neither array is parsed and the
                    // handler gets an empty update list.
                    JSONObject operatedInfoObject = getJsonObject(operatedInfoJsonStr);
                    operatedInfo = getZIMGroupOperatedInfoFromJson(operatedInfoObject);

                    HashMap<String, String> groupSetAttributes = getZIMAttributesFromJson(getJsonArray(groupAttributesSetArrayJsonStr));
                    HashMap<String, String> groupDeleteAttributes = getZIMAttributesFromJson(getJsonArray(groupAttributesDeleteArrayJsonStr));
                    ZIMGroupAttributesUpdateInfo setUpdateInfo = new ZIMGroupAttributesUpdateInfo();
                    // The delete entry always comes after the set entry in the list.
                    setUpdateInfo.action = ZIMGroupAttributesUpdateAction.SET;
                    setUpdateInfo.groupAttributes = groupSetAttributes;

                    ZIMGroupAttributesUpdateInfo deleteUpdateInfo = new ZIMGroupAttributesUpdateInfo();
                    deleteUpdateInfo.action = ZIMGroupAttributesUpdateAction.DELETE;
                    deleteUpdateInfo.groupAttributes = groupDeleteAttributes;
                    groupAttributesUpdateInfos = new ArrayList<ZIMGroupAttributesUpdateInfo>();
                    if (setUpdateInfo.groupAttributes.size() > 0) {
                        groupAttributesUpdateInfos.add(setUpdateInfo);
                    }
                    if (deleteUpdateInfo.groupAttributes.size() > 0) {
                        groupAttributesUpdateInfos.add(deleteUpdateInfo);
                    }

                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupAttributesUpdatedEvent] Can not parse the user info!", e);
                } finally {
                    eventHandler.onGroupAttributesUpdated(zim, groupAttributesUpdateInfos, operatedInfo, groupID);
                }
            }
        });
    }

    /**
     * Result of inserting a local message, handled like onMessageSent: the stored object is
     * refreshed, and the callback and stored object are removed together under sequence.
     */
    public static void onMessageInserted(final long handle, final int sequence, final String messageObjectJson,
                                         final int errorCode, final String description) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMMessageInsertedCallback callback = zim.messageInsertedCallback.get(sequence);
                if (callback == null) {
                    return;
                }
                JSONObject messageObject = getJsonObject(messageObjectJson);
                ZIMMessage zimMessage = zim.messageObjMap.get(sequence);
                ZIMError zimError = new ZIMError();
                // The error is set before the message parses; on a JSONException the callback
                // still receives the native code and message.
                zimError.setMessage(description);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));

                try {
                    if (zimMessage != null) {
                        convertMessageFromJson(zimMessage, messageObject);
                    } else {
                        zimMessage = getZIMMessageFromJson(messageObject);
                    }
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMessageInserted] Can not parse the message!", e);
                } finally {
                    callback.onMessageInserted(zimMessage, zimError);
                    zim.messageInsertedCallback.remove(sequence);
                    zim.messageObjMap.remove(sequence);
                }

            }
        });
    }

    /**
     * Result of marking messages read. The failed message IDs arrive as a ready list of longs and
     * are not parsed.
     */
    public static void onMessageReceiptsReadSent(final long handle, final String conversationID, final int type,
                                                 final ArrayList<Long> errorMessageIDs, final int errorCode,
                                                 final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMMessageReceiptsReadSentCallback callback = zim.messageReceiptsReadCallback.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();

                zimError.setMessage(description);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));

                callback.onMessageReceiptsReadSent(conversationID, ZIMConversationType.getZIMConversationType(type), errorMessageIDs, zimError);
                zim.messageReceiptsReadCallback.remove(sequence);
            }
        });
    }

    /**
     * Member state event. Members parse before operated info, so a failure in the operated info
     * keeps the parsed member list.
     */
    public static void onGroupMemberStateChangedEvent(final long handle, final String groupMemberInfoArrayJson, final int state, final int event,
                                                      final String operatedInfoJson, final String groupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zim.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                ArrayList<ZIMGroupMemberInfo> groupMemberInfos = new ArrayList<ZIMGroupMemberInfo>();
                ZIMGroupOperatedInfo operatedInfo = new ZIMGroupOperatedInfo();

                try {
                    JSONArray groupMemberInfoArray = getJsonArray(groupMemberInfoArrayJson);
                    groupMemberInfos = getZIMGroupMemberInfoListFromJson(groupMemberInfoArray);
                    JSONObject operatedInfoObject = getJsonObject(operatedInfoJson);
                    operatedInfo = getZIMGroupOperatedInfoFromJson(operatedInfoObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupMemberStateChangedEvent] Can not parse the user info!", e);
                } finally {
                    eventHandler.onGroupMemberStateChanged(zim, ZIMGroupMemberState.getZIMGroupMemberState(state),
                            ZIMGroupMemberEvent.getZIMGroupMemberEvent(event), groupMemberInfos, operatedInfo, groupID);
                }
            }
        });
    }

    /**
     * Member info change event, parsed in the same order as the state event.
     */
    public static void onGroupMemberInfoUpdatedEvent(final long handle, final String groupMemberInfoArrayJson,
                                                     final String operatedInfoJson, final String groupID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zim.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                ArrayList<ZIMGroupMemberInfo> groupMemberInfos = new ArrayList<ZIMGroupMemberInfo>();
                ZIMGroupOperatedInfo operatedInfo = new ZIMGroupOperatedInfo();

                try {
                    JSONArray groupMemberInfoArray = getJsonArray(groupMemberInfoArrayJson);
                    groupMemberInfos = getZIMGroupMemberInfoListFromJson(groupMemberInfoArray);
                    JSONObject operatedInfoObject = getJsonObject(operatedInfoJson);
                    operatedInfo = getZIMGroupOperatedInfoFromJson(operatedInfoObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupMemberInfoUpdatedEvent] Can not parse the user info!", e);
                } finally {
                    eventHandler.onGroupMemberInfoUpdated(zim, groupMemberInfos, operatedInfo, groupID);
                }
            }
        });
    }

    /**
     * Receipt change event; each element must hold every required key, or the handler gets an
     * empty list.
     */
    public static void onMessageReceiptChanged(final long handle, final String messageReceiptInfoJson) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                ZIMEventHandler eventHandler = zim.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                JSONArray messageReceiptInfoArray = getJsonArray(messageReceiptInfoJson);
                ArrayList<ZIMMessageReceiptInfo> zimMessageReceiptInfoList = new ArrayList<ZIMMessageReceiptInfo>();

                try {
                    zimMessageReceiptInfoList = getMessageReceiptArrayFromJson(messageReceiptInfoArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMessageReceiptChanged] Can not parse the message!", e);
                } finally {
                    eventHandler.onMessageReceiptChanged(zim, zimMessageReceiptInfoList);
                }
            }
        });
    }

    /**
     * Receipt info query. The error is set before parsing, and the failed message IDs pass through
     * unchanged.
     */
    public static void onMessageReceiptQueried(final long handle, final String messageReceiptInfoJson,
                                               final ArrayList<Long> errorMessageIDs, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (null == zim) {
                    return;
                }
                ZIMMessageReceiptsInfoQueriedCallback callback = zim.messageReceiptsInfoQueriedCallback.get(sequence);
                if (null == callback) {
                    return;
                }
                ZIMError error = new ZIMError();
                JSONArray messageReceiptInfoArray = getJsonArray(messageReceiptInfoJson);
                ArrayList<ZIMMessageReceiptInfo> infoList = new ArrayList<>();
                error.setMessage(description);
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                try {
                    infoList = getMessageReceiptArrayFromJson(messageReceiptInfoArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMessageReceiptQueried] Can not parse the messageReceiptInfoArray!", e);
                } finally {
                    callback.onMessageReceiptsInfoQueried(infoList, errorMessageIDs, error);
                    // The entry is removed only after the callback returns, so each sequence
                    // answers at most once. A later report with the same sequence finds no
                    // callback and returns early.
                    zim.messageReceiptsInfoQueriedCallback.remove(sequence);
                }
            }
        });
    }

    /**
     * Conversation-level receipt change event, parsed like message receipt changes.
     */
    public static void onConversationMessageReceiptChanged(final long handle, final String messageReceiptInfoJson) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (null == zim) {
                    return;
                }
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
                    handler.onConversationMessageReceiptChanged(zim, infoList);
                }
            }
        });
    }

    /**
     * Paged query of group members who read or did not read a message. One map serves both read
     * and unread queries.
     */
    public static void onGroupMessageReceiptMemberListQueried(final long handle, final String groupID, final String memberInfosJson, final int nextFlag, final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (null == zim) {
                    return;
                }
                ZIMGroupMessageReceiptMemberListQueriedCallback callback = zim.groupMessageReceiptMemberListCallback.get(sequence);
                if (null == callback) {
                    return;
                }
                ArrayList<ZIMGroupMemberInfo> groupMemberInfoList = new ArrayList<>();
                ZIMError error = new ZIMError();
                error.setMessage(description);
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                try {
                    JSONArray groupMemberInfoArray = getJsonArray(memberInfosJson);
                    groupMemberInfoList = getZIMGroupMemberInfoListFromJson(groupMemberInfoArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupMessageReceiptMemberListQueried] Can not parse groupMemberInfos!", e);
                } finally {
                    // As with receipt queries, this always fires once the callback is found. A
                    // parse failure delivers an empty member list together with the nextFlag as
                    // received, and the native error.
                    callback.onGroupMessageReceiptMemberListQueried(groupID, groupMemberInfoList, nextFlag, error);
                    // Removing the entry keyed by sequence makes any repeat report for the same
                    // query return early.
                    zim.groupMessageReceiptMemberListCallback.remove(sequence);
                }
            }
        });
    }

    // ------------------------------------------------ private method start ------------------------------------------------

    private static JSONObject getJsonObject(String jsonString) {
        // Three inputs skip parsing and give a new empty object: "", null and "{}".
        // "".equals(null) is false, so the order of these checks never dereferences null.
        // Malformed text is logged and also becomes empty, so callers never get null and instead
        // meet JSONException on the first required getInt or getLong.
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
        // Array version of the lenient parse. "", null, "[]" and malformed text all give an empty
        // array, so every list builder loops zero times and returns an empty list.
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

    private static String getJsonString(JSONObject jsonObject, String key) {
        // Lenient string read: a missing key is logged and yields null instead of throwing.
        // JSONObject.getString also converts non-string values, so a number 5 comes back as "5".
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            Log.e("ZIM", "getJsonString error", e);
            return null;
        }
    }

    private static HashMap<String, String> getZIMAttributesFromJson(JSONArray attributesArrayJson) throws JSONException {
        // Attribute arrays hold objects with key and value strings. A later duplicate key replaces
        // the earlier one: [{key a, value 1}, {key a, value 2}] becomes a map where a maps to 2. A
        // missing key or value throws and aborts the whole map.
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < attributesArrayJson.length(); i++) {
            JSONObject jsonObject = attributesArrayJson.getJSONObject(i);
            map.put(jsonObject.getString("key"), jsonObject.getString("value"));
        }
        return map;
    }

    private static ZIMMediaMessage getZIMMediaMessageFromJson(JSONObject messageJson) throws JSONException {
        // Builds a new media message of the concrete class for its type. Common fields use
        // throwing getters, so a missing messageID fails the whole parse, while file fields use
        // lenient getters: a missing fileName gives null and a missing fileSize gives 0.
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
        String fileUID = getJsonString(messageJson, "fileUid");
        String fileDownloadUrl = getJsonString(messageJson, "fileUrl");
        String fileName = getJsonString(messageJson, "fileName");
        // fileSize is read as an int through the lenient getter and stored by reflection on
        // ZIMMediaMessage.
        int fileSize = getJsonInt(messageJson, "fileSize");

        // isUserInserted is an int flag; any non-zero value, for example 1, becomes true.
        boolean isUserInsert = messageJson.getInt("isUserInserted") != 0;

        // The enum is looked up before the -1 check. The raw type, not the enum, decides whether
        // the method returns null here.
        ZIMMessageType messageType = ZIMMessageType.getZIMMessageType(type);
        if (type == -1) {
            return null;
        }
        // Only FILE, AUDIO, VIDEO, IMAGE and UNKNOWN are built here. Any other message type falls
        // through to the return null after the switch.
        switch (messageType) {
            case FILE: {
                ZIMFileMessage message = new ZIMFileMessage(fileLocalPath);
                // The field is spelled fileUID while the JSON key is fileUid; both spellings have
                // to stay as they are for the reflection write and the read to match.
                setPrivateParam(message, "fileUID", fileUID, ZIMMediaMessage.class);
                message.setFileDownloadUrl(fileDownloadUrl);
                setPrivateParam(message, "fileName", fileName, ZIMMediaMessage.class);
                setPrivateParam(message, "fileSize", fileSize, ZIMMediaMessage.class);

                // common

                setPrivateParam(message, "messageID", messageID, ZIMMessage.class);
                // The enum, not the raw int, goes into the type field.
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
            case AUDIO: {
                // mediaDuration comes from the lenient int getter and is widened to long; a
                // missing key gives 0. The duration is set through the constructor, not by
                // reflection.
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
                long videoDuration = getJsonInt(messageJson, "mediaDuration");
                ZIMVideoMessage message = new ZIMVideoMessage(fileLocalPath, videoDuration);
                setPrivateParam(message, "fileUID", fileUID, ZIMMediaMessage.class);
                message.setFileDownloadUrl(fileDownloadUrl);
                setPrivateParam(message, "fileName", fileName, ZIMMediaMessage.class);
                setPrivateParam(message, "fileSize", fileSize, ZIMMediaMessage.class);

                // The first-frame URL goes through a public setter, while the local path and sizes
                // are written by reflection on ZIMVideoMessage.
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

                // JSON keys differ from field names here: thumbnailImageUrl feeds the thumbnail
                // download URL, and thumbnailImageLocalPath feeds the field thumbnailLocalPath.
                String thumbnailDownloadUrl = getJsonString(messageJson, "thumbnailImageUrl");
                message.setThumbnailDownloadUrl(thumbnailDownloadUrl);
                String thumbnailLocalPath = getJsonString(messageJson, "thumbnailImageLocalPath");
                setPrivateParam(message, "thumbnailLocalPath", thumbnailLocalPath, ZIMImageMessage.class);
                String largeImageDownloadUrl = getJsonString(messageJson, "largeImageUrl");
                message.setLargeImageDownloadUrl(largeImageDownloadUrl);
                String largeImageLocalPath = getJsonString(messageJson, "largeImageLocalPath");
                setPrivateParam(message, "largeImageLocalPath", largeImageLocalPath, ZIMImageMessage.class);
                // Every image size is a lenient int read, so a missing width or height becomes 0
                // instead of failing the message.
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
                // An unknown media type falls back to the media base class itself, tagged UNKNOWN,
                // and keeps the file fields.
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
        return null;
    }

    private static ZIMMessage getZIMMessageFromJson(JSONObject messageJson) throws JSONException {
        // Dispatches on the type int. Non-media types are built here, while media types, and any
        // type not listed, go to getZIMMediaMessageFromJson, which reads the same JSON again.
        // message and commandMessage are read up front for every type, so their lenient reads log
        // an error whenever the key is absent.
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
        boolean userInserted = messageJson.getInt("isUserInserted") != 0;
        String commandMessage = getJsonString(messageJson, "commandMessage");
        // Type -1 yields null, and the list builders skip such entries.
        if (type == -1) {
            return null;
        } else {
            // Unlike the media parser, the enum is looked up only after the -1 check.
            ZIMMessageType zimMessageType = ZIMMessageType.getZIMMessageType(type);
            switch (zimMessageType) {
                case UNKNOWN:
                    ZIMMessage zimMessage = new ZIMMessage(ZIMMessageType.UNKNOWN);
                    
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
                // Revoke messages need extra keys: revokeType, revokeStatus, revokeTimestamp and
                // originalMessageType are read with throwing getters, so a revoke entry without
                // them fails the parse.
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
                    setPrivateParam(zimRevokeMessage, "isUserInserted", userInserted, ZIMMessage.class);

                    int revokeType = messageJson.getInt("revokeType");
                    setPrivateParam(zimRevokeMessage, "revokeType", ZIMRevokeType.getZIMRevokeType(revokeType), ZIMRevokeMessage.class);

                    int revokeStatus = messageJson.getInt("revokeStatus");
                    setPrivateParam(zimRevokeMessage, "revokeStatus", ZIMMessageRevokeStatus.getZIMMessageRevokeStatus(revokeStatus), ZIMRevokeMessage.class);

                    long revokeTimestamp = messageJson.getLong("revokeTimestamp");
                    setPrivateParam(zimRevokeMessage, "revokeTimestamp", revokeTimestamp, ZIMRevokeMessage.class);

                    // operatedUserID, originalTextMessageContent and revokeExtendedData are
                    // lenient reads and may be null.
                    String operatedUserID = getJsonString(messageJson, "operatedUserID");
                    setPrivateParam(zimRevokeMessage, "operatedUserID", operatedUserID, ZIMRevokeMessage.class);

                    int originalMessageType = messageJson.getInt("originalMessageType");
                    setPrivateParam(zimRevokeMessage, "originalMessageType", ZIMMessageType.getZIMMessageType(originalMessageType), ZIMRevokeMessage.class);

                    String originalTextMessageContent = getJsonString(messageJson, "originalTextMessageContent");
                    setPrivateParam(zimRevokeMessage, "originalTextMessageContent", originalTextMessageContent, ZIMRevokeMessage.class);

                    String revokeExtendedData = getJsonString(messageJson, "revokeExtendedData");
                    setPrivateParam(zimRevokeMessage, "revokeExtendedData", revokeExtendedData, ZIMRevokeMessage.class);

                    // receiptStatus is written last for revoke messages, after the revoke-specific
                    // fields; the order has no effect on the result.
                    setPrivateParam(zimRevokeMessage, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);
                    return zimRevokeMessage;
                case SYSTEM:
                    ZIMSystemMessage zimSystemMessage = new ZIMSystemMessage();
                    // The text goes into the public message field directly, without reflection.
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
                    // commandMessage is Base64 text decoded with Base64.DEFAULT into bytes; for
                    // example "AQI=" becomes the two bytes 1 and 2.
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
                default:
                    // Media types and any other value end here; the media parser returns null for
                    // types it does not build.
                    return getZIMMediaMessageFromJson(messageJson);
            }
        }
    }

    private static boolean convertMessageFromJson(ZIMMessage toMessage, JSONObject messageJson) throws JSONException {
        // Refreshes an existing message in place from result JSON, so references the caller holds
        // see the new IDs, timestamps and status. The JSON type must equal the message's current
        // type value, or the method returns false and writes nothing. Type-specific fields are
        // written in the switch, then the common fields; the type field itself is never rewritten.
        int type = messageJson.getInt("type");
        // If the stored message is TEXT and the JSON reports IMAGE, the method stops here and the
        // object keeps all its old values.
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
        boolean isUserInserted = messageJson.getInt("isUserInserted") != 0;

        String fileLocalPath = getJsonString(messageJson,"fileLocalPath");
        String fileUid = getJsonString(messageJson,"fileUid");
        String fileUrl = getJsonString(messageJson,"fileUrl");
        String fileName = getJsonString(messageJson,"fileName");
        int fileSize = getJsonInt(messageJson,"fileSize");
        String base64CmdMessage = getJsonString(messageJson,"commandMessage");
        ZIMMessageType zimType = ZIMMessageType.getZIMMessageType(type);

        // receiptStatus is read with a throwing getter after the lenient ones, so a missing key
        // still aborts before any field is written.
        int receiptStatus = messageJson.getInt("receiptStatus");

        switch (zimType) {
            case IMAGE: {
                // The assert runs only when assertions are enabled; otherwise the cast below is
                // the only type check, and it rests on the type match checked above.
                assert (toMessage instanceof ZIMImageMessage);

                ZIMImageMessage imageMessage = ((ZIMImageMessage) toMessage);
                // For media types, the local path and download URL go through public setters,
                // while the UID, name and size use reflection on ZIMMediaMessage.
                imageMessage.setFileLocalPath(fileLocalPath);
                imageMessage.setFileDownloadUrl(fileUrl);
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
                // Here the audio duration is written by reflection to the audioDuration field,
                // while creation passes it to the constructor.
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
                long videoDuration = getJsonInt(messageJson,"mediaDuration");

                // The video duration field name is videoDuration, written on ZIMVideoMessage by
                // reflection.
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
                // System, text and barrage messages only refresh their public message string from
                // the message key.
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
                // The command payload is decoded from Base64 again, replacing the byte array held
                // before.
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

        // Types with no case, such as REVOKE and UNKNOWN, skip the switch and get only these
        // common fields, so revoke-specific fields are not refreshed here.
        setPrivateParam(toMessage, "messageID", messageID, ZIMMessage.class);
        setPrivateParam(toMessage, "senderUserID", userID, ZIMMessage.class);
        setPrivateParam(toMessage, "timestamp", timestamp, ZIMMessage.class);
        setPrivateParam(toMessage, "localMessageID", localMessageID, ZIMMessage.class);
        setPrivateParam(toMessage, "conversationID", conversationID, ZIMMessage.class);
        setPrivateParam(toMessage, "conversationSeq", conversationSeq, ZIMMessage.class);
        setPrivateParam(toMessage, "conversationType", ZIMConversationType.getZIMConversationType(conversationType), ZIMMessage.class);
        setPrivateParam(toMessage, "orderKey", orderKey, ZIMMessage.class);
        setPrivateParam(toMessage, "direction", ZIMMessageDirection.getZIMMessageDirection(direction), ZIMMessage.class);
        setPrivateParam(toMessage, "sentStatus", ZIMMessageSentStatus.getZIMMessageSentStatus(sentStatus), ZIMMessage.class);
        setPrivateParam(toMessage, "isUserInserted", isUserInserted, ZIMMessage.class);
        setPrivateParam(toMessage, "receiptStatus", ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(receiptStatus), ZIMMessage.class);
        return true;
    }

    private static ArrayList<ZIMRevokeMessage> getZIMRevokeMessageListFromJson(JSONArray jsonArr) throws JSONException {
        // Builds the list for revoke events. Each non-null result is cast to ZIMRevokeMessage, so
        // the array is expected to hold only revoke messages.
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

    private static ArrayList<ZIMMessage> getZIMMessageListFromJson(JSONArray jsonArr) throws JSONException {
        // Keeps the array order and drops null results. Example: three entries with the middle one
        // of type -1 give a list of two. Any JSONException abandons the whole list.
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

    private static ZIMMessageReceiptInfo getMessageReceiptInfo(JSONObject json) throws JSONException {
        // Receipt JSON keys differ from field names: type gives conversationType, readCount gives
        // readMemberCount and unReadCount gives unreadMemberCount. Every read here except
        // conversationID throws when its key is missing.
        ZIMMessageReceiptInfo messageReceiptInfo = new ZIMMessageReceiptInfo();
        messageReceiptInfo.conversationID = getJsonString(json,"conversationID");
        messageReceiptInfo.conversationType = ZIMConversationType.getZIMConversationType(json.getInt("type"));
        messageReceiptInfo.readMemberCount = json.getInt("readCount");
        messageReceiptInfo.unreadMemberCount= json.getInt("unReadCount");
        messageReceiptInfo.messageID = json.getLong("messageID");
        messageReceiptInfo.status = ZIMMessageReceiptStatus.getZIMMessageReceiptStatus(json.getInt("status"));
        return messageReceiptInfo;
    }

    private static ZIMConversation getZIMConversationFromJson(JSONObject json) throws JSONException {
        // Name and avatar are lenient; type, unreadMessageCount, orderKey, lastMessage and
        // notificationStatus are required. The lastMessage object must exist, but the message
        // built from it may be null if its type is -1.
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

    private static ZIMConversationChangeInfo getZIMConversationChangeInfoFromJson(JSONObject json) throws JSONException {
        // A change entry pairs an event int with a full conversation object, both required.
        ZIMConversationChangeInfo conversationChangeInfo = new ZIMConversationChangeInfo();
        conversationChangeInfo.event = ZIMConversationEvent.getZIMConversationEvent(json.getInt("event"));
        conversationChangeInfo.conversation = getZIMConversationFromJson(json.getJSONObject("conversation"));
        return conversationChangeInfo;
    }

    private static ArrayList<ZIMConversation> getZIMConversationArrayFromJson(JSONArray jsonArr) throws JSONException {
        // Conversations are not filtered; every array element gives one entry or the whole list
        // fails.
        ArrayList<ZIMConversation> zimConversationList = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            ZIMConversation zimConversation = getZIMConversationFromJson(json);
            zimConversationList.add(zimConversation);
        }
        return zimConversationList;
    }

    private static ArrayList<ZIMMessageReceiptInfo> getMessageReceiptArrayFromJson(JSONArray jsonArr) throws JSONException {
        // One receipt info per element, in array order, with no filtering.
        ArrayList<ZIMMessageReceiptInfo> zimMessageReceiptInfoArrayList = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            ZIMMessageReceiptInfo messageReceiptInfo = getMessageReceiptInfo(json);
            zimMessageReceiptInfoArrayList.add(messageReceiptInfo);
        }
        return zimMessageReceiptInfoArrayList;
    }

    private static ArrayList<ZIMConversationChangeInfo> getZIMConversationChangeInfoArrayFromJson(JSONArray jsonArr) throws JSONException {
        // Builds change entries in array order; one bad element aborts the list.
        ArrayList<ZIMConversationChangeInfo> zimConversationChangeInfoList = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject json = jsonArr.getJSONObject(i);
            ZIMConversationChangeInfo zimConversationChangeInfo = getZIMConversationChangeInfoFromJson(json);
            zimConversationChangeInfoList.add(zimConversationChangeInfo);
        }
        return zimConversationChangeInfoList;
    }

    private static ZIMUserInfo getZIMUserInfoFromJson(JSONObject infoJson) throws JSONException {

        // Both fields are lenient reads, so this never throws for missing keys.
        ZIMUserInfo userInfo = new ZIMUserInfo();
        userInfo.userID = getJsonString(infoJson, "userID");
        userInfo.userName = getJsonString(infoJson, "userName");
        return userInfo;
    }

    private static ArrayList<ZIMUserInfo> getZIMUserInfoListFromJson(JSONArray infoArrayJson) throws JSONException {
        // Lenient per element, so only a non-object element makes getJSONObject throw.
        ArrayList<ZIMUserInfo> zimUserInfoList = new ArrayList<>();
        for (int i = 0; i < infoArrayJson.length(); i++) {
            JSONObject infoObject = infoArrayJson.getJSONObject(i);
            ZIMUserInfo zimUserInfo = getZIMUserInfoFromJson(infoObject);
            zimUserInfoList.add(zimUserInfo);
        }
        return zimUserInfoList;
    }

    private static ZIMUserFullInfo getZIMUserFullInfoFromJson(JSONObject infoJson) throws JSONException {

        // Writes into baseInfo without creating it, so this relies on the ZIMUserFullInfo
        // constructor supplying one. JSON key userAvatar feeds userAvatarUrl, and userExtendedData
        // feeds extendedData.
        ZIMUserFullInfo userInfo = new ZIMUserFullInfo();
        userInfo.baseInfo.userID = getJsonString(infoJson, "userID");
        userInfo.baseInfo.userName = getJsonString(infoJson, "userName");
        userInfo.userAvatarUrl = getJsonString(infoJson, "userAvatar");
        userInfo.extendedData = getJsonString(infoJson, "userExtendedData");
        return userInfo;
    }

    private static ArrayList<ZIMUserFullInfo> getZIMUserFullInfoListFromJson(JSONArray infoArrayJson) throws JSONException {
        // One full info per element, in array order.
        ArrayList<ZIMUserFullInfo> zimUserFullInfoList = new ArrayList<>();
        for (int i = 0; i < infoArrayJson.length(); i++) {
            JSONObject infoObject = infoArrayJson.getJSONObject(i);
            ZIMUserFullInfo zimUserFullInfo = getZIMUserFullInfoFromJson(infoObject);
            zimUserFullInfoList.add(zimUserFullInfo);
        }
        return zimUserFullInfoList;
    }

    private static ZIMGroupFullInfo getZIMGroupFullInfoFromJson(JSONObject groupInfoJson) throws JSONException {
        // baseInfo is created here explicitly. status is the only required key; the rest are
        // lenient.
        ZIMGroupFullInfo groupFullInfo = new ZIMGroupFullInfo();
        groupFullInfo.baseInfo = new ZIMGroupInfo();
        groupFullInfo.baseInfo.groupID = getJsonString(groupInfoJson, "groupID");
        groupFullInfo.baseInfo.groupName = getJsonString(groupInfoJson, "groupName");
        groupFullInfo.baseInfo.groupAvatarUrl = getJsonString(groupInfoJson, "groupAvatar");
        groupFullInfo.groupNotice = getJsonString(groupInfoJson, "groupNotice");
        groupFullInfo.notificationStatus = ZIMGroupMessageNotificationStatus.getZIMGroupMessageNotificationStatus(groupInfoJson.getInt("status"));
        // Group attributes arrive as a JSON string holding an array of key/value objects
        String groupAttributesString = getJsonString(groupInfoJson, "groupAttributes");
        // When groupAttributes is missing, getJsonString gives null, getJsonArray turns that into
        // an empty array, and the map comes out empty with no exception.
        JSONArray groupAttributesList = getJsonArray(groupAttributesString);
        groupFullInfo.groupAttributes = getZIMAttributesFromJson(groupAttributesList);
        return groupFullInfo;
    }

    private static ZIMGroupMemberInfo getZIMGroupMemberInfoFromJson(JSONObject groupMemberInfoJson) throws JSONException {
        // nickname feeds memberNickname and userAvatar feeds memberAvatarUrl; role is required and
        // stays an int.
        ZIMGroupMemberInfo groupMemberInfo = new ZIMGroupMemberInfo();
        groupMemberInfo.userID = getJsonString(groupMemberInfoJson, "userID");
        groupMemberInfo.userName = getJsonString(groupMemberInfoJson, "userName");
        groupMemberInfo.memberAvatarUrl = getJsonString(groupMemberInfoJson, "userAvatar");
        groupMemberInfo.memberNickname = getJsonString(groupMemberInfoJson, "nickname");
        groupMemberInfo.memberRole = groupMemberInfoJson.getInt("role");
        return groupMemberInfo;
    }

    private static ArrayList<ZIMGroupMemberInfo> getZIMGroupMemberInfoListFromJson(JSONArray groupMemberInfoArrayJson) throws JSONException {
        // Members in array order; a member without a role aborts the whole list.
        ArrayList<ZIMGroupMemberInfo> groupMemberInfos = new ArrayList<ZIMGroupMemberInfo>();
        for (int i = 0; i < groupMemberInfoArrayJson.length(); i++) {
            JSONObject jsonObject = groupMemberInfoArrayJson.getJSONObject(i);
            ZIMGroupMemberInfo memberInfo = getZIMGroupMemberInfoFromJson(jsonObject);
            groupMemberInfos.add(memberInfo);
        }
        return groupMemberInfos;
    }
    private static long getJsonLong(final JSONObject jsonObject, final String key) {
        // Lenient long read: a missing or non-numeric key is logged and yields 0.
        try {
            return jsonObject.getLong(key);
        } catch (JSONException e) {
            Log.e("ZIM", "getJsonLong error", e);
            return 0L;
        }
    }

    private static ZIMErrorUserInfo getZIMErrorUserInfoFromJson(JSONObject errorMemberInfoJson) throws JSONException {
        // reason is a required int; userID is lenient.
        ZIMErrorUserInfo errorMemberInfo = new ZIMErrorUserInfo();
        errorMemberInfo.userID = getJsonString(errorMemberInfoJson, "userID");
        errorMemberInfo.reason = errorMemberInfoJson.getInt("reason");
        return errorMemberInfo;
    }

    private static ArrayList<ZIMErrorUserInfo> getZIMErrorUserInfoListFromJson(JSONArray errorMemberInfoArrayJson) throws JSONException {
        // Error users in array order, one entry per element.
        ArrayList<ZIMErrorUserInfo> errorMemberInfos = new ArrayList<>();
        for (int i = 0; i < errorMemberInfoArrayJson.length(); i++) {
            JSONObject jsonObject = errorMemberInfoArrayJson.getJSONObject(i);
            ZIMErrorUserInfo errorInfo = getZIMErrorUserInfoFromJson(jsonObject);
            errorMemberInfos.add(errorInfo);
        }
        return errorMemberInfos;
    }

    private static ArrayList<ZIMGroupAttributesUpdateInfo> getZIMGroupAttributesUpdateInfoListFromJson(JSONArray updateInfoArrayJson) throws JSONException {
        // Here groupAttributes is a real nested array, while in group full info it is a JSON
        // string that needs a second parse. action is a required int.
        ArrayList<ZIMGroupAttributesUpdateInfo> groupAttributesUpdateInfos = new ArrayList<>();
        for (int i = 0; i < updateInfoArrayJson.length(); i++) {
            JSONObject jsonObject = updateInfoArrayJson.getJSONObject(i);
            ZIMGroupAttributesUpdateInfo updateInfo = new ZIMGroupAttributesUpdateInfo();
            updateInfo.action = ZIMGroupAttributesUpdateAction.getZIMGroupAttributesUpdateAction(jsonObject.getInt("action"));
            updateInfo.groupAttributes = getZIMAttributesFromJson(jsonObject.getJSONArray("groupAttributes"));
            groupAttributesUpdateInfos.add(updateInfo);
        }
        return groupAttributesUpdateInfos;
    }

    private static ZIMGroupOperatedInfo getZIMGroupOperatedInfoFromJson(JSONObject operatedInfoJsonObject) throws JSONException {
        // operatedUserInfo is required as an object. Its fields are copied both into the nested
        // member info and into the flat fields of the operated info, so readers of either see the
        // same values; role is lenient and defaults to 0.
        ZIMGroupOperatedInfo operatedInfo = new ZIMGroupOperatedInfo();
        operatedInfo.operatedUserInfo = new ZIMGroupMemberInfo();

        JSONObject operatedInfoJson = operatedInfoJsonObject.getJSONObject("operatedUserInfo");
        String userId = getJsonString(operatedInfoJson, "userID");
        String userName = getJsonString(operatedInfoJson, "userName");
        String memberNickname = getJsonString(operatedInfoJson, "nickname");
        int memberRole = getJsonInt(operatedInfoJson, "role");

        operatedInfo.operatedUserInfo.userID = userId;
        operatedInfo.operatedUserInfo.userName = userName;
        operatedInfo.operatedUserInfo.memberNickname = memberNickname;
        operatedInfo.operatedUserInfo.memberRole = memberRole;

        operatedInfo.userID = userId;
        operatedInfo.userName = userName;
        operatedInfo.memberNickname = memberNickname;
        operatedInfo.memberRole = memberRole;

        return operatedInfo;
    }

    private static ArrayList<ZIMGroup> getZIMGroupInfoListFromJson(JSONArray groupArrayJson) throws JSONException {
        // Writes into baseInfo without creating it, relying on ZIMGroup to supply one. The status
        // key here is statusInfo, read leniently, so a missing key maps 0 to the enum.
        ArrayList<ZIMGroup> groupInfos = new ArrayList<>();
        for (int i = 0; i < groupArrayJson.length(); i++) {
            JSONObject jsonObject = groupArrayJson.getJSONObject(i);

            ZIMGroup info = new ZIMGroup();
            info.notificationStatus = ZIMGroupMessageNotificationStatus.getZIMGroupMessageNotificationStatus(getJsonInt(jsonObject, "statusInfo"));
            info.baseInfo.groupName = getJsonString(jsonObject, "groupName");
            info.baseInfo.groupID = getJsonString(jsonObject, "groupID");
            info.baseInfo.groupAvatarUrl = getJsonString(jsonObject, "groupAvatar");
            groupInfos.add(info);
        }
        return groupInfos;
    }

    private static int getJsonInt(final JSONObject jsonObject, final String key) {
        // Lenient int read: a missing key is logged and yields 0. org.json coerces numbers, so a
        // double 3.9 comes back as 3.
        try {
            return jsonObject.getInt(key);
        } catch (JSONException e) {
            Log.e("ZIM", "getJsonInt error", e);
            return 0;
        }
    }

    private static ArrayList<ZIMCallUserInfo> getZIMCallUserInfoListFromJson(JSONArray callUserArrayJson) throws JSONException {
        // state is required and mapped to ZIMCallUserState; userID is lenient.
        ArrayList<ZIMCallUserInfo> userInfos = new ArrayList<>();
        for (int i = 0; i < callUserArrayJson.length(); i++) {
            JSONObject jsonObject = callUserArrayJson.getJSONObject(i);
            ZIMCallUserInfo info = new ZIMCallUserInfo();
            info.userID = getJsonString(jsonObject, "userID");
            info.state = ZIMCallUserState.getZIMCallUserState(jsonObject.getInt("state"));
            userInfos.add(info);
        }
        return userInfos;
    }

    // Sets a field declared in the object's direct superclass via reflection
    private static void setPrivateParam(Object object, String param, Object value) {

        // Fields declared on the object's own class or on a higher ancestor are not found:
        // getDeclaredField throws NoSuchFieldException, which is logged, and the field keeps its
        // value.
        try {
            Class<?> cls = object.getClass().getSuperclass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.set(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setPrivateParam] " + e.getMessage());
        }
    }

    private static void setCurrentPrivateParam(Object object, String param, Object value) {

        // Looks only in the object's runtime class, so fields inherited from a superclass are not
        // reachable through this method.
        try {
            Class<?> cls = object.getClass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.set(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setCurrentPrivateParam] " + e.getMessage());
        }
    }

    private static void setSuperClassPrivateParam(Object object, String param, Object value) {

        // Two levels up. If the object's class has no superclass, the first getSuperclass gives
        // null and the chained call throws NullPointerException, which the catch logs like any
        // other failure.
        try {
            Class<?> cls = object.getClass().getSuperclass().getSuperclass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.set(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setSuperClassPrivateParam] " + e.getMessage());
        }
    }

    private static void setCurrentPrivateParam(Object object, String param, int value) {

        // setInt allows widening, so an int reaches an int, long, float or double field; a boxed
        // Integer field makes it throw IllegalArgumentException, which is only logged.
        try {
            Class<?> cls = object.getClass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.setInt(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setCurrentPrivateParam] " + e.getMessage());
        }
    }

    private static void setPrivateParam(Object object, String param, int value) {

        // With three arguments, an int value picks this overload rather than the Object one, so
        // the target must be a primitive field that an int widens to.
        try {
            Class<?> cls = object.getClass().getSuperclass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.setInt(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setPrivateParam] " + e.getMessage());
        }
    }

    private static void setPrivateParam(Object object, String param, long value) {

        // setLong widens only to float or double beyond long itself, so an int field rejects the
        // call and the failure is logged.
        try {
            Class<?> cls = object.getClass().getSuperclass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.setLong(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setPrivateParam] " + e.getMessage());
        }
    }

    private static ArrayList<String> getZIMRoomErrorUserList(JSONArray errorUserArray) throws JSONException {
        // The error users are plain strings in this array, not objects, unlike the group
        // error-user lists.
        ArrayList<String> errorUserList = new ArrayList<>();
        for (int i = 0; i < errorUserArray.length(); i++) {
            String userID= errorUserArray.getString(i);
            errorUserList.add(userID);
        }
        return errorUserList;
    }

    private static ArrayList<ZIMRoomMemberAttributesOperatedInfo> getZIMRoomMemberAttributesOperatedInfoListFromJson(JSONArray infoJsonArray) throws JSONException {
        // Room member attributes come as a JSON object of key/value pairs, not as the key/value
        // array used by room and group attributes; each key maps to its string value. errorKeys is
        // a required array of strings.
        ArrayList<ZIMRoomMemberAttributesOperatedInfo> updateInfos = new ArrayList<>();
        for (int i = 0; i < infoJsonArray.length(); i++) {
            JSONObject infoJsonObject = infoJsonArray.getJSONObject(i);
            ZIMRoomMemberAttributesOperatedInfo info = new ZIMRoomMemberAttributesOperatedInfo();
            info.attributesInfo = new ZIMRoomMemberAttributesInfo();
            info.attributesInfo.userID = getJsonString(infoJsonObject,"userID");
            ArrayList<String> errorKeys = new ArrayList<>();
            JSONArray errorKeysJsonArray = infoJsonObject.getJSONArray("errorKeys");
            for (int errorkeysSeq = 0; errorkeysSeq < errorKeysJsonArray.length() ; errorkeysSeq++) {
               errorKeys.add(errorKeysJsonArray.getString(errorkeysSeq));
            }
            info.errorKeys = errorKeys;
            JSONObject attributesJsonObject = infoJsonObject.getJSONObject("attributes");
            HashMap<String, String> attributes = new HashMap<>();
            for (Iterator<String> iterator = attributesJsonObject.keys(); iterator.hasNext();) {
                String key = iterator.next();
                attributes.put(key, attributesJsonObject.getString(key));
            }
            info.attributesInfo.attributes = attributes;
            updateInfos.add(info);
        }
        return updateInfos;
    }

    private static ArrayList<ZIMRoomMemberAttributesInfo> getZIMRoomMemberAttributesInfoListFromJson(JSONArray infoJsonArray) throws JSONException {
        // Same attribute-object format as above, without error keys; userID is lenient, while
        // attributes is required.
        ArrayList<ZIMRoomMemberAttributesInfo> infos = new ArrayList<>();
        for (int i = 0; i < infoJsonArray.length(); i++) {
            JSONObject infoJsonObject = infoJsonArray.getJSONObject(i);
            ZIMRoomMemberAttributesInfo info = new ZIMRoomMemberAttributesInfo();
            info.userID = getJsonString(infoJsonObject, "userID");
            JSONObject attributesJsonObject = infoJsonObject.getJSONObject("attributes");
            HashMap<String, String> attributes = new HashMap<>();
            for (Iterator<String> iterator = attributesJsonObject.keys(); iterator.hasNext();) {
                String key = iterator.next();
                attributes.put(key, attributesJsonObject.getString(key));
            }
            info.attributes = attributes;
            infos.add(info);
        }
        return infos;
    }

    private static ArrayList<ZIMRoomMemberAttributesUpdateInfo> getZIMRoomMemberAttributesUpdateInfoListFromJson(JSONArray infoJsonArray) throws JSONException {
        // Builds update entries with the same object-shaped attributes, wrapping each in a new
        // ZIMRoomMemberAttributesInfo.
        ArrayList<ZIMRoomMemberAttributesUpdateInfo> infos = new ArrayList<>();
        for (int i = 0; i < infoJsonArray.length(); i++) {
            JSONObject infoJsonObject = infoJsonArray.getJSONObject(i);
            ZIMRoomMemberAttributesUpdateInfo info = new ZIMRoomMemberAttributesUpdateInfo();
            info.attributesInfo = new ZIMRoomMemberAttributesInfo();
            info.attributesInfo.userID = getJsonString(infoJsonObject,"userID");
            JSONObject attributesJsonObject = infoJsonObject.getJSONObject("attributes");
            HashMap<String, String> attributes = new HashMap<>();
            for (Iterator<String> iterator = attributesJsonObject.keys(); iterator.hasNext();) {
                String key = iterator.next();
                attributes.put(key, attributesJsonObject.getString(key));
            }
            info.attributesInfo.attributes = attributes;
            infos.add(info);
        }
        return infos;
    }

    // Sets a field declared in the given class via reflection
    private static void setPrivateParam(Object object, String param, Object value, Class<?> cls) {

        // The parsers call this overload with an explicit declaring class, so primitive values
        // such as a long messageID arrive boxed as Long, and Field.set unboxes them for primitive
        // fields. A misspelled name or a value of the wrong type is logged with the exception
        // message, and the field keeps its old value.
        try {
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.set(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setPrivateParam] " + e.getMessage());
        }
    }

}
