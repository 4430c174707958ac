/*
 * Exercises the room side of the ZIM stubs: creating, entering, joining and leaving rooms, paging
 * members, and room and member attributes. Before each test, alice and bob are logged in with a
 * Recorder that logs room events as text. Callback results go to the shared answers list.
 * Assertions read answers by position, so the number and order of calls made before each check
 * matter. Time-based behaviour is driven by advancing the Robolectric main-looper clock.
 */
package im.zego.zim.stubs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.zego.zim.ZIM;
import im.zego.zim.ZIMTestBase;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.entity.ZIMRoomAdvancedConfig;
import im.zego.zim.entity.ZIMRoomAttributesBatchOperationConfig;
import im.zego.zim.entity.ZIMRoomAttributesDeleteConfig;
import im.zego.zim.entity.ZIMRoomAttributesSetConfig;
import im.zego.zim.entity.ZIMRoomAttributesUpdateInfo;
import im.zego.zim.entity.ZIMRoomInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesQueryConfig;
import im.zego.zim.entity.ZIMRoomMemberAttributesSetConfig;
import im.zego.zim.entity.ZIMRoomMemberAttributesUpdateInfo;
import im.zego.zim.entity.ZIMRoomMemberQueryConfig;
import im.zego.zim.entity.ZIMRoomOperatedInfo;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.enums.ZIMRoomEvent;
import im.zego.zim.enums.ZIMRoomState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Jobs 16-19: rooms, members, room attributes, member attributes. */
public class RoomsTest extends ZIMTestBase {

    /** Records room events as text. */
    private static final class Recorder extends ZIMEventHandler {
        /**
         * One line per callback, for example "CONNECTED/SUCCESS r1", "joined bob bob name" or "SET
         * {topic=news}".
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onRoomStateChanged(ZIM zim, ZIMRoomState state, ZIMRoomEvent event, JSONObject extendedData, String roomID) {
            events.add(state + "/" + event + " " + roomID);
        }

        @Override
        public void onRoomMemberJoined(ZIM zim, ArrayList<ZIMUserInfo> memberList, String roomID) {
            // Only the first member of each list is logged; every join in these tests brings one
            // member.
            events.add("joined " + memberList.get(0).userID + " " + memberList.get(0).userName);
        }

        @Override
        public void onRoomMemberLeft(ZIM zim, ArrayList<ZIMUserInfo> memberList, String roomID) {
            events.add("left " + memberList.get(0).userID);
        }

        @Override
        public void onRoomAttributesUpdated(ZIM zim, ZIMRoomAttributesUpdateInfo info, String roomID) {
            // A TreeMap sorts the keys, so the text does not depend on HashMap order, for example
            // "{a=1, b=2}".
            events.add(info.action + " " + new TreeMap<>(info.roomAttributes));
        }

        @Override
        public void onRoomAttributesBatchUpdated(ZIM zim, ArrayList<ZIMRoomAttributesUpdateInfo> infos, String roomID) {
            StringBuilder text = new StringBuilder("batch");
            for (ZIMRoomAttributesUpdateInfo info : infos) {
                // Unlike single updates, batch entries have no space before the map: "batch
                // SET{a=1, b=2} DELETE{topic=news}".
                text.append(' ').append(info.action).append(new TreeMap<>(info.roomAttributes));
            }
            events.add(text.toString());
        }

        @Override
        public void onRoomMemberAttributesUpdated(ZIM zim, ArrayList<ZIMRoomMemberAttributesUpdateInfo> infos,
                                                  ZIMRoomOperatedInfo operatedInfo, String roomID) {
            // Only the operator and the first updated member are logged.
            events.add("member attributes by " + operatedInfo.userID + " " + infos.get(0).attributesInfo.userID
                    + new TreeMap<>(infos.get(0).attributesInfo.attributes));
        }
    }

    private ZIM alice;
    private ZIM bob;
    private final Recorder aliceEvents = new Recorder();
    private final Recorder bobEvents = new Recorder();
    /**
     * Shared by every call in a test; checks index into it by position.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void twoUsers() {
        alice = loggedIn("alice");
        bob = loggedIn("bob");
        alice.setEventHandler(aliceEvents);
        bob.setEventHandler(bobEvents);
    }

    private static ZIMRoomInfo room(String roomID) {
        ZIMRoomInfo info = new ZIMRoomInfo();
        info.roomID = roomID;
        // The name is derived from the ID, such as "r1 name", so the tests can see it carried back
        // in results.
        info.roomName = roomID + " name";
        return info;
    }

    /**
     * The arguments are read as key, value pairs; an odd count makes the last key read past the
     * array and throw ArrayIndexOutOfBoundsException.
     */
    private static HashMap<String, String> map(String... keyValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Alice creates the room, bob joins it, events so far forgotten. */
    private void bothIn(String roomID) {
        alice.createRoom(room(roomID), (info, error) -> answers.add("created " + error.code));
        // Both calls are queued before a single idle(); the expected answer order shows the create
        // runs first, so bob's join finds the room.
        bob.joinRoom(roomID, (info, error) -> answers.add("joined " + error.code));
        idle();
        assertEquals(Arrays.asList("created SUCCESS", "joined SUCCESS"), answers);
        // Answers and events are cleared so each test counts from zero.
        answers.clear();
        aliceEvents.events.clear();
        bobEvents.events.clear();
    }

    private void setAttributes(ZIM zim, HashMap<String, String> attributes, boolean force) {
        ZIMRoomAttributesSetConfig config = new ZIMRoomAttributesSetConfig();
        config.isForce = force;
        // The answer text is "<errorKeys> <code>", for example "[] SUCCESS" or "[k]
        // ROOM_ATTRIBUTES_OPERATION_FAILED".
        zim.setRoomAttributes(attributes, "r1", config, (roomID, errorKeys, error) -> answers.add(errorKeys + " " + error.code));
        idle();
    }

    @Test
    public void createEnterJoinLeaveWithStateAndMemberEvents() {
        ZIMRoomAdvancedConfig config = new ZIMRoomAdvancedConfig();
        // An empty room is kept for 60 seconds before it is destroyed.
        config.roomDestroyDelayTime = 60;
        alice.enterRoom(room("r1"), config, (info, error) -> answers.add("entered " + info.baseInfo.roomName + " " + error.code));
        idle();
        bob.joinRoom("r1", (info, error) -> answers.add("joined " + info.baseInfo.roomName + " " + error.code));
        idle();
        // A second join by a member already inside gives ALREADY_IN_ROOM, and creating an existing
        // room gives ROOM_EXISTS.
        bob.joinRoom("r1", (info, error) -> answers.add("again " + error.code));
        alice.createRoom(room("r1"), (info, error) -> answers.add("created " + error.code));
        idle();
        assertEquals(Arrays.asList("entered r1 name SUCCESS", "joined r1 name SUCCESS", "again ALREADY_IN_ROOM",
                "created ROOM_EXISTS"), answers);
        assertEquals(Arrays.asList("CONNECTING/SUCCESS r1", "CONNECTED/SUCCESS r1", "joined bob bob name"),
                aliceEvents.events);

        bob.leaveRoom("r1", (roomID, error) -> answers.add("left " + roomID + " " + error.code));
        // alice logs out while still in r1; this gives her a DISCONNECTED event, just as bob's
        // leave gives him one.
        alice.logout();
        idle();
        assertEquals("left r1 SUCCESS", answers.get(4));
        assertEquals(Arrays.asList("CONNECTING/SUCCESS r1", "CONNECTED/SUCCESS r1", "DISCONNECTED/SUCCESS r1"),
                bobEvents.events);
        // Indexes 0 to 2 hold the earlier connecting, connected and joined lines.
        assertEquals(Arrays.asList("left bob", "DISCONNECTED/SUCCESS r1"), aliceEvents.events.subList(3, 5));

        // The empty room lasts its destroy delay; coming back in before its end keeps it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        bob.joinRoom("r1", (info, error) -> answers.add("joined " + error.code));
        bob.leaveRoom("r1", (roomID, error) -> { });
        // 75 seconds have passed since the room first emptied, but only 45 since bob's leave at
        // the 30-second mark; the join still succeeds, so each emptying restarts the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        bob.joinRoom("r1", (info, error) -> answers.add("joined " + error.code));
        bob.leaveRoom("r1", (roomID, error) -> { });
        // 61 seconds with nobody inside exceeds the 60-second delay, so the room is gone and the
        // next join gets ROOM_NOT_EXIST.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        bob.joinRoom("r1", (info, error) -> answers.add("joined " + error.code));
        idle();
        assertEquals(Arrays.asList("joined SUCCESS", "joined SUCCESS", "joined ROOM_NOT_EXIST"), answers.subList(5, 8));
    }

    @Test
    public void joiningMissingRoomAndLeavingRoomNotIn() {
        // Joining a missing room fails without creating it, so the later create of r1 still
        // succeeds.
        alice.joinRoom("none", (info, error) -> answers.add("join " + error.code));
        alice.createRoom(room("r1"), (info, error) -> answers.add("create " + error.code));
        idle();
        // bob never entered r1, so leaving it is refused and produces no event.
        bob.leaveRoom("r1", (roomID, error) -> answers.add("leave " + error.code));
        idle();
        assertEquals(Arrays.asList("join ROOM_NOT_EXIST", "create SUCCESS", "leave NOT_IN_ROOM"), answers);
        assertEquals(Collections.emptyList(), bobEvents.events);
    }

    @Test
    public void memberListPagedToTheEndAndCount() {
        bothIn("r1");
        ZIM carol = loggedIn("carol");
        // The join is queued without its own idle(); it runs before the first member query.
        carol.joinRoom("r1", (info, error) -> { });
        ZIMRoomMemberQueryConfig config = new ZIMRoomMemberQueryConfig();
        config.count = 2;
        List<String> ids = new ArrayList<>();
        // With count 2 and three members, the first page is alice and bob with flag "2", and the
        // second is carol with flag "". The loop ends once the callback writes back the empty
        // flag.
        do {
            carol.queryRoomMemberList("r1", config, (roomID, members, nextFlag, error) -> {
                for (ZIMUserInfo member : members) {
                    ids.add(member.userID);
                }
                answers.add("[" + nextFlag + "]");
                config.nextFlag = nextFlag;
            });
            idle();
        } while (!config.nextFlag.isEmpty());
        assertEquals(Arrays.asList("alice", "bob", "carol"), ids);
        assertEquals(Arrays.asList("[2]", "[]"), answers);

        // The online count covers all three members.
        bob.queryRoomOnlineMemberCount("r1", (roomID, count, error) -> answers.add(count + " " + error.code));
        idle();
        assertEquals("3 SUCCESS", answers.get(2));
    }

    @Test
    public void roomAttributesWithBatch() {
        bothIn("r1");
        ZIMRoomAttributesSetConfig config = new ZIMRoomAttributesSetConfig();
        // bob's seat is set to be removed when he leaves the room.
        config.isDeleteAfterOwnerLeft = true;
        // bob's set is queued and runs during setAttributes' idle(), ahead of alice's topic.
        bob.setRoomAttributes(map("seat", "bob"), "r1", config, (roomID, errorKeys, error) -> answers.add(errorKeys + " " + error.code));
        setAttributes(alice, map("topic", "news"), false);
        assertEquals(Arrays.asList("SET {seat=bob}", "SET {topic=news}"), aliceEvents.events);
        assertEquals(aliceEvents.events, bobEvents.events);

        ZIMRoomAttributesBatchOperationConfig batch = new ZIMRoomAttributesBatchOperationConfig();
        // Between begin and end, each set and delete answers right away, which brings answers to
        // four, while bob still sees only the two earlier events.
        alice.beginRoomAttributesBatchOperation("r1", batch);
        setAttributes(alice, map("a", "1", "b", "2"), false);
        ZIMRoomAttributesDeleteConfig delete = new ZIMRoomAttributesDeleteConfig();
        alice.deleteRoomAttributes(Arrays.asList("topic"), "r1", delete, (roomID, errorKeys, error) -> answers.add(errorKeys + " " + error.code));
        idle();
        assertEquals(4, answers.size());
        assertEquals(2, bobEvents.events.size());

        alice.endRoomAttributesBatchOperation("r1", (roomID, error) -> answers.add("end " + error.code));
        idle();
        assertEquals("end SUCCESS", answers.get(4));
        // Ending the batch delivers all its changes as one event, with the set before the delete.
        assertEquals("batch SET{a=1, b=2} DELETE{topic=news}", bobEvents.events.get(2));
        assertEquals(bobEvents.events, aliceEvents.events);

        // Bob's seat goes with him.
        bob.leaveRoom("r1", (roomID, error) -> { });
        // The query is queued with bob's leave; topic was deleted in the batch and seat left with
        // bob, so only a and b remain.
        alice.queryRoomAllAttributes("r1", (roomID, attributes, error) -> answers.add(new TreeMap<>(attributes) + " " + error.code));
        idle();
        // alice sees the seat deletion before bob's left event.
        assertEquals(Arrays.asList("DELETE {seat=bob}", "left bob"), aliceEvents.events.subList(3, 5));
        assertEquals("{a=1, b=2} SUCCESS", answers.get(5));
    }

    @Test
    public void keyOwnedByAnotherMemberFailsUnlessForced() {
        bothIn("r1");
        setAttributes(alice, map("k", "alice"), false);
        // alice already owns k, so bob's call fails on that key while free is still set, as the
        // SET {free=x} event shows.
        setAttributes(bob, map("k", "bob", "free", "x"), false);
        ZIMRoomAttributesDeleteConfig delete = new ZIMRoomAttributesDeleteConfig();
        // A non-forced delete of a key owned by another member is refused in the same way.
        bob.deleteRoomAttributes(Arrays.asList("k"), "r1", delete, (roomID, errorKeys, error) -> answers.add(errorKeys + " " + error.code));
        idle();
        // With isForce set, bob takes over k.
        setAttributes(bob, map("k", "bob"), true);
        assertEquals(Arrays.asList("[] SUCCESS", "[k] ROOM_ATTRIBUTES_OPERATION_FAILED",
                "[k] ROOM_ATTRIBUTES_OPERATION_FAILED", "[] SUCCESS"), answers);
        assertEquals(Arrays.asList("SET {k=alice}", "SET {free=x}", "SET {k=bob}"), aliceEvents.events);
    }

    @Test
    public void roomMemberAttributesPagedToTheEnd() {
        bothIn("r1");
        ZIMRoomMemberAttributesSetConfig config = new ZIMRoomMemberAttributesSetConfig();
        config.isDeleteAfterOwnerLeft = true;
        // dave is not in the room, so he is reported in errorUsers and infos holds two entries,
        // with bob's at index 1.
        alice.setRoomMembersAttributes(map("role", "host"), Arrays.asList("alice", "bob", "dave"), "r1", config,
                (roomID, infos, errorUsers, error) -> answers.add(infos.size() + " " + infos.get(1).attributesInfo.userID
                        + infos.get(1).attributesInfo.attributes + infos.get(1).errorKeys + " " + errorUsers + " " + error.code));
        idle();
        assertEquals("2 bob{role=host}[] [dave] SUCCESS", answers.get(0));
        // Only the first entry, alice's, is logged, together with alice as the operator.
        assertEquals(Arrays.asList("member attributes by alice alice{role=host}"), bobEvents.events);

        // This single-member query is queued alongside the first page query and answers before it.
        bob.queryRoomMembersAttributes(Arrays.asList("bob"), "r1", (roomID, infos, error) ->
                answers.add(infos.get(0).userID + infos.get(0).attributes + " " + error.code));
        ZIMRoomMemberAttributesQueryConfig query = new ZIMRoomMemberAttributesQueryConfig();
        // With count 1, the pages are alice with flag "1", then bob with flag "".
        query.count = 1;
        List<String> pages = new ArrayList<>();
        do {
            bob.queryRoomMemberAttributesList("r1", query, (roomID, infos, nextFlag, error) -> {
                for (ZIMRoomMemberAttributesInfo info : infos) {
                    pages.add(info.userID + " [" + nextFlag + "]");
                }
                query.nextFlag = nextFlag;
            });
            idle();
        } while (!query.nextFlag.isEmpty());
        assertEquals("bob{role=host} SUCCESS", answers.get(1));
        assertEquals(Arrays.asList("alice [1]", "bob []"), pages);

        // Bob's attributes set to go with him do; alice still sees her own.
        bob.leaveRoom("r1", (roomID, error) -> { });
        // Only alice remains in the result, so the size is 1 and the first user is alice.
        alice.queryRoomMembersAttributes(Arrays.asList("alice", "bob"), "r1", (roomID, infos, error) ->
                answers.add(infos.size() + " " + infos.get(0).userID));
        idle();
        assertEquals("1 alice", answers.get(2));
    }
}
