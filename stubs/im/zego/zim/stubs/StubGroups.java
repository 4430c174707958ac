// Stand-in for the native engine and the IM server, for tests and the example only (see README).
package im.zego.zim.stubs;

import static im.zego.zim.enums.ZIMErrorCode.ALREADY_IN_GROUP;
import static im.zego.zim.enums.ZIMErrorCode.GROUP_EXISTS;
import static im.zego.zim.enums.ZIMErrorCode.GROUP_NOT_EXIST;
import static im.zego.zim.enums.ZIMErrorCode.NOT_IN_GROUP;
import static im.zego.zim.enums.ZIMErrorCode.NOT_LOGGED_IN;
import static im.zego.zim.enums.ZIMErrorCode.NO_PERMISSION;
import static im.zego.zim.enums.ZIMErrorCode.PARAM_INVALID;
import static im.zego.zim.enums.ZIMErrorCode.SUCCESS;
import static im.zego.zim.enums.ZIMErrorCode.USER_NOT_EXIST;
import static im.zego.zim.stubs.StubServer.code;
import static im.zego.zim.stubs.StubServer.put;
import static im.zego.zim.stubs.StubServer.text;

import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.enums.ZIMGroupEvent;
import im.zego.zim.enums.ZIMGroupMemberEvent;
import im.zego.zim.enums.ZIMGroupMemberState;
import im.zego.zim.enums.ZIMGroupMessageNotificationStatus;
import im.zego.zim.enums.ZIMGroupState;
import im.zego.zim.internal.ZIMBridge;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native engine and the IM server: groups, shared by every handle.
 */
final class StubGroups {

    static final int OWNER_ROLE = 1;
    static final int MEMBER_ROLE = 3;

    static final class Member {
        final String userID;
        int role;
        String nickname = "";

        Member(String userID, int role) {
            this.userID = userID;
            this.role = role;
        }
    }

    static final class Group {
        final String groupID;
        String groupName = "";
        String groupAvatarUrl = "";
        String groupNotice = "";
        /** Members in the order they came in. */
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
        final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();

        Group(String groupID) {
            this.groupID = groupID;
        }
    }

    /** By group ID, in the order the groups were created (the order of the group list). */
    static final Map<String, Group> groups = new LinkedHashMap<>();

    private static final String NAME = "name";
    private static final String AVATAR = "avatar";
    private static final String NOTICE = "notice";

    static void reset() {
        groups.clear();
    }

    // ------------------ Helpers ------------------

    /** One event for one logged-in handle of a member. */
    private interface Send {
        void to(long handle, String userID);
    }

    /**
     * Error text is built from the enum name, so NOT_IN_GROUP gives "not in group". The real
     * engine passes on the message the engine or server produced.
     */
    private static String message(ZIMErrorCode error) {
        return error == SUCCESS ? "" : error.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /** Why the caller may not act on the group, or SUCCESS: logged in, group there, a member, the owner if asked. */
    private static ZIMErrorCode check(StubServer.Handle handle, Group group, boolean ownerOnly) {
        if (handle == null) {
            return NOT_LOGGED_IN;
        }
        if (group == null) {
            return GROUP_NOT_EXIST;
        }
        Member member = group.members.get(handle.userID);
        if (member == null) {
            return NOT_IN_GROUP;
        }
        return ownerOnly && member.role != OWNER_ROLE ? NO_PERMISSION : SUCCESS;
    }

    /** {userID, userName, userAvatar, nickname, role}: the shape ZIMBridge reads a ZIMGroupMemberInfo from. */
    private static JSONObject memberJson(Member member) {
        StubServer.User user = StubServer.users.get(member.userID);
        JSONObject json = StubServer.userJson(member.userID);
        put(json, "userAvatar", user != null ? user.userAvatar : "");
        put(json, "nickname", member.nickname);
        return put(json, "role", member.role);
    }

    private static String membersJson(Collection<Member> members) {
        JSONArray array = new JSONArray();
        for (Member member : members) {
            array.put(memberJson(member));
        }
        return array.toString();
    }

    /** {"operatedUserInfo": {...}}: the member who did it. */
    private static String operatedJson(Member operator) {
        JSONObject json = StubServer.userJson(operator.userID);
        put(json, "nickname", operator.nickname);
        put(json, "role", operator.role);
        return put(new JSONObject(), "operatedUserInfo", json).toString();
    }

    private static JSONObject errorUser(String userID, ZIMErrorCode reason) {
        return put(put(new JSONObject(), "userID", text(userID)), "reason", code(reason));
    }

    /** The full info as userID sees it (the status is that user's own); userID null: a default status. */
    private static String fullInfoJson(Group group, String userID) {
        JSONObject json = new JSONObject();
        put(json, "groupID", group.groupID);
        put(json, "groupName", text(group.groupName));
        put(json, "groupAvatar", text(group.groupAvatarUrl));
        put(json, "groupNotice", text(group.groupNotice));
        put(json, "status", userID == null ? ZIMGroupMessageNotificationStatus.NOTIFY.value()
                : StubMessages.notificationStatus(userID, group.groupID, StubServer.GROUP));
        // ZIMBridge reads the attributes as a string holding the array.
        return put(json, "groupAttributes", StubServer.attributesJson(group.attributes).toString()).toString();
    }

    /** The full info sent with an error: only the ID asked for. */
    private static String blankInfoJson(String groupID) {
        return fullInfoJson(new Group(text(groupID)), null);
    }

    /** Sends to every logged-in handle of each member, except those in skip. */
    private static void toMembers(Group group, Collection<String> skip, Send send) {
        for (String userID : new ArrayList<>(group.members.keySet())) {
            if (!skip.contains(userID)) {
                for (StubServer.Handle handle : StubServer.online(userID)) {
                    send.to(handle.id, userID);
                }
            }
        }
    }

    /** A group state event to each handle of userID, who enters or quits the group. */
    private static void groupState(String userID, ZIMGroupState state, ZIMGroupEvent event, String operated,
                                   Group group) {
        for (StubServer.Handle handle : StubServer.online(userID)) {
            ZIMBridge.onGroupStateChangedEvent(handle.id, state.value(), event.value(), operated,
                    fullInfoJson(group, userID));
        }
    }

    /** A member state event about changed members to the group's members, except those in skip. */
    private static void memberState(final Group group, final ZIMGroupMemberState state, final ZIMGroupMemberEvent event,
                                    Collection<Member> changed, final String operated, Collection<String> skip) {
        final String array = membersJson(changed);
        toMembers(group, skip, (handle, userID) -> ZIMBridge.onGroupMemberStateChangedEvent(handle, array,
                state.value(), event.value(), operated, group.groupID));
    }

    private static void memberInfoUpdated(final Group group, Collection<Member> changed, final String operated) {
        final String array = membersJson(changed);
        toMembers(group, Collections.<String>emptySet(), (handle, userID) ->
                ZIMBridge.onGroupMemberInfoUpdatedEvent(handle, array, operated, group.groupID));
    }

    private static void attributesUpdated(final Group group, Map<String, String> set, Map<String, String> deleted,
                                          final String operated) {
        final String setJson = StubServer.attributesJson(set).toString();
        final String deleteJson = StubServer.attributesJson(deleted).toString();
        toMembers(group, Collections.<String>emptySet(), (handle, userID) ->
                ZIMBridge.onGroupAttributesUpdatedEvent(handle, setJson, deleteJson, operated, group.groupID));
    }

    // ------------------ Creating, entering and quitting ------------------

    static int createGroup(long index, String groupID, String groupName, String groupAvatarUrl, String groupNotice,
                           List<String> userIDs, HashMap<String, String> attributes) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN
                : !StubServer.isEmpty(groupID) && groups.containsKey(groupID) ? GROUP_EXISTS : SUCCESS;
        if (error != SUCCESS) {
            // As in every method of this class, the result callback fires before the seq is
            // returned, and member events follow within the same call. The real engine answers
            // asynchronously after the server replies.
            ZIMBridge.onGroupCreated(index, blankInfoJson(groupID), "[]", "[]", code(error), message(error), seq);
            return seq;
        }
        while (StubServer.isEmpty(groupID) || groups.containsKey(groupID)) {
            groupID = "group-" + StubServer.newID();
        }
        Group group = new Group(groupID);
        group.groupName = text(groupName);
        group.groupAvatarUrl = text(groupAvatarUrl);
        group.groupNotice = text(groupNotice);
        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                group.attributes.put(text(entry.getKey()), text(entry.getValue()));
            }
        }
        Member owner = new Member(handle.userID, OWNER_ROLE);
        group.members.put(owner.userID, owner);
        JSONArray errorUsers = new JSONArray();
        for (String userID : userIDs != null ? userIDs : Collections.<String>emptyList()) {
            if (!StubServer.users.containsKey(userID)) {
                errorUsers.put(errorUser(userID, USER_NOT_EXIST));
            } else if (!group.members.containsKey(userID)) {
                group.members.put(userID, new Member(userID, MEMBER_ROLE));
            }
        }
        groups.put(groupID, group);
        ZIMBridge.onGroupCreated(index, fullInfoJson(group, owner.userID), membersJson(group.members.values()),
                errorUsers.toString(), code(SUCCESS), "", seq);
        String operated = operatedJson(owner);
        for (String userID : group.members.keySet()) {
            groupState(userID, ZIMGroupState.ENTER, ZIMGroupEvent.CREATED, operated, group);
        }
        return seq;
    }

    static int dismissGroup(long index, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, true);
        if (error == SUCCESS) {
            groups.remove(groupID);
        }
        ZIMBridge.onGroupDismissed(index, text(groupID), code(error), message(error), seq);
        if (error == SUCCESS) {
            String operated = operatedJson(group.members.get(handle.userID));
            for (String userID : group.members.keySet()) {
                groupState(userID, ZIMGroupState.QUIT, ZIMGroupEvent.DISMISSED, operated, group);
            }
        }
        return seq;
    }

    static int joinGroup(long index, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = handle == null ? NOT_LOGGED_IN : group == null ? GROUP_NOT_EXIST
                : group.members.containsKey(handle.userID) ? ALREADY_IN_GROUP : SUCCESS;
        if (error != SUCCESS) {
            ZIMBridge.onGroupJoined(index, blankInfoJson(groupID), code(error), message(error), seq);
            return seq;
        }
        Member joiner = new Member(handle.userID, MEMBER_ROLE);
        group.members.put(joiner.userID, joiner);
        ZIMBridge.onGroupJoined(index, fullInfoJson(group, joiner.userID), code(SUCCESS), "", seq);
        String operated = operatedJson(joiner);
        groupState(joiner.userID, ZIMGroupState.ENTER, ZIMGroupEvent.JOINED, operated, group);
        memberState(group, ZIMGroupMemberState.ENTER, ZIMGroupMemberEvent.JOINED, Collections.singletonList(joiner),
                operated, Collections.singleton(joiner.userID));
        return seq;
    }

    /** The owner can't leave: they transfer the group or dismiss it. */
    static int leaveGroup(long index, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, false);
        if (error == SUCCESS && group.members.get(handle.userID).role == OWNER_ROLE) {
            error = NO_PERMISSION;
        }
        Member leaver = error == SUCCESS ? group.members.remove(handle.userID) : null;
        ZIMBridge.onGroupLeft(index, text(groupID), code(error), message(error), seq);
        if (leaver != null) {
            String operated = operatedJson(leaver);
            groupState(leaver.userID, ZIMGroupState.QUIT, ZIMGroupEvent.LEFT, operated, group);
            memberState(group, ZIMGroupMemberState.QUIT, ZIMGroupMemberEvent.LEFT, Collections.singletonList(leaver),
                    operated, Collections.<String>emptySet());
        }
        return seq;
    }

    /** Any member invites; unknown users are error users, members already in are skipped. */
    static int inviteUsersIntoGroup(long index, List<String> userIDs, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, false);
        if (error == SUCCESS && (userIDs == null || userIDs.isEmpty())) {
            error = PARAM_INVALID;
        }
        if (error != SUCCESS) {
            ZIMBridge.onGroupUsersInvited(index, text(groupID), "[]", "[]", code(error), message(error), seq);
            return seq;
        }
        List<Member> invited = new ArrayList<>();
        Set<String> invitedIDs = new HashSet<>();
        JSONArray errorUsers = new JSONArray();
        for (String userID : userIDs) {
            if (!StubServer.users.containsKey(userID)) {
                errorUsers.put(errorUser(userID, USER_NOT_EXIST));
            } else if (!group.members.containsKey(userID)) {
                Member member = new Member(userID, MEMBER_ROLE);
                group.members.put(userID, member);
                invited.add(member);
                invitedIDs.add(userID);
            }
        }
        ZIMBridge.onGroupUsersInvited(index, group.groupID, membersJson(invited), errorUsers.toString(),
                code(SUCCESS), "", seq);
        if (!invited.isEmpty()) {
            String operated = operatedJson(group.members.get(handle.userID));
            for (Member member : invited) {
                groupState(member.userID, ZIMGroupState.ENTER, ZIMGroupEvent.INVITED, operated, group);
            }
            memberState(group, ZIMGroupMemberState.ENTER, ZIMGroupMemberEvent.INVITED, invited, operated, invitedIDs);
        }
        return seq;
    }

    /** Owner only; users not in the group, and the owner, come back as error users. */
    static int kickGroupMembers(long index, List<String> userIDs, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, true);
        if (error == SUCCESS && (userIDs == null || userIDs.isEmpty())) {
            error = PARAM_INVALID;
        }
        if (error != SUCCESS) {
            ZIMBridge.onGroupMemberKickedout(index, text(groupID), new ArrayList<String>(), "[]", code(error),
                    message(error), seq);
            return seq;
        }
        ArrayList<String> kickedIDs = new ArrayList<>();
        List<Member> kicked = new ArrayList<>();
        JSONArray errorUsers = new JSONArray();
        for (String userID : userIDs) {
            if (handle.userID.equals(userID)) {
                errorUsers.put(errorUser(userID, NO_PERMISSION));
            } else if (!group.members.containsKey(userID)) {
                errorUsers.put(errorUser(userID, NOT_IN_GROUP));
            } else {
                kicked.add(group.members.remove(userID));
                kickedIDs.add(userID);
            }
        }
        ZIMBridge.onGroupMemberKickedout(index, group.groupID, kickedIDs, errorUsers.toString(), code(SUCCESS), "", seq);
        if (!kicked.isEmpty()) {
            String operated = operatedJson(group.members.get(handle.userID));
            for (Member member : kicked) {
                groupState(member.userID, ZIMGroupState.QUIT, ZIMGroupEvent.KICKED_OUT, operated, group);
            }
            memberState(group, ZIMGroupMemberState.QUIT, ZIMGroupMemberEvent.KICKED_OUT, kicked, operated,
                    Collections.<String>emptySet());
        }
        return seq;
    }

    /** Owner only, to another member; every member learns both roles changed. */
    static int transferGroupOwner(long index, String toUserID, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, true);
        Member target = error == SUCCESS ? group.members.get(toUserID) : null;
        if (error == SUCCESS && target == null) {
            error = NOT_IN_GROUP;
        } else if (error == SUCCESS && target.role == OWNER_ROLE) {
            error = PARAM_INVALID;
        }
        String operated = null;
        Member owner = null;
        if (error == SUCCESS) {
            owner = group.members.get(handle.userID);
            operated = operatedJson(owner);
            owner.role = MEMBER_ROLE;
            target.role = OWNER_ROLE;
        }
        ZIMBridge.onGroupOwnerTransferred(index, text(groupID), text(toUserID), code(error), message(error), seq);
        if (error == SUCCESS) {
            List<Member> changed = new ArrayList<>();
            changed.add(owner);
            changed.add(target);
            memberInfoUpdated(group, changed, operated);
        }
        return seq;
    }

    // ------------------ Group info ------------------

    static int updateGroupName(long index, String groupName, String groupID) {
        return updateGroup(index, NAME, text(groupName), groupID);
    }

    static int updateGroupAvatar(long index, String groupAvatarUrl, String groupID) {
        return updateGroup(index, AVATAR, text(groupAvatarUrl), groupID);
    }

    static int updateGroupNotice(long index, String groupNotice, String groupID) {
        return updateGroup(index, NOTICE, text(groupNotice), groupID);
    }

    /** Any member updates the name, avatar or notice; every member gets the matching event. */
    private static int updateGroup(long index, final String field, final String value, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        final Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, false);
        if (error == SUCCESS) {
            if (NAME.equals(field)) {
                group.groupName = value;
            } else if (AVATAR.equals(field)) {
                group.groupAvatarUrl = value;
            } else {
                group.groupNotice = value;
            }
        }
        String id = text(groupID);
        if (NAME.equals(field)) {
            ZIMBridge.onGroupNameUpdated(index, id, value, code(error), message(error), seq);
        } else if (AVATAR.equals(field)) {
            ZIMBridge.onGroupAvatarUpdated(index, id, value, code(error), message(error), seq);
        } else {
            ZIMBridge.onGroupNoticeUpdated(index, id, value, code(error), message(error), seq);
        }
        if (error == SUCCESS) {
            final String operated = operatedJson(group.members.get(handle.userID));
            toMembers(group, Collections.<String>emptySet(), (target, userID) -> {
                if (NAME.equals(field)) {
                    ZIMBridge.onGroupNameUpdatedEvent(target, value, operated, group.groupID);
                } else if (AVATAR.equals(field)) {
                    ZIMBridge.onGroupAvatarUpdatedEvent(target, value, operated, group.groupID);
                } else {
                    ZIMBridge.onGroupNoticeUpdatedEvent(target, value, operated, group.groupID);
                }
            });
        }
        return seq;
    }

    static int queryGroupInfo(long index, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, false);
        if (error != SUCCESS) {
            ZIMBridge.onGroupInfoQueried(index, text(groupID), "", "", "", "[]",
                    ZIMGroupMessageNotificationStatus.NOTIFY.value(), code(error), message(error), seq);
        } else {
            ZIMBridge.onGroupInfoQueried(index, group.groupID, group.groupName, group.groupAvatarUrl, group.groupNotice,
                    StubServer.attributesJson(group.attributes).toString(),
                    StubMessages.notificationStatus(handle.userID, group.groupID, StubServer.GROUP),
                    code(SUCCESS), "", seq);
        }
        return seq;
    }

    /** The caller's groups, in the order they were created. */
    static int queryGroupList(long index) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        if (handle == null) {
            ZIMBridge.onGroupListQueried(index, "[]", code(NOT_LOGGED_IN), message(NOT_LOGGED_IN), seq);
            return seq;
        }
        JSONArray array = new JSONArray();
        for (Group group : groups.values()) {
            if (group.members.containsKey(handle.userID)) {
                JSONObject json = put(new JSONObject(), "groupID", group.groupID);
                put(json, "groupName", group.groupName);
                put(json, "groupAvatar", group.groupAvatarUrl);
                array.put(put(json, "statusInfo",
                        StubMessages.notificationStatus(handle.userID, group.groupID, StubServer.GROUP)));
            }
        }
        ZIMBridge.onGroupListQueried(index, array.toString(), code(SUCCESS), "", seq);
        return seq;
    }

    /** nextFlag is the index to start at, 0 when the last page is out; count 0 means all. */
    static int queryGroupMemberList(long index, String groupID, int count, int nextFlag) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, false);
        if (error == SUCCESS && (count < 0 || nextFlag < 0)) {
            error = PARAM_INVALID;
        }
        if (error != SUCCESS) {
            ZIMBridge.onGroupMemberListQueried(index, text(groupID), "[]", 0, code(error), message(error), seq);
            return seq;
        }
        List<Member> members = new ArrayList<>(group.members.values());
        int from = Math.min(nextFlag, members.size());
        int to = count == 0 ? members.size() : (int) Math.min((long) from + count, members.size());
        int next = to < members.size() ? to : 0;
        ZIMBridge.onGroupMemberListQueried(index, group.groupID, membersJson(members.subList(from, to)), next,
                code(SUCCESS), "", seq);
        return seq;
    }

    static int queryGroupMemberCount(long index, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, false);
        int count = error == SUCCESS ? group.members.size() : 0;
        ZIMBridge.onGroupMemberCountQueried(index, text(groupID), seq, count, code(error), message(error));
        return seq;
    }

    // ------------------ Group attributes ------------------

    /** Any member sets; on a failed call every key is an error key. */
    static int setGroupAttributes(long index, HashMap<String, String> attributes, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, false);
        if (error == SUCCESS && (attributes == null || attributes.isEmpty())) {
            error = PARAM_INVALID;
        }
        if (error != SUCCESS) {
            ArrayList<String> errorKeys = attributes != null ? new ArrayList<>(attributes.keySet()) : new ArrayList<String>();
            ZIMBridge.onGroupAttributesOperated(index, text(groupID), errorKeys, code(error), message(error), seq);
            return seq;
        }
        Map<String, String> set = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            set.put(text(entry.getKey()), text(entry.getValue()));
        }
        group.attributes.putAll(set);
        ZIMBridge.onGroupAttributesOperated(index, group.groupID, new ArrayList<String>(), code(SUCCESS), "", seq);
        attributesUpdated(group, set, Collections.<String, String>emptyMap(),
                operatedJson(group.members.get(handle.userID)));
        return seq;
    }

    /** Missing keys are error keys, and then the answer is PARAM_INVALID; the others are deleted. */
    static int deleteGroupAttributes(long index, List<String> keys, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, false);
        if (error == SUCCESS && (keys == null || keys.isEmpty())) {
            error = PARAM_INVALID;
        }
        if (error != SUCCESS) {
            ArrayList<String> errorKeys = keys != null ? new ArrayList<>(keys) : new ArrayList<String>();
            ZIMBridge.onGroupAttributesOperated(index, text(groupID), errorKeys, code(error), message(error), seq);
            return seq;
        }
        ArrayList<String> errorKeys = new ArrayList<>();
        Map<String, String> deleted = new LinkedHashMap<>();
        for (String key : keys) {
            if (group.attributes.containsKey(key)) {
                group.attributes.remove(key);
                deleted.put(key, "");
            } else {
                errorKeys.add(key);
            }
        }
        error = errorKeys.isEmpty() ? SUCCESS : PARAM_INVALID;
        ZIMBridge.onGroupAttributesOperated(index, group.groupID, errorKeys, code(error),
                errorKeys.isEmpty() ? "" : "no such keys", seq);
        if (!deleted.isEmpty()) {
            attributesUpdated(group, Collections.<String, String>emptyMap(), deleted,
                    operatedJson(group.members.get(handle.userID)));
        }
        return seq;
    }

    /** keys null: all attributes. */
    static int queryGroupAttributes(long index, List<String> keys, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, false);
        Map<String, String> found = new LinkedHashMap<>();
        if (error == SUCCESS) {
            for (String key : keys != null ? keys : group.attributes.keySet()) {
                if (group.attributes.containsKey(key)) {
                    found.put(key, group.attributes.get(key));
                }
            }
        }
        ZIMBridge.onGroupAttributesQueried(index, text(groupID), StubServer.attributesJson(found).toString(),
                code(error), message(error), seq);
        return seq;
    }

    // ------------------ Members ------------------

    /** Owner only, on another member; the owner role moves only by transfer. */
    static int setGroupMemberRole(long index, int role, String forUserID, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, true);
        Member target = error == SUCCESS ? group.members.get(forUserID) : null;
        if (error == SUCCESS && target == null) {
            error = NOT_IN_GROUP;
        } else if (error == SUCCESS && (role <= 0 || role == OWNER_ROLE || target.role == OWNER_ROLE)) {
            error = PARAM_INVALID;
        }
        if (error == SUCCESS) {
            target.role = role;
        }
        ZIMBridge.onGroupMemberRoleUpdated(index, text(groupID), text(forUserID), role, code(error), message(error), seq);
        if (error == SUCCESS) {
            memberInfoUpdated(group, Collections.singletonList(target), operatedJson(group.members.get(handle.userID)));
        }
        return seq;
    }

    /** A member sets their own nickname; the owner sets anyone's. */
    static int setGroupMemberNickname(long index, String nickname, String forUserID, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, false);
        Member target = error == SUCCESS ? group.members.get(forUserID) : null;
        if (error == SUCCESS && target == null) {
            error = NOT_IN_GROUP;
        } else if (error == SUCCESS && !handle.userID.equals(forUserID)
                && group.members.get(handle.userID).role != OWNER_ROLE) {
            error = NO_PERMISSION;
        }
        if (error == SUCCESS) {
            target.nickname = text(nickname);
        }
        ZIMBridge.onGroupMemberNicknameUpdated(index, text(groupID), text(forUserID), text(nickname), code(error),
                message(error), seq);
        if (error == SUCCESS) {
            memberInfoUpdated(group, Collections.singletonList(target), operatedJson(group.members.get(handle.userID)));
        }
        return seq;
    }

    static int queryGroupMemberInfo(long index, String userID, String groupID) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Group group = groups.get(groupID);
        ZIMErrorCode error = check(handle, group, false);
        Member member = error == SUCCESS ? group.members.get(userID) : null;
        if (error == SUCCESS && member == null) {
            error = NOT_IN_GROUP;
        }
        // On an error the member is a blank one with the ID asked for.
        String json = memberJson(member != null ? member : new Member(text(userID), 0)).toString();
        ZIMBridge.onGroupMemberInfoQueried(index, json, text(groupID), code(error), message(error), seq);
        return seq;
    }
}
