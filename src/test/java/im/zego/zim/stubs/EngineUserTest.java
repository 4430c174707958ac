/*
 * Exercises the engine, log, login, token and own-profile calls of the ZIM SDK against a stub
 * backend under Robolectric. Each test builds instances with the base-class helpers and issues an
 * asynchronous call whose lambda stores the answer in a one-element array or a list. It then calls
 * idle() so queued callbacks run before the assertions read what they stored. A Recorder set as
 * event handler turns connection, error and token events into strings, so a whole sequence is
 * checked with one assertEquals. The token test advances the main looper's clock to drive
 * time-based events.
 */
package im.zego.zim.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.zego.zim.ZIM;
import im.zego.zim.ZIMTestBase;
import im.zego.zim.callback.ZIMEventHandler;
import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMErrorUserInfo;
import im.zego.zim.entity.ZIMLogConfig;
import im.zego.zim.entity.ZIMUserFullInfo;
import im.zego.zim.enums.ZIMConnectionEvent;
import im.zego.zim.enums.ZIMConnectionState;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.internal.ZIMBridge;
import im.zego.zim.internal.ZIMImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 1-6: engine, log, login, token, own user data, users info. */
public class EngineUserTest extends ZIMTestBase {

    /**
     * Gives each test a fresh directory, which serves as the log path and as the parent of the
     * cache folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records connection states and the other user-level events as text. */
    private static final class Recorder extends ZIMEventHandler {
        /**
         * Events are appended in arrival order, and tests compare the whole list, so an extra or
         * reordered event fails the assertion.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onConnectionStateChanged(ZIM zim, ZIMConnectionState state, ZIMConnectionEvent event, JSONObject extendedData) {
            // Produces text of the form STATE/EVENT, for example "CONNECTING/ACTIVE_LOGIN".
            events.add(state + "/" + event);
        }

        @Override
        public void onError(ZIM zim, ZIMError errorInfo) {
            events.add("error " + errorInfo.code);
        }

        @Override
        public void onTokenWillExpire(ZIM zim, int second) {
            events.add("expires in " + second);
        }
    }

    /**
     * Drains queued work with idle() so the callback has stored its error before it is returned;
     * if no answer arrives during idle, null is returned.
     */
    private static ZIMError login(ZIM zim, String userID, String token) {
        // A one-element array lets the lambda write a result while the captured local stays
        // effectively final.
        final ZIMError[] result = new ZIMError[1];
        zim.login(user(userID), token, error -> result[0] = error);
        idle();
        return result[0];
    }

    @Test
    public void createCurrentVersionDestroy() {
        ZIM zim = create(1, "sign");
        assertNotNull(zim);
        assertSame(zim, ZIMImpl.getZIMInstance());
        assertEquals("2.5.0.973", ZIMImpl.getVersion());
        zim.destroy();
        // After destroy the shared instance slot is cleared, so a later create starts from
        // nothing.
        assertNull(ZIMImpl.getZIMInstance());
    }

    @Test
    public void createRefusesAnotherEngineVersion() {
        // Changing the version the stub reports before create makes it differ from the version the
        // SDK checks at creation.
        StubServer.version = "2.4.0";
        try {
            create(1, "sign");
            // Reached only if create returned normally instead of throwing.
            fail("a mismatched engine must be refused");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("does not match"));
        }
    }

    @Test
    public void logAndCacheConfigThenUploadLog() throws Exception {
        ZIM zim = loggedIn("alice");
        final ZIMError[] result = new ZIMError[1];
        zim.uploadLog(error -> result[0] = error);
        idle();
        // With no log config set yet, the upload answers LOG_UPLOAD_FAILED.
        assertEquals("no log folder yet", ZIMErrorCode.LOG_UPLOAD_FAILED, result[0].code);

        ZIMLogConfig logConfig = new ZIMLogConfig();
        logConfig.logPath = folder.getRoot().getPath();
        logConfig.logSize = 1024;
        ZIMImpl.setLogConfig(logConfig);
        im.zego.zim.entity.ZIMCacheConfig cacheConfig = new im.zego.zim.entity.ZIMCacheConfig();
        cacheConfig.cachePath = folder.newFolder("cache").getPath();
        ZIMImpl.setCacheConfig(cacheConfig);
        ZIMImpl.setPushID("push-1");
        ZIMImpl.setAdvancedConfig("key", "value");

        zim.uploadLog(error -> result[0] = error);
        idle();
        assertEquals(ZIMErrorCode.SUCCESS, result[0].code);
        // The test expects zim.log in the log folder to hold one line per call, in call order: the
        // four setters and then the upload.
        List<String> lines = Files.readAllLines(new File(folder.getRoot(), "zim.log").toPath());
        assertEquals(Arrays.asList("setLogConfig", "setCacheConfig", "setPushID", "setAdvancedConfig", "uploadLog"), lines);
    }

    @Test
    public void loginLogoutAndBeingPutOutBySecondLogin() {
        ZIM first = create(1, "sign");
        Recorder firstEvents = new Recorder();
        first.setEventHandler(firstEvents);
        assertEquals(ZIMErrorCode.SUCCESS, login(first, "alice", "").code);
        // With an empty token, a successful login reports exactly two transitions, CONNECTING and
        // then CONNECTED.
        assertEquals(Arrays.asList("CONNECTING/ACTIVE_LOGIN", "CONNECTED/SUCCESS"), firstEvents.events);
        // A second login on an instance that is already logged in is refused.
        assertEquals(ZIMErrorCode.ALREADY_LOGGED_IN, login(first, "alice", "").code);

        ZIM second = create(1, "sign");
        assertEquals(ZIMErrorCode.SUCCESS, login(second, "alice", "").code);
        // Logging in with the same userID from another instance disconnects the first one, whose
        // third event is DISCONNECTED/KICKED_OUT.
        assertEquals("DISCONNECTED/KICKED_OUT", firstEvents.events.get(2));

        Recorder secondEvents = new Recorder();
        // The handler is attached only now, so the second instance's login events are not recorded
        // and the list holds only the logout.
        second.setEventHandler(secondEvents);
        second.logout();
        idle();
        assertEquals(Arrays.asList("DISCONNECTED/SUCCESS"), secondEvents.events);
        final ZIMError[] result = new ZIMError[1];
        second.updateUserName("x", (name, error) -> result[0] = error);
        idle();
        assertEquals(ZIMErrorCode.NOT_LOGGED_IN, result[0].code);
    }

    @Test
    public void loginRefusesEmptyUserAndInvalidApp() {
        ZIM zim = create(1, "sign");
        // An empty userID is rejected with PARAM_INVALID.
        assertEquals(ZIMErrorCode.PARAM_INVALID, login(zim, "", "").code);

        // With a null config, login answers INVALID_APP, and the same code also reaches onError.
        ZIM noConfig = ZIMImpl.createZIM(null, org.robolectric.RuntimeEnvironment.getApplication());
        Recorder events = new Recorder();
        noConfig.setEventHandler(events);
        assertEquals(ZIMErrorCode.INVALID_APP, login(noConfig, "bob", "").code);
        assertEquals(Arrays.asList("error INVALID_APP"), events.events);
    }

    @Test
    public void callbackAnsweredOnce() {
        ZIM zim = create(1, "sign");
        final int[] calls = new int[1];
        zim.login(user("alice"), error -> calls[0]++);
        idle();
        // The engine repeats the answer of every sequence number handed out so far.
        for (int seq = 1; seq < 1000; seq++) {
            // This replays answers for sequence numbers 1 to 999 straight through the bridge. The
            // count must stay at 1, so a sequence's callback is dropped after its first answer,
            // and numbers that have no pending call are ignored.
            ZIMBridge.onLoggedIn(StubServer.current, 0, "", seq);
        }
        idle();
        assertEquals(1, calls[0]);
    }

    @Test
    public void tokenWarnsExpiresAndRenews() {
        ZIM zim = create(1, "sign");
        Recorder events = new Recorder();
        zim.setEventHandler(events);
        login(zim, "alice", "token-1");
        // Clears the login transitions so that only token events remain.
        events.events.clear();

        // 3570 s is one hour minus 30 s, so the warning fires at the point where 30 seconds of the
        // token are left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3570));
        assertEquals(Arrays.asList("expires in 30"), events.events);

        final String[] renewed = new String[1];
        zim.renewToken("token-2", (token, error) -> renewed[0] = token + " " + error.code);
        idle();
        assertEquals("token-2 SUCCESS", renewed[0]);
        // The empty token is refused, and the callback echoes the empty string, which is why the
        // expected text starts with a space.
        zim.renewToken("", (token, error) -> renewed[0] = token + " " + error.code);
        idle();
        assertEquals(" PARAM_INVALID", renewed[0]);

        // The renewal restarted the hour: 59 more minutes pass without expiry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3540));
        assertEquals(Arrays.asList("expires in 30"), events.events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Advancing to 7170 delivers both the warning at 7140 and the expiry at 7170.
        assertEquals(Arrays.asList("expires in 30", "expires in 30", "DISCONNECTED/TOKEN_EXPIRED"), events.events);
    }

    @Test
    public void updateOwnNameAvatarAndExtendedData() {
        ZIM zim = loggedIn("alice");
        final List<String> answers = new ArrayList<>();
        // Three updates are queued before a single idle; they answer in issue order, and each
        // answer echoes the submitted value.
        zim.updateUserName("Alice", (name, error) -> answers.add(name + " " + error.code));
        zim.updateUserAvatarUrl("http://a/1.png", (url, error) -> answers.add(url + " " + error.code));
        zim.updateUserExtendedData("{\"age\":3}", (data, error) -> answers.add(data + " " + error.code));
        idle();
        assertEquals(Arrays.asList("Alice SUCCESS", "http://a/1.png SUCCESS", "{\"age\":3} SUCCESS"), answers);

        // A later login brings a new name; the avatar and extended data stay on the server.
        zim.logout();
        ZIM again = loggedIn("alice");
        List<ZIMUserFullInfo> infos = queryUsers(again, "alice").infos;
        // Logging in again gives the user the name "<userID> name", which replaces "Alice".
        assertEquals("alice name", infos.get(0).baseInfo.userName);
        assertEquals("http://a/1.png", infos.get(0).userAvatarUrl);
        assertEquals("{\"age\":3}", infos.get(0).extendedData);
    }

    @Test
    public void queryUsersInfoWithErrorUsers() {
        // Logging bob in first makes that user known to the stub, while "nobody" never logs in.
        loggedIn("bob");
        ZIM zim = loggedIn("alice");
        Queried queried = queryUsers(zim, "bob", "nobody");
        assertEquals(ZIMErrorCode.SUCCESS, queried.error.code);
        assertEquals(1, queried.infos.size());
        assertEquals("bob", queried.infos.get(0).baseInfo.userID);
        assertEquals("bob name", queried.infos.get(0).baseInfo.userName);
        // An unknown ID does not fail the whole query. The top-level code stays SUCCESS, and each
        // unknown ID appears in errors with the numeric value of USER_NOT_EXIST.
        assertEquals(1, queried.errors.size());
        assertEquals("nobody", queried.errors.get(0).userID);
        assertEquals(ZIMErrorCode.USER_NOT_EXIST.value(), queried.errors.get(0).reason);
    }

    /**
     * Holds the three arguments of the queryUsersInfo callback; the fields stay null if no answer
     * arrives during idle.
     */
    private static final class Queried {
        List<ZIMUserFullInfo> infos;
        List<ZIMErrorUserInfo> errors;
        ZIMError error;
    }

    private static Queried queryUsers(ZIM zim, String... userIDs) {
        final Queried queried = new Queried();
        // null is passed as the query config.
        zim.queryUsersInfo(Arrays.asList(userIDs), null, (infos, errors, error) -> {
            queried.infos = infos;
            queried.errors = errors;
            queried.error = error;
        });
        idle();
        return queried;
    }
}
