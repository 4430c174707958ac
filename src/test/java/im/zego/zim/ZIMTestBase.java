/*
 * Shared Robolectric base for the ZIM tests, which resets ShadowZIMBridge before every test. It
 * offers helpers to build an instance from an app ID and sign, and to make a user whose name is
 * the ID plus " name". Further helpers log in while asserting success and drain the main looper.
 */
package im.zego.zim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.zego.zim.entity.ZIMAppConfig;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMUserInfo;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.internal.ZIMImpl;
import im.zego.zim.stubs.ShadowZIMBridge;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Instances come from ZIMImpl.createZIM over the stand-in engine; answers arrive on the main
 * looper, so each step is followed by idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ZIMTestBase {

    @Before
    public void emptyServer() {
        // Runs before each test's own @Before methods, so subclass setup always works on freshly
        // reset ShadowZIMBridge state.
        ShadowZIMBridge.reset();
    }

    protected static ZIM create(long appID, String appSign) {
        ZIMAppConfig config = new ZIMAppConfig();
        config.appID = appID;
        config.appSign = appSign;
        // Every instance gets the same Robolectric application context.
        return ZIMImpl.createZIM(config, RuntimeEnvironment.getApplication());
    }

    protected static ZIMUserInfo user(String userID) {
        ZIMUserInfo info = new ZIMUserInfo();
        info.userID = userID;
        // ConversationsTest relies on this suffix when it expects "carol name" as a conversation
        // name.
        info.userName = userID + " name";
        return info;
    }

    /** A new instance logged in as userID. */
    protected static ZIM loggedIn(String userID) {
        ZIM zim = create(1, "sign");
        // Uses a one-slot array because the lambda may capture only effectively final locals; if
        // no callback ran, the slot stays null and the assert throws NullPointerException.
        final ZIMError[] result = new ZIMError[1];
        zim.login(user(userID), error -> result[0] = error);
        idle();
        assertEquals(ZIMErrorCode.SUCCESS, result[0].code);
        return zim;
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving its clock, so delayed
        // tasks such as call timeouts stay queued until idleFor is used.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
