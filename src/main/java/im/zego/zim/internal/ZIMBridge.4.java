package im.zego.zim.internal;
import android.util.Log;

import im.zego.zim.callback.ZIMCallAcceptanceSentCallback;
import im.zego.zim.callback.ZIMCallCancelSentCallback;
import im.zego.zim.callback.ZIMCallRejectionSentCallback;
import im.zego.zim.callback.ZIMGroupAttributesOperatedCallback;
import im.zego.zim.callback.ZIMGroupAttributesQueriedCallback;
import im.zego.zim.callback.ZIMGroupAvatarUrlUpdatedCallback;
import im.zego.zim.callback.ZIMGroupCreatedCallback;
import im.zego.zim.callback.ZIMGroupDismissedCallback;
import im.zego.zim.callback.ZIMGroupInfoQueriedCallback;
import im.zego.zim.callback.ZIMGroupJoinedCallback;
import im.zego.zim.callback.ZIMGroupLeftCallback;
import im.zego.zim.callback.ZIMGroupMemberKickedCallback;
import im.zego.zim.callback.ZIMGroupMemberNicknameUpdatedCallback;
import im.zego.zim.callback.ZIMGroupMemberRoleUpdatedCallback;
import im.zego.zim.callback.ZIMGroupNameUpdatedCallback;
import im.zego.zim.callback.ZIMGroupNoticeUpdatedCallback;
import im.zego.zim.callback.ZIMGroupOwnerTransferredCallback;
import im.zego.zim.callback.ZIMGroupUsersInvitedCallback;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMErrorUserInfo;
import im.zego.zim.entity.ZIMGroupFullInfo;
import im.zego.zim.entity.ZIMGroupInfo;
import im.zego.zim.entity.ZIMGroupMemberInfo;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.enums.ZIMGroupMessageNotificationStatus;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entry points that return the results of asynchronous ZIM operations to the matching Java
 * callbacks. The handle picks the ZIMImpl instance. The sequence is the key under which that
 * instance stored the callback for the request. Every method posts its work to ZIMImpl.uiHandler,
 * so the callback, the map lookup and the removal all run in order on that handler's thread rather
 * than on the calling thread.
 */
public final class ZIMBridge {

    /**
     * Delivers the result of a call cancel. The sequence entry is removed even when no callback is
     * registered for it.
     */
    public static void onCallCancelSent(final long handle, final String callID, final ArrayList<String> errorInvitees, final int errorCode,
                                        final String description, final int sequence){
        // Posting means none of the callback work runs on the caller's thread, and the caller
        // returns before it runs.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The instance may be gone by the time the runnable executes. In that case the
                // result is dropped and nothing is removed.
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance != null){
                    ZIMCallCancelSentCallback callback = instance.callCancelSentCallback.get(sequence);
                    if(callback != null){
                        ZIMError zimError = new ZIMError();
                        zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                        zimError.setMessage(description);
                        callback.onCallCancelSent(callID, errorInvitees, zimError);
                    }
                    // The entry is removed after the callback is invoked, whether or not a
                    // callback was found for this sequence.
                    instance.callCancelSentCallback.remove(sequence);
                }
            }
        });
    }

    /**
     * Delivers the result of accepting a call. Lookup and removal follow the same pattern as
     * onCallCancelSent.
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
     * Delivers the result of rejecting a call. Lookup and removal follow the same pattern as
     * onCallCancelSent.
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
     * Delivers a group-creation result. It parses three JSON payloads: the group's full info, the
     * members added and the members that failed. Each payload is turned into entity objects before
     * the callback is invoked.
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
                // If no callback is stored for this sequence, the method returns before parsing,
                // so no JSON work is done for unclaimed results.
                ZIMGroupCreatedCallback callback = instance.groupCreatedCallbacks.get(sequence);
                if(callback == null) {
                    return;
                }
                JSONObject groupFullInfoObject = getJsonObject(groupFullInfoJson);
                JSONArray groupMemberArray = getJsonArray(groupMemberArrayJson);
                JSONArray errorMemberArray = getJsonArray(errorMemberArrayJson);
                // These defaults are what the callback receives for any field whose parse throws.
                // They must be created before the try so the finally block can read them.
                ZIMGroupFullInfo groupInfo = new ZIMGroupFullInfo();
                ArrayList<ZIMGroupMemberInfo> memberArrayList = new ArrayList<>();
                ArrayList<ZIMErrorUserInfo> errorMemberArrayList = new ArrayList<>();
                ZIMError zimError = new ZIMError();
                try {
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    zimError.setMessage(description);
                    groupInfo = getZIMGroupFullInfoFromJson(groupFullInfoObject);
                    memberArrayList = getZIMGroupMemberInfoListFromJson(groupMemberArray);
                    errorMemberArrayList = getZIMErrorUserInfoListFromJson(errorMemberArray);
                } catch (Exception ex) {
                    // The return here does not skip the finally block. It only ends the method
                    // once the finally has delivered the callback and released the sequence entry.
                    Log.e("ZIM", "[onGroupCreated] Can not parse the info!", ex);
                    return;
                } finally {
                    // This finally block runs even when the catch has already returned, so the
                    // callback fires whether or not parsing succeeded. On a parse failure it
                    // receives whichever values were assigned before the exception, which may
                    // still be the empty defaults created above, together with the error built
                    // from the native error code.
                    callback.onGroupCreated(groupInfo, memberArrayList, errorMemberArrayList, zimError);
                    instance.groupCreatedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Delivers the result of dismissing a group. There is no JSON to parse, so the callback and
     * removal run directly, without try/finally.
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
                // Removal comes after the callback. If the callback throws, this entry stays in
                // the map.
                instance.groupDismissedCallbacks.remove(sequence);
            }
        });
    }

    /**
     * Delivers the result of joining a group. The full group info arrives as JSON and is parsed
     * under the same finally-delivery rule as onGroupCreated.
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
                    // This runs even after a parse failure, because the catch's return still
                    // passes through finally. In that case groupFullInfo keeps the empty instance
                    // created before the try unless the parse had already replaced it.
                    callback.onGroupJoined(groupFullInfo, zimError);
                    instance.groupJoinedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Delivers the result of leaving a group. It follows the same direct pattern as
     * onGroupDismissed.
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
     * Delivers the result of inviting users. The invited members and the failed members arrive as
     * JSON arrays and are parsed in that order.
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
                    // Always reached, even when the catch returned. If member parsing failed, both
                    // lists stay as the empty lists created before the try. If only error-member
                    // parsing failed, the member list is filled and the error list stays empty.
                    callback.onGroupUsersInvited(groupID, memberArrayList, errorMemberArrayList, zimError);
                    instance.groupUsersInvitedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Delivers the result of removing members. The removed IDs arrive as a list, while failures
     * arrive as a JSON array.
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
                    // Always reached through finally. kickedoutMemberIDList comes straight from
                    // the caller and is never parsed, so only the error-member list can fall back
                    // to its empty default.
                    callback.onGroupMemberKicked(groupID, kickedoutMemberIDList, errorMemberArrayList, zimError);
                    instance.groupMemberKickedoutCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Delivers the result of transferring ownership. userID is passed through unchanged.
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
     * Delivers the result of a group name update, echoing back the name passed in.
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
     * Delivers the result of a group avatar update. It is stored under groupAvatarUpdatedCallbacks
     * but invokes onGroupAvatarUrlUpdated.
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
     * Delivers the result of a group notice update, echoing back the notice passed in.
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
     * Delivers a group info query. Scalar fields arrive as separate arguments, and only the
     * attributes arrive as JSON. The status is an integer converted to the notification-status
     * enum.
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
                    // baseInfo is created here before its fields are set, so those assignments
                    // have an object to write into.
                    groupInfoFull.baseInfo = new ZIMGroupInfo();
                    groupInfoFull.baseInfo.groupID = groupID;
                    groupInfoFull.baseInfo.groupName = groupName;
                    groupInfoFull.baseInfo.groupAvatarUrl = groupAvatar;
                    groupInfoFull.groupNotice = groupNotice;
                    groupInfoFull.notificationStatus = ZIMGroupMessageNotificationStatus.getZIMGroupMessageNotificationStatus(status);
                    // The attributes are parsed last. A failure here still leaves every field
                    // above filled in.
                    JSONArray groupAttributesArray = getJsonArray(groupAttributesArrayJson);
                    groupInfoFull.groupAttributes = getZIMAttributesFromJson(groupAttributesArray);
                } catch (Exception ex) {
                    Log.e("ZIM", "[onGroupInfoQueried] Can not parse the info!", ex);
                    return;
                }
                finally {
                    // Always reached through finally. Fields assigned before a failure stay set,
                    // so a parse error in the attributes still delivers the ID, name, avatar,
                    // notice and status with groupAttributes left at its default.
                    callback.onGroupInfoQueried(groupInfoFull, zimError);
                    instance.groupInfoQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Delivers the result of a group attribute operation. errorKeys passes through as received.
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
     * Delivers a group attribute query. The attributes arrive as a JSON array and are converted
     * into a key-to-value map.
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
                    // Always reached through finally. On a parse failure the callback gets the
                    // empty map created before the try, not null.
                    callback.onGroupAttributesQueried(groupID, groupAttributes, zimError);
                    instance.groupAttributesQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    /**
     * Delivers the result of a member nickname update. It follows the same direct pattern as
     * onGroupDismissed.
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
     * Delivers the result of a member role update. The role is passed to the callback as the raw
     * integer, without conversion to an enum.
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
}
