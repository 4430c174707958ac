// Stand-in for the native engine and the IM server, for tests and the example only (see README).
package im.zego.zim.stubs;

import android.content.Context;

import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMPushConfig;
import im.zego.zim.internal.ZIMBridge;

import java.util.HashMap;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine and the IM server: Robolectric routes every native method of
 * ZIMBridge here, under the parameter names ZIMBridge declares. Each call is logged (see
 * StubServer.log) and handed to the part of the in-memory server that serves it.
 */
@Implements(ZIMBridge.class)
public class ShadowZIMBridge {

    /** Empties the server: tests call it before each case, since state lives in static fields. */
    public static void reset() {
        StubServer.reset();
        StubRooms.reset();
        StubGroups.reset();
        StubMessages.reset();
        StubCalls.reset();
    }

    // ------------------ Engine and user ------------------

    @Implementation
    public static String getVersion() {
        // Returns StubServer.version instead of asking a loaded native library, which is where the
        // real getVersion gets its value.
        return StubServer.version;
    }

    @Implementation
    public static long create(long appID, String appSign, Context context) {
        return StubServer.create(appID, appSign);
    }

    @Implementation
    public static long getInstance() {
        return StubServer.current;
    }

    @Implementation
    public static void setPushID(String pushID) {
        StubServer.log("setPushID");
        StubServer.pushID = pushID;
    }

    @Implementation
    public static void destroy(long index) {
        StubServer.log("destroy");
        StubServer.destroy(index);
    }

    @Implementation
    public static void setAdvancedConfig(String key, String value) {
        StubServer.log("setAdvancedConfig");
        StubServer.advancedConfig.put(key, value);
    }

    @Implementation
    public static void setLogConfig(String logPath, long logSize) {
        StubServer.logPath = logPath;
        StubServer.logSize = logSize;
        StubServer.log("setLogConfig");
    }

    @Implementation
    public static void setCacheConfig(String cachePath) {
        StubServer.log("setCacheConfig");
        StubServer.cachePath = cachePath;
    }

    @Implementation
    public static int login(long index, String userID, String userName, String token) {
        StubServer.log("login");
        return StubServer.login(index, userID, userName, token);
    }

    @Implementation
    public static void logout(long index) {
        StubServer.log("logout");
        StubServer.logout(index);
    }

    @Implementation
    public static int uploadLog(long index) {
        StubServer.log("uploadLog");
        return StubServer.uploadLog(index);
    }

    @Implementation
    public static int renewToken(long index, String token) {
        StubServer.log("renewToken");
        return StubServer.renewToken(index, token);
    }

    @Implementation
    public static int updateUserName(long index, String userName) {
        StubServer.log("updateUserName");
        return StubServer.updateUser(index, StubServer.USER_NAME, userName);
    }

    @Implementation
    public static int updateUserAvatar(long index, String userAvatarUrl) {
        StubServer.log("updateUserAvatar");
        return StubServer.updateUser(index, StubServer.USER_AVATAR, userAvatarUrl);
    }

    @Implementation
    public static int updateUserExtendedData(long index, String extendedData) {
        StubServer.log("updateUserExtendedData");
        return StubServer.updateUser(index, StubServer.USER_EXTENDED_DATA, extendedData);
    }

    @Implementation
    public static int queryUsersInfo(long index, List<String> userIDs, boolean isQueryFromServer) {
        StubServer.log("queryUsersInfo");
        // isQueryFromServer is ignored, so the flag has no effect here. The real SDK uses it to
        // choose between its local cache and the server.
        return StubServer.queryUsersInfo(index, userIDs);
    }

    // ------------------ Messages, conversations, receipts ------------------

    @Implementation
    public static int sendPeerMessage(long index, byte[] binary, String text, int textLength, int binaryLength,
                                      String toUserID, int priority, boolean isPush, String payload, String content,
                                      String title, String resourcesID, int messageType, boolean hasReceipt) {
        // Only the body, target, conversation type, message type and receipt flag reach the
        // in-memory server. Priority, textLength, binaryLength and the push fields (isPush,
        // payload, content, title, resourcesID) are dropped, so no offline push is imitated. The
        // native engine receives all of these and builds offline notifications from the push
        // fields.
        StubServer.log("sendPeerMessage");
        return StubMessages.send(index, binary, text, toUserID, StubServer.PEER, messageType, hasReceipt);
    }

    @Implementation
    public static int sendRoomMessage(long index, byte[] binary, String text, int textLength, int binaryLength,
                                      String roomID, int priority, boolean isPush, String payload, String content,
                                      String title, String resourcesID, int messageType, boolean hasReceipt) {
        StubServer.log("sendRoomMessage");
        return StubMessages.send(index, binary, text, roomID, StubServer.ROOM, messageType, hasReceipt);
    }

    @Implementation
    public static int sendGroupMessage(long index, byte[] binary, String text, int textLength, int binaryLength,
                                       String groupID, int priority, boolean isPush, String payload, String content,
                                       String title, String resourcesID, int messageType, boolean hasReceipt) {
        StubServer.log("sendGroupMessage");
        return StubMessages.send(index, binary, text, groupID, StubServer.GROUP, messageType, hasReceipt);
    }

    @Implementation
    public static int sendMessage(long index, byte[] binary, String text, int textLength, int binaryLength,
                                  String toConversationID, int conversationType, int priority, boolean isPush,
                                  String payload, String content, String title, String resourcesID, int messageType,
                                  boolean hasReceipt) {
        // As with the other send methods, priority and the push fields are dropped. The
        // conversation type comes from the caller, not from a fixed constant.
        StubServer.log("sendMessage");
        return StubMessages.send(index, binary, text, toConversationID, conversationType, messageType, hasReceipt);
    }

    @Implementation
    public static int sendMediaMessage(long index, String fileLocalPath, String fileDownloadUrl, long duration,
                                       String largeImageDownloadUrl, String thumbnailDownloadUrl,
                                       String videoFirstFrameDownloadUrl, String toConversationID, int conversationType,
                                       int priority, boolean isPush, String title, String content, String payload,
                                       String resourcesID, int messageType, boolean hasReceipt) {
        StubServer.log("sendMediaMessage");
        // Priority and the push fields (isPush, title, content, payload, resourcesID) are dropped
        // here, as for text messages. Only the file path, URLs, duration, routing, message type
        // and receipt flag reach StubMessages.
        return StubMessages.sendMedia(index, fileLocalPath, fileDownloadUrl, duration, largeImageDownloadUrl,
                thumbnailDownloadUrl, videoFirstFrameDownloadUrl, toConversationID, conversationType, messageType,
                hasReceipt);
    }

    @Implementation
    public static int downloadMediaFile(long index, ZIMMediaMessage message, int fileType) {
        StubServer.log("downloadMediaFile");
        return StubMessages.downloadMediaFile(index, message, fileType);
    }

    @Implementation
    public static int queryHistoryMessage(long index, String conversationID, int conversationType, int count,
                                          boolean reverse, long nextMessageID, long nextLocalMessageID,
                                          long nextOrderKey, long nextConversationSeq, int type,
                                          String senderUserID) {
        StubServer.log("queryHistoryMessage");
        // Of the paging anchors, only nextMessageID and nextOrderKey are passed on.
        // nextLocalMessageID, nextConversationSeq and the type and senderUserID arguments are
        // ignored here, although the native engine receives every one of them.
        return StubMessages.queryHistoryMessage(index, conversationID, conversationType, count, reverse,
                nextMessageID, nextOrderKey);
    }

    @Implementation
    public static int revokeMessage(long index, ZIMMessage message, ZIMPushConfig pushConfig, String revokeExtendedData) {
        StubServer.log("revokeMessage");
        // The ZIMPushConfig is ignored, so revoking sends no push notification here, as the real
        // call can.
        return StubMessages.revokeMessage(index, message, revokeExtendedData);
    }

    @Implementation
    public static int deleteMessage(long index, String conversationID, int conversationType, List<ZIMMessage> messageList,
                                    boolean isAlsoDeleteServerMessage) {
        StubServer.log("deleteMessage");
        // isAlsoDeleteServerMessage is ignored, so deletion behaves the same whatever the flag.
        // The real engine uses the flag to keep local and server copies apart.
        return StubMessages.deleteMessages(index, conversationID, conversationType, messageList);
    }

    @Implementation
    public static int deleteMessage2(long index, int conversationType, String conversationID,
                                     boolean isAlsoDeleteServerMessage) {
        StubServer.log("deleteMessage2");
        // The server flag is ignored here as well, and null goes to StubMessages in place of a
        // message list.
        return StubMessages.deleteMessages(index, conversationID, conversationType, null);
    }

    @Implementation
    public static int insertMessageToLocalDB(long index, ZIMMessage message, String conversationID,
                                             int conversationType, String senderUserID) {
        StubServer.log("insertMessageToLocalDB");
        return StubMessages.insertMessageToLocalDB(index, message, conversationID, conversationType, senderUserID);
    }

    @Implementation
    public static int queryConversationList(long index, long nextOrderKey, int count) {
        StubServer.log("queryConversationList");
        return StubMessages.queryConversationList(index, nextOrderKey, count);
    }

    @Implementation
    public static int deleteConversation(long index, String conversationID, int conversationType,
                                         boolean isAlsoDeleteServerConversation) {
        StubServer.log("deleteConversation");
        // isAlsoDeleteServerConversation is ignored, so a local-only delete and a server delete
        // behave alike here.
        return StubMessages.deleteConversation(index, conversationID, conversationType);
    }

    @Implementation
    public static int clearConversationUnreadMessageCount(long index, String conversationID, int conversationType) {
        StubServer.log("clearConversationUnreadMessageCount");
        return StubMessages.clearConversationUnreadMessageCount(index, conversationID, conversationType);
    }

    @Implementation
    public static int setConversationNotificationStatus(long index, int status, String conversationID,
                                                        int conversationType) {
        StubServer.log("setConversationNotificationStatus");
        return StubMessages.setConversationNotificationStatus(index, status, conversationID, conversationType);
    }

    @Implementation
    public static int sendMessageReceiptsRead(long index, List<ZIMMessage> messageList, String conversationID,
                                              int conversationType) {
        StubServer.log("sendMessageReceiptsRead");
        return StubMessages.sendMessageReceiptsRead(index, messageList, conversationID, conversationType);
    }

    @Implementation
    public static int queryMessageReceiptsInfo(long index, List<ZIMMessage> messageList, String conversationID,
                                               int conversationType) {
        StubServer.log("queryMessageReceiptsInfo");
        return StubMessages.queryMessageReceiptsInfo(index, messageList, conversationID, conversationType);
    }

    @Implementation
    public static int sendConversationMessageReceiptRead(long index, String conversationID, int conversationType) {
        StubServer.log("sendConversationMessageReceiptRead");
        return StubMessages.sendConversationMessageReceiptRead(index, conversationID, conversationType);
    }

    @Implementation
    public static int queryGroupMessageReceiptReadMemberList(long index, ZIMMessage message, String groupID, int count,
                                                             int nextFlag) {
        StubServer.log("queryGroupMessageReceiptReadMemberList");
        return StubMessages.queryGroupMessageReceiptMemberList(index, message, groupID, count, nextFlag, true);
    }

    @Implementation
    public static int queryGroupMessageReceiptUnreadMemberList(long index, ZIMMessage message, String groupID,
                                                               int count, int nextFlag) {
        StubServer.log("queryGroupMessageReceiptUnreadMemberList");
        return StubMessages.queryGroupMessageReceiptMemberList(index, message, groupID, count, nextFlag, false);
    }

    // ------------------ Rooms ------------------

    @Implementation
    public static int createRoom(long index, String roomID, HashMap<String, String> attributes, int attributeCount,
                                 String roomName, int destroyDelay) {
        StubServer.log("createRoom");
        return StubRooms.createRoom(index, roomID, attributes, roomName, destroyDelay, false);
    }

    @Implementation
    public static int enterRoom(long index, String roomID, HashMap<String, String> attributes, int attributeCount,
                                String roomName, int destroyDelay) {
        StubServer.log("enterRoom");
        return StubRooms.createRoom(index, roomID, attributes, roomName, destroyDelay, true);
    }

    @Implementation
    public static int joinRoom(long index, String roomID) {
        StubServer.log("joinRoom");
        return StubRooms.joinRoom(index, roomID);
    }

    @Implementation
    public static int leaveRoom(long index, String roomID) {
        StubServer.log("leaveRoom");
        return StubRooms.leaveRoom(index, roomID);
    }

    @Implementation
    public static int queryRoomMember(long index, String nextFlag, int count, String roomID) {
        StubServer.log("queryRoomMember");
        return StubRooms.queryRoomMember(index, roomID, nextFlag, count);
    }

    @Implementation
    public static int queryRoomOnlineMemberCount(long index, String roomID) {
        StubServer.log("queryRoomOnlineMemberCount");
        return StubRooms.queryRoomOnlineMemberCount(index, roomID);
    }

    @Implementation
    public static int setRoomAttributes(long index, HashMap<String, String> attributes, int count,
                                        boolean isDeleteAfterOwnerLeft, boolean isForce, boolean isUpdateOwner,
                                        String roomID) {
        StubServer.log("setRoomAttributes");
        return StubRooms.setRoomAttributes(index, roomID, attributes, isDeleteAfterOwnerLeft, isForce, isUpdateOwner);
    }

    @Implementation
    public static int deleteRoomAttributes(long index, List<String> keys, boolean isForce, String roomID) {
        StubServer.log("deleteRoomAttributes");
        return StubRooms.deleteRoomAttributes(index, roomID, keys, isForce);
    }

    @Implementation
    public static int beginRoomAttributesBatchOperation(long index, String roomID, boolean isForce,
                                                        boolean isDeleteAfterOwnerLeft, boolean isUpdateOwner) {
        StubServer.log("beginRoomAttributesBatchOperation");
        return StubRooms.beginBatch(index, roomID, isForce, isDeleteAfterOwnerLeft, isUpdateOwner);
    }

    @Implementation
    public static int endRoomAttributesBatchOperation(long index, String roomID) {
        StubServer.log("endRoomAttributesBatchOperation");
        return StubRooms.endBatch(index, roomID);
    }

    @Implementation
    public static int queryRoomAllAttributes(long index, String roomID) {
        StubServer.log("queryRoomAllAttributes");
        return StubRooms.queryRoomAllAttributes(index, roomID);
    }

    @Implementation
    public static int setRoomMembersAttributes(long index, HashMap<String, String> attributes, int attributeCount,
                                               String roomID, List<String> userIDs, int userCount,
                                               boolean isDeleteAfterOwnerLeft) {
        StubServer.log("setRoomMembersAttributes");
        return StubRooms.setRoomMembersAttributes(index, roomID, attributes, userIDs, isDeleteAfterOwnerLeft);
    }

    @Implementation
    public static int queryRoomMembersAttributes(long index, List<String> userIDs, int count, String roomID) {
        StubServer.log("queryRoomMembersAttributes");
        return StubRooms.queryRoomMembersAttributes(index, roomID, userIDs);
    }

    @Implementation
    public static int queryRoomMemberAttributesList(long index, String roomID, String nextFlag, int count) {
        StubServer.log("queryRoomMemberAttributesList");
        return StubRooms.queryRoomMemberAttributesList(index, roomID, nextFlag, count);
    }

    // ------------------ Groups ------------------

    @Implementation
    public static int createGroup(long index, String groupID, String groupName, String groupAvatarUrl,
                                  String groupNotice, List<String> userIDs, HashMap<String, String> attributes,
                                  int attributeCount) {
        StubServer.log("createGroup");
        return StubGroups.createGroup(index, groupID, groupName, groupAvatarUrl, groupNotice, userIDs, attributes);
    }

    @Implementation
    public static int dismissGroup(long index, String groupID) {
        StubServer.log("dismissGroup");
        return StubGroups.dismissGroup(index, groupID);
    }

    @Implementation
    public static int joinGroup(long index, String groupID) {
        StubServer.log("joinGroup");
        return StubGroups.joinGroup(index, groupID);
    }

    @Implementation
    public static int leaveGroup(long index, String groupID) {
        StubServer.log("leaveGroup");
        return StubGroups.leaveGroup(index, groupID);
    }

    @Implementation
    public static int inviteUsersIntoGroup(long index, List<String> userIDs, String groupID) {
        StubServer.log("inviteUsersIntoGroup");
        return StubGroups.inviteUsersIntoGroup(index, userIDs, groupID);
    }

    @Implementation
    public static int kickoutGroupMember(long index, List<String> userIDs, String groupID) {
        StubServer.log("kickoutGroupMember");
        return StubGroups.kickGroupMembers(index, userIDs, groupID);
    }

    @Implementation
    public static int transferGroupOwner(long index, String toUserID, String groupID) {
        StubServer.log("transferGroupOwner");
        return StubGroups.transferGroupOwner(index, toUserID, groupID);
    }

    @Implementation
    public static int updateGroupName(long index, String groupName, String groupID) {
        StubServer.log("updateGroupName");
        return StubGroups.updateGroupName(index, groupName, groupID);
    }

    @Implementation
    public static int updateGroupAvatar(long index, String groupAvatarUrl, String groupID) {
        StubServer.log("updateGroupAvatar");
        return StubGroups.updateGroupAvatar(index, groupAvatarUrl, groupID);
    }

    @Implementation
    public static int updateGroupNotice(long index, String groupNotice, String groupID) {
        StubServer.log("updateGroupNotice");
        return StubGroups.updateGroupNotice(index, groupNotice, groupID);
    }

    @Implementation
    public static int queryGroupInfo(long index, String groupID) {
        StubServer.log("queryGroupInfo");
        return StubGroups.queryGroupInfo(index, groupID);
    }

    @Implementation
    public static int queryGroupList(long index) {
        StubServer.log("queryGroupList");
        return StubGroups.queryGroupList(index);
    }

    @Implementation
    public static int queryGroupMemberList(long index, String groupID, int count, int nextFlag) {
        StubServer.log("queryGroupMemberList");
        return StubGroups.queryGroupMemberList(index, groupID, count, nextFlag);
    }

    @Implementation
    public static int queryGroupMemberCount(long index, String groupID) {
        StubServer.log("queryGroupMemberCount");
        return StubGroups.queryGroupMemberCount(index, groupID);
    }

    @Implementation
    public static int setGroupAttributes(long index, HashMap<String, String> attributes, int count, String groupID) {
        StubServer.log("setGroupAttributes");
        return StubGroups.setGroupAttributes(index, attributes, groupID);
    }

    @Implementation
    public static int deleteGroupAttributes(long index, List<String> keys, String groupID) {
        StubServer.log("deleteGroupAttributes");
        return StubGroups.deleteGroupAttributes(index, keys, groupID);
    }

    @Implementation
    public static int queryGroupAttributes(long index, List<String> keys, String groupID) {
        StubServer.log("queryGroupAttributes");
        return StubGroups.queryGroupAttributes(index, keys, groupID);
    }

    @Implementation
    public static int queryGroupAllAttributes(long index, String groupID) {
        StubServer.log("queryGroupAllAttributes");
        return StubGroups.queryGroupAttributes(index, null, groupID);
    }

    @Implementation
    public static int setGroupMemberRole(long index, int role, String forUserID, String groupID) {
        StubServer.log("setGroupMemberRole");
        return StubGroups.setGroupMemberRole(index, role, forUserID, groupID);
    }

    @Implementation
    public static int setGroupMemberNickname(long index, String nickname, String forUserID, String groupID) {
        StubServer.log("setGroupMemberNickname");
        return StubGroups.setGroupMemberNickname(index, nickname, forUserID, groupID);
    }

    @Implementation
    public static int queryGroupMemberInfo(long index, String userID, String groupID) {
        StubServer.log("queryGroupMemberInfo");
        return StubGroups.queryGroupMemberInfo(index, userID, groupID);
    }

    // ------------------ Call invitations ------------------

    @Implementation
    public static int callInvite(long index, List<String> invitees, int timeout, String extendedData, String title,
                                 String content, String payload, String resourcesID, boolean isPush) {
        StubServer.log("callInvite");
        // The push fields (title, content, payload, resourcesID, isPush) are dropped, so no
        // invitee gets an offline push. Offline invitees come back as error invitees from
        // StubCalls instead.
        return StubCalls.callInvite(index, invitees, timeout, extendedData);
    }

    @Implementation
    public static int callCancel(long index, List<String> invitees, String callID, String extendedData) {
        StubServer.log("callCancel");
        return StubCalls.callCancel(index, invitees, callID, extendedData);
    }

    @Implementation
    public static int callAccept(long index, String callID, String extendedData) {
        StubServer.log("callAccept");
        return StubCalls.callAnswer(index, callID, extendedData, true);
    }

    @Implementation
    public static int callReject(long index, String callID, String extendedData) {
        StubServer.log("callReject");
        return StubCalls.callAnswer(index, callID, extendedData, false);
    }
}
