package im.zego.zim.internal;
import android.util.Log;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMGroupListQueriedCallback;
import im.zego.zim.callback.ZIMGroupMemberCountQueriedCallback;
import im.zego.zim.callback.ZIMGroupMemberInfoQueriedCallback;
import im.zego.zim.callback.ZIMGroupMemberListQueriedCallback;
import im.zego.zim.callback.ZIMMessageInsertedCallback;
import im.zego.zim.callback.ZIMMessageReceiptsReadSentCallback;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMGroup;
import im.zego.zim.entity.ZIMGroupAttributesUpdateInfo;
import im.zego.zim.entity.ZIMGroupFullInfo;
import im.zego.zim.entity.ZIMGroupMemberInfo;
import im.zego.zim.entity.ZIMGroupOperatedInfo;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMMessageReceiptInfo;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.enums.ZIMGroupAttributesUpdateAction;
import im.zego.zim.enums.ZIMGroupEvent;
import im.zego.zim.enums.ZIMGroupMemberEvent;
import im.zego.zim.enums.ZIMGroupMemberState;
import im.zego.zim.enums.ZIMGroupState;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry points that move results into Java: each method posts its work to ZIMImpl.uiHandler, so
 * the callbacks and event handler methods run there rather than on the calling thread, and all
 * reads and removals of the per-instance callback maps happen in that posted work.
 */
public final class ZIMBridge {
    public static void onGroupMemberInfoQueried(final long handle, final String groupMemberInfoJson, final String groupID,
                                                final int errorCode, final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                // The instance may have been destroyed between the native call and this posted
                // run; its result is then dropped.
                if (zim == null) {
                    return;
                }

                ZIMGroupMemberInfoQueriedCallback callback = zim.groupMemberInfoQueriedCallbacks.get(sequence);
                // A missing callback for this sequence means the result was already delivered or
                // never registered, so nothing is parsed.
                if (callback == null) {
                    return;
                }

                // Parsing the object happens outside the try; only its conversion into a member
                // info is guarded here.
                JSONObject groupMemberInfoObject = getJsonObject(groupMemberInfoJson);
                ZIMGroupMemberInfo info = new ZIMGroupMemberInfo();

                ZIMError error = new ZIMError();

                // The error code and message are set inside the try, so an exception while parsing
                // leaves them set but returns a default, empty ZIMGroupMemberInfo instead of
                // partial data.
                try {
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                    error.setMessage(description);
                    info = getZIMGroupMemberInfoFromJson(groupMemberInfoObject);
                } catch (Exception e) {
                    Log.e("ZIM", "[onGroupMemberInfoQueried] Can not parse the info!", e);
                } finally {
                    // The callback runs in finally, so the caller is answered exactly once even
                    // when parsing fails; the entry is removed only after the callback returns, so
                    // a callback that throws leaves its entry in the map.
                    callback.onGroupMemberInfoQueried(groupID, info, error);
                    zim.groupMemberInfoQueriedCallbacks.remove(sequence);
                }
            }
        });
    }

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
                    // On a parse failure the callback gets an empty list along with the reported
                    // error.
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
                    // nextFlag is forwarded unchanged, whatever the parse outcome, so paging
                    // continues from the native value even when the member list comes back empty.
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

                // No JSON is parsed here, so there is no try block; count is passed through as
                // given.
                ZIMError error = new ZIMError();
                error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                error.setMessage(description);

                callback.onGroupMemberCountQueried(groupID, count, error);
                zim.groupMemberCountQueriedCallbacks.remove(sequence);
            }
        });
    }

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

                // Each payload is parsed in turn; if the operated info fails, the group full info
                // keeps its empty default.
                try {
                    JSONObject operatedInfoObject = getJsonObject(operatedInfoJson);
                    operatedInfo = getZIMGroupOperatedInfoFromJson(operatedInfoObject);
                    JSONObject groupFullInfoObject = getJsonObject(groupFullInfoJson);
                    groupFullInfo = getZIMGroupFullInfoFromJson(groupFullInfoObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupStateChangedEvent] Can not parse the user info!", e);
                } finally {
                    // State and event ints are mapped to enums at delivery time, so the handler
                    // fires even when the JSON payloads could not be parsed.
                    eventHandler.onGroupStateChanged(zim, ZIMGroupState.getZIMGroupState(state),
                            ZIMGroupEvent.getZIMGroupEvent(event), operatedInfo, groupFullInfo);
                }
            }
        });
    }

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
                    // Avatar updates are delivered through the handler's avatar-URL method.
                    eventHandler.onGroupAvatarUrlUpdated(zim, groupAvatar, operatedInfo, groupID);
                }
            }
        });
    }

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
                    JSONObject operatedInfoObject = getJsonObject(operatedInfoJsonStr);
                    operatedInfo = getZIMGroupOperatedInfoFromJson(operatedInfoObject);

                    // The set attributes are parsed before the delete attributes; if the set
                    // payload fails, neither update entry is built.
                    HashMap<String, String> groupSetAttributes = getZIMAttributesFromJson(getJsonArray(groupAttributesSetArrayJsonStr));
                    HashMap<String, String> groupDeleteAttributes = getZIMAttributesFromJson(getJsonArray(groupAttributesDeleteArrayJsonStr));
                    ZIMGroupAttributesUpdateInfo setUpdateInfo = new ZIMGroupAttributesUpdateInfo();
                    // Action code 0 is used for the set entry and 1 for the delete entry; the
                    // delete entry always comes after the set entry in the list.
                    setUpdateInfo.action = ZIMGroupAttributesUpdateAction.getZIMGroupAttributesUpdateAction(0);
                    setUpdateInfo.groupAttributes = groupSetAttributes;

                    ZIMGroupAttributesUpdateInfo deleteUpdateInfo = new ZIMGroupAttributesUpdateInfo();
                    deleteUpdateInfo.action = ZIMGroupAttributesUpdateAction.getZIMGroupAttributesUpdateAction(1);
                    deleteUpdateInfo.groupAttributes = groupDeleteAttributes;
                    // The list is rebuilt here so that a failure earlier in the try leaves the
                    // empty list from above.
                    groupAttributesUpdateInfos = new ArrayList<ZIMGroupAttributesUpdateInfo>();
                    // An action entry goes into the list only when its attribute map is non-empty,
                    // so listeners can get a list with one entry, two entries (set before delete),
                    // or none at all.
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
                // A message object stored under the same sequence is filled in place from the
                // JSON, so the caller gets back the instance it passed in; a fresh message is
                // built only when no such object is stored.
                ZIMMessage zimMessage = zim.messageObjMap.get(sequence);
                ZIMError zimError = new ZIMError();

                try {
                    if (zimMessage != null) {
                        convertMessageFromJson(zimMessage, messageObject);
                    } else {
                        zimMessage = getZIMMessageFromJson(messageObject);
                    }
                    // The error is set only after the message parses; on a JSONException the
                    // callback receives a ZIMError that was never given a code or message.
                    zimError.setMessage(description);
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMessageInserted] Can not parse the message!", e);
                } finally {
                    callback.onMessageInserted(zimMessage, zimError);
                    // Both entries for this sequence are dropped after the callback, so a repeated
                    // result with the same sequence finds no callback and returns early.
                    zim.messageInsertedCallback.remove(sequence);
                    zim.messageObjMap.remove(sequence);
                }

            }
        });
    }

    public static void onMessageReceiptsReadSent(final long handle, final String conversationID, final int type,
                                                 final ArrayList<Long> errorMessageIDs, final int errorCode,
                                                 final String description, final int sequence) {
        ZIMImpl.uiHandler.post(new Runnable() {
            public void run() {
                ZIMImpl zim = ZIMImpl.getInstance(handle);
                if (zim == null) {
                    return;
                }

                // errorMessageIDs comes from the native side as is and goes to the callback
                // without being copied.
                ZIMMessageReceiptsReadSentCallback callback = zim.messageReceiptsReadCallback.get(sequence);
                if (callback == null) {
                    return;
                }
                ZIMError zimError = new ZIMError();

                zimError.setMessage(description);
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));

                // The conversation type int is mapped to its enum only at delivery time.
                callback.onMessageReceiptsReadSent(conversationID, ZIMConversationType.getZIMConversationType(type), errorMessageIDs, zimError);
                zim.messageReceiptsReadCallback.remove(sequence);
            }
        });
    }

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
                    // Members are parsed before the operated info, so if the member JSON is bad,
                    // the operated info stays at its default.
                    JSONArray groupMemberInfoArray = getJsonArray(groupMemberInfoArrayJson);
                    groupMemberInfos = getZIMGroupMemberInfoListFromJson(groupMemberInfoArray);
                    JSONObject operatedInfoObject = getJsonObject(operatedInfoJson);
                    operatedInfo = getZIMGroupOperatedInfoFromJson(operatedInfoObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onGroupMemberStateChangedEvent] Can not parse the user info!", e);
                } finally {
                    // The state-change event is delivered even if parsing failed, with an empty
                    // member list.
                    eventHandler.onGroupMemberStateChanged(zim, ZIMGroupMemberState.getZIMGroupMemberState(state),
                            ZIMGroupMemberEvent.getZIMGroupMemberEvent(event), groupMemberInfos, operatedInfo, groupID);
                }
            }
        });
    }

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
                    // A parse failure still notifies the handler, with an empty member list and
                    // the default operated info.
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

                // The array is parsed before the try, so only the conversion into receipt infos is
                // guarded.
                JSONArray messageReceiptInfoArray = getJsonArray(messageReceiptInfoJson);
                ArrayList<ZIMMessageReceiptInfo> zimMessageReceiptInfoList = new ArrayList<ZIMMessageReceiptInfo>();

                try {
                    zimMessageReceiptInfoList = getMessageReceiptArrayFromJson(messageReceiptInfoArray);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMessageReceiptChanged] Can not parse the message!", e);
                } finally {
                    // Listeners receive an empty list when the receipt payload cannot be
                    // converted.
                    eventHandler.onMessageReceiptChanged(zim, zimMessageReceiptInfoList);
                }
            }
        });
    }
}
