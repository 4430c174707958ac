// Stand-in for the native engine and the IM server, for tests and the example only (see README).
package im.zego.zim.stubs;

import im.zego.zim.entity.ZIMCallInvitationAcceptedInfo;
import im.zego.zim.entity.ZIMCallInvitationCancelledInfo;
import im.zego.zim.entity.ZIMCallInvitationReceivedInfo;
import im.zego.zim.entity.ZIMCallInvitationRejectedInfo;
import im.zego.zim.enums.ZIMCallUserState;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.internal.ZIMBridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native engine and the IM server: call invitations.
 */
final class StubCalls {

    /** A call in progress: it lasts while some invitee has not answered. */
    static final class Call {
        final String callID;
        final String inviter;
        final Set<String> pending = new LinkedHashSet<>();
        Runnable timeout;

        Call(String callID, String inviter) {
            this.callID = callID;
            this.inviter = inviter;
        }
    }

    static final Map<String, Call> calls = new HashMap<>();

    static void reset() {
        for (Call call : calls.values()) {
            if (call.timeout != null) {
                StubServer.main().removeCallbacks(call.timeout);
            }
        }
        calls.clear();
    }

    static int callInvite(long index, List<String> invitees, final int timeout, String extendedData) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        if (handle == null) {
            ZIMBridge.onCallInvitationSent(index, "", timeout, "[]", code(ZIMErrorCode.NOT_LOGGED_IN), "not logged in", seq);
            return seq;
        }
        if (invitees == null || invitees.isEmpty()) {
            ZIMBridge.onCallInvitationSent(index, "", timeout, "[]", code(ZIMErrorCode.PARAM_INVALID), "no invitees", seq);
            return seq;
        }
        final Call call = new Call(String.valueOf(StubServer.newID()), handle.userID);
        JSONArray errorInvitees = new JSONArray();
        for (String invitee : new LinkedHashSet<>(invitees)) {
            if (StubServer.online(invitee).isEmpty()) {
                JSONObject json = StubServer.put(new JSONObject(), "userID", StubServer.text(invitee));
                errorInvitees.put(StubServer.put(json, "state", ZIMCallUserState.OFFLINE.value()));
            } else {
                call.pending.add(invitee);
            }
        }
        // The inviter's result callback fires inside this call, before the seq is returned, and
        // online invitees are told in the same pass. The real engine returns the seq first and
        // answers only once the server replies.
        ZIMBridge.onCallInvitationSent(index, call.callID, timeout, errorInvitees.toString(), code(ZIMErrorCode.SUCCESS), "", seq);
        if (call.pending.isEmpty()) {
            return seq;
        }
        calls.put(call.callID, call);
        for (String invitee : call.pending) {
            for (StubServer.Handle other : StubServer.online(invitee)) {
                ZIMCallInvitationReceivedInfo info = new ZIMCallInvitationReceivedInfo();
                info.inviter = call.inviter;
                info.timeout = timeout;
                info.extendedData = StubServer.text(extendedData);
                ZIMBridge.onCallInvitationReceived(other.id, call.callID, info);
            }
        }
        if (timeout > 0) {
            call.timeout = new Runnable() {
                @Override
                public void run() {
                    timeOut(call);
                }
            };
            // The timer here is kept on the handler from StubServer.main(), so it fires only when
            // that handler's looper runs past the delay. A timeout of 30 gives 30000 ms. In the
            // real service, the invitation timeout is kept by the server.
            StubServer.main().postDelayed(call.timeout, timeout * 1000L);
        }
        return seq;
    }

    /** The invitees who did not answer in time hear so, the inviter learns who they were. */
    private static void timeOut(Call call) {
        call.timeout = null;
        ArrayList<String> late = new ArrayList<>(call.pending);
        call.pending.clear();
        calls.remove(call.callID);
        for (String invitee : late) {
            for (StubServer.Handle handle : StubServer.online(invitee)) {
                ZIMBridge.onCallInvitationTimeout(handle.id, call.callID);
            }
        }
        for (StubServer.Handle handle : StubServer.online(call.inviter)) {
            ZIMBridge.onCallInviteesAnsweredTimeout(handle.id, call.callID, new ArrayList<>(late));
        }
    }

    static int callCancel(long index, List<String> invitees, String callID, String extendedData) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Call call = calls.get(callID);
        ArrayList<String> errorInvitees = new ArrayList<>();
        if (handle == null) {
            ZIMBridge.onCallCancelSent(index, callID, errorInvitees, code(ZIMErrorCode.NOT_LOGGED_IN), "not logged in", seq);
        } else if (call == null) {
            ZIMBridge.onCallCancelSent(index, callID, errorInvitees, code(ZIMErrorCode.CALL_NOT_EXIST), "no such call", seq);
        } else if (!call.inviter.equals(handle.userID)) {
            ZIMBridge.onCallCancelSent(index, callID, errorInvitees, code(ZIMErrorCode.NOT_INVITER), "not the inviter", seq);
        } else {
            List<String> cancelled = new ArrayList<>();
            for (String invitee : invitees == null ? new ArrayList<String>() : new LinkedHashSet<>(invitees)) {
                if (call.pending.remove(invitee)) {
                    cancelled.add(invitee);
                } else {
                    errorInvitees.add(invitee);
                }
            }
            for (String invitee : cancelled) {
                for (StubServer.Handle other : StubServer.online(invitee)) {
                    ZIMCallInvitationCancelledInfo info = new ZIMCallInvitationCancelledInfo();
                    info.inviter = call.inviter;
                    info.extendedData = StubServer.text(extendedData);
                    ZIMBridge.onCallInvitationCancelled(other.id, callID, info);
                }
            }
            ZIMBridge.onCallCancelSent(index, callID, errorInvitees, code(ZIMErrorCode.SUCCESS), "", seq);
            endIfAnswered(call);
        }
        return seq;
    }

    /** accept true: callAccept, false: callReject. */
    static int callAnswer(long index, String callID, String extendedData, boolean accept) {
        int seq = StubServer.seq();
        StubServer.Handle handle = StubServer.loggedIn(index);
        Call call = calls.get(callID);
        ZIMErrorCode error = ZIMErrorCode.SUCCESS;
        String message = "";
        if (handle == null) {
            error = ZIMErrorCode.NOT_LOGGED_IN;
            message = "not logged in";
        } else if (call == null) {
            error = ZIMErrorCode.CALL_NOT_EXIST;
            message = "no such call";
        } else if (!call.pending.remove(handle.userID)) {
            error = ZIMErrorCode.NOT_INVITEE;
            message = "not a pending invitee";
        } else {
            for (StubServer.Handle other : StubServer.online(call.inviter)) {
                if (accept) {
                    ZIMCallInvitationAcceptedInfo info = new ZIMCallInvitationAcceptedInfo();
                    info.invitee = handle.userID;
                    info.extendedData = StubServer.text(extendedData);
                    ZIMBridge.onCallInvitationAccepted(other.id, callID, info);
                } else {
                    ZIMCallInvitationRejectedInfo info = new ZIMCallInvitationRejectedInfo();
                    info.invitee = handle.userID;
                    info.extendedData = StubServer.text(extendedData);
                    ZIMBridge.onCallInvitationRejected(other.id, callID, info);
                }
            }
            endIfAnswered(call);
        }
        if (accept) {
            ZIMBridge.onCallAcceptanceSent(index, callID, code(error), message, seq);
        } else {
            ZIMBridge.onCallRejectionSent(index, callID, code(error), message, seq);
        }
        return seq;
    }

    /** A call with no invitee left to answer is over, and its timer stops. */
    private static void endIfAnswered(Call call) {
        if (!call.pending.isEmpty()) {
            return;
        }
        calls.remove(call.callID);
        if (call.timeout != null) {
            StubServer.main().removeCallbacks(call.timeout);
            call.timeout = null;
        }
    }

    private static int code(ZIMErrorCode code) {
        return StubServer.code(code);
    }
}
