/*
 * Runs three logged-in users, with Recorders on alice and bob, through peer and group messaging,
 * and checks how conversation state follows. Each Recorder turns conversation changes into "EVENT
 * id unread", unread totals into "total n" and receipt updates into "conversationID STATUS
 * read/unread". It also keeps every received message, so a test can hand bob's copy back for read
 * receipts. The helpers send, list, createGroup, members and readReceipts each issue one call,
 * drain the main looper and return what the callback gave. list and readReceipts also leave the
 * callback's error in lastError.
 */
package im.zego.zim.stubs;

import static im.zego.zim.enums.ZIMErrorCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import im.zego.zim.ZIM;
import im.zego.zim.ZIMTestBase;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMGroupMessageReceiptMemberListQueriedCallback;
import im.zego.zim.callback.ZIMMessageSentCallback;
import im.zego.zim.entity.ZIMConversation;
import im.zego.zim.entity.ZIMConversationChangeInfo;
import im.zego.zim.entity.ZIMConversationDeleteConfig;
import im.zego.zim.entity.ZIMConversationQueryConfig;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMGroupInfo;
import im.zego.zim.entity.ZIMGroupMessageReceiptMemberQueryConfig;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMMessageReceiptInfo;
import im.zego.zim.entity.ZIMMessageSendConfig;
import im.zego.zim.entity.ZIMTextMessage;
import im.zego.zim.enums.ZIMConversationNotificationStatus;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMMessageReceiptStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 13-15: conversations, unread counts, notification status, receipts. */
public class ConversationsTest extends ZIMTestBase {

    /**
     * Short alias used by most of the tests.
     */
    private static final ZIMConversationType PEER = ZIMConversationType.PEER;

    /** Records conversation and receipt events as text, and keeps received messages. */
    private static final class Recorder extends ZIMEventHandler {
        final List<String> events = new ArrayList<>();
        /**
         * Receiver-side copies kept in arrival order; tests index into this list, so the order of
         * sends matters.
         */
        final List<ZIMMessage> received = new ArrayList<>();

        @Override
        public void onReceivePeerMessage(ZIM zim, ArrayList<ZIMMessage> messages, String fromUserID) {
            received.addAll(messages);
        }

        @Override
        public void onReceiveGroupMessage(ZIM zim, ArrayList<ZIMMessage> messages, String fromGroupID) {
            received.addAll(messages);
        }

        @Override
        public void onConversationChanged(ZIM zim, ArrayList<ZIMConversationChangeInfo> changes) {
            for (ZIMConversationChangeInfo change : changes) {
                // For example, bob's second message from carol logs "UPDATED carol 2".
                events.add(change.event + " " + change.conversation.conversationID + " "
                        + change.conversation.unreadMessageCount);
            }
        }

        @Override
        public void onConversationTotalUnreadMessageCountUpdated(ZIM zim, int total) {
            // The tests expect this to cover only conversations still set to notify; a
            // DO_NOT_DISTURB conversation is left out.
            events.add("total " + total);
        }

        @Override
        public void onMessageReceiptChanged(ZIM zim, ArrayList<ZIMMessageReceiptInfo> infos) {
            // Receipt change for individual messages, prefixed "receipt".
            infos.forEach(info -> events.add("receipt " + receipt(info)));
        }

        @Override
        public void onConversationMessageReceiptChanged(ZIM zim, ArrayList<ZIMMessageReceiptInfo> infos) {
            // Receipt change for a whole conversation, prefixed "conversation receipt".
            infos.forEach(info -> events.add("conversation receipt " + receipt(info)));
        }
    }

    private ZIM alice;
    private ZIM bob;
    /**
     * carol gets no Recorder here; groupReceiptIsDoneOnlyWhenEveryOtherMemberRead attaches a local
     * one.
     */
    private ZIM carol;
    private final Recorder aliceEvents = new Recorder();
    private final Recorder bobEvents = new Recorder();
    /**
     * Error from the most recent helper callback; tests read it right after the helper returns.
     */
    private ZIMError lastError;

    @Before
    public void threeUsers() {
        alice = loggedIn("alice");
        bob = loggedIn("bob");
        carol = loggedIn("carol");
        alice.setEventHandler(aliceEvents);
        bob.setEventHandler(bobEvents);
    }

    private static String receipt(ZIMMessageReceiptInfo info) {
        // For example, "bob DONE 1/0" means one member has read the message and none has not.
        return info.conversationID + " " + info.status + " " + info.readMemberCount + "/" + info.unreadMemberCount;
    }

    /** Sends a text message and gives back the sender's copy. */
    private static ZIMMessage send(ZIM from, String to, ZIMConversationType type, String text, boolean receipt) {
        ZIMTextMessage message = new ZIMTextMessage();
        message.message = text;
        ZIMMessageSendConfig config = new ZIMMessageSendConfig();
        config.hasReceipt = receipt;
        // The sender's assert runs during idle(), so a failed send throws inside the drain.
        from.sendMessage(message, to, type, config, new ZIMMessageSentCallback() {
            public void onMessageSent(ZIMMessage m, ZIMError error) {
                assertEquals(SUCCESS, error.code);
            }

            public void onMessageAttached(ZIMMessage m) {
            }
        });
        idle();
        // Returns the caller's own object, whose receipt status the tests read after the send.
        return message;
    }

    private List<ZIMConversation> list(ZIM zim, ZIMConversation next, int count) {
        ZIMConversationQueryConfig config = new ZIMConversationQueryConfig();
        // null starts from the newest conversation; passing the last item of one page continues
        // after it.
        config.nextConversation = next;
        // A count of 0 is rejected with PARAM_INVALID.
        config.count = count;
        List<ZIMConversation> result = new ArrayList<>();
        zim.queryConversationList(config, (conversations, e) -> {
            result.addAll(conversations);
            // Stored so a caller can check the error even when the returned list is empty.
            lastError = e;
        });
        idle();
        return result;
    }

    private void createGroup() {
        ZIMGroupInfo info = new ZIMGroupInfo();
        info.groupID = "g1";
        // alice creates g1 with bob and carol, so each group message has two other members who can
        // read it.
        alice.createGroup(info, Arrays.asList("bob", "carol"), (group, members, errorUsers, e) -> lastError = e);
        idle();
        assertEquals(SUCCESS, lastError.code);
    }

    /**
     * count and nextFlag page through the read or unread member list of message in g1, as seen by
     * alice.
     */
    private List<String> members(ZIMMessage message, int count, int nextFlag, boolean read) {
        ZIMGroupMessageReceiptMemberQueryConfig config = new ZIMGroupMessageReceiptMemberQueryConfig();
        config.count = count;
        config.nextFlag = nextFlag;
        List<String> result = new ArrayList<>();
        ZIMGroupMessageReceiptMemberListQueriedCallback callback = (groupID, users, next, e) -> {
            users.forEach(user -> result.add(user.userID + " " + user.memberRole));
            // The callback's next value is appended as "next n"; the tests expect 0 on the last
            // page.
            result.add("next " + next);
        };
        if (read) {
            alice.queryGroupMessageReceiptReadMemberList(message, "g1", config, callback);
        } else {
            alice.queryGroupMessageReceiptUnreadMemberList(message, "g1", config, callback);
        }
        idle();
        return result;
    }

    private ArrayList<Long> readReceipts(ZIM zim, String conversationID, ZIMConversationType type,
                                         ZIMMessage... messages) {
        ArrayList<Long> errors = new ArrayList<>();
        // ids collects the message IDs that the read call could not apply; the error itself goes
        // to lastError.
        zim.sendMessageReceiptsRead(Arrays.asList(messages), conversationID, type, (id, t, ids, e) -> {
            errors.addAll(ids);
            lastError = e;
        });
        idle();
        return errors;
    }

    @Test
    public void conversationListChangeEventsAndTotalUnread() {
        send(alice, "bob", PEER, "a1", false);
        send(carol, "bob", PEER, "c1", false);
        send(carol, "bob", PEER, "c2", false);
        // Trace: alice's message adds her conversation at 1 unread, total 1; carol's first message
        // adds carol at 1, total 2; carol's second updates carol to 2, total 3.
        assertEquals(Arrays.asList("ADDED alice 1", "total 1", "ADDED carol 1", "total 2", "UPDATED carol 2", "total 3"),
                bobEvents.events);
        // As sender, alice gets the conversation with bob at 0 unread and no total event.
        assertEquals(Arrays.asList("ADDED bob 0"), aliceEvents.events);

        List<ZIMConversation> all = list(bob, null, 10);
        assertEquals(2, all.size());
        // Newest first: carol's conversation was touched last, by "c2".
        ZIMConversation newest = all.get(0);
        assertEquals("carol", newest.conversationID);
        // The name comes from the user name that ZIMTestBase.user builds.
        assertEquals("carol name", newest.conversationName);
        assertEquals(2, newest.unreadMessageCount);
        assertEquals("c2", ((ZIMTextMessage) newest.lastMessage).message);
        assertEquals(ZIMConversationNotificationStatus.NOTIFY, newest.notificationStatus);

        List<ZIMConversation> first = list(bob, null, 1);
        assertEquals("carol", first.get(0).conversationID);
        // Passing the first page's item as nextConversation returns the next one, alice.
        assertEquals("alice", list(bob, first.get(0), 1).get(0).conversationID);
        list(bob, null, 0);
        // The list call with count 0 fails with PARAM_INVALID.
        assertEquals(PARAM_INVALID, lastError.code);
    }

    @Test
    public void deleteConversationClearUnreadAndNotificationStatus() {
        send(alice, "bob", PEER, "a1", false);
        send(alice, "bob", PEER, "a2", false);
        // Drops the events from the two sends, so only the following steps are compared.
        bobEvents.events.clear();
        bob.clearConversationUnreadMessageCount("alice", PEER, (id, type, e) -> lastError = e);
        idle();
        assertEquals(SUCCESS, lastError.code);
        bob.setConversationNotificationStatus(ZIMConversationNotificationStatus.DO_NOT_DISTURB, "alice", PEER,
                (id, type, e) -> lastError = e);
        idle();
        assertEquals(SUCCESS, lastError.code);
        // get(0) is alice's conversation, the only one bob has.
        assertEquals(ZIMConversationNotificationStatus.DO_NOT_DISTURB, list(bob, null, 10).get(0).notificationStatus);

        bob.deleteConversation("alice", PEER, new ZIMConversationDeleteConfig(), (id, type, e) -> lastError = e);
        idle();
        assertEquals(SUCCESS, lastError.code);
        assertTrue(list(bob, null, 10).isEmpty());
        // Trace: clearing the unread count logs UPDATED at 0 and total 0, changing the
        // notification status logs another UPDATED at 0, and deleting logs DISABLED.
        assertEquals(Arrays.asList("UPDATED alice 0", "total 0", "UPDATED alice 0", "DISABLED alice 0"),
                bobEvents.events);
    }

    @Test
    public void deletingAnUnknownConversationFails() {
        bob.deleteConversation("nobody", PEER, new ZIMConversationDeleteConfig(), (id, type, e) -> lastError = e);
        idle();
        // A failed delete raises no conversation event.
        assertEquals(CONVERSATION_NOT_EXIST, lastError.code);
        assertTrue(bobEvents.events.isEmpty());
    }

    @Test
    public void doNotDisturbConversationIsLeftOutOfTheTotal() {
        send(alice, "bob", PEER, "a1", false);
        bob.setConversationNotificationStatus(ZIMConversationNotificationStatus.DO_NOT_DISTURB, "alice", PEER,
                (id, type, e) -> lastError = e);
        idle();
        bobEvents.events.clear();
        send(alice, "bob", PEER, "a2", false);
        send(carol, "bob", PEER, "c1", false);
        // alice's conversation still counts up to 2 unread but, being DO_NOT_DISTURB, emits no
        // total; carol's new conversation makes the total 1 rather than 3.
        assertEquals(Arrays.asList("UPDATED alice 2", "ADDED carol 1", "total 1"), bobEvents.events);
    }

    @Test
    public void messageAndConversationReceiptsAndGroupReceiptMemberLists() {
        ZIMMessage first = send(alice, "bob", PEER, "one", true);
        ZIMMessage second = send(alice, "bob", PEER, "two", true);
        // Sent with a receipt, so the sender's copy starts as PROCESSING.
        assertEquals(ZIMMessageReceiptStatus.PROCESSING, first.getReceiptStatus());
        aliceEvents.events.clear();
        // bob reads only the first message; an empty list means no message ID failed.
        assertTrue(readReceipts(bob, "alice", PEER, bobEvents.received.get(0)).isEmpty());
        assertEquals(SUCCESS, lastError.code);

        List<String> infos = new ArrayList<>();
        alice.queryMessageReceiptsInfo(Arrays.asList(first, second), "bob", PEER,
                (list, errorIDs, e) -> list.forEach(info -> infos.add(receipt(info))));
        idle();
        // first has been read by bob (1/0, DONE); second is still unread (0/1, PROCESSING).
        assertEquals(Arrays.asList("bob DONE 1/0", "bob PROCESSING 0/1"), infos);

        // Marks the whole conversation read, which covers second as well.
        bob.sendConversationMessageReceiptRead("alice", PEER, (id, type, e) -> lastError = e);
        idle();
        assertEquals(SUCCESS, lastError.code);
        // Exactly two events follow the single-message read and the conversation read, both
        // reporting one reader and no unread member.
        assertEquals(Arrays.asList("receipt bob DONE 1/0", "conversation receipt bob DONE 1/0"), aliceEvents.events);

        createGroup();
        ZIMMessage group = send(alice, "g1", ZIMConversationType.GROUP, "all", true);
        // An unread page of size 1 from flag 0 gives bob with next 1; the page from flag 1 gives
        // carol with next 0.
        assertEquals(Arrays.asList("bob 3", "next 1"), members(group, 1, 0, false));
        assertEquals(Arrays.asList("carol 3", "next 0"), members(group, 1, 1, false));
        // Index 2 is bob's copy of the group message, after the peer messages "one" and "two".
        readReceipts(bob, "g1", ZIMConversationType.GROUP, bobEvents.received.get(2));
        // A count of 0 still returns a full page; bob has moved from the unread list to the read
        // list, and carol remains unread.
        assertEquals(Arrays.asList("bob 3", "next 0"), members(group, 0, 0, true));
        assertEquals(Arrays.asList("carol 3", "next 0"), members(group, 0, 0, false));
    }

    @Test
    public void groupReceiptIsDoneOnlyWhenEveryOtherMemberRead() {
        createGroup();
        // A local Recorder, since the shared fields hold no Recorder for carol.
        Recorder carolEvents = new Recorder();
        carol.setEventHandler(carolEvents);
        send(alice, "g1", ZIMConversationType.GROUP, "all", true);
        aliceEvents.events.clear();
        readReceipts(bob, "g1", ZIMConversationType.GROUP, bobEvents.received.get(0));
        readReceipts(carol, "g1", ZIMConversationType.GROUP, carolEvents.received.get(0));
        // After bob reads, the message is read by 1 and unread by 1, still PROCESSING; after carol
        // reads it becomes 2/0 and DONE.
        assertEquals(Arrays.asList("receipt g1 PROCESSING 1/1", "receipt g1 DONE 2/0"), aliceEvents.events);
    }

    @Test
    public void messageWithoutReceiptIsAnErrorID() {
        send(alice, "bob", PEER, "plain", false);
        send(alice, "bob", PEER, "tracked", true);
        ZIMMessage plain = bobEvents.received.get(0);
        // plain was sent without a receipt, so its ID comes back as an error while the call still
        // reports SUCCESS; the tracked message is accepted.
        assertEquals(Arrays.asList(plain.getMessageID()),
                readReceipts(bob, "alice", PEER, plain, bobEvents.received.get(1)));
        assertEquals(SUCCESS, lastError.code);
    }
}
