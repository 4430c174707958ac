/*
 * Drives call invitations among three users who log in through ZIMTestBase, each with a Recorder
 * that turns call events into strings so a test can compare the exact order of events. The helpers
 * wrap callInvite, callAccept, callReject and callCancel; each one drains the main looper and
 * returns what its callback gave, and invite also keeps the sent info in sentInfo. The tests cover
 * one accept alongside one reject, and answers from the wrong party. They also cover an invitee
 * who never logged in, timeouts measured on the looper clock, and a cancel that reaches only the
 * invitees still pending.
 */
package im.zego.zim.stubs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.zego.zim.ZIM;
import im.zego.zim.ZIMTestBase;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.entity.ZIMCallAcceptConfig;
import im.zego.zim.entity.ZIMCallCancelConfig;
import im.zego.zim.entity.ZIMCallInvitationAcceptedInfo;
import im.zego.zim.entity.ZIMCallInvitationCancelledInfo;
import im.zego.zim.entity.ZIMCallInvitationReceivedInfo;
import im.zego.zim.entity.ZIMCallInvitationRejectedInfo;
import im.zego.zim.entity.ZIMCallInvitationSentInfo;
import im.zego.zim.entity.ZIMCallInviteConfig;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.enums.ZIMCallUserState;
import im.zego.zim.enums.ZIMErrorCode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Job: call invitations between three logged-in users. */
public class CallsTest extends ZIMTestBase {

    /** Records each call event as text. */
    private static final class Recorder extends ZIMEventHandler {
        /**
         * Insertion order is arrival order, which the list comparisons in the tests depend on.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onCallInvitationReceived(ZIM zim, ZIMCallInvitationReceivedInfo info, String callID) {
            // Format is "received <inviter> <timeout> <extendedData>", for example "received alice
            // 0 hi" for invite(0, ...).
            events.add("received " + info.inviter + " " + info.timeout + " " + info.extendedData);
        }

        @Override
        public void onCallInvitationCancelled(ZIM zim, ZIMCallInvitationCancelledInfo info, String callID) {
            events.add("cancelled " + info.inviter + " " + info.extendedData);
        }

        @Override
        public void onCallInvitationAccepted(ZIM zim, ZIMCallInvitationAcceptedInfo info, String callID) {
            // Logged on the inviter's side with the invitee's ID, for example "accepted bob yes".
            events.add("accepted " + info.invitee + " " + info.extendedData);
        }

        @Override
        public void onCallInvitationRejected(ZIM zim, ZIMCallInvitationRejectedInfo info, String callID) {
            // reject sends a null config, and the tests expect "rejected carol " with a trailing
            // space, so extendedData arrives as an empty string rather than null.
            events.add("rejected " + info.invitee + " " + info.extendedData);
        }

        @Override
        public void onCallInvitationTimeout(ZIM zim, String callID) {
            // Logged on an invitee's side; the timeout test expects it only for carol, who had not
            // answered.
            events.add("timeout");
        }

        @Override
        public void onCallInviteesAnsweredTimeout(ZIM zim, ArrayList<String> invitees, String callID) {
            // Logged on the inviter's side; ArrayList.toString prints the list as "[carol]".
            events.add("timed out " + invitees);
        }
    }

    private ZIM alice;
    private ZIM bob;
    private ZIM carol;
    /**
     * One Recorder per user, so each user's events can be asserted separately.
     */
    private final Recorder aliceEvents = new Recorder();
    private final Recorder bobEvents = new Recorder();
    private final Recorder carolEvents = new Recorder();
    /**
     * Set inside invite's callback and read by tests after invite returns.
     */
    private ZIMCallInvitationSentInfo sentInfo;

    @Before
    public void threeUsers() {
        // Login happens before the handlers are attached, so no event raised during login reaches
        // a Recorder.
        alice = loggedIn("alice");
        bob = loggedIn("bob");
        carol = loggedIn("carol");
        alice.setEventHandler(aliceEvents);
        bob.setEventHandler(bobEvents);
        carol.setEventHandler(carolEvents);
    }

    private String invite(int timeout, String... invitees) {
        ZIMCallInviteConfig config = new ZIMCallInviteConfig();
        // The timeout is echoed in the received event; with 0 it shows as "received alice 0 hi",
        // and those tests never advance the clock.
        config.timeout = timeout;
        config.extendedData = "hi";
        final String[] callID = new String[1];
        // The assert runs inside the callback, so a failed invite throws while idle() drains the
        // looper.
        alice.callInvite(Arrays.asList(invitees), config, (id, info, error) -> {
            assertEquals(ZIMErrorCode.SUCCESS, error.code);
            callID[0] = id;
            sentInfo = info;
        });
        idle();
        // Null if the callback never ran.
        return callID[0];
    }

    private static ZIMErrorCode accept(ZIM zim, String callID) {
        final ZIMError[] result = new ZIMError[1];
        ZIMCallAcceptConfig config = new ZIMCallAcceptConfig();
        // "yes" reappears in the inviter's "accepted bob yes" event.
        config.extendedData = "yes";
        zim.callAccept(callID, config, (id, error) -> result[0] = error);
        idle();
        return result[0].code;
    }

    private static ZIMErrorCode reject(ZIM zim, String callID) {
        final ZIMError[] result = new ZIMError[1];
        // Passing a null config leaves the inviter's rejected event with empty extended data.
        zim.callReject(callID, null, (id, error) -> result[0] = error);
        idle();
        return result[0].code;
    }

    /**
     * errorInvitees is filled from the callback's list; in cancelReachesPendingInvitee it receives
     * carol, who had already rejected.
     */
    private static ZIMError cancel(ZIM zim, String callID, List<String> errorInvitees, String... invitees) {
        final ZIMError[] result = new ZIMError[1];
        ZIMCallCancelConfig config = new ZIMCallCancelConfig();
        config.extendedData = "bye";
        zim.callCancel(Arrays.asList(invitees), callID, config, (id, errors, error) -> {
            // Assumes errors is non-null even on NOT_INVITER and CALL_NOT_EXIST results, because
            // addAll would throw on null.
            errorInvitees.addAll(errors);
            result[0] = error;
        });
        idle();
        return result[0];
    }

    @Test
    public void inviteThenOneAcceptsAndOneRejects() {
        // bob and carol both receive the invite, with alice as inviter, timeout 0 and "hi".
        String callID = invite(0, "bob", "carol");
        assertEquals(0, sentInfo.errorInvitees.size());
        assertEquals(Arrays.asList("received alice 0 hi"), bobEvents.events);
        assertEquals(Arrays.asList("received alice 0 hi"), carolEvents.events);

        assertEquals(ZIMErrorCode.SUCCESS, accept(bob, callID));
        assertEquals(ZIMErrorCode.SUCCESS, reject(carol, callID));
        // alice sees the answers in the order they were made: bob's accept, then carol's reject.
        assertEquals(Arrays.asList("accepted bob yes", "rejected carol "), aliceEvents.events);
    }

    @Test
    public void onlyTheInviterCancelsAndAnInviteeAnswersOnce() {
        String callID = invite(0, "bob", "carol");
        List<String> errorInvitees = new ArrayList<>();
        // bob is an invitee, not the inviter, so his cancel fails with NOT_INVITER and carol gets
        // no cancelled event.
        assertEquals(ZIMErrorCode.NOT_INVITER, cancel(bob, callID, errorInvitees, "carol").code);
        // An unknown call ID gives CALL_NOT_EXIST even for a user who has another call in
        // progress.
        assertEquals(ZIMErrorCode.CALL_NOT_EXIST, cancel(alice, "no-call", errorInvitees, "bob").code);
        assertEquals(Arrays.asList("received alice 0 hi"), carolEvents.events);

        // alice sent the invite, so her accept fails with NOT_INVITEE.
        assertEquals(ZIMErrorCode.NOT_INVITEE, accept(alice, callID));
        assertEquals(ZIMErrorCode.SUCCESS, accept(bob, callID));
        // A second accept by bob also gives NOT_INVITEE, so an invitee cannot answer twice, and
        // alice sees only one accepted event.
        assertEquals(ZIMErrorCode.NOT_INVITEE, accept(bob, callID));
        assertEquals(Arrays.asList("accepted bob yes"), aliceEvents.events);
    }

    @Test
    public void offlineInviteeIsAnErrorInvitee() {
        // dave never logged in, yet the invite still succeeds and bob receives it.
        invite(0, "dave", "bob");
        assertEquals(1, sentInfo.errorInvitees.size());
        assertEquals("dave", sentInfo.errorInvitees.get(0).userID);
        // The single error entry carries dave's ID with state OFFLINE.
        assertEquals(ZIMCallUserState.OFFLINE, sentInfo.errorInvitees.get(0).state);
        assertEquals(Arrays.asList("received alice 0 hi"), bobEvents.events);
    }

    @Test
    public void timeoutReachesPendingInviteesAndTheInviter() {
        String callID = invite(30, "bob", "carol");
        assertEquals(30, sentInfo.timeout);
        // bob answers before the timeout, leaving carol as the only pending invitee.
        accept(bob, callID);
        // Advancing the clock 29 seconds runs nothing for the 30-second timeout, so carol has only
        // her received event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(Arrays.asList("received alice 30 hi"), carolEvents.events);

        // The thirtieth second fires the timeout: carol logs "timeout", alice logs "timed out
        // [carol]", and bob, who had answered, gets nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("received alice 30 hi", "timeout"), carolEvents.events);
        assertEquals(Arrays.asList("received alice 30 hi"), bobEvents.events);
        assertEquals(Arrays.asList("accepted bob yes", "timed out [carol]"), aliceEvents.events);
        // After the timeout the call no longer exists, so carol's late reject fails.
        assertEquals(ZIMErrorCode.CALL_NOT_EXIST, reject(carol, callID));
    }

    @Test
    public void cancelReachesPendingInvitee() {
        String callID = invite(0, "bob", "carol");
        // carol answers first, so she is no longer pending when alice cancels.
        reject(carol, callID);
        List<String> errorInvitees = new ArrayList<>();
        assertEquals(ZIMErrorCode.SUCCESS, cancel(alice, callID, errorInvitees, "bob", "carol").code);
        // The cancel succeeds overall, but carol comes back as an error invitee and receives no
        // cancelled event.
        assertEquals(Arrays.asList("carol"), errorInvitees);
        assertEquals(Arrays.asList("received alice 0 hi", "cancelled alice bye"), bobEvents.events);
        assertEquals(Arrays.asList("received alice 0 hi"), carolEvents.events);
        // Once cancelled, the call is gone, so bob's accept fails with CALL_NOT_EXIST.
        assertEquals(ZIMErrorCode.CALL_NOT_EXIST, accept(bob, callID));
    }
}
