/*
 * Implements the ZIM API on top of the static ZIMBridge methods, passing this instance's native
 * handle on every instance call. Most asynchronous methods flatten their arguments into plain
 * values such as strings, byte arrays, counts and enum ints, with empty-string, zero or -1
 * defaults for missing options. Each then calls the bridge and stores the caller's callback in a
 * per-operation map, keyed by the int sequence number the bridge returned. Instances come only
 * from createZIM, which first checks the native library version and the context. The constructor
 * registers each instance in a static handle map that getInstance and getZIMInstance read and
 * destroy clears. sendMessage, sendMediaMessage and insertMessageToLocalDB also keep the message
 * object under that same sequence number.
 */
package im.zego.zim.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import im.zego.zim.ZIM;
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
import im.zego.zim.entity.ZIMAppConfig;
import im.zego.zim.entity.ZIMAudioMessage;
import im.zego.zim.entity.ZIMBarrageMessage;
import im.zego.zim.entity.ZIMCacheConfig;
import im.zego.zim.entity.ZIMCallAcceptConfig;
import im.zego.zim.entity.ZIMCallCancelConfig;
import im.zego.zim.entity.ZIMCallInviteConfig;
import im.zego.zim.entity.ZIMCallRejectConfig;
import im.zego.zim.entity.ZIMCommandMessage;
import im.zego.zim.entity.ZIMConversationDeleteConfig;
import im.zego.zim.entity.ZIMConversationQueryConfig;
import im.zego.zim.entity.ZIMGroupAdvancedConfig;
import im.zego.zim.entity.ZIMGroupInfo;
import im.zego.zim.entity.ZIMGroupMemberQueryConfig;
import im.zego.zim.entity.ZIMGroupMessageReceiptMemberQueryConfig;
import im.zego.zim.entity.ZIMImageMessage;
import im.zego.zim.entity.ZIMLogConfig;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMMessageDeleteConfig;
import im.zego.zim.entity.ZIMMessageQueryConfig;
import im.zego.zim.entity.ZIMMessageRevokeConfig;
import im.zego.zim.entity.ZIMMessageSendConfig;
import im.zego.zim.entity.ZIMPushConfig;
import im.zego.zim.entity.ZIMRoomAdvancedConfig;
import im.zego.zim.entity.ZIMRoomAttributesBatchOperationConfig;
import im.zego.zim.entity.ZIMRoomAttributesDeleteConfig;
import im.zego.zim.entity.ZIMRoomAttributesSetConfig;
import im.zego.zim.entity.ZIMRoomInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesQueryConfig;
import im.zego.zim.entity.ZIMRoomMemberAttributesSetConfig;
import im.zego.zim.entity.ZIMRoomMemberQueryConfig;
import im.zego.zim.entity.ZIMSystemMessage;
import im.zego.zim.entity.ZIMTextMessage;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.entity.ZIMUsersInfoQueryConfig;
import im.zego.zim.entity.ZIMVideoMessage;
import im.zego.zim.enums.ZIMConversationNotificationStatus;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMMediaFileType;
import im.zego.zim.enums.ZIMMessageType;
import im.zego.zim.internal.util.ZIMLogUtil;
import im.zego.zim.internal.util.ZIMSysUtil;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The constructor is private, so in this class new instances are made only by createZIM after the
 * bridge has produced a non-zero handle.
 */
public final class ZIMImpl extends ZIM {

    // ------------------ Fields ------------------

    private final long handle;
    /**
     * Static registry from native handle to its Java wrapper, shared by all instances. The
     * constructor adds to it and destroy removes from it. It is a ConcurrentHashMap, so
     * getInstance and getZIMInstance can read it from any thread without extra locking.
     */
    private static final ConcurrentHashMap<Long, ZIMImpl> zimHandleMap = new ConcurrentHashMap<>();
    /**
     * The context passed to createZIM, which is also the one given to ZIMBridge.create for this
     * handle.
     */
    public final Context context;
    /**
     * Receiver for events not tied to one request. It is null until setEventHandler is called, and
     * it is public so code outside this class can read it.
     */
    public ZIMEventHandler eventHandler;
    /**
     * Created once when the class initializes and shared by every instance. Because it is bound to
     * the main looper, a Runnable posted to it runs on the main thread.
     */
    public static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Messages handed to sendMessage, sendMediaMessage and insertMessageToLocalDB, keyed by the
     * sequence number of that request, so the original Java object can later be found by that
     * number. It is a plain HashMap, so a put with an existing key replaces the earlier message.
     */
    public final HashMap<Integer, ZIMMessage> messageObjMap = new HashMap<>();

    /**
     * Each map from here on pairs one kind of request with its callbacks, keyed by the int the
     * matching ZIMBridge call returned. Every method that fills one calls the bridge first and
     * stores the callback afterwards, because the key only exists once the bridge returns. A null
     * callback is stored as a null value, and a repeated sequence number overwrites the earlier
     * entry.
     */
    public final HashMap<Integer, ZIMLogUploadedCallback> logUploadedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMLoggedInCallback> loggedInCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMTokenRenewedCallback> tokenRenewedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMUserNameUpdatedCallback> userNameUpdatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMUserAvatarUrlUpdatedCallback> userAvatarUpdatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMUserExtendedDataUpdatedCallback> userExtendedDataUpdatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMUsersInfoQueriedCallback> usersInfoQueriedCallbacks = new HashMap<>();

    public final HashMap<Integer, ZIMMessageQueriedCallback> messageQueriedCallbacks = new HashMap<>();
    /**
     * Shared by sendPeerMessage, sendRoomMessage, sendGroupMessage and sendMessage. Only the
     * sequence number tells which of those requests a stored callback belongs to.
     */
    public final HashMap<Integer, ZIMMessageSentCallback> messageSentCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMMediaMessageSentCallback> mediaMessageSentCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMMediaDownloadedCallback> mediaDownloadedCallbacks = new HashMap<>();

    public final HashMap<Integer, ZIMRoomCreatedCallback> roomCreatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMRoomJoinedCallback> roomJoinedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMRoomEnteredCallback> roomEnteredCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMRoomLeftCallback> roomLeftCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMRoomOnlineMemberCountQueriedCallback> onlineCountQueriedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMRoomMemberQueriedCallback> roomMemberQueriedCallbacks = new HashMap<>();

    public final HashMap<Integer, ZIMMessageDeletedCallback> messageDeletedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMConversationListQueriedCallback> conversationListQueriedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMConversationDeletedCallback> conversationDeletedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMConversationUnreadMessageCountClearedCallback> conversationUnreadMessageCountClearedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMConversationNotificationStatusSetCallback> conversationNotificationStatusSetCallbacks = new HashMap<>();

    /**
     * Filled by both setRoomAttributes and deleteRoomAttributes, which report through the same
     * callback type.
     */
    public final HashMap<Integer, ZIMRoomAttributesOperatedCallback> roomAttributesOperatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMRoomAttributesBatchOperatedCallback> roomAttributesBatchOperatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMRoomAttributesQueriedCallback> roomAllAttributesQueriedCallbacks = new HashMap<>();

    public final HashMap<Integer, ZIMRoomMemberAttributesListQueriedCallback> roomMemberAttributesListQueriedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMRoomMembersAttributesOperatedCallback> roomMembersAttributesOperatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMRoomMembersAttributesQueriedCallback> roomMembersAttributesQueriedCallbacks = new HashMap<>();

    public final HashMap<Integer, ZIMGroupCreatedCallback> groupCreatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupDismissedCallback> groupDismissedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupJoinedCallback> groupJoinedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupLeftCallback> groupLeftCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupUsersInvitedCallback> groupUsersInvitedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupMemberKickedCallback> groupMemberKickedoutCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupOwnerTransferredCallback> groupOwnerTransferredCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupNameUpdatedCallback> groupNameUpdatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupAvatarUrlUpdatedCallback> groupAvatarUpdatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupNoticeUpdatedCallback> groupNoticeUpdatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupInfoQueriedCallback> groupInfoQueriedCallbacks = new HashMap<>();

    /**
     * Filled by both setGroupAttributes and deleteGroupAttributes.
     */
    public final HashMap<Integer, ZIMGroupAttributesOperatedCallback> groupAttributesOperatedCallbacks = new HashMap<>();
    /**
     * Filled by both queryGroupAttributes and queryGroupAllAttributes.
     */
    public final HashMap<Integer, ZIMGroupAttributesQueriedCallback> groupAttributesQueriedCallbacks = new HashMap<>();

    public final HashMap<Integer, ZIMGroupMemberRoleUpdatedCallback> groupMemberRoleUpdatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupMemberNicknameUpdatedCallback> groupMemberNicknameUpdatedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupMemberInfoQueriedCallback> groupMemberInfoQueriedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupListQueriedCallback> groupListQueriedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupMemberListQueriedCallback> groupMemberListQueriedCallbacks = new HashMap<>();
    public final HashMap<Integer, ZIMGroupMemberCountQueriedCallback> groupMemberCountQueriedCallbacks = new HashMap<>();

    /**
     * Although these names are singular, each map holds one callback per pending sequence number,
     * like the maps above.
     */
    public final HashMap<Integer, ZIMCallInvitationSentCallback> callInvitationSentCallback = new HashMap<>();
    public final HashMap<Integer, ZIMCallCancelSentCallback> callCancelSentCallback = new HashMap<>();
    public final HashMap<Integer, ZIMCallAcceptanceSentCallback> callAcceptanceSentCallback = new HashMap<>();
    public final HashMap<Integer, ZIMCallRejectionSentCallback> callRejectionSentCallback = new HashMap<>();
    public final HashMap<Integer, ZIMMessageInsertedCallback> messageInsertedCallback = new HashMap<>();
    public final HashMap<Integer, ZIMMessageRevokedCallback> messageRevokedCallbacks = new HashMap<>();

    public final HashMap<Integer, ZIMMessageReceiptsReadSentCallback> messageReceiptsReadCallback = new HashMap<>();
    public final HashMap<Integer, ZIMConversationMessageReceiptReadSentCallback> conversationReceiptReadCallback = new HashMap<>();
    public final HashMap<Integer, ZIMMessageReceiptsInfoQueriedCallback> messageReceiptsInfoQueriedCallback = new HashMap<>();
    /**
     * Shared by the read and the unread receipt member-list queries, since both use one callback
     * type.
     */
    public final HashMap<Integer, ZIMGroupMessageReceiptMemberListQueriedCallback> groupMessageReceiptMemberListCallback = new HashMap<>();

    /**
     * Called only after a non-zero handle has been obtained. Registering here means
     * getInstance(handle) resolves as soon as construction finishes, before createZIM even
     * returns.
     */
    private ZIMImpl(long handle, Context context) {
        this.handle = handle;
        this.context = context;
        zimHandleMap.put(handle, this);
    }


    // load Native shared library
    static {
        // Runs once when the class initializes, before any method here can run. If
        // ZIM.externalSoPath and ZIM.context are both set, the library is loaded from that path
        // through ZIMSysUtil. If either is null, System.loadLibrary looks up the library named ZIM
        // among the app's packaged native libraries.
        try {
            if (ZIM.externalSoPath != null && ZIM.context != null) {
                ZIMSysUtil.loadSpecialLibrary(ZIM.externalSoPath, ZIM.context);
            } else {
                System.loadLibrary("ZIM");
            }
        } catch (UnsatisfiedLinkError e) {
            // The link error is logged and not rethrown, so class initialization itself does not
            // fail at this point.
            Log.e("ZIM", "Load ZIM native library failed!", e);
        }
    }


    // ------------------ Static Method ------------------

    public static ZIMImpl getZIMInstance() {
        // A zero handle from the bridge means there is no native instance, and null is returned
        // without a lookup. A non-zero handle that was never registered here, or was removed by
        // destroy, also yields null from the map.
        long zimHandle = ZIMBridge.getInstance();
        return zimHandle != 0 ? zimHandleMap.get(zimHandle) : null;
    }

    /**
     * A pure map lookup that returns null for an unknown handle and makes no bridge call.
     */
    public static ZIMImpl getInstance(long handle) {
        return zimHandleMap.get(handle);
    }

    public static String getVersion() {
        return ZIMBridge.getVersion();
    }

    public static ZIM createZIM(ZIMAppConfig appConfig, Context context) {
        // Compares the native library's version string exactly with the one this class expects,
        // before any other state is touched. A null version from the bridge also fails the check,
        // because equals returns false for null.
        if (!"2.5.0.973".equals(getVersion())) {
            throw new RuntimeException("[ZEGO] The version of SDK jar and native shared library (.so) " +
                    "does not match!");
        }

        // A null context is rejected before defaults are applied or anything native is created.
        if (context == null) {
            throw new RuntimeException("[ZEGO] Android application context not set!");
        }

        // A null appConfig is replaced by a default one, so the appID and appSign read below come
        // from its default fields.
        if (appConfig == null) {
            appConfig = new ZIMAppConfig();
        }

        // The log utility receives the context before the native instance is created.
        ZIMLogUtil.setContext(context);

        long handle = ZIMBridge.create(appConfig.appID, appConfig.appSign, context);
        // A zero handle means native creation failed; null is returned and nothing is registered.
        // Otherwise the new wrapper registers itself in zimHandleMap.
        return handle != 0 ? new ZIMImpl(handle, context) : null;
    }


    /**
     * This static setter and the two below take no handle and forward straight to the bridge, so
     * they need no instance.
     */
    public static void setPushID(String pushID) {
        ZIMBridge.setPushID(pushID);
    }

    public static void setAdvancedConfig(String key, String value) {
        ZIMBridge.setAdvancedConfig(key, value);
    }

    public static void setLogConfig(ZIMLogConfig logConfig) {
        // logConfig is dereferenced directly, so a null argument throws NullPointerException
        // before the bridge is reached.
        ZIMBridge.setLogConfig(logConfig.logPath, logConfig.logSize);
    }


    // ------------------ Instance Method ------------------


    @Override
    public void destroy() {
        // The wrapper is unregistered before the native instance is released, so getInstance stops
        // returning it from that point on. The callback maps and messageObjMap are left as they
        // are. The handle field keeps its old value, so any call on this object afterwards still
        // passes that handle to the bridge.
        zimHandleMap.remove(handle);
        ZIMBridge.destroy(handle);
    }

    @Override
    public void uploadLog(ZIMLogUploadedCallback callback) {
        // The upload starts first, and its returned sequence number becomes the key for the
        // callback. The same shape repeats in almost every asynchronous method below.
        int seq = ZIMBridge.uploadLog(handle);
        logUploadedCallbacks.put(seq, callback);
    }


    public static void setCacheConfig(ZIMCacheConfig config) {
        // config is dereferenced without a check, so it must be non-null.
        ZIMBridge.setCacheConfig(config.cachePath);
    }

    // ------------------ Event Handler ------------------

    @Override
    public void setEventHandler(ZIMEventHandler eventHandler) {
        // Replaces any earlier handler, and passing null clears it.
        this.eventHandler = eventHandler;
    }

    // ------------------ User Relative ------------------

    @Override
    public void login(ZIMUserInfo userInfo, ZIMLoggedInCallback callback) {
        // Delegates with an empty token, so both login overloads reach the bridge through the same
        // code.
        this.login(userInfo, "", callback);
    }

    @Override
    public void login(ZIMUserInfo userInfo, String token, ZIMLoggedInCallback callback) {
        // A null userInfo becomes a fresh ZIMUserInfo, and its default userID and userName are
        // passed unchanged.
        if (userInfo == null) {
            userInfo = new ZIMUserInfo();
        }
        int seq = ZIMBridge.login(handle, userInfo.userID, userInfo.userName, token);
        loggedInCallbacks.put(seq, callback);
    }

    @Override
    public void logout() {
        // Registers no callback, because the bridge call returns no sequence number here.
        ZIMBridge.logout(handle);
    }

    @Override
    public void renewToken(String token, ZIMTokenRenewedCallback callback) {
        int seq = ZIMBridge.renewToken(handle, token);
        tokenRenewedCallbacks.put(seq, callback);
    }

    @Override
    public void updateUserName(String userName, ZIMUserNameUpdatedCallback callback) {
        int seq = ZIMBridge.updateUserName(handle, userName);
        userNameUpdatedCallbacks.put(seq, callback);
    }

    @Override
    public void updateUserAvatarUrl(String userAvatarUrl, ZIMUserAvatarUrlUpdatedCallback callback) {
        int seq = ZIMBridge.updateUserAvatar(handle, userAvatarUrl);
        userAvatarUpdatedCallbacks.put(seq, callback);
    }

    @Override
    public void updateUserExtendedData(String extendedData, ZIMUserExtendedDataUpdatedCallback callback) {
        int seq = ZIMBridge.updateUserExtendedData(handle, extendedData);
        userExtendedDataUpdatedCallbacks.put(seq, callback);
    }

    @Override
    public void queryUsersInfo(List<String> userIDList, ZIMUsersInfoQueryConfig config, ZIMUsersInfoQueriedCallback callback) {
        // A null config is replaced by a default one; only its isQueryFromServer flag is sent.
        if (config == null) {
            config = new ZIMUsersInfoQueryConfig();
        }
        int seq = ZIMBridge.queryUsersInfo(handle, userIDList, config.isQueryFromServer);
        usersInfoQueriedCallbacks.put(seq, callback);
    }

    // ------------------ Message Relative ------------------

    @Override
    public void sendPeerMessage(ZIMMessage message, String toUserID, ZIMMessageSendConfig config,
                                ZIMMessageSentCallback callback) {
        // The bridge takes both a binary buffer and a text buffer. Each message type fills one of
        // them while the other keeps its empty default. A text message therefore goes out with a
        // zero-length byte array, and a command message with an empty string.
        byte[] msgBinBuf = new byte[0];
        String msgTextBuf = "";

        // Only TEXT, COMMAND, BARRAGE and SYSTEM are accepted. Any other type reaches the default
        // branch and throws before anything is sent or registered. The asserts run only when
        // assertions are enabled; at run time the casts enforce the class, throwing
        // ClassCastException on a mismatch.
        switch (message.getType()) {
            case TEXT: {
                assert message instanceof ZIMTextMessage;
                ZIMTextMessage textMsg = (ZIMTextMessage) message;
                msgTextBuf = textMsg.message;
                break;
            }

            // Command payloads are raw bytes, so they go into msgBinBuf and not the text buffer.
            case COMMAND: {
                assert message instanceof ZIMCommandMessage;
                ZIMCommandMessage cmdMsg = (ZIMCommandMessage) message;
                msgBinBuf = cmdMsg.message;
                break;
            }

            case BARRAGE: {
                assert message instanceof ZIMBarrageMessage;
                ZIMBarrageMessage barrageMsg = (ZIMBarrageMessage) message;
                msgTextBuf = barrageMsg.message;
                break;
            }

            case SYSTEM: {
                assert message instanceof ZIMSystemMessage;
                ZIMSystemMessage systemMsg = (ZIMSystemMessage) message;
                msgTextBuf = systemMsg.message;
                break;
            }

            default: {
                throw new IllegalStateException("Unexpected value: " + message.getType());
            }
        }


        // A missing config becomes a default one with push off. Below, push is treated as enabled
        // exactly when pushConfig is non-null.
        if (config == null) {
            config = new ZIMMessageSendConfig();
            config.pushConfig = null;
        }

        // Each buffer is sent with its length. The text length is its byte count in the platform
        // default charset (UTF-8 on Android), not its char count: "héllo" gives 6, not 5. A null
        // text, or a null command payload, throws NullPointerException here before a callback is
        // stored. With no pushConfig, each push string is sent empty. Push strings go in the order
        // payload, content, title, resourcesID, which has to follow this bridge method's
        // parameters.
        int seq = ZIMBridge.sendPeerMessage(handle, msgBinBuf, msgTextBuf, msgTextBuf.getBytes().length,
                msgBinBuf.length, toUserID, config.priority.value(), config.pushConfig != null,
                config.pushConfig != null ? config.pushConfig.payload : "",
                config.pushConfig != null ? config.pushConfig.content : "",
                config.pushConfig != null ? config.pushConfig.title : "",
                config.pushConfig != null ? config.pushConfig.resourcesID : "",message.getType().value(),config.hasReceipt);
        // The callback is stored only after the bridge returns, under the number it returned.
        messageSentCallbacks.put(seq, callback);
    }

    @Override
    public void sendRoomMessage(ZIMMessage message, String roomID, ZIMMessageSendConfig config,
                                ZIMMessageSentCallback callback) {
        // Same conversion as sendPeerMessage; only the bridge method and the target ID differ. A
        // change to the accepted types or the buffer layout has to be made in all four text-style
        // send methods.
        byte[] msgBinBuf = new byte[0];
        String msgTextBuf = "";

        switch (message.getType()) {
            case TEXT: {
                assert message instanceof ZIMTextMessage;
                ZIMTextMessage textMsg = (ZIMTextMessage) message;
                msgTextBuf = textMsg.message;
                break;
            }

            case COMMAND: {
                assert message instanceof ZIMCommandMessage;
                ZIMCommandMessage cmdMsg = (ZIMCommandMessage) message;
                msgBinBuf = cmdMsg.message;
                break;
            }

            case BARRAGE: {
                assert message instanceof ZIMBarrageMessage;
                ZIMBarrageMessage barrageMsg = (ZIMBarrageMessage) message;
                msgTextBuf = barrageMsg.message;
                break;
            }

            case SYSTEM: {
                assert message instanceof ZIMSystemMessage;
                ZIMSystemMessage systemMsg = (ZIMSystemMessage) message;
                msgTextBuf = systemMsg.message;
                break;
            }

            default: {
                throw new IllegalStateException("Unexpected value: " + message.getType());
            }
        }

        if (config == null) {
            config = new ZIMMessageSendConfig();
            config.pushConfig = null;
        }

        // The argument layout matches sendPeerMessage, with the room ID in the target position.
        int seq = ZIMBridge.sendRoomMessage(handle, msgBinBuf, msgTextBuf, msgTextBuf.getBytes().length,
                msgBinBuf.length, roomID, config.priority.value(), config.pushConfig != null,
                config.pushConfig != null ? config.pushConfig.payload : "",
                config.pushConfig != null ? config.pushConfig.content : "",
                config.pushConfig != null ? config.pushConfig.title : "",
                config.pushConfig != null ? config.pushConfig.resourcesID : "",message.getType().value(), config.hasReceipt);
        messageSentCallbacks.put(seq, callback);
    }

    @Override
    public void sendGroupMessage(ZIMMessage message, String groupID, ZIMMessageSendConfig config,
                                 ZIMMessageSentCallback callback) {
        // Same conversion as sendPeerMessage, sent to a group through sendGroupMessage on the
        // bridge.
        byte[] msgBinBuf = new byte[0];
        String msgTextBuf = "";

        switch (message.getType()) {
            case TEXT: {
                assert message instanceof ZIMTextMessage;
                ZIMTextMessage textMsg = (ZIMTextMessage) message;
                msgTextBuf = textMsg.message;
                break;
            }

            case COMMAND: {
                assert message instanceof ZIMCommandMessage;
                ZIMCommandMessage cmdMsg = (ZIMCommandMessage) message;
                msgBinBuf = cmdMsg.message;
                break;
            }

            case BARRAGE: {
                assert message instanceof ZIMBarrageMessage;
                ZIMBarrageMessage barrageMsg = (ZIMBarrageMessage) message;
                msgTextBuf = barrageMsg.message;
                break;
            }

            case SYSTEM: {
                assert message instanceof ZIMSystemMessage;
                ZIMSystemMessage systemMsg = (ZIMSystemMessage) message;
                msgTextBuf = systemMsg.message;
                break;
            }

            default: {
                throw new IllegalStateException("Unexpected value: " + message.getType());
            }
        }

        if (config == null) {
            config = new ZIMMessageSendConfig();
            config.pushConfig = null;
        }

        int seq = ZIMBridge.sendGroupMessage(handle, msgBinBuf, msgTextBuf, msgTextBuf.getBytes().length,
                msgBinBuf.length, groupID, config.priority.value(), config.pushConfig != null,
                config.pushConfig != null ? config.pushConfig.payload : "",
                config.pushConfig != null ? config.pushConfig.content : "",
                config.pushConfig != null ? config.pushConfig.title : "",
                config.pushConfig != null ? config.pushConfig.resourcesID : "",message.getType().value(),config.hasReceipt);
        messageSentCallbacks.put(seq, callback);
    }

    @Override
    public void sendMessage(ZIMMessage message, String toConversationID, ZIMConversationType conversationType, ZIMMessageSendConfig config, ZIMMessageSentCallback callback) {
        // Same conversion as the other text senders, with the conversation type added as an int.
        // Unlike them, it also records the message object.
        byte[] msgBinBuf = new byte[0];
        String msgTextBuf = "";

        switch (message.getType()) {
            case TEXT: {
                assert message instanceof ZIMTextMessage;
                ZIMTextMessage textMsg = (ZIMTextMessage) message;
                msgTextBuf = textMsg.message;
                break;
            }

            case COMMAND: {
                assert message instanceof ZIMCommandMessage;
                ZIMCommandMessage cmdMsg = (ZIMCommandMessage) message;
                msgBinBuf = cmdMsg.message;
                break;
            }

            case BARRAGE: {
                assert message instanceof ZIMBarrageMessage;
                ZIMBarrageMessage barrageMsg = (ZIMBarrageMessage) message;
                msgTextBuf = barrageMsg.message;
                break;
            }

            case SYSTEM: {
                assert message instanceof ZIMSystemMessage;
                ZIMSystemMessage systemMsg = (ZIMSystemMessage) message;
                msgTextBuf = systemMsg.message;
                break;
            }

            default: {
                throw new IllegalStateException("Unexpected value: " + message.getType());
            }
        }

        if (config == null) {
            config = new ZIMMessageSendConfig();
            config.pushConfig = null;
        }

        // conversationType.value() is read here, so a null type throws NullPointerException after
        // the switch but before anything is registered.
        int seq = ZIMBridge.sendMessage(handle, msgBinBuf, msgTextBuf, msgTextBuf.getBytes().length,
                msgBinBuf.length, toConversationID, conversationType.value(), config.priority.value(), config.pushConfig != null,
                config.pushConfig != null ? config.pushConfig.payload : "",
                config.pushConfig != null ? config.pushConfig.content : "",
                config.pushConfig != null ? config.pushConfig.title : "",
                config.pushConfig != null ? config.pushConfig.resourcesID : "",
                message.getType().value(), config.hasReceipt);
        messageSentCallbacks.put(seq, callback);
        // The message object is stored under the same number as its callback, so both can be found
        // from one sequence number.
        messageObjMap.put(seq, message);
    }

    @Override
    public void sendMediaMessage(ZIMMediaMessage message, String toConversationID, ZIMConversationType conversationType, ZIMMessageSendConfig config, ZIMMediaMessageSentCallback callback) {

        // Handled before the type checks, so a null config is replaced by a push-off default in
        // the same way as the text senders.
        if (config == null) {
            config = new ZIMMessageSendConfig();
            config.pushConfig = null;
        }


        // holds the audio or the video duration
        long duration = 0;
        // Fields that do not apply to the message type keep their empty-string defaults, and
        // duration stays 0. For example, an image sends its two download URLs with duration 0,
        // while an audio message sends only its duration and empty URLs.
        String videoFirstFrameDownloadUrl = "";
        String largeImageDownloadUrl = "";
        String thumbnailDownloadUrl = "";


        // The type is compared, not switched on, so any media type other than these three sends
        // only the local path and download URL, with every extra field at its default.
        if (message.getType() == ZIMMessageType.IMAGE) {
            ZIMImageMessage imageMessage = (ZIMImageMessage) message;
            largeImageDownloadUrl = imageMessage.getLargeImageDownloadUrl();
            thumbnailDownloadUrl = imageMessage.getThumbnailDownloadUrl();
        } else if (message.getType() == ZIMMessageType.AUDIO) {
            ZIMAudioMessage audioMessage = (ZIMAudioMessage) message;
            duration = audioMessage.getAudioDuration();
        } else if (message.getType() == ZIMMessageType.VIDEO) {
            ZIMVideoMessage videoMessage = (ZIMVideoMessage) message;
            duration = videoMessage.getVideoDuration();
            videoFirstFrameDownloadUrl = videoMessage.getVideoFirstFrameDownloadUrl();
        }
        // Push strings go here in the order title, content, payload, resourcesID, which differs
        // from the text senders. The order has to follow this bridge method's own parameters.
        int seq = ZIMBridge.sendMediaMessage(handle, message.getFileLocalPath(),
                message.getFileDownloadUrl(), duration, largeImageDownloadUrl,
                thumbnailDownloadUrl, videoFirstFrameDownloadUrl, toConversationID,
                conversationType.value(), config.priority.value(), config.pushConfig != null,
                config.pushConfig != null ? config.pushConfig.title : "",
                config.pushConfig != null ? config.pushConfig.content : "",
                config.pushConfig != null ? config.pushConfig.payload : "",
                config.pushConfig != null ? config.pushConfig.resourcesID : "",
                message.getType().value(),config.hasReceipt);
        mediaMessageSentCallbacks.put(seq, callback);
        // As in sendMessage, the message is kept under the sequence number its callback uses.
        messageObjMap.put(seq, message);
    }


    @Override
    public void downloadMediaFile(ZIMMediaMessage message, ZIMMediaFileType fileType, ZIMMediaDownloadedCallback callback) {
        // The whole message object and the file type's int value are passed with no conversion
        // here, so fileType must be non-null.
        int seq = ZIMBridge.downloadMediaFile(handle, message, fileType.value());
        mediaDownloadedCallbacks.put(seq, callback);
    }

    @Override
    public void sendMessageReceiptsRead(List<ZIMMessage> messageList, String conversationID, ZIMConversationType conversationType, ZIMMessageReceiptsReadSentCallback callback) {
        // The message list is passed as is, with the conversation type converted to its int value.
        int seq = ZIMBridge.sendMessageReceiptsRead(handle, messageList, conversationID, conversationType.value());
        messageReceiptsReadCallback.put(seq, callback);
    }

    @Override
    public void queryMessageReceiptsInfo(List<ZIMMessage> messageList, String conversationID, ZIMConversationType conversationType, ZIMMessageReceiptsInfoQueriedCallback callback) {
        // Mirrors sendMessageReceiptsRead but fills its own map, so read-sent and info-queried
        // callbacks never share keys within one map.
        int seq = ZIMBridge.queryMessageReceiptsInfo(handle, messageList, conversationID, conversationType.value());
        messageReceiptsInfoQueriedCallback.put(seq, callback);
    }


    // ------------------ Room Relative ------------------

    @Override
    public void createRoom(final ZIMRoomInfo roomInfo, final ZIMRoomCreatedCallback callback) {
        // This overload sends no attributes (null with a count of 0) and a destroy delay of 0. A
        // null roomInfo turns into an empty roomID and roomName.
        int seq = ZIMBridge.createRoom(handle, roomInfo != null ? roomInfo.roomID : "",
                null, 0,roomInfo != null ? roomInfo.roomName : "",0);
        roomCreatedCallbacks.put(seq, callback);
    }

    @Override
    public void createRoom(ZIMRoomInfo roomInfo, ZIMRoomAdvancedConfig config, ZIMRoomCreatedCallback callback) {
        // The attribute count is derived, not read: a null config or a null map gives 0, otherwise
        // it is the map size, so a map with two keys gives 2. The map and its count are passed
        // together, so they always agree.
        int seq = ZIMBridge.createRoom(handle, roomInfo != null ? roomInfo.roomID : "",
                config == null ? null : config.roomAttributes,
                config == null ? 0 : (config.roomAttributes == null ? 0 : config.roomAttributes.size()),
                roomInfo != null ? roomInfo.roomName : "",
                config == null ? 0 : config.roomDestroyDelayTime);
        roomCreatedCallbacks.put(seq, callback);
    }

    @Override
    public void joinRoom(final String roomID, final ZIMRoomJoinedCallback callback) {
        int seq = ZIMBridge.joinRoom(handle, roomID);
        roomJoinedCallbacks.put(seq, callback);
    }

    @Override
    public void enterRoom(ZIMRoomInfo roomInfo, ZIMRoomAdvancedConfig config, ZIMRoomEnteredCallback callback) {
        // Takes exactly the same argument mapping as the advanced createRoom, but through
        // enterRoom on the bridge and into its own callback map.
        int seq = ZIMBridge.enterRoom(handle,roomInfo != null ? roomInfo.roomID : "",
                config == null ? null : config.roomAttributes,
                config == null ? 0 : (config.roomAttributes == null ? 0 : config.roomAttributes.size()),
                roomInfo != null ? roomInfo.roomName : "",
                config == null ? 0 : config.roomDestroyDelayTime);
        roomEnteredCallbacks.put(seq, callback);
    }


    @Override
    public void leaveRoom(String roomID, ZIMRoomLeftCallback callback) {
        // The callback is keyed by the leave request's own number, separate from the join and
        // enter maps.
        int seq = ZIMBridge.leaveRoom(handle, roomID);
        roomLeftCallbacks.put(seq, callback);
    }


    @Override
    public void queryRoomMemberList(String roomID, ZIMRoomMemberQueryConfig config, ZIMRoomMemberQueriedCallback callback) {
        // config is dereferenced without a check, so a config is required. The bridge receives
        // nextFlag, then count, then roomID.
        int seq = ZIMBridge.queryRoomMember(handle,config.nextFlag,config.count,roomID);
        roomMemberQueriedCallbacks.put(seq, callback);
    }

    @Override
    public void queryRoomOnlineMemberCount(String roomID, ZIMRoomOnlineMemberCountQueriedCallback callback) {
        int seq = ZIMBridge.queryRoomOnlineMemberCount(handle, roomID);
        onlineCountQueriedCallbacks.put(seq, callback);
    }

    @Override
    public void setRoomAttributes(HashMap<String, String> roomAttributes, String roomID, ZIMRoomAttributesSetConfig config,
                                  ZIMRoomAttributesOperatedCallback callback) {
        // A null config becomes one with all three flags false.
        if (config == null) {
            config = new ZIMRoomAttributesSetConfig();
            config.isDeleteAfterOwnerLeft = false;
            config.isForce = false;
            config.isUpdateOwner = false;
        }

        // The count is the map size, or 0 for a null map. The flags go in the order
        // isDeleteAfterOwnerLeft, isForce, isUpdateOwner.
        int seq = ZIMBridge.setRoomAttributes(handle, roomAttributes,
                roomAttributes != null ? roomAttributes.size() : 0,
                config.isDeleteAfterOwnerLeft, config.isForce, config.isUpdateOwner, roomID);
        roomAttributesOperatedCallbacks.put(seq, callback);
    }

    @Override
    public void deleteRoomAttributes(List<String> keys, String roomID, ZIMRoomAttributesDeleteConfig config, ZIMRoomAttributesOperatedCallback callback) {
        // config is dereferenced, so it must be non-null. The keys list is passed without a count.
        int seq = ZIMBridge.deleteRoomAttributes(handle, keys, config.isForce, roomID);
        roomAttributesOperatedCallbacks.put(seq, callback);
    }

    @Override
    public void beginRoomAttributesBatchOperation(String roomID, ZIMRoomAttributesBatchOperationConfig config) {
        // Same defaults as setRoomAttributes: all three flags false.
        if (config == null) {
            config = new ZIMRoomAttributesBatchOperationConfig();
            config.isDeleteAfterOwnerLeft = false;
            config.isForce = false;
            config.isUpdateOwner = false;
        }

        // The flags go in the order isForce, isDeleteAfterOwnerLeft, isUpdateOwner, which differs
        // from setRoomAttributes. No sequence number is returned or stored here; only
        // endRoomAttributesBatchOperation registers a callback.
        ZIMBridge.beginRoomAttributesBatchOperation(handle, roomID, config.isForce,
                config.isDeleteAfterOwnerLeft, config.isUpdateOwner);
    }

    @Override
    public void endRoomAttributesBatchOperation(String roomID, ZIMRoomAttributesBatchOperatedCallback callback) {
        // The outcome of the batch reaches the caller through this callback, keyed by the end
        // call's number.
        int seq = ZIMBridge.endRoomAttributesBatchOperation(handle, roomID);
        roomAttributesBatchOperatedCallbacks.put(seq, callback);
    }

    @Override
    public void queryRoomAllAttributes(String roomID, ZIMRoomAttributesQueriedCallback callback) {
        int seq = ZIMBridge.queryRoomAllAttributes(handle, roomID);
        roomAllAttributesQueriedCallbacks.put(seq, callback);
    }

    @Override
    public void setRoomMembersAttributes(HashMap<String, String> attributes, List<String> userIDs,
                                         String roomID, ZIMRoomMemberAttributesSetConfig config,
                                         ZIMRoomMembersAttributesOperatedCallback callback) {
        // attributes, userIDs and config are all dereferenced, so none may be null. The map and
        // the list are each sent with their size, so two user IDs give a count of 2.
        int seq = ZIMBridge.setRoomMembersAttributes(handle, attributes, attributes.size(), roomID,
                userIDs, userIDs.size(), config.isDeleteAfterOwnerLeft);
        roomMembersAttributesOperatedCallbacks.put(seq, callback);
    }

    @Override
    public void queryRoomMembersAttributes(List<String> userIDs, String roomID, ZIMRoomMembersAttributesQueriedCallback callback) {
        // userIDs must be non-null because its size is sent with it.
        int seq = ZIMBridge.queryRoomMembersAttributes(handle, userIDs, userIDs.size(), roomID);
        roomMembersAttributesQueriedCallbacks.put(seq, callback);
    }

    // ------------------ Room Member Attributes Relative ------------------

    @Override
    public void queryRoomMemberAttributesList(String roomID, ZIMRoomMemberAttributesQueryConfig config, ZIMRoomMemberAttributesListQueriedCallback callback) {
        // config is required. Here the bridge receives roomID, then nextFlag, then count, a
        // different order from queryRoomMemberList.
        int seq = ZIMBridge.queryRoomMemberAttributesList(handle, roomID, config.nextFlag, config.count);
        roomMemberAttributesListQueriedCallbacks.put(seq, callback);
    }

    // ------------------ Group Relative ------------------

    @Override
    public void createGroup(ZIMGroupInfo groupInfo, List<String> userIDList, ZIMGroupCreatedCallback callback) {
        // groupInfo itself must be non-null, but a null ID, name or avatar URL is sent as an empty
        // string. This overload sends an empty notice and no attributes (null with a count of 0).
        int seq = ZIMBridge.createGroup(handle, groupInfo.groupID != null ? groupInfo.groupID : "",
                groupInfo.groupName != null ? groupInfo.groupName : "",
                groupInfo.groupAvatarUrl != null ? groupInfo.groupAvatarUrl : "",
                "", userIDList,null,0);
        groupCreatedCallbacks.put(seq, callback);
    }


    @Override
    public void createGroup(ZIMGroupInfo groupInfo, List<String> userIDList, ZIMGroupAdvancedConfig config, ZIMGroupCreatedCallback callback) {
        // With a config, its notice is passed exactly as set. The attribute count follows the same
        // null rules as createRoom: a null config or a null map gives 0, otherwise the map size.
        int seq = ZIMBridge.createGroup(handle, groupInfo.groupID != null ? groupInfo.groupID : "",
                groupInfo.groupName != null ? groupInfo.groupName : "",
                groupInfo.groupAvatarUrl != null ? groupInfo.groupAvatarUrl : "",
                config != null ? config.groupNotice : "",userIDList,
                config != null ? config.groupAttributes : null,
                config != null ? (config.groupAttributes != null ? config.groupAttributes.size() : 0): 0);
        groupCreatedCallbacks.put(seq, callback);
    }

    @Override
    public void dismissGroup(String groupID, ZIMGroupDismissedCallback callback) {
        int seq = ZIMBridge.dismissGroup(handle, groupID);
        groupDismissedCallbacks.put(seq, callback);
    }

    @Override
    public void joinGroup(String groupID, ZIMGroupJoinedCallback callback) {
        int seq = ZIMBridge.joinGroup(handle, groupID);
        groupJoinedCallbacks.put(seq, callback);
    }

    @Override
    public void leaveGroup(String groupID, ZIMGroupLeftCallback callback) {
        int seq = ZIMBridge.leaveGroup(handle, groupID);
        groupLeftCallbacks.put(seq, callback);
    }

    @Override
    public void inviteUsersIntoGroup(List<String> userIDs, String groupID, ZIMGroupUsersInvitedCallback callback) {
        int seq = ZIMBridge.inviteUsersIntoGroup(handle, userIDs, groupID);
        groupUsersInvitedCallbacks.put(seq, callback);
    }

    @Override
    public void kickGroupMembers(List<String> userIDs, String groupID, ZIMGroupMemberKickedCallback callback) {
        // The bridge method kickoutGroupMember receives the whole user ID list in one request,
        // with a single callback for all.
        int seq = ZIMBridge.kickoutGroupMember(handle, userIDs, groupID);
        groupMemberKickedoutCallbacks.put(seq, callback);
    }

    @Override
    public void transferGroupOwner(String toUserID, String groupID, ZIMGroupOwnerTransferredCallback callback) {
        int seq = ZIMBridge.transferGroupOwner(handle, toUserID, groupID);
        groupOwnerTransferredCallbacks.put(seq, callback);
    }

    @Override
    public void updateGroupName(String groupName, String groupID, ZIMGroupNameUpdatedCallback callback) {
        int seq = ZIMBridge.updateGroupName(handle, groupName, groupID);
        groupNameUpdatedCallbacks.put(seq, callback);
    }

    @Override
    public void updateGroupAvatarUrl(String groupAvatarUrl, String groupID, ZIMGroupAvatarUrlUpdatedCallback callback) {
        int seq = ZIMBridge.updateGroupAvatar(handle, groupAvatarUrl, groupID);
        groupAvatarUpdatedCallbacks.put(seq, callback);
    }

    @Override
    public void updateGroupNotice(String groupNotice, String groupID, ZIMGroupNoticeUpdatedCallback callback) {
        int seq = ZIMBridge.updateGroupNotice(handle, groupNotice, groupID);
        groupNoticeUpdatedCallbacks.put(seq, callback);
    }

    @Override
    public void queryGroupInfo(String groupID, ZIMGroupInfoQueriedCallback callback) {
        int seq = ZIMBridge.queryGroupInfo(handle, groupID);
        groupInfoQueriedCallbacks.put(seq, callback);
    }

    @Override
    public void setGroupAttributes(HashMap<String, String> groupAttributes, String groupID, ZIMGroupAttributesOperatedCallback callback) {
        // The count is the map size, or 0 for a null map.
        int seq = ZIMBridge.setGroupAttributes(handle, groupAttributes,
                groupAttributes != null ? groupAttributes.size() : 0, groupID);
        groupAttributesOperatedCallbacks.put(seq, callback);
    }

    @Override
    public void deleteGroupAttributes(List<String> keys, String groupID, ZIMGroupAttributesOperatedCallback callback) {
        int seq = ZIMBridge.deleteGroupAttributes(handle, keys, groupID);
        // Reports through the same map as setGroupAttributes.
        groupAttributesOperatedCallbacks.put(seq, callback);
    }

    @Override
    public void queryGroupAttributes(List<String> keys, String groupID, ZIMGroupAttributesQueriedCallback callback) {
        int seq = ZIMBridge.queryGroupAttributes(handle, keys, groupID);
        groupAttributesQueriedCallbacks.put(seq, callback);
    }

    @Override
    public void queryGroupAllAttributes(String groupID, ZIMGroupAttributesQueriedCallback callback) {
        int seq = ZIMBridge.queryGroupAllAttributes(handle, groupID);
        // Shares a map with queryGroupAttributes; the two differ only in whether a key list is
        // sent.
        groupAttributesQueriedCallbacks.put(seq, callback);
    }

    @Override
    public void setGroupMemberRole(int memberRole, String forUserID, String groupID, ZIMGroupMemberRoleUpdatedCallback callback) {
        // memberRole is passed as a raw int, with no enum conversion here.
        int seq = ZIMBridge.setGroupMemberRole(handle, memberRole, forUserID, groupID);
        groupMemberRoleUpdatedCallbacks.put(seq, callback);
    }

    @Override
    public void setGroupMemberNickname(String groupNickname, String forUserID, String groupID, ZIMGroupMemberNicknameUpdatedCallback callback) {
        int seq = ZIMBridge.setGroupMemberNickname(handle, groupNickname, forUserID, groupID);
        groupMemberNicknameUpdatedCallbacks.put(seq, callback);
    }

    @Override
    public void queryGroupMemberInfo(String userID, String groupID, ZIMGroupMemberInfoQueriedCallback callback) {
        int seq = ZIMBridge.queryGroupMemberInfo(handle, userID, groupID);
        groupMemberInfoQueriedCallbacks.put(seq, callback);
    }

    @Override
    public void queryGroupList(ZIMGroupListQueriedCallback callback) {
        // Needs nothing but the handle, because it lists the groups of the current instance.
        int seq = ZIMBridge.queryGroupList(handle);
        groupListQueriedCallbacks.put(seq, callback);
    }

    @Override
    public void queryGroupMemberList(String groupID, ZIMGroupMemberQueryConfig config, ZIMGroupMemberListQueriedCallback callback) {
        // A null config sends count 0 and nextFlag 0. The bridge takes count before nextFlag, the
        // reverse of queryRoomMemberList.
        int seq = ZIMBridge.queryGroupMemberList(handle, groupID, config != null ? config.count : 0, config != null ? config.nextFlag : 0);
        groupMemberListQueriedCallbacks.put(seq, callback);
    }

    @Override
    public void queryGroupMemberCount(String groupID, ZIMGroupMemberCountQueriedCallback callback) {
        int seq = ZIMBridge.queryGroupMemberCount(handle, groupID);
        groupMemberCountQueriedCallbacks.put(seq, callback);
    }

    @Override
    public void queryGroupMessageReceiptReadMemberList(ZIMMessage message, String groupID, ZIMGroupMessageReceiptMemberQueryConfig config, ZIMGroupMessageReceiptMemberListQueriedCallback callback) {
        // A null config becomes a default one, whose count and nextFlag are then sent.
        if (config == null) {
            config = new ZIMGroupMessageReceiptMemberQueryConfig();
        }
        int seq = ZIMBridge.queryGroupMessageReceiptReadMemberList(handle, message, groupID, config.count, config.nextFlag);
        groupMessageReceiptMemberListCallback.put(seq, callback);
    }

    @Override
    public void queryGroupMessageReceiptUnreadMemberList(ZIMMessage message, String groupID, ZIMGroupMessageReceiptMemberQueryConfig config, ZIMGroupMessageReceiptMemberListQueriedCallback callback) {
        // Same defaults as the read-member query, using the unread bridge method but the shared
        // callback map.
        if (config == null) {
            config = new ZIMGroupMessageReceiptMemberQueryConfig();
        }
        int seq = ZIMBridge.queryGroupMessageReceiptUnreadMemberList(handle, message, groupID, config.count, config.nextFlag);
        groupMessageReceiptMemberListCallback.put(seq, callback);
    }

    // ------------------ CallInvite Relative ------------------

    @Override
    public void callInvite(List<String> invitees, ZIMCallInviteConfig config, ZIMCallInvitationSentCallback callback) {
        // A null config becomes one with timeout 0 and empty extended data.
        if (config == null) {
            config = new ZIMCallInviteConfig();
            config.timeout = 0;
            config.extendedData = "";
        }
        // Whether offline push is enabled is read before the fill-in below. After that step
        // pushConfig is always non-null, so reading the flag later would always give true.
        boolean enableOfflinePush = config.pushConfig != null;
        if (config.pushConfig == null) {
            // Empty strings stand in for a missing push config, so the bridge gets strings and not
            // a null object. When the caller passed a config, the new push config is stored on
            // that same object.
            config.pushConfig = new ZIMPushConfig();
            config.pushConfig.title = "";
            config.pushConfig.content = "";
            config.pushConfig.payload = "";
            config.pushConfig.resourcesID = "";
        }

        int seq = ZIMBridge.callInvite(handle, invitees, config.timeout, config.extendedData, config.pushConfig.title, config.pushConfig.content,
                config.pushConfig.payload, config.pushConfig.resourcesID, enableOfflinePush);
        callInvitationSentCallback.put(seq, callback);
    }

    @Override
    public void callCancel(List<String> invitees, String callID, ZIMCallCancelConfig config, ZIMCallCancelSentCallback callback) {
        // A null config gets empty extended data. The invitees list and callID are passed
        // unchanged.
        if (config == null) {
            config = new ZIMCallCancelConfig();
            config.extendedData = "";
        }

        int seq = ZIMBridge.callCancel(handle, invitees, callID, config.extendedData);
        callCancelSentCallback.put(seq, callback);
    }

    @Override
    public void callAccept(String callID, ZIMCallAcceptConfig config, ZIMCallAcceptanceSentCallback callback) {
        // Same defaulting as callCancel: only extendedData is sent from the config.
        if (config == null) {
            config = new ZIMCallAcceptConfig();
            config.extendedData = "";
        }

        int seq = ZIMBridge.callAccept(handle, callID, config.extendedData);
        callAcceptanceSentCallback.put(seq, callback);
    }

    @Override
    public void callReject(String callID, ZIMCallRejectConfig config, ZIMCallRejectionSentCallback callback) {
        // Same defaulting as callAccept, reported through the rejection map.
        if (config == null) {
            config = new ZIMCallRejectConfig();
            config.extendedData = "";
        }

        int seq = ZIMBridge.callReject(handle, callID, config.extendedData);
        callRejectionSentCallback.put(seq, callback);
    }

    // ------------------ Insert Relative ------------------

    @Override
    public void insertMessageToLocalDB(ZIMMessage message, String conversationID, ZIMConversationType conversationType, String senderUserID, ZIMMessageInsertedCallback callback) {
        // The message is stored under the same sequence number as its callback, as in sendMessage.
        int seq = ZIMBridge.insertMessageToLocalDB(handle, message, conversationID, conversationType.value(), senderUserID);
        messageInsertedCallback.put(seq, callback);
        messageObjMap.put(seq, message);
    }

    @Override
    public void queryHistoryMessage(String conversationID, ZIMConversationType conversationType,
                                    ZIMMessageQueryConfig config, ZIMMessageQueriedCallback callback) {
        // Each -1 is the value sent when there is no anchor message. Count 0, reverse false and an
        // empty sender are sent when config is null.
        long nextMessageID = -1;
        long nextLocalMessageID = -1;
        long nextOrderKey = -1;
        long nextConversationSeq = -1;
        int count = 0;
        String senderUserID = "";
        boolean reverse = false;

        if (config != null) {
            // With an anchor message, all five values are read from that one object: server ID,
            // local ID, order key, conversation seq and sender.
            if (config.nextMessage != null) {

                nextMessageID = config.nextMessage.getMessageID();
                nextLocalMessageID = config.nextMessage.getLocalMessageID();
                nextOrderKey = config.nextMessage.getOrderKey();
                nextConversationSeq = config.nextMessage.getConversationSeq();
                senderUserID = config.nextMessage.getSenderUserID();
            }

            count = config.count;
            reverse = config.reverse;
        }

        // conversationType.value() is passed twice, third and tenth in the argument list, to fit
        // the bridge's parameters.
        int seq = ZIMBridge.queryHistoryMessage(handle, conversationID, conversationType.value(), count, reverse,
                nextMessageID, nextLocalMessageID, nextOrderKey, nextConversationSeq, conversationType.value(), senderUserID);
        messageQueriedCallbacks.put(seq, callback);
    }


    @Override
    public void revokeMessage(ZIMMessage message, ZIMMessageRevokeConfig config, ZIMMessageRevokedCallback callback) {

        // config is dereferenced, so it must be non-null. Its pushConfig object is passed whole
        // and may itself be null.
        int seq = ZIMBridge.revokeMessage(handle, message, config.pushConfig, config.revokeExtendedData);
        messageRevokedCallbacks.put(seq, callback);
    }

    @Override
    public void deleteMessages(List<ZIMMessage> messageList, String conversationID, ZIMConversationType type, ZIMMessageDeleteConfig config, ZIMMessageDeletedCallback callback) {
        // Sends conversationID before the type; config must be non-null.
        int seq = ZIMBridge.deleteMessage(handle, conversationID, type.value(), messageList, config.isAlsoDeleteServerMessage);
        messageDeletedCallbacks.put(seq, callback);
    }

    @Override
    public void deleteAllMessage(String conversationID, ZIMConversationType type, ZIMMessageDeleteConfig config,
                                 ZIMMessageDeletedCallback callback) {
        // deleteMessage2 takes the type before conversationID, the reverse of deleteMessage, and
        // sends no message list. config must be non-null.
        int seq = ZIMBridge.deleteMessage2(handle, type.value(), conversationID, config.isAlsoDeleteServerMessage);
        messageDeletedCallbacks.put(seq, callback);
    }

    @Override
    public void queryConversationList(ZIMConversationQueryConfig config, ZIMConversationListQueriedCallback callback) {
        // -1 is sent when there is no anchor conversation, otherwise the anchor's orderKey. config
        // itself must be non-null.
        long nextOrderKey = config.nextConversation != null ? config.nextConversation.orderKey : -1;
        int seq = ZIMBridge.queryConversationList(handle, nextOrderKey, config.count);
        conversationListQueriedCallbacks.put(seq, callback);
    }

    @Override
    public void deleteConversation(String conversationID, ZIMConversationType type, ZIMConversationDeleteConfig config, ZIMConversationDeletedCallback callback) {
        // config must be non-null, because its isAlsoDeleteServerConversation flag is read
        // directly.
        int seq = ZIMBridge.deleteConversation(handle, conversationID, type.value(), config.isAlsoDeleteServerConversation);
        conversationDeletedCallbacks.put(seq, callback);
    }

    @Override
    public void clearConversationUnreadMessageCount(String conversationID, ZIMConversationType type, ZIMConversationUnreadMessageCountClearedCallback callback) {
        // Only the ID and the type's int value are sent; there is no config.
        int seq = ZIMBridge.clearConversationUnreadMessageCount(handle, conversationID, type.value());
        conversationUnreadMessageCountClearedCallbacks.put(seq, callback);
    }

    @Override
    public void setConversationNotificationStatus(ZIMConversationNotificationStatus status, String conversationID, ZIMConversationType type, ZIMConversationNotificationStatusSetCallback callback) {
        // The status and the type are both converted to ints, so neither may be null.
        int seq = ZIMBridge.setConversationNotificationStatus(handle, status.value(), conversationID, type.value());
        conversationNotificationStatusSetCallbacks.put(seq, callback);
    }

    @Override
    public void sendConversationMessageReceiptRead(String conversationID, ZIMConversationType conversationType, ZIMConversationMessageReceiptReadSentCallback callback) {
        // Fills its own map, separate from the per-message receipt map used by
        // sendMessageReceiptsRead.
        int seq = ZIMBridge.sendConversationMessageReceiptRead(handle, conversationID, conversationType.value());
        conversationReceiptReadCallback.put(seq, callback);
    }
}
