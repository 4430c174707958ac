package im.zego.zim.internal;

import android.util.Log;
import im.zego.zim.callback.ZIMCallInvitationSentCallback;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMRoomAttributesBatchOperatedCallback;
import im.zego.zim.callback.ZIMRoomAttributesOperatedCallback;
import im.zego.zim.callback.ZIMRoomAttributesQueriedCallback;
import im.zego.zim.callback.ZIMRoomLeftCallback;
import im.zego.zim.callback.ZIMRoomMemberAttributesListQueriedCallback;
import im.zego.zim.callback.ZIMRoomMemberQueriedCallback;
import im.zego.zim.callback.ZIMRoomMembersAttributesOperatedCallback;
import im.zego.zim.callback.ZIMRoomMembersAttributesQueriedCallback;
import im.zego.zim.callback.ZIMRoomOnlineMemberCountQueriedCallback;
import im.zego.zim.entity.ZIMCallInvitationAcceptedInfo;
import im.zego.zim.entity.ZIMCallInvitationCancelledInfo;
import im.zego.zim.entity.ZIMCallInvitationReceivedInfo;
import im.zego.zim.entity.ZIMCallInvitationRejectedInfo;
import im.zego.zim.entity.ZIMCallInvitationSentInfo;
import im.zego.zim.entity.ZIMCallUserInfo;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMRoomAttributesUpdateInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesOperatedInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesUpdateInfo;
import im.zego.zim.entity.ZIMRoomOperatedInfo;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.enums.ZIMRoomAttributesUpdateAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives native callbacks, posts them to the UI handler, parses JSON payloads
 * and forwards results to the registered callbacks or event handler.
 */
public final class ZIMBridge {

    /**
     * Delivers the result of a leave-room request to the callback registered under sequence.
     */
    public static void onRoomLeft(long handle, final String roomID, final int sequence, final int errorCode, final String message) {
        // Native results arrive off the UI thread. Posting them makes every callback and
        // event-handler call below run on the uiHandler's thread, in posting order.
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The handle may no longer map to a live instance by the time the posted task
                // runs. In that case the result is dropped.
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                // The callback is taken out of the map before it runs, so a second native report
                // with the same sequence finds nothing and returns without calling it again.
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
     * Delivers one page of room members. nextFlag is passed through as given, for fetching the
     * next page.
     */
    public static void onMemberQueried(long handle, final String roomID, final int sequence, final String userInfoJson, final String nextFlag, final int errorCode, final String message){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                // A missing entry means no caller is waiting for this sequence, and the result is
                // dropped.
                ZIMRoomMemberQueriedCallback callback = instance.roomMemberQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }

                JSONArray infosArray = getJsonArray(userInfoJson);
                ArrayList<ZIMUserInfo> retUserInfoList = new ArrayList<>();
                ZIMError zimError = new ZIMError();
                try {
                    retUserInfoList = getZIMUserInfoListFromJson(infosArray);
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    zimError.setMessage(message);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMemberQueried] Can not parse the user info!", e);
                } finally {
                    callback.onRoomMemberQueried(roomID, retUserInfoList, nextFlag, zimError);
                    // Removal happens in the finally block, so the entry is dropped even when the
                    // JSON fails to parse. The callback still gets whatever list was built, empty
                    // if parsing threw.
                    instance.roomMemberQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

    public static void onRoomOnlineMemberCountQueried(long handle, final String roomID, final int sequence, final int count, final int errorCode, final String message) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                // Results whose sequence has no registered callback are discarded.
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
     * Notifies the event handler of members who joined roomID, parsed from a JSON array of user
     * info.
     */
    public static void onRoomMemberJoined(long handle, final String userInfoJson, final String roomID) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                // The handler is read once into a local, so this whole task uses the same
                // reference even if the field is replaced meanwhile.
                ZIMEventHandler eventHandler = instance.eventHandler;
                if (eventHandler == null) {
                    return;
                }

                JSONArray infosArray = getJsonArray(userInfoJson);
                // The list starts empty, so a parse failure delivers an empty member list rather
                // than null.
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
                // If parsing fails the handler is still called, with this empty list.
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
     * Delivers the result of a room attribute operation. errorKeys is passed to the callback as
     * given.
     */
    public static void onRoomAttributesOperated(long handle, final String roomID, final int sequence, final ArrayList<String> errorKeys, final int errorCode, final String message) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                // The callback is taken out of the map before it runs, so a repeated native report
                // for this sequence returns here without a second call.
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

    public static void onRoomAttributesBatchOperated(long handle, final String roomID, final int sequence, final int errorCode, final String message) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                // Nothing is invoked when no callback is waiting for this sequence.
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

    public static void onAllAttributesQueried(long handle, final String roomID, final String roomAttributesJson, final int errorCode, final String message, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                // An unknown sequence means the result is dropped without logging.
                ZIMRoomAttributesQueriedCallback callback = instance.roomAllAttributesQueriedCallbacks.get(sequence);
                if (callback == null) {
                    return;
                }

                JSONArray attributesJsonArray = getJsonArray(roomAttributesJson);
                ZIMError error = new ZIMError();
                // The map starts empty, so the callback never receives a null map from this path.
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
     * Notifies the event handler of a room attribute change, with actionValue mapped to an update
     * action.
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
                // The action is set before parsing, so the handler learns the action even when the
                // attribute payload cannot be read and roomAttributes is left unset.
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

                // The raw cast assumes the native side passes an ArrayList. Any other List
                // implementation would throw ClassCastException on the UI thread.
                eventHandler.onRoomAttributesBatchUpdated(instance, (ArrayList)updateInfos, roomID);
            }
        });
    }

    /**
     * Delivers a member attribute operation result, including parsed update infos and the IDs of
     * users that failed.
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
                // Both lists stay null unless parsing succeeds, so the callback can receive null
                // lists together with the native error code.
                ArrayList<ZIMRoomMemberAttributesOperatedInfo> updateInfos = null;
                ArrayList<String> errorUserList = null;
                ZIMError error = new ZIMError();
                if (callback != null) {
                    try {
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

                // Removal happens outside the null check, so the sequence is cleared whether or
                // not a callback was registered for it.
                instance.roomMembersAttributesOperatedCallbacks.remove(sequence);
            }
        });
    }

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
                // This stays null if parsing throws, and the callback is then called with null
                // instead of an empty list.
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

                // The entry for this sequence is cleared even when no callback was found, so a
                // later report with the same number has nothing to reach.
                instance.roomMembersAttributesQueriedCallbacks.remove(sequence);
            }
        });
    }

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
                // This stays null if the JSON cannot be parsed, and the callback then receives
                // null.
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

                // The entry for this sequence is cleared on every pass, including when no callback
                // was registered.
                instance.roomMemberAttributesListQueriedCallbacks.remove(sequence);
            }
        });
    }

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

                // This stays null on a parse failure, yet the event handler is still notified from
                // the finally block.
                ArrayList<ZIMRoomMemberAttributesUpdateInfo> updateInfos = null;
                ZIMError error = new ZIMError();
                try {
                    JSONArray updateInfosArray = getJsonArray(infosJson);
                    updateInfos = getZIMRoomMemberAttributesUpdateInfoListFromJson(updateInfosArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onRoomAttributesUpdated] parse json info error", e);
                } finally {
                    // The operator info is built in the finally block, so the handler gets the
                    // operating user's ID even when the attribute list failed to parse.
                    ZIMRoomOperatedInfo operatedInfo = new ZIMRoomOperatedInfo();
                    operatedInfo.userID = operatedUserID;
                    eventHandler.onRoomMemberAttributesUpdated(instance, updateInfos, operatedInfo, roomID);
                }
            }
        });
    }

    /**
     * Event-only callbacks like this one pass the native info object through unchanged and need no
     * sequence lookup.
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
     * reached, parsed from errorInvitessJson.
     */
    public static void onCallInvitationSent(long handle, final String callID, final int timeout, final String errorInvitessJson, final int errorCode, final String message, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl instance = ZIMImpl.getInstance(handle);
                if (instance == null) {
                    return;
                }

                // This map is keyed by sequence like the others. An unknown sequence ends the task
                // here.
                ZIMCallInvitationSentCallback callback = instance.callInvitationSentCallback.get(sequence);
                if (callback == null) {
                    return;
                }

                JSONArray errorInvitessArray = getJsonArray(errorInvitessJson);
                ZIMError error = new ZIMError();
                ZIMCallInvitationSentInfo sentInfo = new ZIMCallInvitationSentInfo();

                try {
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(message);

                    ArrayList<ZIMCallUserInfo> retErrorUserInfoList = getZIMCallUserInfoListFromJson(errorInvitessArray);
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

}
