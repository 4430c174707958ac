// Stand-in for the native engine and the IM server, for tests and the example only (see README).
package im.zego.zim.stubs;

import static im.zego.zim.enums.ZIMErrorCode.CONVERSATION_NOT_EXIST;
import static im.zego.zim.enums.ZIMErrorCode.FILE_NOT_EXIST;
import static im.zego.zim.enums.ZIMErrorCode.GROUP_NOT_EXIST;
import static im.zego.zim.enums.ZIMErrorCode.MESSAGE_NOT_REVOCABLE;
import static im.zego.zim.enums.ZIMErrorCode.NOT_IN_GROUP;
import static im.zego.zim.enums.ZIMErrorCode.NOT_IN_ROOM;
import static im.zego.zim.enums.ZIMErrorCode.NOT_LOGGED_IN;
import static im.zego.zim.enums.ZIMErrorCode.PARAM_INVALID;
import static im.zego.zim.enums.ZIMErrorCode.SUCCESS;
import static im.zego.zim.stubs.StubServer.code;
import static im.zego.zim.stubs.StubServer.isEmpty;
import static im.zego.zim.stubs.StubServer.put;
import static im.zego.zim.stubs.StubServer.text;

import android.util.Base64;

import im.zego.zim.entity.ZIMAudioMessage;
import im.zego.zim.entity.ZIMBarrageMessage;
import im.zego.zim.entity.ZIMCommandMessage;
import im.zego.zim.entity.ZIMImageMessage;
import im.zego.zim.entity.ZIMMediaMessage;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMRevokeMessage;
import im.zego.zim.entity.ZIMSystemMessage;
import im.zego.zim.entity.ZIMTextMessage;
import im.zego.zim.entity.ZIMVideoMessage;
import im.zego.zim.enums.ZIMConversationEvent;
import im.zego.zim.enums.ZIMConversationNotificationStatus;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.enums.ZIMMediaFileType;
import im.zego.zim.enums.ZIMMessageDirection;
import im.zego.zim.enums.ZIMMessageReceiptStatus;
import im.zego.zim.enums.ZIMMessageRevokeStatus;
import im.zego.zim.enums.ZIMMessageSentStatus;
import im.zego.zim.enums.ZIMMessageType;
import im.zego.zim.enums.ZIMRevokeType;
import im.zego.zim.internal.ZIMBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native engine and the IM server: messages, conversations and receipts.
 * The server keeps one Record per stored message; each party sees it through its own Copy, kept
 * in that user's Conversation (peer and group) or, for rooms, built from the room's history.
 */
final class StubMessages {

    private static final int TEXT = ZIMMessageType.TEXT.value();
    private static final int COMMAND = ZIMMessageType.COMMAND.value();
    private static final int BARRAGE = ZIMMessageType.BARRAGE.value();
    private static final int SYSTEM = ZIMMessageType.SYSTEM.value();
    private static final int REVOKE = ZIMMessageType.REVOKE.value();
    private static final int IMAGE = ZIMMessageType.IMAGE.value();
    private static final int FILE = ZIMMessageType.FILE.value();
    private static final int AUDIO = ZIMMessageType.AUDIO.value();
    private static final int VIDEO = ZIMMessageType.VIDEO.value();
    private static final int SEND = ZIMMessageDirection.SEND.value();
    private static final int RECEIVE = ZIMMessageDirection.RECEIVE.value();
    private static final int SENDING = ZIMMessageSentStatus.SENDING.value();
    private static final int SENT = ZIMMessageSentStatus.SUCCESS.value();
    private static final int FAILED = ZIMMessageSentStatus.FAILED.value();
    private static final int NONE = ZIMMessageReceiptStatus.NONE.value();
    private static final int PROCESSING = ZIMMessageReceiptStatus.PROCESSING.value();
    private static final int DONE = ZIMMessageReceiptStatus.DONE.value();
    private static final int NOTIFY = ZIMConversationNotificationStatus.NOTIFY.value();
    private static final int DO_NOT_DISTURB = ZIMConversationNotificationStatus.DO_NOT_DISTURB.value();
    private static final int ADDED = ZIMConversationEvent.ADDED.value();
    private static final int UPDATED = ZIMConversationEvent.UPDATED.value();
    private static final int DISABLED = ZIMConversationEvent.DISABLED.value();

    /** Uploads and downloads report progress per chunk of this many bytes. */
    static final int CHUNK = 1024;

    private static final String[] MEDIA_TEXT_KEYS = {"fileLocalPath", "fileUid", "fileUrl", "fileName",
            "thumbnailImageUrl", "thumbnailImageLocalPath", "largeImageUrl", "largeImageLocalPath",
            "videoFirstFrameDownloadUrl", "videoFirstFrameLocalPath"};
    private static final String[] MEDIA_NUMBER_KEYS = {"fileSize", "mediaDuration", "originalImageWidth",
            "originalImageHeight", "largeImageWidth", "largeImageHeight", "thumbnailWidth", "thumbnailHeight",
            "videoFirstFrameWidth", "videoFirstFrameHeight"};

    /** A message as the server keeps it. */
    static final class Record {
        long messageID;
        int type;
        final String senderUserID;
        final int conversationType;
        /** Peer: the receiver's userID; group and room: their ID. */
        final String target;
        long timestamp;
        long orderKey;
        long conversationSeq;
        String text = "";
        byte[] binary = new byte[0];
        /** The media keys the server knows (no local paths). */
        final JSONObject media = new JSONObject();
        boolean inserted;
        int receiptStatus = NONE;
        /** Who must read it for its receipt to be done, and who has. */
        final List<String> receivers = new ArrayList<>();
        final Set<String> readBy = new LinkedHashSet<>();
        /** The stored copies (peer and group). */
        final List<Copy> copies = new ArrayList<>();
        int originalType;
        long revokeTimestamp;
        String operatedUserID = "";
        String revokeExtendedData = "";

        Record(int type, String senderUserID, int conversationType, String target) {
            this.type = type;
            this.senderUserID = senderUserID;
            this.conversationType = conversationType;
            this.target = target;
        }
    }

    /** One user's copy of a message. */
    static final class Copy {
        final Record record;
        final String userID;
        final String conversationID;
        final int direction;
        long localMessageID = StubServer.newID();
        long conversationSeq;
        int sentStatus = SENT;
        /** Local paths of the media on this user's device. */
        final JSONObject local = new JSONObject();

        Copy(Record record, String userID, String conversationID, int direction) {
            this.record = record;
            this.userID = userID;
            this.conversationID = conversationID;
            this.direction = direction;
            this.conversationSeq = record.conversationSeq;
        }
    }

    /** One user's conversation: that user's copies, oldest first. */
    static final class Conversation {
        final String conversationID;
        final int type;
        final List<Copy> messages = new ArrayList<>();
        int unread;
        long orderKey;
        long lastSeq;

        Conversation(String conversationID, int type) {
            this.conversationID = conversationID;
            this.type = type;
        }
    }

    /** userID → (type:conversationID → conversation). */
    static final Map<String, Map<String, Conversation>> conversations = new HashMap<>();
    /** userID → (type:conversationID → notification status), kept apart so a group's holds without messages. */
    static final Map<String, Map<String, Integer>> statuses = new HashMap<>();
    /** Stored messages by messageID. */
    static final Map<Long, Record> records = new HashMap<>();
    /** Each room's messages; a room made again under the same ID starts empty. */
    static final Map<StubRooms.Room, List<Record>> roomHistory = new IdentityHashMap<>();
    private static long nextOrderKey = 1;

    static void reset() {
        conversations.clear();
        statuses.clear();
        records.clear();
        roomHistory.clear();
    }

    private static String key(String conversationID, int conversationType) {
        return conversationType + ":" + conversationID;
    }

    private static Map<String, Conversation> conversationsOf(String userID) {
        Map<String, Conversation> map = conversations.get(userID);
        if (map == null) {
            map = new LinkedHashMap<>();
            conversations.put(userID, map);
        }
        return map;
    }

    private static Conversation conversation(String userID, String conversationID, int conversationType) {
        Map<String, Conversation> map = conversations.get(userID);
        return map == null ? null : map.get(key(conversationID, conversationType));
    }

    /**
     * The notification status that userID set on a conversation (NOTIFY unless changed); for a
     * group it is also what group info and the group list report.
     */
    static int notificationStatus(String userID, String conversationID, int conversationType) {
        Map<String, Integer> map = statuses.get(userID);
        Integer status = map == null ? null : map.get(key(conversationID, conversationType));
        return status == null ? NOTIFY : status;
    }

    /** The sum of unread messages over the user's conversations, do-not-disturb ones left out. */
    static int totalUnread(String userID) {
        int total = 0;
        Map<String, Conversation> map = conversations.get(userID);
        if (map != null) {
            for (Conversation conversation : map.values()) {
                if (notificationStatus(userID, conversation.conversationID, conversation.type) != DO_NOT_DISTURB) {
                    total += conversation.unread;
                }
            }
        }
        return total;
    }

    // ------------------ JSON ------------------

    private static boolean isTextKind(int type) {
        return type == TEXT || type == BARRAGE || type == SYSTEM;
    }

    private static boolean isMedia(int type) {
        return type == IMAGE || type == FILE || type == AUDIO || type == VIDEO;
    }

    private static void copyKeys(JSONObject from, JSONObject to) {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(to, key, from.opt(key));
        }
    }

    static JSONObject messageJson(Copy copy) {
        Record record = copy.record;
        JSONObject json = new JSONObject();
        put(json, "type", record.type);
        put(json, "messageID", record.messageID);
        put(json, "localMessageID", copy.localMessageID);
        put(json, "timestamp", record.timestamp);
        put(json, "senderUserID", record.senderUserID);
        put(json, "conversationID", copy.conversationID);
        put(json, "conversationType", record.conversationType);
        put(json, "orderKey", record.orderKey);
        put(json, "conversationSeq", copy.conversationSeq);
        put(json, "direction", copy.direction);
        put(json, "sentStatus", copy.sentStatus);
        put(json, "receiptStatus", record.receiptStatus);
        put(json, "isUserInserted", record.inserted ? 1 : 0);
        put(json, "message", isTextKind(record.type) ? record.text : "");
        put(json, "commandMessage",
                record.type == COMMAND ? Base64.encodeToString(record.binary, Base64.DEFAULT) : "");
        for (String key : MEDIA_TEXT_KEYS) {
            put(json, key, "");
        }
        for (String key : MEDIA_NUMBER_KEYS) {
            put(json, key, 0);
        }
        copyKeys(record.media, json);
        copyKeys(copy.local, json);
        if (record.type == REVOKE) {
            put(json, "revokeType", ZIMRevokeType.TWO_WAY.value());
            put(json, "revokeStatus", ZIMMessageRevokeStatus.SELF_REVOKE.value());
            put(json, "revokeTimestamp", record.revokeTimestamp);
            put(json, "operatedUserID", record.operatedUserID);
            put(json, "originalMessageType", record.originalType);
            put(json, "originalTextMessageContent", isTextKind(record.originalType) ? record.text : "");
            put(json, "revokeExtendedData", record.revokeExtendedData);
        }
        return json;
    }

    private static String list(Copy copy) {
        return new JSONArray().put(messageJson(copy)).toString();
    }

    /** The lastMessage of a conversation with no message left: type -1, every common key present. */
    private static JSONObject noMessageJson(Conversation conversation) {
        Copy none = new Copy(new Record(-1, "", conversation.type, conversation.conversationID), "",
                conversation.conversationID, SEND);
        none.localMessageID = 0;
        none.sentStatus = SENDING;
        return messageJson(none);
    }

    static JSONObject conversationJson(String userID, Conversation conversation) {
        String name = "";
        String avatar = "";
        if (conversation.type == StubServer.PEER) {
            StubServer.User user = StubServer.users.get(conversation.conversationID);
            if (user != null) {
                name = user.userName;
                avatar = user.userAvatar;
            }
        } else if (conversation.type == StubServer.GROUP) {
            StubGroups.Group group = StubGroups.groups.get(conversation.conversationID);
            if (group != null) {
                name = text(group.groupName);
                avatar = text(group.groupAvatarUrl);
            }
        }
        List<Copy> messages = conversation.messages;
        JSONObject json = new JSONObject();
        put(json, "conversationID", conversation.conversationID);
        put(json, "conversationName", name);
        put(json, "conversationAvatar", avatar);
        put(json, "type", conversation.type);
        put(json, "unreadMessageCount", conversation.unread);
        put(json, "orderKey", conversation.orderKey);
        put(json, "lastMessage", messages.isEmpty() ? noMessageJson(conversation)
                : messageJson(messages.get(messages.size() - 1)));
        put(json, "notificationStatus",
                notificationStatus(userID, conversation.conversationID, conversation.type));
        return json;
    }

    /** {conversationID as userID sees it, type, messageID, status, readCount, unReadCount}. */
    private static JSONObject receiptJson(Record record, String conversationID) {
        JSONObject json = new JSONObject();
        put(json, "conversationID", conversationID);
        put(json, "type", record.conversationType);
        put(json, "messageID", record.messageID);
        put(json, "status", record.receiptStatus);
        put(json, "readCount", record.readBy.size());
        put(json, "unReadCount", record.receivers.size() - record.readBy.size());
        return json;
    }

    /** Where the sender sees a message: a peer message under the receiver's ID, else under the target. */
    private static String senderConversationID(Record record) {
        return record.target;
    }

    // ------------------ Events ------------------

    private static void conversationChanged(String userID, Conversation conversation, int event) {
        JSONObject change = new JSONObject();
        put(change, "event", event);
        put(change, "conversation", conversationJson(userID, conversation));
        String json = new JSONArray().put(change).toString();
        for (StubServer.Handle handle : StubServer.online(userID)) {
            ZIMBridge.onConversationChanged(handle.id, json);
        }
    }

    /** Tells the user's handles the new total when it differs from before. */
    private static void totalChanged(String userID, int before) {
        int total = totalUnread(userID);
        if (total != before) {
            for (StubServer.Handle handle : StubServer.online(userID)) {
                ZIMBridge.onConversationTotalUnreadMessageCountUpdated(handle.id, total);
            }
        }
    }

    /** Puts a copy in its user's conversation; true when the conversation is new. */
    private static boolean store(Copy copy, boolean unread) {
        Map<String, Conversation> map = conversationsOf(copy.userID);
        String key = key(copy.conversationID, copy.record.conversationType);
        Conversation conversation = map.get(key);
        boolean added = conversation == null;
        if (added) {
            conversation = new Conversation(copy.conversationID, copy.record.conversationType);
            map.put(key, conversation);
        }
        copy.conversationSeq = ++conversation.lastSeq;
        conversation.messages.add(copy);
        conversation.orderKey = copy.record.orderKey;
        if (unread) {
            conversation.unread++;
        }
        copy.record.copies.add(copy);
        return added;
    }

    private static Copy find(Conversation conversation, long messageID) {
        if (conversation != null) {
            for (Copy copy : conversation.messages) {
                if (copy.record.messageID == messageID) {
                    return copy;
                }
            }
        }
        return null;
    }

    // ------------------ Sending ------------------

    /** Whether the sender may post to this target; null when it may. */
    private static ZIMErrorCode checkTarget(String userID, String target, int conversationType) {
        if (isEmpty(target)) {
            return PARAM_INVALID;
        }
        if (conversationType == StubServer.ROOM) {
            StubRooms.Room room = StubRooms.rooms.get(target);
            return room != null && room.members.containsKey(userID) ? null : NOT_IN_ROOM;
        }
        if (conversationType == StubServer.GROUP) {
            StubGroups.Group group = StubGroups.groups.get(target);
            if (group == null) {
                return GROUP_NOT_EXIST;
            }
            return group.members.containsKey(userID) ? null : NOT_IN_GROUP;
        }
        return conversationType == StubServer.PEER ? null : PARAM_INVALID;
    }

    private static void answerSent(long index, int seq, boolean media, Copy mine, ZIMErrorCode error, String why) {
        mine.sentStatus = error == SUCCESS ? SENT : FAILED;
        String json = messageJson(mine).toString();
        if (media) {
            ZIMBridge.onMediaMessageSent(index, seq, json, code(error), why);
        } else {
            ZIMBridge.onMessageSent(index, seq, json, code(error), why);
        }
    }

    static int send(long index, byte[] binary, String text, String toConversationID, int conversationType,
                    int messageType, boolean hasReceipt) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Record record = new Record(messageType, handle != null ? handle.userID : "", conversationType,
                text(toConversationID));
        record.text = text(text);
        record.binary = binary != null ? binary : new byte[0];
        Copy mine = new Copy(record, record.senderUserID, record.target, SEND);
        mine.sentStatus = SENDING;
        // Every callback in this stub, this one included, fires on the caller's thread before the
        // seq is returned, unlike the real engine, which answers asynchronously once the server
        // has replied.
        ZIMBridge.onMessageAttached(index, seq, messageJson(mine).toString());

        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : checkTarget(handle.userID, toConversationID, conversationType);
        if (error == null && (isTextKind(messageType) ? record.text.isEmpty()
                : messageType != COMMAND || record.binary.length == 0)) {
            error = PARAM_INVALID;
        }
        if (error != null) {
            answerSent(index, seq, false, mine, error, "message not sent: " + error);
            return seq;
        }
        deliver(record, mine, hasReceipt);
        answerSent(index, seq, false, mine, SUCCESS, "");
        return seq;
    }

    static int sendMedia(long index, String fileLocalPath, String fileDownloadUrl, long duration,
                         String largeImageDownloadUrl, String thumbnailDownloadUrl, String videoFirstFrameDownloadUrl,
                         String toConversationID, int conversationType, int messageType, boolean hasReceipt) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Record record = new Record(messageType, handle != null ? handle.userID : "", conversationType,
                text(toConversationID));
        Copy mine = new Copy(record, record.senderUserID, record.target, SEND);
        mine.sentStatus = SENDING;
        File file = isEmpty(fileLocalPath) ? null : new File(fileLocalPath);
        boolean local = file != null && file.isFile();
        String url = text(fileDownloadUrl);
        put(mine.local, "fileLocalPath", text(fileLocalPath));
        put(record.media, "fileName", local ? file.getName() : url.substring(url.lastIndexOf('/') + 1));
        put(record.media, "fileSize", local ? file.length() : 0);
        put(record.media, "fileUrl", url);
        put(record.media, "mediaDuration", duration);
        put(record.media, "largeImageUrl", text(largeImageDownloadUrl));
        put(record.media, "thumbnailImageUrl", text(thumbnailDownloadUrl));
        put(record.media, "videoFirstFrameDownloadUrl", text(videoFirstFrameDownloadUrl));
        String attached = messageJson(mine).toString();
        ZIMBridge.onMessageAttached(index, seq, attached);

        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : checkTarget(handle.userID, toConversationID, conversationType);
        if (error == null && !isMedia(messageType)) {
            error = PARAM_INVALID;
        }
        if (error == null && !local && url.isEmpty()) {
            error = FILE_NOT_EXIST;
        }
        byte[] bytes = null;
        if (error == null && local) {
            try {
                bytes = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                error = FILE_NOT_EXIST;
            }
        }
        if (error != null) {
            answerSent(index, seq, true, mine, error, "media message not sent: " + error);
            return seq;
        }
        if (bytes != null) {
            long current = 0;
            // Upload progress is reported in CHUNK steps over bytes already read into memory, all
            // before the call returns, rather than following a network transfer as in the real
            // engine.
            do {
                current = Math.min(bytes.length, current + CHUNK);
                ZIMBridge.onMediaMessageUploadingProgress(index, current, bytes.length, seq, attached);
            } while (current < bytes.length);
            String fileUID = "media-" + StubServer.newID();
            StubServer.files.put(fileUID, bytes);
            // The URL built here reaches no real host: the file's bytes live only in
            // StubServer.files under fileUID, which is where downloadMediaFile looks them up.
            String stored = "https://files.stub/" + fileUID + "/" + file.getName();
            put(record.media, "fileUid", fileUID);
            // URLs the caller gave none for point at the stored file.
            List<String> urls = new ArrayList<>(Collections.singletonList("fileUrl"));
            if (messageType == IMAGE) {
                urls.add("largeImageUrl");
                urls.add("thumbnailImageUrl");
            } else if (messageType == VIDEO) {
                urls.add("videoFirstFrameDownloadUrl");
            }
            for (String key : urls) {
                if (record.media.optString(key).isEmpty()) {
                    put(record.media, key, stored);
                }
            }
        }
        deliver(record, mine, hasReceipt);
        answerSent(index, seq, true, mine, SUCCESS, "");
        return seq;
    }

    /**
     * Gives the message its server identity, stores it (command and barrage messages excepted),
     * hands it to the other parties online and updates every party's conversation.
     */
    private static void deliver(Record record, Copy mine, boolean hasReceipt) {
        String sender = record.senderUserID;
        record.messageID = StubServer.newID();
        // The timestamp comes from this device's clock at the moment of delivery, where the real
        // service stamps messages with its own server time.
        record.timestamp = System.currentTimeMillis();
        record.orderKey = nextOrderKey++;
        boolean stored = record.type != COMMAND && record.type != BARRAGE;
        if (stored) {
            records.put(record.messageID, record);
        }

        if (record.conversationType == StubServer.ROOM) {
            StubRooms.Room room = StubRooms.rooms.get(record.target);
            if (stored) {
                List<Record> history = roomHistory.get(room);
                if (history == null) {
                    history = new ArrayList<>();
                    roomHistory.put(room, history);
                }
                history.add(record);
                record.conversationSeq = history.size();
                mine.conversationSeq = record.conversationSeq;
            }
            for (Map.Entry<String, StubServer.Handle> member : room.members.entrySet()) {
                if (!member.getKey().equals(sender)) {
                    ZIMBridge.onReceiveRoomMessage(member.getValue().id,
                            list(roomCopy(record, member.getKey())), record.target);
                }
            }
            return;
        }

        if (record.conversationType == StubServer.GROUP) {
            for (String member : StubGroups.groups.get(record.target).members.keySet()) {
                if (!member.equals(sender)) {
                    record.receivers.add(member);
                }
            }
        } else if (!record.target.equals(sender)) {
            record.receivers.add(record.target);
        }
        if (stored && hasReceipt) {
            record.receiptStatus = PROCESSING;
        }
        for (String receiver : record.receivers) {
            String conversationID = record.conversationType == StubServer.PEER ? sender : record.target;
            Copy copy = new Copy(record, receiver, conversationID, RECEIVE);
            int before = totalUnread(receiver);
            boolean added = stored && store(copy, true);
            for (StubServer.Handle handle : StubServer.online(receiver)) {
                if (record.conversationType == StubServer.PEER) {
                    ZIMBridge.onReceivePeerMessage(handle.id, list(copy), sender);
                } else {
                    ZIMBridge.onReceiveGroupMessage(handle.id, list(copy), record.target);
                }
            }
            if (stored) {
                conversationChanged(receiver, conversation(receiver, conversationID, record.conversationType),
                        added ? ADDED : UPDATED);
                totalChanged(receiver, before);
            }
        }
        if (stored) {
            boolean added = store(mine, false);
            conversationChanged(sender, conversation(sender, mine.conversationID, record.conversationType),
                    added ? ADDED : UPDATED);
        }
    }

    /** How a room member sees a room message. */
    private static Copy roomCopy(Record record, String userID) {
        Copy copy = new Copy(record, userID, record.target, userID.equals(record.senderUserID) ? SEND : RECEIVE);
        copy.localMessageID = record.messageID;
        return copy;
    }

    // ------------------ Media download ------------------

    private static String localKey(int fileType, int messageType) {
        if (fileType == ZIMMediaFileType.ORIGINAL_FILE.value()) {
            return "fileLocalPath";
        } else if (fileType == ZIMMediaFileType.LARGE_IMAGE.value() && messageType == IMAGE) {
            return "largeImageLocalPath";
        } else if (fileType == ZIMMediaFileType.THUMBNAIL.value() && messageType == IMAGE) {
            return "thumbnailImageLocalPath";
        } else if (fileType == ZIMMediaFileType.VIDEO_FIRST_FRAME.value() && messageType == VIDEO) {
            return "videoFirstFrameLocalPath";
        }
        return null;
    }

    static int downloadMediaFile(long index, ZIMMediaMessage message, int fileType) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Copy copy = handle == null ? null : find(conversation(handle.userID, message.getConversationID(),
                typeOf(message)), message.getMessageID());
        if (copy == null) {
            copy = copyOf(message);
        }
        String key = localKey(fileType, message.getType().value());
        byte[] bytes = StubServer.files.get(text(message.getFileUID()));
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : key == null ? PARAM_INVALID
                : bytes == null ? FILE_NOT_EXIST : null;
        if (error == null) {
            String cache = StubServer.cachePath != null ? StubServer.cachePath
                    : new File(System.getProperty("java.io.tmpdir"), "zim-cache").getPath();
            String prefix = key.equals("fileLocalPath") ? "" : key.substring(0, key.indexOf("LocalPath")) + "-";
            File target = new File(new File(cache, message.getFileUID()), prefix + message.getFileName());
            target.getParentFile().mkdirs();
            String json = messageJson(copy).toString();
            try (FileOutputStream out = new FileOutputStream(target)) {
                int current = 0;
                do {
                    int length = Math.min(CHUNK, bytes.length - current);
                    out.write(bytes, current, length);
                    current += length;
                    ZIMBridge.onMediaDownloadingProgress(index, json, current, bytes.length, seq);
                } while (current < bytes.length);
                put(copy.local, key, target.getPath());
            } catch (IOException e) {
                error = FILE_NOT_EXIST;
            }
        }
        ZIMBridge.onMediaDownloaded(index, seq, code(error == null ? SUCCESS : error),
                error == null ? "" : "not downloaded: " + error, messageJson(copy).toString());
        return seq;
    }

    private static int typeOf(ZIMMessage message) {
        return message.getConversationType() != null ? message.getConversationType().value() : StubServer.PEER;
    }

    /** A copy made from a caller's message object, for messages the server does not hold for the caller. */
    private static Copy copyOf(ZIMMessage message) {
        Record record = new Record(message.getType().value(), text(message.getSenderUserID()),
                typeOf(message), text(message.getConversationID()));
        record.messageID = message.getMessageID();
        record.timestamp = message.getTimestamp();
        record.orderKey = message.getOrderKey();
        record.inserted = message.isUserInserted();
        record.receiptStatus = message.getReceiptStatus() != null ? message.getReceiptStatus().value() : NONE;
        Copy copy = new Copy(record, "", record.target,
                message.getDirection() != null ? message.getDirection().value() : SEND);
        copy.localMessageID = message.getLocalMessageID();
        copy.conversationSeq = message.getConversationSeq();
        copy.sentStatus = message.getSentStatus() != null ? message.getSentStatus().value() : SENT;
        if (message instanceof ZIMTextMessage) {
            record.text = text(((ZIMTextMessage) message).message);
        } else if (message instanceof ZIMSystemMessage) {
            record.text = text(((ZIMSystemMessage) message).message);
        } else if (message instanceof ZIMBarrageMessage) {
            record.text = text(((ZIMBarrageMessage) message).message);
        } else if (message instanceof ZIMCommandMessage && ((ZIMCommandMessage) message).message != null) {
            record.binary = ((ZIMCommandMessage) message).message;
        } else if (message instanceof ZIMRevokeMessage) {
            ZIMRevokeMessage revoke = (ZIMRevokeMessage) message;
            record.originalType = revoke.getOriginalMessageType() != null ? revoke.getOriginalMessageType().value() : 0;
            record.text = text(revoke.getOriginalTextMessageContent());
            record.revokeTimestamp = revoke.getRevokeTimestamp();
            record.operatedUserID = text(revoke.getOperatedUserID());
            record.revokeExtendedData = text(revoke.getRevokeExtendedData());
        }
        if (message instanceof ZIMMediaMessage) {
            ZIMMediaMessage media = (ZIMMediaMessage) message;
            JSONObject server = record.media;
            put(copy.local, "fileLocalPath", text(media.getFileLocalPath()));
            put(server, "fileUid", text(media.getFileUID()));
            put(server, "fileUrl", text(media.getFileDownloadUrl()));
            put(server, "fileName", text(media.getFileName()));
            put(server, "fileSize", media.getFileSize());
            if (media instanceof ZIMAudioMessage) {
                put(server, "mediaDuration", ((ZIMAudioMessage) media).getAudioDuration());
            } else if (media instanceof ZIMVideoMessage) {
                ZIMVideoMessage video = (ZIMVideoMessage) media;
                put(server, "mediaDuration", video.getVideoDuration());
                put(server, "videoFirstFrameDownloadUrl", text(video.getVideoFirstFrameDownloadUrl()));
                put(server, "videoFirstFrameWidth", video.getVideoFirstFrameWidth());
                put(server, "videoFirstFrameHeight", video.getVideoFirstFrameHeight());
                put(copy.local, "videoFirstFrameLocalPath", text(video.getVideoFirstFrameLocalPath()));
            } else if (media instanceof ZIMImageMessage) {
                ZIMImageMessage image = (ZIMImageMessage) media;
                put(server, "largeImageUrl", text(image.getLargeImageDownloadUrl()));
                put(server, "thumbnailImageUrl", text(image.getThumbnailDownloadUrl()));
                put(server, "originalImageWidth", image.getOriginalImageWidth());
                put(server, "originalImageHeight", image.getOriginalImageHeight());
                put(server, "largeImageWidth", image.getLargeImageWidth());
                put(server, "largeImageHeight", image.getLargeImageHeight());
                put(server, "thumbnailWidth", image.getThumbnailWidth());
                put(server, "thumbnailHeight", image.getThumbnailHeight());
                put(copy.local, "largeImageLocalPath", text(image.getLargeImageLocalPath()));
                put(copy.local, "thumbnailImageLocalPath", text(image.getThumbnailLocalPath()));
            }
        }
        return copy;
    }

    // ------------------ History, revoke, delete, insert ------------------

    static int queryHistoryMessage(long index, String conversationID, int conversationType, int count, boolean reverse,
                                   long nextMessageID, long nextOrderKey) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : count <= 0 ? PARAM_INVALID : SUCCESS;
        JSONArray result = new JSONArray();
        if (handle != null && count > 0) {
            List<Copy> all = new ArrayList<>();
            if (conversationType == StubServer.ROOM) {
                List<Record> history = roomHistory.get(StubRooms.rooms.get(conversationID));
                if (history != null) {
                    for (Record record : history) {
                        all.add(roomCopy(record, handle.userID));
                    }
                }
            } else {
                Conversation conversation = conversation(handle.userID, conversationID, conversationType);
                if (conversation != null) {
                    all.addAll(conversation.messages);
                }
            }
            boolean anchored = nextMessageID != -1;
            List<Copy> side = new ArrayList<>();
            for (Copy copy : all) {
                long orderKey = copy.record.orderKey;
                if (!anchored || (reverse ? orderKey > nextOrderKey : orderKey < nextOrderKey)) {
                    side.add(copy);
                }
            }
            int from = reverse ? 0 : Math.max(0, side.size() - count);
            for (Copy copy : side.subList(from, Math.min(side.size(), from + count))) {
                result.put(messageJson(copy));
            }
        }
        ZIMBridge.onMessageQueried(index, text(conversationID), conversationType, seq, result.toString(),
                code(error), error == SUCCESS ? "" : "not queried: " + error);
        return seq;
    }

    static int revokeMessage(long index, ZIMMessage message, String revokeExtendedData) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Record record = records.get(message.getMessageID());
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : record == null || !record.senderUserID.equals(handle.userID) || record.type == REVOKE
                ? MESSAGE_NOT_REVOCABLE : null;
        if (error != null) {
            ZIMBridge.onMessageRevoked(index, messageJson(copyOf(message)).toString(), seq, code(error),
                    "not revoked: " + error);
            return seq;
        }
        record.originalType = record.type;
        record.type = REVOKE;
        record.revokeTimestamp = System.currentTimeMillis();
        record.operatedUserID = handle.userID;
        record.revokeExtendedData = text(revokeExtendedData);

        Copy mine = null;
        if (record.conversationType == StubServer.ROOM) {
            mine = roomCopy(record, handle.userID);
            StubRooms.Room room = StubRooms.rooms.get(record.target);
            if (room != null) {
                for (Map.Entry<String, StubServer.Handle> member : room.members.entrySet()) {
                    if (!member.getKey().equals(handle.userID)) {
                        ZIMBridge.onMessageRevokeReceived(member.getValue().id, list(roomCopy(record, member.getKey())));
                    }
                }
            }
        } else {
            for (Copy copy : record.copies) {
                if (copy.userID.equals(handle.userID)) {
                    mine = copy;
                } else {
                    for (StubServer.Handle other : StubServer.online(copy.userID)) {
                        ZIMBridge.onMessageRevokeReceived(other.id, list(copy));
                    }
                }
                Conversation conversation = conversation(copy.userID, copy.conversationID, record.conversationType);
                if (conversation.messages.get(conversation.messages.size() - 1) == copy) {
                    conversationChanged(copy.userID, conversation, UPDATED);
                }
            }
            if (mine == null) {
                mine = new Copy(record, handle.userID, senderConversationID(record), SEND);
            }
        }
        ZIMBridge.onMessageRevoked(index, messageJson(mine).toString(), seq, code(SUCCESS), "");
        return seq;
    }

    /** messages null: every message of the conversation. */
    static int deleteMessages(long index, String conversationID, int conversationType, List<ZIMMessage> messages) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Conversation conversation = handle == null ? null
                : conversation(handle.userID, conversationID, conversationType);
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : conversation == null ? CONVERSATION_NOT_EXIST : SUCCESS;
        if (conversation != null) {
            int before = totalUnread(handle.userID);
            Set<Long> listed = new LinkedHashSet<>();
            if (messages != null) {
                for (ZIMMessage message : messages) {
                    listed.add(message.getMessageID());
                }
            }
            for (Iterator<Copy> copies = conversation.messages.iterator(); copies.hasNext(); ) {
                Copy copy = copies.next();
                if (messages == null || listed.contains(copy.record.messageID)) {
                    copies.remove();
                    copy.record.copies.remove(copy);
                }
            }
            conversation.unread = Math.min(conversation.unread, conversation.messages.size());
            ZIMBridge.onMessageDeleted(index, conversationID, conversationType, code(error), seq, "");
            conversationChanged(handle.userID, conversation, UPDATED);
            totalChanged(handle.userID, before);
        } else {
            ZIMBridge.onMessageDeleted(index, text(conversationID), conversationType, code(error),
                    seq, "not deleted: " + error);
        }
        return seq;
    }

    static int insertMessageToLocalDB(long index, ZIMMessage message, String conversationID, int conversationType,
                                      String senderUserID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        int type = message.getType().value();
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : type == COMMAND || type == BARRAGE || type == REVOKE || isEmpty(conversationID)
                || isEmpty(senderUserID) || conversationType == StubServer.ROOM
                ? PARAM_INVALID : null;
        Copy source = copyOf(message);
        if (error != null) {
            ZIMBridge.onMessageInserted(index, seq, messageJson(source).toString(), code(error),
                    "not inserted: " + error);
            return seq;
        }
        Record record = new Record(type, senderUserID, conversationType, conversationID);
        record.messageID = StubServer.newID();
        record.timestamp = message.getTimestamp() > 0 ? message.getTimestamp() : System.currentTimeMillis();
        record.orderKey = nextOrderKey++;
        record.inserted = true;
        record.text = source.record.text;
        copyKeys(source.record.media, record.media);
        Copy copy = new Copy(record, handle.userID, conversationID,
                senderUserID.equals(handle.userID) ? SEND : RECEIVE);
        copyKeys(source.local, copy.local);
        boolean added = store(copy, false);
        ZIMBridge.onMessageInserted(index, seq, messageJson(copy).toString(), code(SUCCESS), "");
        conversationChanged(handle.userID, conversation(handle.userID, conversationID, conversationType),
                added ? ADDED : UPDATED);
        return seq;
    }

    // ------------------ Conversations ------------------

    static int queryConversationList(long index, long nextOrderKey, int count) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : count <= 0 ? PARAM_INVALID : SUCCESS;
        JSONArray result = new JSONArray();
        if (error == SUCCESS) {
            List<Conversation> list = new ArrayList<>(conversationsOf(handle.userID).values());
            Collections.sort(list, (a, b) -> Long.compare(b.orderKey, a.orderKey));
            for (Conversation conversation : list) {
                if (result.length() < count && (nextOrderKey == -1 || conversation.orderKey < nextOrderKey)) {
                    result.put(conversationJson(handle.userID, conversation));
                }
            }
        }
        ZIMBridge.onConversationListQueried(index, seq, result.toString(), code(error),
                error == SUCCESS ? "" : "not queried: " + error);
        return seq;
    }

    static int deleteConversation(long index, String conversationID, int conversationType) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Conversation conversation = handle == null ? null
                : conversation(handle.userID, conversationID, conversationType);
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : conversation == null ? CONVERSATION_NOT_EXIST : SUCCESS;
        ZIMBridge.onConversationDeleted(index, text(conversationID), conversationType, seq,
                code(error), conversation == null ? "not deleted: " + error : "");
        if (conversation != null) {
            int before = totalUnread(handle.userID);
            conversationsOf(handle.userID).remove(key(conversationID, conversationType));
            for (Copy copy : conversation.messages) {
                copy.record.copies.remove(copy);
            }
            conversationChanged(handle.userID, conversation, DISABLED);
            totalChanged(handle.userID, before);
        }
        return seq;
    }

    static int clearConversationUnreadMessageCount(long index, String conversationID, int conversationType) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Conversation conversation = handle == null ? null
                : conversation(handle.userID, conversationID, conversationType);
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : conversation == null ? CONVERSATION_NOT_EXIST : SUCCESS;
        ZIMBridge.onConversationUnreadMessageCountCleared(index, text(conversationID), conversationType, seq,
                code(error), conversation == null ? "not cleared: " + error : "");
        if (conversation != null) {
            int before = totalUnread(handle.userID);
            conversation.unread = 0;
            conversationChanged(handle.userID, conversation, UPDATED);
            totalChanged(handle.userID, before);
        }
        return seq;
    }

    static int setConversationNotificationStatus(long index, int status, String conversationID, int conversationType) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ZIMErrorCode error;
        Conversation conversation = null;
        if (handle == null) {
            error = NOT_LOGGED_IN;
        } else if ((status != NOTIFY && status != DO_NOT_DISTURB) || conversationType == StubServer.ROOM) {
            error = PARAM_INVALID;
        } else {
            conversation = conversation(handle.userID, conversationID, conversationType);
            error = conversationType == StubServer.GROUP ? checkTarget(handle.userID, conversationID, conversationType)
                    : conversation == null ? CONVERSATION_NOT_EXIST : null;
        }
        if (error == null) {
            int before = totalUnread(handle.userID);
            Map<String, Integer> map = statuses.get(handle.userID);
            if (map == null) {
                map = new HashMap<>();
                statuses.put(handle.userID, map);
            }
            map.put(key(conversationID, conversationType), status);
            ZIMBridge.onConversationNotificationStatusSet(index, conversationID, conversationType, seq,
                    code(SUCCESS), "");
            if (conversation != null) {
                conversationChanged(handle.userID, conversation, UPDATED);
                totalChanged(handle.userID, before);
            }
        } else {
            ZIMBridge.onConversationNotificationStatusSet(index, text(conversationID), conversationType, seq,
                    code(error), "not set: " + error);
        }
        return seq;
    }

    // ------------------ Receipts ------------------

    /** Marks a received message read by userID; true when its receipt changed. */
    private static boolean read(Record record, String userID) {
        if (record.receiptStatus != PROCESSING || !record.receivers.contains(userID) || !record.readBy.add(userID)) {
            return false;
        }
        if (record.readBy.size() == record.receivers.size()) {
            record.receiptStatus = DONE;
        }
        return true;
    }

    private static ArrayList<Long> idsOf(List<ZIMMessage> messages) {
        ArrayList<Long> ids = new ArrayList<>();
        if (messages != null) {
            for (ZIMMessage message : messages) {
                ids.add(message.getMessageID());
            }
        }
        return ids;
    }

    static int sendMessageReceiptsRead(long index, List<ZIMMessage> messages, String conversationID,
                                       int conversationType) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ArrayList<Long> errors = new ArrayList<>();
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : conversationType == StubServer.ROOM ? PARAM_INVALID : SUCCESS;
        if (error != SUCCESS) {
            errors = idsOf(messages);
        } else {
            Conversation conversation = conversation(handle.userID, conversationID, conversationType);
            Map<String, JSONArray> changes = new LinkedHashMap<>();
            for (long messageID : idsOf(messages)) {
                Copy copy = find(conversation, messageID);
                if (copy == null || copy.direction != RECEIVE || copy.record.receiptStatus == NONE) {
                    errors.add(messageID);
                } else if (read(copy.record, handle.userID)) {
                    Record record = copy.record;
                    JSONArray array = changes.get(record.senderUserID);
                    if (array == null) {
                        array = new JSONArray();
                        changes.put(record.senderUserID, array);
                    }
                    array.put(receiptJson(record, senderConversationID(record)));
                }
            }
            for (Map.Entry<String, JSONArray> change : changes.entrySet()) {
                for (StubServer.Handle sender : StubServer.online(change.getKey())) {
                    ZIMBridge.onMessageReceiptChanged(sender.id, change.getValue().toString());
                }
            }
        }
        ZIMBridge.onMessageReceiptsReadSent(index, text(conversationID), conversationType, errors,
                code(error), error == SUCCESS ? "" : "not read: " + error, seq);
        return seq;
    }

    static int queryMessageReceiptsInfo(long index, List<ZIMMessage> messages, String conversationID,
                                        int conversationType) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ArrayList<Long> errors = new ArrayList<>();
        JSONArray infos = new JSONArray();
        if (handle == null) {
            errors = idsOf(messages);
        } else {
            Conversation conversation = conversation(handle.userID, conversationID, conversationType);
            for (long messageID : idsOf(messages)) {
                Copy copy = find(conversation, messageID);
                if (copy == null || copy.record.receiptStatus == NONE) {
                    errors.add(messageID);
                } else {
                    infos.put(receiptJson(copy.record, copy.conversationID));
                }
            }
        }
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN : SUCCESS;
        ZIMBridge.onMessageReceiptQueried(index, infos.toString(), errors, code(error),
                handle == null ? "not logged in" : "", seq);
        return seq;
    }

    static int sendConversationMessageReceiptRead(long index, String conversationID, int conversationType) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Conversation conversation = null;
        ZIMErrorCode error;
        if (handle == null) {
            error = NOT_LOGGED_IN;
        } else if (conversationType != StubServer.PEER) {
            error = PARAM_INVALID;
        } else {
            conversation = conversation(handle.userID, conversationID, conversationType);
            error = conversation == null ? CONVERSATION_NOT_EXIST : SUCCESS;
        }
        if (conversation != null) {
            Record last = null;
            for (Copy copy : conversation.messages) {
                if (copy.direction == RECEIVE && read(copy.record, handle.userID)) {
                    last = copy.record;
                }
            }
            if (last != null) {
                String json = new JSONArray().put(receiptJson(last, senderConversationID(last))).toString();
                for (StubServer.Handle other : StubServer.online(last.senderUserID)) {
                    ZIMBridge.onConversationMessageReceiptChanged(other.id, json);
                }
            }
        }
        ZIMBridge.onConversationMessageReceiptReadSent(index, text(conversationID), conversationType, seq,
                code(error), error == SUCCESS ? "" : "not read: " + error);
        return seq;
    }

    /** read true: the members who read the message; false: those who did not. */
    static int queryGroupMessageReceiptMemberList(long index, ZIMMessage message, String groupID, int count,
                                                  int nextFlag, boolean read) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        StubGroups.Group group = StubGroups.groups.get(text(groupID));
        Record record = records.get(message.getMessageID());
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : group == null ? GROUP_NOT_EXIST
                : record == null || record.conversationType != StubServer.GROUP || !record.target.equals(groupID)
                || !record.senderUserID.equals(handle.userID) || record.receiptStatus == NONE || count < 0
                || nextFlag < 0 ? PARAM_INVALID : SUCCESS;
        JSONArray members = new JSONArray();
        int next = 0;
        if (error == SUCCESS) {
            List<String> chosen = new ArrayList<>();
            for (String userID : record.receivers) {
                if (record.readBy.contains(userID) == read) {
                    chosen.add(userID);
                }
            }
            int end = count == 0 ? chosen.size() : Math.min(chosen.size(), nextFlag + count);
            for (int i = nextFlag; i < end; i++) {
                String userID = chosen.get(i);
                StubGroups.Member member = group.members.get(userID);
                StubServer.User user = StubServer.users.get(userID);
                JSONObject json = StubServer.userJson(userID);
                put(json, "userAvatar", user != null ? user.userAvatar : "");
                put(json, "nickname", member != null ? text(member.nickname) : "");
                put(json, "role", member != null ? member.role : StubGroups.MEMBER_ROLE);
                members.put(json);
            }
            next = end < chosen.size() ? end : 0;
        }
        ZIMBridge.onGroupMessageReceiptMemberListQueried(index, text(groupID), members.toString(), next,
                code(error), error == SUCCESS ? "" : "not queried: " + error, seq);
        return seq;
    }
}
