/*
 * Runs under Robolectric and creates two ZIM instances from the same application context and the
 * same kind of config, logs both in, and then has alice send bob one text message by user ID.
 * Every callback only prints, so results show up as printed error codes. Each group of
 * asynchronous calls is followed by runMainLooper, so its callbacks run before the next step
 * begins.
 */
package im.zego.zim.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import im.zego.zim.ZIM;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.callback.ZIMMessageSentCallback;
import im.zego.zim.entity.ZIMAppConfig;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMMessage;
import im.zego.zim.entity.ZIMTextMessage;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.internal.ZIMImpl;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Two users chat through the stand-in engine: alice sends bob one text message, and bob's event
 * handler prints it. Run with: mvn -B -ntp -q test -Dtest=PeerChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class PeerChatExample {

    @Test
    public void aliceTextsBob() {
        Context context = RuntimeEnvironment.getApplication();
        ZIM alice = ZIMImpl.createZIM(appConfig(), context);
        ZIM bob = ZIMImpl.createZIM(appConfig(), context);

        // Only onReceivePeerMessage is overridden, so every other event falls back to the empty
        // defaults in ZIMEventHandler. The cast assumes every delivered message is a
        // ZIMTextMessage; any other message type would throw ClassCastException.
        bob.setEventHandler(new ZIMEventHandler() {
            @Override
            public void onReceivePeerMessage(ZIM zim, ArrayList<ZIMMessage> messageList, String fromUserID) {
                for (ZIMMessage message : messageList) {
                    System.out.println("bob received from " + fromUserID + ": " + ((ZIMTextMessage) message).message);
                }
            }
        });

        // Both logins are queued before the looper runs, and the send comes only after that drain,
        // so both login results are printed first.
        alice.login(user("alice"), error -> System.out.println("alice logged in: " + error.code));
        bob.login(user("bob"), error -> System.out.println("bob logged in: " + error.code));
        runMainLooper();

        ZIMTextMessage message = new ZIMTextMessage();
        message.message = "Hello, Bob!";
        alice.sendPeerMessage(message, "bob", null, new ZIMMessageSentCallback() {
            @Override
            public void onMessageAttached(ZIMMessage message) {
            }

            @Override
            public void onMessageSent(ZIMMessage message, ZIMError errorInfo) {
                System.out.println("alice sent message " + message.getMessageID() + ": " + errorInfo.code);
            }
        });
        // This drains alice's send result and bob's receive event; without it the test would end
        // before either one prints.
        runMainLooper();
    }

    /**
     * A new config is built for each instance, so the two engines never share one mutable object.
     */
    private static ZIMAppConfig appConfig() {
        ZIMAppConfig config = new ZIMAppConfig();
        config.appID = 1;
        config.appSign = "example-app-sign";
        return config;
    }

    /**
     * The userID set here is the string that sendPeerMessage targets, "bob" in the test above.
     */
    private static ZIMUserInfo user(String userID) {
        ZIMUserInfo info = new ZIMUserInfo();
        info.userID = userID;
        info.userName = userID;
        return info;
    }

    /** Answers arrive on the main looper, as on a device. */
    private static void runMainLooper() {
        // idle() runs the tasks due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
