/*
 * Exercises the messaging side of the ZIM stubs with two logged-in users, alice and bob, each
 * given its own Recorder before every test. Each test makes calls as one user and then calls
 * idle(). It then checks what the callback holders captured and what the other user's Recorder
 * logged as text. Sent and Downloaded keep the latest result and the progress lines of a send or
 * download. history() wraps queryHistoryMessage and leaves its error in lastError, so that field
 * must be read right after the query it belongs to.
 */
package im.zego.zim.stubs;

import static im.zego.zim.enums.ZIMErrorCode.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import im.zego.zim.ZIM;
import im.zego.zim.ZIMTestBase;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMMediaDownloadedCallback;
import im.zego.zim.callback.ZIMMediaMessageSentCallback;
import im.zego.zim.callback.ZIMMessageSentCallback;
import im.zego.zim.entity.*;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMMediaFileType;
import im.zego.zim.enums.ZIMMessageDirection;
import im.zego.zim.enums.ZIMMessageSentStatus;
import im.zego.zim.enums.ZIMMessageType;
import im.zego.zim.internal.ZIMImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 7-12: send and receive, media, history, delete, revoke, insert. */
public class MessagesTest extends ZIMTestBase {

    /**
     * Every conversation in these tests is one-to-one, and history() always queries with this
     * type.
     */
    private static final ZIMConversationType PEER = ZIMConversationType.PEER;

    /**
     * JUnit gives each test a fresh temporary folder, so the media source file and the download
     * cache never carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what a user receives as text and keeps the messages. */
    private static final class Recorder extends ZIMEventHandler {
        /**
         * Lines are kept in arrival order, such as "peer alice TEXT hi" or "ADDED TEXT hi".
         * Conversation changes and revokes land here too, so the tests compare the whole ordered
         * list.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Only the three receive callbacks fill this list, so received.get(0) is the first
         * delivered message even when events also holds conversation-change lines.
         */
        final List<ZIMMessage> received = new ArrayList<>();

        /**
         * Each message in a batch gives one events line and one received entry, so a batch of n
         * messages gives n lines with the same source prefix.
         */
        private void add(String from, List<ZIMMessage> messages) {
            for (ZIMMessage message : messages) {
                events.add(from + " " + describe(message));
                received.add(message);
            }
        }

        @Override
        public void onReceivePeerMessage(ZIM zim, ArrayList<ZIMMessage> messages, String fromUserID) {
            add("peer " + fromUserID, messages);
        }

        @Override
        public void onReceiveRoomMessage(ZIM zim, ArrayList<ZIMMessage> messages, String fromRoomID) {
            add("room " + fromRoomID, messages);
        }

        @Override
        public void onReceiveGroupMessage(ZIM zim, ArrayList<ZIMMessage> messages, String fromGroupID) {
            add("group " + fromGroupID, messages);
        }

        @Override
        public void onMessageRevokeReceived(ZIM zim, ArrayList<ZIMRevokeMessage> messages) {
            for (ZIMRevokeMessage message : messages) {
                // A revoke is logged by its original text and its operator, for example "revoked
                // secret by alice".
                events.add("revoked " + message.getOriginalTextMessageContent() + " by " + message.getOperatedUserID());
            }
        }

        @Override
        public void onConversationChanged(ZIM zim, ArrayList<ZIMConversationChangeInfo> changes) {
            for (ZIMConversationChangeInfo change : changes) {
                // The last message can be null once all of a conversation's messages are deleted;
                // it is then logged as "empty", giving "UPDATED empty".
                ZIMMessage last = change.conversation.lastMessage;
                events.add(change.event + " " + (last == null ? "empty" : describe(last)));
            }
        }
    }

    /** Keeps the sent status seen at attach time, the upload progress and the result. */
    private static final class Sent implements ZIMMessageSentCallback, ZIMMediaMessageSentCallback {
        /**
         * This is the status seen in onMessageAttached, before the result arrives; the tests
         * expect SENDING here even for sends that later fail.
         */
        ZIMMessageSentStatus attached;
        ZIMMessage message;
        ZIMError error;
        final List<String> progress = new ArrayList<>();

        /**
         * The plain and media overloads write the same fields, so one Sent serves sendPeerMessage,
         * sendMessage, sendRoomMessage, sendGroupMessage and sendMediaMessage alike.
         */
        public void onMessageAttached(ZIMMessage message) {
            attached = message.getSentStatus();
        }

        public void onMessageSent(ZIMMessage message, ZIMError error) {
            this.message = message;
            this.error = error;
        }

        public void onMessageAttached(ZIMMediaMessage message) {
            attached = message.getSentStatus();
        }

        public void onMessageSent(ZIMMediaMessage message, ZIMError error) {
            // The cast picks the ZIMMessage overload; without it the call would resolve back to
            // this method and recurse forever.
            onMessageSent((ZIMMessage) message, error);
        }

        public void onMediaUploadingProgress(ZIMMediaMessage message, long current, long total) {
            // Each step is stored as "current/total", for example "1024/2500".
            progress.add(current + "/" + total);
        }
    }

    /** Keeps the download progress and result. */
    private static final class Downloaded implements ZIMMediaDownloadedCallback {
        ZIMMediaMessage message;
        ZIMError error;
        final List<String> progress = new ArrayList<>();

        public void onMediaDownloaded(ZIMMediaMessage message, ZIMError error) {
            this.message = message;
            this.error = error;
        }

        public void onMediaDownloadingProgress(ZIMMediaMessage message, long current, long total) {
            progress.add(current + "/" + total);
        }
    }

    private ZIM alice;
    private ZIM bob;
    /**
     * Set by history() and by several test lambdas, this holds the error of whichever callback ran
     * last.
     */
    private ZIMError lastError;
    /**
     * JUnit builds a new test instance for each test method, so both recorders start empty in
     * every test.
     */
    private final Recorder aliceEvents = new Recorder();
    private final Recorder bobEvents = new Recorder();

    @Before
    public void twoUsers() {
        alice = loggedIn("alice");
        bob = loggedIn("bob");
        // The handlers are attached before any test step runs, so every event caused by a test
        // body is recorded.
        alice.setEventHandler(aliceEvents);
        bob.setEventHandler(bobEvents);
    }

    /**
     * Text, barrage and command messages show their content; any other type shows only its type
     * and a trailing space, for example "IMAGE ".
     */
    private static String describe(ZIMMessage message) {
        String content = "";
        if (message instanceof ZIMTextMessage) {
            content = ((ZIMTextMessage) message).message;
        } else if (message instanceof ZIMBarrageMessage) {
            content = ((ZIMBarrageMessage) message).message;
        } else if (message instanceof ZIMCommandMessage) {
            // Command bytes are decoded with the platform charset; "ping" round-trips as ASCII.
            content = new String(((ZIMCommandMessage) message).message);
        }
        return message.getType() + " " + content;
    }

    private static ZIMTextMessage text(String content) {
        ZIMTextMessage message = new ZIMTextMessage();
        message.message = content;
        return message;
    }

    /**
     * The call runs with a fresh Sent, and idle() follows it so the callbacks have filled the
     * fields before the caller reads them.
     */
    private static Sent send(Consumer<Sent> call) {
        Sent sent = new Sent();
        call.accept(sent);
        idle();
        return sent;
    }

    private Sent toBob(ZIMMessage message) {
        return send(s -> alice.sendPeerMessage(message, "bob", null, s));
    }

    /**
     * With messages m1 to m5, an unanchored count of 2 gives [m4, m5], and anchoring on m4 gives
     * [m2, m3]. With reverse set and the anchor m2, the result is [m3, m4]. Both directions return
     * the messages oldest first, and the anchor itself is left out.
     */
    private List<ZIMMessage> history(ZIM zim, String conversationID, ZIMMessage next, int count, boolean reverse) {
        ZIMMessageQueryConfig config = new ZIMMessageQueryConfig();
        config.nextMessage = next;
        config.count = count;
        config.reverse = reverse;
        List<ZIMMessage> result = new ArrayList<>();
        zim.queryHistoryMessage(conversationID, PEER, config, (id, type, messages, e) -> {
            // Whatever the callback delivers is appended; if no callback runs, the returned list
            // stays empty and lastError keeps its older value.
            result.addAll(messages);
            lastError = e;
        });
        idle();
        return result;
    }

    private static List<String> texts(List<ZIMMessage> messages) {
        List<String> result = new ArrayList<>();
        messages.forEach(message -> result.add(describe(message)));
        return result;
    }

    private void fiveToBob() {
        // Each send is idled separately, so the stored order is m1 through m5.
        for (int i = 1; i <= 5; i++) {
            toBob(text("m" + i));
        }
    }

    private static void enterRoom(ZIM zim, String roomID) {
        ZIMRoomInfo info = new ZIMRoomInfo();
        info.roomID = roomID;
        // Entering succeeds whether or not the room exists yet; in
        // refusedSendsFailAfterBeingAttached bob enters r1 alone.
        zim.enterRoom(info, null, (room, error) -> assertEquals(SUCCESS, error.code));
        idle();
    }

    @Test
    public void sendAndReceivePeerRoomAndGroupMessages() {
        Sent peer = toBob(text("hi"));
        assertEquals(ZIMMessageSentStatus.SENDING, peer.attached);
        assertEquals(SUCCESS, peer.error.code);
        assertEquals(ZIMMessageSentStatus.SUCCESS, peer.message.getSentStatus());
        // On the sender's side the conversation ID is the peer's ID, "bob"; on bob's side it is
        // "alice".
        assertEquals("bob", peer.message.getConversationID());

        ZIMCommandMessage command = new ZIMCommandMessage();
        command.message = "ping".getBytes();
        Sent sent = send(s -> alice.sendMessage(command, "bob", PEER, null, s));
        // The callback hands back the very object that was passed in, not a copy.
        assertSame("sendMessage fills in the caller's message", command, sent.message);

        enterRoom(alice, "r1");
        enterRoom(bob, "r1");
        ZIMBarrageMessage barrage = new ZIMBarrageMessage();
        barrage.message = "wow";
        assertEquals(SUCCESS, send(s -> alice.sendRoomMessage(barrage, "r1", null, s)).error.code);

        ZIMGroupInfo group = new ZIMGroupInfo();
        group.groupID = "g1";
        // bob is added as a member at creation; the later group send depends on this, though the
        // create callback itself is ignored.
        alice.createGroup(group, Arrays.asList("bob"), (info, members, errorUsers, error) -> { });
        idle();
        assertEquals(SUCCESS, send(s -> alice.sendGroupMessage(text("all"), "g1", null, s)).error.code);

        // Text messages, whether peer or group, are each followed by an ADDED conversation line,
        // while the command and barrage messages are not.
        assertEquals(Arrays.asList("peer alice TEXT hi", "ADDED TEXT hi", "peer alice COMMAND ping", "room r1 BARRAGE wow",
                "group g1 TEXT all", "ADDED TEXT all"), bobEvents.events);
        assertEquals("alice", bobEvents.received.get(0).getConversationID());
        assertEquals(ZIMMessageDirection.RECEIVE, bobEvents.received.get(0).getDirection());
    }

    @Test
    public void refusedSendsFailAfterBeingAttached() {
        // An empty text is still attached with SENDING, then fails with PARAM_INVALID and ends in
        // FAILED.
        Sent empty = toBob(text(""));
        assertEquals(ZIMMessageSentStatus.SENDING, empty.attached);
        assertEquals(PARAM_INVALID, empty.error.code);
        assertEquals(ZIMMessageSentStatus.FAILED, empty.message.getSentStatus());

        // Only bob is in r1, so alice's room send is refused with NOT_IN_ROOM and nothing reaches
        // bob.
        enterRoom(bob, "r1");
        Sent outsider = send(s -> alice.sendRoomMessage(text("let me in"), "r1", null, s));
        assertEquals(NOT_IN_ROOM, outsider.error.code);
        assertTrue(bobEvents.events.isEmpty());
    }

    @Test
    public void mediaSendWithProgressAndDownload() throws Exception {
        File file = folder.newFile("photo.png");
        // 2500 bytes are uploaded in 1024-byte steps: 1024, 2048, then the final 500 bytes reach
        // 2500.
        byte[] bytes = new byte[2500];
        Files.write(file.toPath(), bytes);
        ZIMCacheConfig cache = new ZIMCacheConfig();
        cache.cachePath = folder.newFolder("cache").getPath();
        // The cache path is set statically before the download, which writes its file under it.
        ZIMImpl.setCacheConfig(cache);

        ZIMImageMessage image = new ZIMImageMessage(file.getPath());
        Sent sent = send(s -> alice.sendMediaMessage(image, "bob", PEER, null, s));
        assertEquals(SUCCESS, sent.error.code);
        assertEquals(Arrays.asList("1024/2500", "2048/2500", "2500/2500"), sent.progress);
        assertEquals("photo.png", image.getFileName());
        assertEquals(2500, image.getFileSize());
        // For an image, the stub reports the same URL for the thumbnail as for the full file.
        assertEquals(image.getFileDownloadUrl(), image.getThumbnailDownloadUrl());

        ZIMImageMessage received = (ZIMImageMessage) bobEvents.received.get(0);
        assertEquals(image.getFileUID(), received.getFileUID());
        // The receiver's copy has no local thumbnail until it is downloaded.
        assertEquals("", received.getThumbnailLocalPath());
        Downloaded downloaded = new Downloaded();
        bob.downloadMediaFile(received, ZIMMediaFileType.THUMBNAIL, downloaded);
        idle();
        assertEquals(SUCCESS, downloaded.error.code);
        // The download reports the same 1024-byte steps as the upload.
        assertEquals(sent.progress, downloaded.progress);
        String path = ((ZIMImageMessage) downloaded.message).getThumbnailLocalPath();
        assertTrue(path.startsWith(cache.cachePath));
        assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void missingMediaFileIsNotSentNorDownloaded() {
        // The file is never written, so the path points at nothing.
        ZIMFileMessage missing = new ZIMFileMessage(new File(folder.getRoot(), "gone.txt").getPath());
        Sent sent = send(s -> alice.sendMediaMessage(missing, "bob", PEER, null, s));
        assertEquals(FILE_NOT_EXIST, sent.error.code);
        assertEquals(ZIMMessageSentStatus.FAILED, missing.getSentStatus());
        assertTrue(bobEvents.events.isEmpty());

        Downloaded downloaded = new Downloaded();
        // Downloading the failed message's file is refused with the same FILE_NOT_EXIST code.
        alice.downloadMediaFile(missing, ZIMMediaFileType.ORIGINAL_FILE, downloaded);
        idle();
        assertEquals(FILE_NOT_EXIST, downloaded.error.code);
    }

    @Test
    public void historyNewestOrOldestFirstPage() {
        fiveToBob();
        // With five stored messages and a count of 3, the newest page comes back oldest first: m3,
        // m4, m5.
        assertEquals(Arrays.asList("TEXT m3", "TEXT m4", "TEXT m5"), texts(history(bob, "alice", null, 3, false)));
        assertEquals(SUCCESS, lastError.code);
        assertEquals(Arrays.asList("TEXT m1", "TEXT m2"), texts(history(alice, "bob", null, 2, true)));
        // A count of 0 is rejected with PARAM_INVALID.
        history(bob, "alice", null, 0, false);
        assertEquals(PARAM_INVALID, lastError.code);
    }

    @Test
    public void historyPagesFromAnAnchor() {
        fiveToBob();
        List<ZIMMessage> page = history(bob, "alice", null, 2, false);
        // page.get(0) is m4, so the page before it is m2 and m3.
        List<ZIMMessage> older = history(bob, "alice", page.get(0), 2, false);
        assertEquals(Arrays.asList("TEXT m2", "TEXT m3"), texts(older));
        // Reversing from older.get(0), which is m2, gives the next two newer messages.
        assertEquals(Arrays.asList("TEXT m3", "TEXT m4"), texts(history(bob, "alice", older.get(0), 2, true)));
    }

    @Test
    public void commandMessageIsDeliveredButNotInHistory() {
        ZIMCommandMessage command = new ZIMCommandMessage();
        command.message = new byte[]{1, 2};
        toBob(command);
        toBob(text("kept"));
        // The command is delivered to bob but is never stored, so history holds only the text.
        assertEquals(2, bobEvents.received.size());
        assertEquals(Arrays.asList("TEXT kept"), texts(history(bob, "alice", null, 10, false)));
    }

    @Test
    public void deleteMessagesAndAllMessages() {
        toBob(text("a"));
        toBob(text("b"));
        // mine is [a, b], so subList(1, 2) selects only b.
        List<ZIMMessage> mine = history(alice, "bob", null, 10, false);
        // Events from the sends are cleared, so only the deletion events remain to be checked.
        aliceEvents.events.clear();
        List<String> answers = new ArrayList<>();
        ZIMMessageDeleteConfig config = new ZIMMessageDeleteConfig();
        alice.deleteMessages(mine.subList(1, 2), "bob", PEER, config, (id, type, e) -> answers.add(id + " " + e.code));
        idle();
        assertEquals(Arrays.asList("TEXT a"), texts(history(alice, "bob", null, 10, false)));
        // Deleting removes only alice's local copies; bob still has both.
        assertEquals(2, history(bob, "alice", null, 10, false).size());

        alice.deleteAllMessage("bob", PEER, config, (id, type, e) -> answers.add(id + " " + e.code));
        idle();
        assertTrue(history(alice, "bob", null, 10, false).isEmpty());
        assertEquals(Arrays.asList("bob SUCCESS", "bob SUCCESS"), answers);
        // After b is deleted, the conversation's last message becomes a; after deleting
        // everything, it is empty.
        assertEquals(Arrays.asList("UPDATED TEXT a", "UPDATED empty"), aliceEvents.events);
    }

    @Test
    public void revokeOnceAndEveryCopyBecomesARevokeMessage() {
        // This is alice's own sent copy, the one she is allowed to revoke.
        ZIMMessage message = toBob(text("secret")).message;
        ZIMMessageRevokeConfig config = new ZIMMessageRevokeConfig();
        config.revokeExtendedData = "oops";
        List<ZIMMessage> revoked = new ArrayList<>();
        alice.revokeMessage(message, config, (m, e) -> revoked.add(m));
        idle();
        ZIMRevokeMessage revoke = (ZIMRevokeMessage) revoked.get(0);
        assertEquals(ZIMMessageType.TEXT, revoke.getOriginalMessageType());
        assertEquals("secret", revoke.getOriginalTextMessageContent());
        assertEquals("alice", revoke.getOperatedUserID());
        assertEquals("oops", revoke.getRevokeExtendedData());
        assertTrue(bobEvents.events.contains("revoked secret by alice"));
        // bob's stored copy is replaced by a message of type REVOKE.
        assertEquals(ZIMMessageType.REVOKE, history(bob, "alice", null, 1, false).get(0).getType());

        // A message that has already been revoked cannot be revoked again.
        alice.revokeMessage(message, config, (m, e) -> lastError = e);
        idle();
        assertEquals(MESSAGE_NOT_REVOCABLE, lastError.code);
    }

    @Test
    public void revokingAnothersMessageIsRefused() {
        toBob(text("mine"));
        // bob may not revoke a message he received, and alice's copy stays a TEXT message.
        bob.revokeMessage(bobEvents.received.get(0), new ZIMMessageRevokeConfig(), (m, e) -> lastError = e);
        idle();
        assertEquals(MESSAGE_NOT_REVOCABLE, lastError.code);
        assertEquals(ZIMMessageType.TEXT, history(alice, "bob", null, 1, false).get(0).getType());
    }

    @Test
    public void insertLocalMessageIntoOwnConversationOnly() {
        ZIMTextMessage note = text("note");
        // The message is inserted into alice's conversation with bob, with bob as the sender, so
        // its direction comes out as RECEIVE.
        alice.insertMessageToLocalDB(note, "bob", PEER, "bob", (m, e) -> lastError = e);
        idle();
        assertEquals(SUCCESS, lastError.code);
        assertTrue("the caller's message is filled in", note.isUserInserted());
        assertEquals(ZIMMessageDirection.RECEIVE, note.getDirection());
        assertEquals(Arrays.asList("TEXT note"), texts(history(alice, "bob", null, 10, false)));
        // The insert is local only; bob's history stays empty.
        assertTrue(history(bob, "alice", null, 10, false).isEmpty());

        // This command message with alice as the sender is refused with PARAM_INVALID.
        alice.insertMessageToLocalDB(new ZIMCommandMessage(), "bob", PEER, "alice", (m, e) -> lastError = e);
        idle();
        assertEquals(PARAM_INVALID, lastError.code);
    }
}
