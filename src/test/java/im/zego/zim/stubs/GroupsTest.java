/*
 * Exercises the group operations of the ZIM SDK against a stub backend. These cover creation,
 * dismissal, joining, leaving, invitations, kicks, owner transfer, the group profile, attributes,
 * member roles and nicknames, and paged member lists. Each test logs in several users through the
 * base class and attaches Recorders that turn each instance's group events into strings. It issues
 * calls whose lambdas append text to an answers list, then runs idle() so callbacks and events are
 * delivered before the comparison. Calls queued before a single idle answer in issue order.
 * Members are rendered by members() as userID:role strings, where the expected values show the
 * owner as role 1 and an ordinary member as role 3.
 */
package im.zego.zim.stubs;

import static org.junit.Assert.assertEquals;

import im.zego.zim.ZIM;
import im.zego.zim.ZIMTestBase;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.entity.ZIMGroupAdvancedConfig;
import im.zego.zim.entity.ZIMGroupAttributesUpdateInfo;
import im.zego.zim.entity.ZIMGroupFullInfo;
import im.zego.zim.entity.ZIMGroupInfo;
import im.zego.zim.entity.ZIMGroupMemberInfo;
import im.zego.zim.entity.ZIMGroupMemberQueryConfig;
import im.zego.zim.entity.ZIMGroupOperatedInfo;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.enums.ZIMGroupEvent;
import im.zego.zim.enums.ZIMGroupMemberEvent;
import im.zego.zim.enums.ZIMGroupMemberState;
import im.zego.zim.enums.ZIMGroupState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/** Jobs 20-24: groups. */
public class GroupsTest extends ZIMTestBase {

    /** Records group events as text. */
    private static final class Recorder extends ZIMEventHandler {
        /**
         * Events are appended in arrival order, and each test compares the complete list.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onGroupStateChanged(ZIM zim, ZIMGroupState state, ZIMGroupEvent event, ZIMGroupOperatedInfo operatedInfo, ZIMGroupFullInfo groupInfo) {
            // Produces text such as "ENTER/CREATED g by alice": the state and event, the group ID,
            // and the operating user.
            events.add(state + "/" + event + " " + groupInfo.baseInfo.groupID + " by " + operatedInfo.userID);
        }

        @Override
        public void onGroupMemberStateChanged(ZIM zim, ZIMGroupMemberState state, ZIMGroupMemberEvent event, ArrayList<ZIMGroupMemberInfo> userList, ZIMGroupOperatedInfo operatedInfo, String groupID) {
            // The groupID argument is not recorded, so only the state and event, the affected
            // members and the operator appear.
            events.add("member " + state + "/" + event + " " + members(userList) + " by " + operatedInfo.userID);
        }

        @Override
        public void onGroupMemberInfoUpdated(ZIM zim, ArrayList<ZIMGroupMemberInfo> userInfo, ZIMGroupOperatedInfo operatedInfo, String groupID) {
            events.add("info " + members(userInfo) + " by " + operatedInfo.userID);
        }

        @Override
        public void onGroupNameUpdated(ZIM zim, String groupName, ZIMGroupOperatedInfo operatedInfo, String groupID) {
            events.add("name " + groupName + " by " + operatedInfo.userID);
        }

        @Override
        public void onGroupAvatarUrlUpdated(ZIM zim, String groupAvatarUrl, ZIMGroupOperatedInfo operatedInfo, String groupID) {
            // Only the new value is recorded here, without the operator; the notice handler below
            // does the same.
            events.add("avatar " + groupAvatarUrl);
        }

        @Override
        public void onGroupNoticeUpdated(ZIM zim, String groupNotice, ZIMGroupOperatedInfo operatedInfo, String groupID) {
            events.add("notice " + groupNotice);
        }

        @Override
        public void onGroupAttributesUpdated(ZIM zim, ArrayList<ZIMGroupAttributesUpdateInfo> infos, ZIMGroupOperatedInfo operatedInfo, String groupID) {
            for (ZIMGroupAttributesUpdateInfo info : infos) {
                // Writes one line per update entry. The attributes are copied into a TreeMap so
                // keys print sorted, which keeps the string the same whatever order the HashMap
                // iterates in.
                events.add(info.action + " " + new TreeMap<>(info.groupAttributes) + " by " + operatedInfo.userID);
            }
        }
    }

    /**
     * Any earlier handler on the instance is replaced, so events that happened before this call
     * are never captured.
     */
    private static Recorder record(ZIM zim) {
        Recorder recorder = new Recorder();
        zim.setEventHandler(recorder);
        return recorder;
    }

    /** userID:role, with :nickname when there is one. */
    private static String members(List<ZIMGroupMemberInfo> list) {
        List<String> text = new ArrayList<>();
        for (ZIMGroupMemberInfo member : list) {
            // Produces, for example, "bob:3" for a member without a nickname and "bob:2:Bobby" for
            // one with a nickname; memberNickname must be non-null because isEmpty is called on
            // it.
            text.add(member.userID + ":" + member.memberRole + (member.memberNickname.isEmpty() ? "" : ":" + member.memberNickname));
        }
        return text.toString();
    }

    /**
     * Creates a group named "Team" with the given attributes, which may be null, and with userIDs
     * as the initial members. It asserts that exactly one answer came back and that it was
     * SUCCESS.
     */
    private static void create(ZIM owner, String groupID, HashMap<String, String> attributes, String... userIDs) {
        ZIMGroupInfo info = new ZIMGroupInfo();
        info.groupID = groupID;
        info.groupName = "Team";
        ZIMGroupAdvancedConfig config = new ZIMGroupAdvancedConfig();
        config.groupAttributes = attributes;
        List<ZIMErrorCode> answers = new ArrayList<>();
        owner.createGroup(info, Arrays.asList(userIDs), config, (group, members, errors, error) -> answers.add(error.code));
        idle();
        assertEquals(Arrays.asList(ZIMErrorCode.SUCCESS), answers);
    }

    @Test
    public void createDismissJoinLeaveWithEvents() {
        ZIM alice = loggedIn("alice");
        ZIM bob = loggedIn("bob");
        Recorder aliceEvents = record(alice);
        Recorder bobEvents = record(bob);
        List<String> answers = new ArrayList<>();
        ZIMGroupInfo info = new ZIMGroupInfo();
        info.groupID = "g";
        info.groupName = "Team";
        alice.createGroup(info, Arrays.asList("bob"), (group, members, errors, error) ->
                answers.add(group.baseInfo.groupName + " " + members(members) + " " + error.code));
        idle();
        bob.leaveGroup("g", (groupID, error) -> answers.add("left " + error.code));
        idle();
        bob.joinGroup("g", (group, error) -> answers.add("joined " + group.baseInfo.groupName + " " + error.code));
        idle();
        alice.dismissGroup("g", (groupID, error) -> answers.add("dismissed " + error.code));
        idle();
        assertEquals(Arrays.asList("Team [alice:1, bob:3] SUCCESS", "left SUCCESS", "joined Team SUCCESS",
                "dismissed SUCCESS"), answers);
        // For the creator, bob's leave and join arrive as member events, while the group's own
        // creation and dismissal arrive as group state events.
        assertEquals(Arrays.asList("ENTER/CREATED g by alice", "member QUIT/LEFT [bob:3] by bob",
                "member ENTER/JOINED [bob:3] by bob", "QUIT/DISMISSED g by alice"), aliceEvents.events);
        // For bob, his own leave and join arrive as group state events; the operator is bob, and
        // it is alice for the create and dismiss.
        assertEquals(Arrays.asList("ENTER/CREATED g by alice", "QUIT/LEFT g by bob", "ENTER/JOINED g by bob",
                "QUIT/DISMISSED g by alice"), bobEvents.events);
    }

    @Test
    public void inviteKickAndTransferOwner() {
        ZIM alice = loggedIn("alice");
        ZIM bob = loggedIn("bob");
        ZIM carol = loggedIn("carol");
        // The group starts with alice alone; bob and carol attach recorders afterwards, so they
        // see events only from the invitation onward.
        create(alice, "g", null);
        Recorder bobEvents = record(bob);
        Recorder carolEvents = record(carol);
        List<String> answers = new ArrayList<>();
        alice.inviteUsersIntoGroup(Arrays.asList("bob", "carol"), "g", (groupID, members, errors, error) ->
                answers.add("invited " + members(members) + " " + error.code));
        idle();
        alice.kickGroupMembers(Arrays.asList("carol"), "g", (groupID, kicked, errors, error) ->
                answers.add("kicked " + kicked + " " + error.code));
        idle();
        alice.transferGroupOwner("bob", "g", (groupID, toUserID, error) -> answers.add("owner " + toUserID + " " + error.code));
        idle();
        alice.leaveGroup("g", (groupID, error) -> answers.add("left " + error.code));
        idle();
        assertEquals(Arrays.asList("invited [bob:3, carol:3] SUCCESS", "kicked [carol] SUCCESS", "owner bob SUCCESS",
                "left SUCCESS"), answers);
        assertEquals(Arrays.asList("ENTER/INVITED g by alice", "member QUIT/KICKED_OUT [carol:3] by alice",
                "info [alice:3, bob:1] by alice", "member QUIT/LEFT [alice:3] by alice"), bobEvents.events);
        // Carol receives no further events once she has been kicked.
        assertEquals(Arrays.asList("ENTER/INVITED g by alice", "QUIT/KICKED_OUT g by alice"), carolEvents.events);
    }

    @Test
    public void nameAvatarNoticeInfoAndList() {
        ZIM alice = loggedIn("alice");
        ZIM bob = loggedIn("bob");
        create(alice, "g", null, "bob");
        Recorder aliceEvents = record(alice);
        List<String> answers = new ArrayList<>();
        // Bob, an ordinary member, may rename the group. The three updates by different users are
        // queued and then answered by one idle.
        bob.updateGroupName("Crew", "g", (groupID, name, error) -> answers.add(name + " " + error.code));
        alice.updateGroupAvatarUrl("http://a/g.png", "g", (groupID, url, error) -> answers.add(url + " " + error.code));
        alice.updateGroupNotice("Hi", "g", (groupID, notice, error) -> answers.add(notice + " " + error.code));
        idle();
        assertEquals(Arrays.asList("Crew SUCCESS", "http://a/g.png SUCCESS", "Hi SUCCESS"), answers);
        // Updates made by alice herself are also delivered to her handler.
        assertEquals(Arrays.asList("name Crew by bob", "avatar http://a/g.png", "notice Hi"), aliceEvents.events);

        bob.queryGroupInfo("g", (info, error) -> answers.add(info.baseInfo.groupName + " " + info.baseInfo.groupAvatarUrl
                + " " + info.groupNotice + " " + info.notificationStatus + " " + error.code));
        bob.queryGroupList((groups, error) -> answers.add(groups.size() + " " + groups.get(0).baseInfo.groupID + " "
                + groups.get(0).baseInfo.groupName + " " + groups.get(0).notificationStatus));
        idle();
        // subList(3, 5) skips the three update answers. The query answers show the new name,
        // avatar and notice, and NOTIFY as the notification status.
        assertEquals(Arrays.asList("Crew http://a/g.png Hi NOTIFY SUCCESS", "1 g Crew NOTIFY"), answers.subList(3, 5));
    }

    @Test
    public void groupAttributes() {
        ZIM alice = loggedIn("alice");
        ZIM bob = loggedIn("bob");
        // The group starts with the attribute a=1, and bob is a member.
        create(alice, "g", new HashMap<>(Collections.singletonMap("a", "1")), "bob");
        Recorder aliceEvents = record(alice);
        List<String> answers = new ArrayList<>();
        bob.setGroupAttributes(new HashMap<>(Collections.singletonMap("b", "2")), "g", (groupID, errorKeys, error) ->
                answers.add("set " + errorKeys + " " + error.code));
        idle();
        // Queued in the same idle as the delete but issued before it, so this query still sees
        // both keys, sorted as {a=1, b=2}.
        alice.queryGroupAllAttributes("g", (groupID, attributes, error) -> answers.add(new TreeMap<>(attributes) + ""));
        alice.deleteGroupAttributes(Arrays.asList("a"), "g", (groupID, errorKeys, error) ->
                answers.add("deleted " + errorKeys + " " + error.code));
        idle();
        // After a is deleted, asking for a and b returns only the b entry.
        bob.queryGroupAttributes(Arrays.asList("a", "b"), "g", (groupID, attributes, error) -> answers.add(attributes + ""));
        idle();
        assertEquals(Arrays.asList("set [] SUCCESS", "{a=1, b=2}", "deleted [] SUCCESS", "{b=2}"), answers);
        // The delete event lists the removed key with an empty value, so it prints as {a=}.
        assertEquals(Arrays.asList("SET {b=2} by bob", "DELETE {a=} by alice"), aliceEvents.events);
    }

    @Test
    public void memberRoleNicknameInfoListAndCount() {
        ZIM alice = loggedIn("alice");
        ZIM bob = loggedIn("bob");
        create(alice, "g", null, "bob");
        Recorder aliceEvents = record(alice);
        List<String> answers = new ArrayList<>();
        // The owner changes bob's role to 2, and the answer echoes the user ID and the new role.
        alice.setGroupMemberRole(2, "bob", "g", (groupID, userID, role, error) -> answers.add(userID + " " + role + " " + error.code));
        idle();
        bob.setGroupMemberNickname("Bobby", "bob", "g", (groupID, userID, nickname, error) ->
                answers.add(userID + " " + nickname + " " + error.code));
        idle();
        alice.queryGroupMemberInfo("bob", "g", (groupID, member, error) ->
                answers.add(member.userName + " " + members(Collections.singletonList(member))));
        // With a null config, the whole list comes back in one page, and a nextFlag of 0 marks the
        // end.
        alice.queryGroupMemberList("g", null, (groupID, list, nextFlag, error) -> answers.add(members(list) + " " + nextFlag));
        alice.queryGroupMemberCount("g", (groupID, count, error) -> answers.add(count + " " + error.code));
        idle();
        assertEquals(Arrays.asList("bob 2 SUCCESS", "bob Bobby SUCCESS", "bob name [bob:2:Bobby]",
                "[alice:1, bob:2:Bobby] 0", "2 SUCCESS"), answers);
        // Bob's change to his own nickname reaches alice with bob as the operator.
        assertEquals(Arrays.asList("info [bob:2] by alice", "info [bob:2:Bobby] by bob"), aliceEvents.events);
    }

    @Test
    public void nonOwnerCannotDismissOrKick() {
        ZIM alice = loggedIn("alice");
        ZIM bob = loggedIn("bob");
        create(alice, "g", null, "bob");
        List<String> answers = new ArrayList<>();
        // Dismissing and kicking are refused for an ordinary member, and the kicked list comes
        // back empty. The count of 2 that follows shows that nobody was removed.
        bob.dismissGroup("g", (groupID, error) -> answers.add(error.code + ""));
        bob.kickGroupMembers(Arrays.asList("alice"), "g", (groupID, kicked, errors, error) -> answers.add(kicked + " " + error.code));
        bob.queryGroupMemberCount("g", (groupID, count, error) -> answers.add(count + ""));
        idle();
        assertEquals(Arrays.asList("NO_PERMISSION", "[] NO_PERMISSION", "2"), answers);
    }

    @Test
    public void joiningAGroupOneIsInAndInvitingAnUnknownUser() {
        ZIM alice = loggedIn("alice");
        loggedIn("bob");
        create(alice, "g", null);
        List<String> answers = new ArrayList<>();
        // Alice created the group, so she is already a member and the join answers
        // ALREADY_IN_GROUP.
        alice.joinGroup("g", (group, error) -> answers.add(error.code + ""));
        alice.inviteUsersIntoGroup(Arrays.asList("nobody", "bob"), "g", (groupID, members, errors, error) ->
                answers.add(members(members) + " " + errors.get(0).userID + " " + errors.get(0).reason + " " + error.code));
        idle();
        assertEquals(Arrays.asList("ALREADY_IN_GROUP",
                "[bob:3] nobody " + ZIMErrorCode.USER_NOT_EXIST.value() + " SUCCESS"), answers);
    }

    @Test
    public void deletingAMissingAttributeKey() {
        ZIM alice = loggedIn("alice");
        create(alice, "g", new HashMap<>(Collections.singletonMap("a", "1")));
        List<String> answers = new ArrayList<>();
        // With one existing key and one missing key, the answer is PARAM_INVALID with errorKeys
        // [x]. The existing key a is still removed, as the following query printing {} shows.
        alice.deleteGroupAttributes(Arrays.asList("a", "x"), "g", (groupID, errorKeys, error) ->
                answers.add(errorKeys + " " + error.code));
        alice.queryGroupAllAttributes("g", (groupID, attributes, error) -> answers.add(attributes + ""));
        idle();
        assertEquals(Arrays.asList("[x] PARAM_INVALID", "{}"), answers);
    }

    @Test
    public void pagingTheMemberListToTheEnd() {
        ZIM alice = loggedIn("alice");
        loggedIn("bob");
        loggedIn("carol");
        create(alice, "g", null, "bob", "carol");
        ZIMGroupMemberQueryConfig config = new ZIMGroupMemberQueryConfig();
        // Asks for two members per page.
        config.count = 2;
        List<String> pages = new ArrayList<>();
        do {
            alice.queryGroupMemberList("g", config, (groupID, list, nextFlag, error) -> {
                pages.add(members(list) + " " + nextFlag);
                // Writing the returned flag back into the shared config makes the next iteration
                // continue from there, and the loop stops when the flag is 0. With three members
                // and pages of two, the first page returns alice and bob with flag 2, and the
                // second returns carol with flag 0.
                config.nextFlag = nextFlag;
            });
            idle();
        } while (config.nextFlag != 0);
        assertEquals(Arrays.asList("[alice:1, bob:3] 2", "[carol:3] 0"), pages);
    }
}
