package im.zego.zim.internal;

import android.util.Log;
import im.zego.zim.callback.ZIMConversationDeletedCallback;
import im.zego.zim.callback.ZIMConversationListQueriedCallback;
import im.zego.zim.callback.ZIMConversationMessageReceiptReadSentCallback;
import im.zego.zim.callback.ZIMConversationNotificationStatusSetCallback;
import im.zego.zim.callback.ZIMConversationUnreadMessageCountClearedCallback;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMMediaDownloadedCallback;
import im.zego.zim.callback.ZIMMediaMessageSentCallback;
import im.zego.zim.callback.ZIMMessageQueriedCallback;
import im.zego.zim.callback.ZIMMessageRevokedCallback;
import im.zego.zim.callback.ZIMRoomCreatedCallback;
import im.zego.zim.callback.ZIMRoomEnteredCallback;
import im.zego.zim.callback.ZIMRoomJoinedCallback;
import im.zego.zim.entity.ZIMConversation;
import im.zego.zim.entity.ZIMConversationChangeInfo;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMRevokeMessage;
import im.zego.zim.entity.ZIMRoomFullInfo;
import im.zego.zim.entity.ZIMRoomInfo;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMErrorCode;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static entry points for native events. Each method posts its work to ZIMImpl.uiHandler, so every
 * callback and event-handler call runs on that handler's thread, never on the calling thread. Each
 * one first resolves the instance by handle and returns silently when the instance or its listener
 * is gone.
 */
public final class ZIMBridge {

    public static void onMediaMessageSent(long handle, int seq, String messageObjectJson, int errorCode, String message) {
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

                // If the caller registered a message object under this seq, it is updated in place
                // from the JSON. That way the caller's own instance reflects the sent state.
                // Otherwise a fresh message is built from the JSON.
                ZIMMediaMessage mediaMessage = (ZIMMediaMessage) zimImpl.messageObjMap.get(seq);

                ZIMError error = new ZIMError();
                try {
                    if (mediaMessage != null) {
                        convertMessageFromJson(mediaMessage, jsonObject);
                    } else {
                        mediaMessage = getZIMMediaMessageFromJson(jsonObject);
                    }
                    error.setMessage(message);
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMediaMessageSent] Can not parse the message!", e);
                } finally {
                    // Runs in finally, so the caller is always notified, even when parsing fails.
                    // On a JSONException the error code and message were never set, so the
                    // callback gets a default ZIMError, and mediaMessage is either the stored
                    // object, possibly only partly updated, or null.
                    callback.onMessageSent(mediaMessage, error);
                    // Both entries for this seq are dropped after the callback fires, so a second
                    // completion for the same seq finds no callback and returns early. The stored
                    // message object goes with it, so a later event cannot update it.
                    zimImpl.mediaMessageSentCallbacks.remove(seq);
                    zimImpl.messageObjMap.remove(seq);
                }
            }
        });
    }

    public static void onMediaDownloadingProgress(long handle, String messageJob, long currentFileSize, long totalFileSize, int seq) {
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
                JSONObject jsonObject = getJsonObject(messageJob);

                // This reads the same messageObjMap entry that onMediaDownloaded later clears.
                // Each progress event overwrites the stored object's fields with the latest JSON.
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
                    // Progress events leave the callback and message object registered, because
                    // more progress events and the final onMediaDownloaded share this seq. Only
                    // onMediaDownloaded removes them.
                    callback.onMediaDownloadingProgress(mediaMessage, currentFileSize, totalFileSize);
                }
            }
        });
    }

    public static void onMediaDownloaded(long handle, int seq, int errorCode, String message, String messageJob) {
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
                JSONObject jsonObject = getJsonObject(messageJob);

                ZIMMediaMessage mediaMessage = (ZIMMediaMessage) zimImpl.messageObjMap.get(seq);
                ZIMError error = new ZIMError();
                try {
                    if (mediaMessage != null) {
                        convertMessageFromJson(mediaMessage, jsonObject);
                    } else {
                        mediaMessage = getZIMMediaMessageFromJson(jsonObject);
                    }
                    error.setMessage(message);
                    error.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMediaDownloaded] Can not parse the message!", e);
                } finally {
                    // The caller is always notified, even if parsing threw. In that case the
                    // ZIMError keeps its defaults. The callback and message object are then
                    // removed, which ends the progress sequence for this seq.
                    callback.onMediaDownloaded(mediaMessage, error);
                    zimImpl.mediaDownloadedCallbacks.remove(seq);
                    zimImpl.messageObjMap.remove(seq);
                }
            }
        });
    }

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
                JSONArray jsonObject = getJsonArray(messagesJson);
                ArrayList<ZIMMessage> messageList = new ArrayList();
                try {
                    messageList = getZIMMessageListFromJson(jsonObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onReceivePeerMessage] Can not parse the message!", e);
                } finally {
                    // The event handler is called even when parsing fails, and then it gets an
                    // empty list. It may also get a partial list if getZIMMessageListFromJson
                    // threw partway through.
                    eventHandler.onReceivePeerMessage(zimImpl, messageList, fromUserID);
                }
            }
        });
    }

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
                JSONArray jsonObject = getJsonArray(messagesJson);
                ArrayList<ZIMMessage> messageList = new ArrayList();
                try {
                    messageList = getZIMMessageListFromJson(jsonObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onReceiveRoomMessage] Can not parse the message!", e);
                } finally {
                    // Like peer messages, a parse failure still delivers the event, with an empty
                    // list.
                    eventHandler.onReceiveRoomMessage(zimImpl, messageList, fromRoomID);
                }
            }
        });
    }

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
                JSONArray jsonObject = getJsonArray(messagesJson);
                ArrayList<ZIMMessage> messageList = new ArrayList();
                try {
                    messageList = getZIMMessageListFromJson(jsonObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onReceiveGroupMessage] Can not parse the message!", e);
                } finally {
                    // Like peer messages, a parse failure still delivers the event, with an empty
                    // list.
                    eventHandler.onReceiveGroupMessage(zimImpl, messageList, fromGroupID);
                }
            }
        });
    }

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
                JSONArray jsonObject = getJsonArray(messagesJson);
                ArrayList<ZIMMessage> messageList = new ArrayList();
                ZIMError zimError = new ZIMError();
                try {
                    messageList = getZIMMessageListFromJson(jsonObject);

                    // The error fields are set only after the list parses. If parsing throws, the
                    // callback still runs in finally, with an empty list and a default ZIMError.
                    zimError.setMessage(error);
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                } catch (JSONException e) {
                    Log.e("ZIM", "[onMessageQueried] Can not parse the message!", e);
                } finally {
                    // The raw int conversation type is mapped through ZIMConversationType before
                    // delivery. The callback is then removed, so each seq completes at most once.
                    callback.onMessageQueried(conversationID, ZIMConversationType.getZIMConversationType(conversationType), messageList, zimError);
                    zimImpl.messageQueriedCallbacks.remove(seq);
                }
            }
        });
    }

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
                JSONArray jsonObject = getJsonArray(conversationChangeInfoJson);
                ArrayList<ZIMConversationChangeInfo> conversationChangeInfoList = new ArrayList();
                try {
                    conversationChangeInfoList = getZIMConversationChangeInfoArrayFromJson(jsonObject);
                } catch (JSONException e) {
                    Log.e("ZIM", "[onConversationChanged] Can not parse the message!", e);
                } finally {
                    // A parse failure still notifies the handler, with an empty change list.
                    eventHandler.onConversationChanged(zimImpl, conversationChangeInfoList);
                }
            }
        });
    }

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
                // No parsing here. The count is passed through unchanged.
                eventHandler.onConversationTotalUnreadMessageCountUpdated(zimImpl, totalUnreadMessageCount);
            }
        });
    }

    public static void onConversationListQueried(long handle, int seq, String querystring, int errorCode, String error) {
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
                JSONArray jsonObject = getJsonArray(querystring);
                ArrayList<ZIMConversation> zimConversationList = new ArrayList();
                ZIMError zimError = new ZIMError();
                try {
                    // If conversion throws, the callback still gets an empty list and a ZIMError
                    // without the native code and message.
                    zimConversationList = getZIMConversationArrayFromJson(jsonObject);

                    zimError.setMessage(error);
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                } catch (JSONException e) {
                    Log.e("ZIM", "[onConversationListQueried] Can not parse the message!", e);
                } finally {
                    callback.onConversationListQueried(zimConversationList, zimError);
                    zimImpl.conversationListQueriedCallbacks.remove(seq);
                }
            }
        });
    }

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

                // No JSON is involved, so the callback always receives the native error code and
                // message. The entry is removed afterwards so the seq cannot fire twice.
                callback.onConversationDeleted(conversationID, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                zimImpl.conversationDeletedCallbacks.remove(seq);
            }
        });
    }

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
                    // The error is filled before the JSON is parsed. Unlike the other methods, a
                    // parse failure here keeps the native error and only leaves zimMessage null.
                    zimError.setMessage(error);
                    zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));

                    JSONObject jsonObject = getJsonObject(messageObjectJson);
                    zimMessage = getZIMMessageFromJson(jsonObject);
                }catch (JSONException e){
                    e.printStackTrace();
                }
                // This is outside any finally, but the catch swallows the JSONException, so the
                // callback and the removal still run on parse failure.
                callback.onMessageRevoked(zimMessage,zimError);
                zimImpl.messageRevokedCallbacks.remove(seq);
            }
        });
    }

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

                // Both parsing and the handler call sit inside the try. On a JSONException the
                // event is dropped and the handler is never called, unlike the message-receive
                // events, which deliver an empty list.
                try {
                    JSONArray messageArray = getJsonArray(messageArrJson);
                    ArrayList<ZIMRevokeMessage> messageList = getZIMRevokeMessageListFromJson(messageArray);

                    eventHandler.onMessageRevokeReceived(zimImpl,messageList);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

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

                // No JSON is involved. The native error is delivered directly, then the seq entry
                // is cleared.
                callback.onConversationNotificationStatusSet(conversationID, ZIMConversationType.getZIMConversationType(conversationType), zimError);
                zimImpl.conversationNotificationStatusSetCallbacks.remove(seq);
            }
        });
    }

    public static void onConversationMessageReceiptReadSent(long handle, String conversationID, int conversationType, int seq, int errorCode, String error){
        ZIMImpl.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ZIMImpl zimImpl = ZIMImpl.getInstance(handle);

                if (zimImpl == null) {
                    return;
                }

                // The lookup uses conversationReceiptReadCallback, so registration must use the
                // same map. Otherwise this returns early and the caller never hears back.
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

                // Only roomID and roomName come from native here. Every other ZIMRoomFullInfo
                // field keeps its default value.
                ZIMRoomInfo roomInfo = new ZIMRoomInfo();
                roomInfo.roomID =  roomID;
                roomInfo.roomName = roomName;
                ZIMRoomFullInfo roomFullInfo = new ZIMRoomFullInfo();
                roomFullInfo.baseInfo = roomInfo;

                ZIMError zimError = new ZIMError();
                // The code is set before the message here, but order does not matter, since both
                // are plain setters on a fresh ZIMError.
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(error);

                callback.onRoomCreated(roomFullInfo, zimError);
                zimImpl.roomCreatedCallbacks.remove(seq);
            }
        });
    }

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

                // Only the room ID and name are filled in. Other room fields keep their defaults.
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

                // Only the room ID and name are filled in. Other room fields keep their defaults.
                ZIMRoomInfo roomInfo = new ZIMRoomInfo();
                roomInfo.roomID =  roomID;
                roomInfo.roomName = roomName;
                ZIMRoomFullInfo roomFullInfo = new ZIMRoomFullInfo();
                roomFullInfo.baseInfo = roomInfo;

                ZIMError zimError = new ZIMError();
                zimError.setCode(ZIMErrorCode.getZIMErrorCode(errorCode));
                zimError.setMessage(error);

                callback.onRoomEntered(roomFullInfo, zimError);
                // This removal happens after the callback returns. If the callback throws, the
                // entry stays registered.
                zimImpl.roomEnteredCallbacks.remove(seq);
            }
        });

    }

}
