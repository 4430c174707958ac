// Stand-in for the native engine and the IM server, for tests and the example only (see README).
package im.zego.zim.stubs;

import im.zego.zim.entity.ZIMRoomAttributesUpdateInfo;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.enums.ZIMRoomAttributesUpdateAction;
import im.zego.zim.enums.ZIMRoomEvent;
import im.zego.zim.enums.ZIMRoomState;
import im.zego.zim.internal.ZIMBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native engine and the IM server: rooms, shared by every handle.
 */
final class StubRooms {

    static final int SET = ZIMRoomAttributesUpdateAction.SET.value();
    static final int DELETE = ZIMRoomAttributesUpdateAction.DELETE.value();

    /** A room attribute with the member who owns it. */
    static final class Attribute {
        String value;
        String owner;
        boolean deleteAfterOwnerLeft;

        Attribute(String value, String owner, boolean deleteAfterOwnerLeft) {
            this.value = value;
            this.owner = owner;
            this.deleteAfterOwnerLeft = deleteAfterOwnerLeft;
        }
    }

    /** The flags of a member's open batch operation, and the updates held until its end. */
    static final class Batch {
        final boolean isForce;
        final boolean isDeleteAfterOwnerLeft;
        final boolean isUpdateOwner;
        final List<ZIMRoomAttributesUpdateInfo> updates = new ArrayList<>();

        Batch(boolean isForce, boolean isDeleteAfterOwnerLeft, boolean isUpdateOwner) {
            this.isForce = isForce;
            this.isDeleteAfterOwnerLeft = isDeleteAfterOwnerLeft;
            this.isUpdateOwner = isUpdateOwner;
        }
    }

    static final class Room {
        final String roomID;
        String roomName;
        /** Members in the order they came in, with the handle each is in the room through. */
        final LinkedHashMap<String, StubServer.Handle> members = new LinkedHashMap<>();
        final LinkedHashMap<String, Attribute> attributes = new LinkedHashMap<>();
        /** Per-user attributes, and the keys of each that go when the user leaves. */
        final LinkedHashMap<String, LinkedHashMap<String, String>> memberAttributes = new LinkedHashMap<>();
        final Map<String, Set<String>> memberDeleteAfterLeft = new HashMap<>();
        final Map<String, Batch> batches = new HashMap<>();
        int destroyDelay;
        Runnable destroyTask;

        Room(String roomID, String roomName) {
            this.roomID = roomID;
            this.roomName = roomName;
        }
    }

    static final Map<String, Room> rooms = new HashMap<>();

    static void reset() {
        for (Room room : rooms.values()) {
            if (room.destroyTask != null) {
                StubServer.main().removeCallbacks(room.destroyTask);
            }
        }
        rooms.clear();
    }

    // ------------------ Helpers ------------------

    private static int code(ZIMErrorCode code) {
        return StubServer.code(code);
    }

    private static boolean isIn(Room room, StubServer.Handle handle) {
        return room != null && room.members.get(handle.userID) == handle;
    }

    /** Why the handle may not act in the room, or null when it may. */
    private static ZIMErrorCode refuse(StubServer.Handle handle, String roomID) {
        if (handle == null) {
            return ZIMErrorCode.NOT_LOGGED_IN;
        }
        Room room = rooms.get(roomID);
        if (room == null) {
            return ZIMErrorCode.ROOM_NOT_EXIST;
        }
        return isIn(room, handle) ? null : ZIMErrorCode.NOT_IN_ROOM;
    }

    private static String message(ZIMErrorCode error) {
        return error == null ? "" : error.name().toLowerCase().replace('_', ' ');
    }

    private static int pageStart(String nextFlag) {
        if (StubServer.isEmpty(nextFlag)) {
            return 0;
        }
        try {
            return Integer.parseInt(nextFlag);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static JSONArray usersJson(List<String> userIDs) {
        JSONArray array = new JSONArray();
        for (String userID : userIDs) {
            array.put(StubServer.userJson(userID));
        }
        return array;
    }

    private static void sendToMembers(Room room, Map<String, String> changed, int action) {
        String json = StubServer.attributesJson(changed).toString();
        for (StubServer.Handle member : room.members.values()) {
            ZIMBridge.onRoomAttributesUpdated(member.id, json, action, room.roomID);
        }
    }

    /** Goes out at once, or is held in the caller's open batch. */
    private static void attributesChanged(Room room, String userID, Map<String, String> changed, int action) {
        if (changed.isEmpty()) {
            return;
        }
        Batch batch = room.batches.get(userID);
        if (batch != null) {
            ZIMRoomAttributesUpdateInfo update = new ZIMRoomAttributesUpdateInfo();
            update.action = ZIMRoomAttributesUpdateAction.getZIMRoomAttributesUpdateAction(action);
            update.roomAttributes = new HashMap<>(changed);
            batch.updates.add(update);
        } else {
            sendToMembers(room, changed, action);
        }
    }

    private static void sendBatch(Room room, Batch batch) {
        if (batch.updates.isEmpty()) {
            return;
        }
        for (StubServer.Handle member : room.members.values()) {
            ArrayList<ZIMRoomAttributesUpdateInfo> infos = new ArrayList<>();
            // Each instance gets its own copies.
            for (ZIMRoomAttributesUpdateInfo update : batch.updates) {
                ZIMRoomAttributesUpdateInfo info = new ZIMRoomAttributesUpdateInfo();
                info.action = update.action;
                info.roomAttributes = new HashMap<>(update.roomAttributes);
                infos.add(info);
            }
            ZIMBridge.onRoomAttributesBatchUpdated(member.id, infos, room.roomID);
        }
    }

    private static JSONObject memberAttributesJson(Room room, String userID) {
        JSONObject json = StubServer.put(new JSONObject(), "userID", userID);
        LinkedHashMap<String, String> attributes = room.memberAttributes.get(userID);
        return StubServer.put(json, "attributes",
                new JSONObject(attributes != null ? attributes : new HashMap<String, String>()));
    }

    // ------------------ Coming in and leaving ------------------

    /** Puts the handle in the room: state events to it, the answer, then member joined to the others. */
    private static void comeIn(Room room, StubServer.Handle handle, Runnable answer) {
        if (room.destroyTask != null) {
            StubServer.main().removeCallbacks(room.destroyTask);
            room.destroyTask = null;
        }
        List<StubServer.Handle> others = new ArrayList<>(room.members.values());
        room.members.put(handle.userID, handle);
        int success = ZIMRoomEvent.SUCCESS.value();
        ZIMBridge.onRoomStateChanged(handle.id, ZIMRoomState.CONNECTING.value(), success, "{}", room.roomID);
        ZIMBridge.onRoomStateChanged(handle.id, ZIMRoomState.CONNECTED.value(), success, "{}", room.roomID);
        answer.run();
        String joined = usersJson(Collections.singletonList(handle.userID)).toString();
        for (StubServer.Handle other : others) {
            ZIMBridge.onRoomMemberJoined(other.id, joined, room.roomID);
        }
    }

    /**
     * Takes the handle out of the room: its open batch goes out, its delete-after-left attributes
     * go, it gets the disconnected state and the others member left; the last one out ends the room
     * after its destroy delay.
     */
    private static void leave(final Room room, StubServer.Handle handle, Runnable answer) {
        String userID = handle.userID;
        room.members.remove(userID);
        Batch batch = room.batches.remove(userID);
        if (batch != null) {
            sendBatch(room, batch);
        }
        Map<String, String> gone = new LinkedHashMap<>();
        for (Map.Entry<String, Attribute> entry : room.attributes.entrySet()) {
            if (userID.equals(entry.getValue().owner) && entry.getValue().deleteAfterOwnerLeft) {
                gone.put(entry.getKey(), entry.getValue().value);
            }
        }
        room.attributes.keySet().removeAll(gone.keySet());
        if (!gone.isEmpty()) {
            sendToMembers(room, gone, DELETE);
        }
        Set<String> goneKeys = room.memberDeleteAfterLeft.remove(userID);
        LinkedHashMap<String, String> own = room.memberAttributes.get(userID);
        if (goneKeys != null && own != null && own.keySet().removeAll(goneKeys)) {
            if (own.isEmpty()) {
                room.memberAttributes.remove(userID);
            }
            String infos = new JSONArray().put(memberAttributesJson(room, userID)).toString();
            for (StubServer.Handle member : room.members.values()) {
                ZIMBridge.onRoomMemberAttributesUpdated(member.id, userID, room.roomID, infos);
            }
        }
        ZIMBridge.onRoomStateChanged(handle.id, ZIMRoomState.DISCONNECTED.value(), ZIMRoomEvent.SUCCESS.value(),
                "{}", room.roomID);
        if (answer != null) {
            answer.run();
        }
        String left = usersJson(Collections.singletonList(userID)).toString();
        for (StubServer.Handle member : room.members.values()) {
            ZIMBridge.onRoomMemberLeft(member.id, left, room.roomID);
        }
        if (room.members.isEmpty()) {
            room.destroyTask = new Runnable() {
                @Override
                public void run() {
                    if (rooms.get(room.roomID) == room && room.members.isEmpty()) {
                        rooms.remove(room.roomID);
                    }
                }
            };
            if (room.destroyDelay > 0) {
                StubServer.main().postDelayed(room.destroyTask, room.destroyDelay * 1000L);
            } else {
                room.destroyTask.run();
            }
        }
    }

    /** Takes the handle out of every room it is in, as leaveRoom does. */
    static void leaveAll(StubServer.Handle handle) {
        if (handle.userID == null) {
            return;
        }
        for (Room room : new ArrayList<>(rooms.values())) {
            if (isIn(room, handle)) {
                leave(room, handle, null);
            }
        }
    }

    static int createRoom(final long index, final String roomID, HashMap<String, String> attributes,
                          String roomName, int destroyDelay, final boolean enter) {
        // The answer and every event go out before this method returns the seq. The real engine
        // answers only after the server replies, so its answers come later.
        final int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ZIMErrorCode error = null;
        Room room = rooms.get(roomID);
        if (handle == null) {
            error = ZIMErrorCode.NOT_LOGGED_IN;
        } else if (StubServer.isEmpty(roomID)) {
            error = ZIMErrorCode.PARAM_INVALID;
        } else if (room != null && !enter) {
            error = ZIMErrorCode.ROOM_EXISTS;
        } else if (isIn(room, handle)) {
            error = ZIMErrorCode.ALREADY_IN_ROOM;
        }
        if (error != null) {
            answerCreate(index, seq, StubServer.text(roomID), StubServer.text(roomName), error, enter);
            return seq;
        }
        if (room == null) {
            room = new Room(roomID, StubServer.text(roomName));
            room.destroyDelay = Math.max(0, destroyDelay);
            if (attributes != null) {
                for (Map.Entry<String, String> entry : attributes.entrySet()) {
                    room.attributes.put(entry.getKey(), new Attribute(entry.getValue(), handle.userID, false));
                }
            }
            rooms.put(roomID, room);
        }
        final String name = room.roomName;
        comeIn(room, handle, new Runnable() {
            @Override
            public void run() {
                answerCreate(index, seq, roomID, name, null, enter);
            }
        });
        return seq;
    }

    private static void answerCreate(long index, int seq, String roomID, String roomName, ZIMErrorCode error,
                                     boolean enter) {
        int result = code(error != null ? error : ZIMErrorCode.SUCCESS);
        if (enter) {
            ZIMBridge.onRoomEntered(index, seq, roomID, roomName, result, message(error));
        } else {
            ZIMBridge.onRoomCreated(index, seq, roomID, roomName, result, message(error));
        }
    }

    static int joinRoom(final long index, final String roomID) {
        final int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        final Room room = rooms.get(roomID);
        ZIMErrorCode error = null;
        if (handle == null) {
            error = ZIMErrorCode.NOT_LOGGED_IN;
        } else if (room == null) {
            error = ZIMErrorCode.ROOM_NOT_EXIST;
        } else if (isIn(room, handle)) {
            error = ZIMErrorCode.ALREADY_IN_ROOM;
        }
        if (error != null) {
            ZIMBridge.onRoomJoined(index, seq, StubServer.text(roomID), "", code(error), message(error));
            return seq;
        }
        comeIn(room, handle, new Runnable() {
            @Override
            public void run() {
                ZIMBridge.onRoomJoined(index, seq, roomID, room.roomName, code(ZIMErrorCode.SUCCESS), "");
            }
        });
        return seq;
    }

    static int leaveRoom(final long index, final String roomID) {
        final int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ZIMErrorCode error = refuse(handle, roomID);
        if (error != null) {
            ZIMBridge.onRoomLeft(index, StubServer.text(roomID), seq, code(error), message(error));
            return seq;
        }
        leave(rooms.get(roomID), handle, new Runnable() {
            @Override
            public void run() {
                ZIMBridge.onRoomLeft(index, roomID, seq, code(ZIMErrorCode.SUCCESS), "");
            }
        });
        return seq;
    }

    // ------------------ Members ------------------

    static int queryRoomMember(long index, String roomID, String nextFlag, int count) {
        int seq = StubServer.seq();
        ZIMErrorCode error = refuse(StubServer.loggedIn(index), roomID);
        int start = pageStart(nextFlag);
        if (error == null && (count <= 0 || start < 0)) {
            error = ZIMErrorCode.PARAM_INVALID;
        }
        if (error != null) {
            ZIMBridge.onMemberQueried(index, StubServer.text(roomID), seq, "[]", "", code(error), message(error));
            return seq;
        }
        List<String> members = new ArrayList<>(rooms.get(roomID).members.keySet());
        int end = Math.min(members.size(), start + count);
        List<String> page = start < end ? members.subList(start, end) : new ArrayList<String>();
        String next = end < members.size() ? String.valueOf(end) : "";
        ZIMBridge.onMemberQueried(index, roomID, seq, usersJson(page).toString(), next,
                code(ZIMErrorCode.SUCCESS), "");
        return seq;
    }

    static int queryRoomOnlineMemberCount(long index, String roomID) {
        int seq = StubServer.seq();
        ZIMErrorCode error = refuse(StubServer.loggedIn(index), roomID);
        int count = error == null ? rooms.get(roomID).members.size() : 0;
        ZIMBridge.onRoomOnlineMemberCountQueried(index, StubServer.text(roomID), seq, count,
                code(error != null ? error : ZIMErrorCode.SUCCESS), message(error));
        return seq;
    }

    // ------------------ Room attributes ------------------

    /** Whether a key owned by another member of the room keeps the caller from changing it. */
    private static boolean ownedByOther(Room room, Attribute attribute, String userID) {
        return attribute != null && !userID.equals(attribute.owner) && room.members.containsKey(attribute.owner);
    }

    private static void answerOperated(long index, String roomID, int seq, ArrayList<String> errorKeys,
                                       ZIMErrorCode error) {
        ZIMBridge.onRoomAttributesOperated(index, StubServer.text(roomID), seq, errorKeys,
                code(error != null ? error : ZIMErrorCode.SUCCESS), message(error));
    }

    static int setRoomAttributes(long index, String roomID, HashMap<String, String> attributes,
                                 boolean isDeleteAfterOwnerLeft, boolean isForce, boolean isUpdateOwner) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ZIMErrorCode error = refuse(handle, roomID);
        if (error == null && (attributes == null || attributes.isEmpty())) {
            error = ZIMErrorCode.PARAM_INVALID;
        }
        ArrayList<String> errorKeys = new ArrayList<>();
        if (error != null) {
            answerOperated(index, roomID, seq, errorKeys, error);
            return seq;
        }
        Room room = rooms.get(roomID);
        Batch batch = room.batches.get(handle.userID);
        if (batch != null) {
            isForce = batch.isForce;
            isDeleteAfterOwnerLeft = batch.isDeleteAfterOwnerLeft;
            isUpdateOwner = batch.isUpdateOwner;
        }
        Map<String, String> changed = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            Attribute attribute = room.attributes.get(entry.getKey());
            if (ownedByOther(room, attribute, handle.userID) && !isForce) {
                errorKeys.add(entry.getKey());
                continue;
            }
            String value = StubServer.text(entry.getValue());
            if (attribute == null) {
                room.attributes.put(entry.getKey(), new Attribute(value, handle.userID, isDeleteAfterOwnerLeft));
            } else {
                attribute.value = value;
                if (isUpdateOwner) {
                    attribute.owner = handle.userID;
                    attribute.deleteAfterOwnerLeft = isDeleteAfterOwnerLeft;
                }
            }
            changed.put(entry.getKey(), value);
        }
        attributesChanged(room, handle.userID, changed, SET);
        answerOperated(index, roomID, seq, errorKeys,
                errorKeys.isEmpty() ? null : ZIMErrorCode.ROOM_ATTRIBUTES_OPERATION_FAILED);
        return seq;
    }

    static int deleteRoomAttributes(long index, String roomID, List<String> keys, boolean isForce) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ZIMErrorCode error = refuse(handle, roomID);
        if (error == null && (keys == null || keys.isEmpty())) {
            error = ZIMErrorCode.PARAM_INVALID;
        }
        ArrayList<String> errorKeys = new ArrayList<>();
        if (error != null) {
            answerOperated(index, roomID, seq, errorKeys, error);
            return seq;
        }
        Room room = rooms.get(roomID);
        Batch batch = room.batches.get(handle.userID);
        if (batch != null) {
            isForce = batch.isForce;
        }
        Map<String, String> changed = new LinkedHashMap<>();
        for (String key : keys) {
            Attribute attribute = room.attributes.get(key);
            if (attribute == null) {
                continue;
            }
            if (ownedByOther(room, attribute, handle.userID) && !isForce) {
                errorKeys.add(key);
                continue;
            }
            room.attributes.remove(key);
            changed.put(key, attribute.value);
        }
        attributesChanged(room, handle.userID, changed, DELETE);
        answerOperated(index, roomID, seq, errorKeys,
                errorKeys.isEmpty() ? null : ZIMErrorCode.ROOM_ATTRIBUTES_OPERATION_FAILED);
        return seq;
    }

    /** Has no answer: a caller not logged in or not in the room opens nothing. */
    static int beginBatch(long index, String roomID, boolean isForce, boolean isDeleteAfterOwnerLeft,
                          boolean isUpdateOwner) {
        StubServer.Handle handle = StubServer.loggedIn(index);
        if (refuse(handle, roomID) == null) {
            Room room = rooms.get(roomID);
            Batch open = room.batches.get(handle.userID);
            Batch batch = new Batch(isForce, isDeleteAfterOwnerLeft, isUpdateOwner);
            if (open != null) {
                batch.updates.addAll(open.updates);
            }
            room.batches.put(handle.userID, batch);
        }
        return 0;
    }

    static int endBatch(long index, String roomID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ZIMErrorCode error = refuse(handle, roomID);
        Batch batch = error == null ? rooms.get(roomID).batches.remove(handle.userID) : null;
        if (error == null && batch == null) {
            error = ZIMErrorCode.PARAM_INVALID;
        }
        if (batch != null) {
            sendBatch(rooms.get(roomID), batch);
        }
        ZIMBridge.onRoomAttributesBatchOperated(index, StubServer.text(roomID), seq,
                code(error != null ? error : ZIMErrorCode.SUCCESS), message(error));
        return seq;
    }

    static int queryRoomAllAttributes(long index, String roomID) {
        int seq = StubServer.seq();
        ZIMErrorCode error = refuse(StubServer.loggedIn(index), roomID);
        Map<String, String> values = new LinkedHashMap<>();
        if (error == null) {
            for (Map.Entry<String, Attribute> entry : rooms.get(roomID).attributes.entrySet()) {
                values.put(entry.getKey(), entry.getValue().value);
            }
        }
        ZIMBridge.onAllAttributesQueried(index, StubServer.text(roomID), StubServer.attributesJson(values).toString(),
                code(error != null ? error : ZIMErrorCode.SUCCESS), message(error), seq);
        return seq;
    }

    // ------------------ Member attributes ------------------

    static int setRoomMembersAttributes(long index, String roomID, HashMap<String, String> attributes,
                                        List<String> userIDs, boolean isDeleteAfterOwnerLeft) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ZIMErrorCode error = refuse(handle, roomID);
        if (error == null && (attributes == null || attributes.isEmpty() || userIDs == null || userIDs.isEmpty())) {
            error = ZIMErrorCode.PARAM_INVALID;
        }
        if (error != null) {
            ZIMBridge.onRoomMembersAttributesOperated(index, StubServer.text(roomID), code(error), message(error),
                    "[]", "[]", seq);
            return seq;
        }
        Room room = rooms.get(roomID);
        JSONArray infos = new JSONArray();
        JSONArray updates = new JSONArray();
        JSONArray errorUsers = new JSONArray();
        for (String userID : userIDs) {
            if (!room.members.containsKey(userID)) {
                errorUsers.put(userID);
                continue;
            }
            LinkedHashMap<String, String> own = room.memberAttributes.get(userID);
            if (own == null) {
                own = new LinkedHashMap<>();
                room.memberAttributes.put(userID, own);
            }
            Set<String> goneKeys = room.memberDeleteAfterLeft.get(userID);
            if (goneKeys == null) {
                goneKeys = new HashSet<>();
                room.memberDeleteAfterLeft.put(userID, goneKeys);
            }
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                own.put(entry.getKey(), StubServer.text(entry.getValue()));
                if (isDeleteAfterOwnerLeft) {
                    goneKeys.add(entry.getKey());
                } else {
                    goneKeys.remove(entry.getKey());
                }
            }
            updates.put(memberAttributesJson(room, userID));
            infos.put(StubServer.put(memberAttributesJson(room, userID), "errorKeys", new JSONArray()));
        }
        if (updates.length() > 0) {
            for (StubServer.Handle member : room.members.values()) {
                ZIMBridge.onRoomMemberAttributesUpdated(member.id, handle.userID, roomID, updates.toString());
            }
        }
        ZIMBridge.onRoomMembersAttributesOperated(index, roomID, code(ZIMErrorCode.SUCCESS), "",
                infos.toString(), errorUsers.toString(), seq);
        return seq;
    }

    static int queryRoomMembersAttributes(long index, String roomID, List<String> userIDs) {
        int seq = StubServer.seq();
        ZIMErrorCode error = refuse(StubServer.loggedIn(index), roomID);
        JSONArray infos = new JSONArray();
        if (error == null) {
            Room room = rooms.get(roomID);
            for (String userID : userIDs) {
                if (room.memberAttributes.containsKey(userID)) {
                    infos.put(memberAttributesJson(room, userID));
                }
            }
        }
        ZIMBridge.onRoomMembersAttributesQueried(index, StubServer.text(roomID),
                code(error != null ? error : ZIMErrorCode.SUCCESS), message(error), infos.toString(), seq);
        return seq;
    }

    static int queryRoomMemberAttributesList(long index, String roomID, String nextFlag, int count) {
        int seq = StubServer.seq();
        ZIMErrorCode error = refuse(StubServer.loggedIn(index), roomID);
        int start = pageStart(nextFlag);
        if (error == null && (count <= 0 || start < 0)) {
            error = ZIMErrorCode.PARAM_INVALID;
        }
        if (error != null) {
            ZIMBridge.onRoomMemberAttributesListQueried(index, StubServer.text(roomID), "", code(error),
                    message(error), "[]", seq);
            return seq;
        }
        Room room = rooms.get(roomID);
        List<String> withAttributes = new ArrayList<>();
        for (String userID : room.members.keySet()) {
            if (room.memberAttributes.containsKey(userID)) {
                withAttributes.add(userID);
            }
        }
        int end = Math.min(withAttributes.size(), start + count);
        JSONArray infos = new JSONArray();
        for (int i = start; i < end; i++) {
            infos.put(memberAttributesJson(room, withAttributes.get(i)));
        }
        String next = end < withAttributes.size() ? String.valueOf(end) : "";
        ZIMBridge.onRoomMemberAttributesListQueried(index, roomID, next, code(ZIMErrorCode.SUCCESS), "",
                infos.toString(), seq);
        return seq;
    }
}
