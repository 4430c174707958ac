// Stand-in for the native engine and the IM server, for tests and the example only (see README).
package im.zego.zim.stubs;

import android.os.Handler;
import android.os.Looper;

import im.zego.zim.enums.ZIMConnectionEvent;
import im.zego.zim.enums.ZIMConnectionState;
import im.zego.zim.enums.ZIMConversationType;
import im.zego.zim.enums.ZIMErrorCode;
import im.zego.zim.internal.ZIMBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the native engine and the IM server: the engine part (handles, configuration, log)
 * and the server's users, shared by every handle in the process. Rooms, groups, messages and calls
 * live beside it in StubRooms, StubGroups, StubMessages and StubCalls.
 */
public final class StubServer {

    /** The version this engine reports; ZIMImpl.createZIM insists on 2.5.0.973. */
    static String version = "2.5.0.973";

    static final int PEER = ZIMConversationType.PEER.value();
    static final int ROOM = ZIMConversationType.ROOM.value();
    static final int GROUP = ZIMConversationType.GROUP.value();

    static final String USER_NAME = "userName";
    static final String USER_AVATAR = "userAvatar";
    static final String USER_EXTENDED_DATA = "userExtendedData";

    /** How long a token opened at login or renewal lasts, and how early it warns. */
    static final long TOKEN_LIFETIME_MS = 3600 * 1000L;
    static final int TOKEN_WARNING_SECONDS = 30;

    /** One engine instance, as created by ZIMImpl.createZIM. */
    static final class Handle {
        final long id;
        final long appID;
        final String appSign;
        String userID;
        boolean loggedIn;
        Runnable tokenWarning;
        Runnable tokenExpiry;

        Handle(long id, long appID, String appSign) {
            this.id = id;
            this.appID = appID;
            this.appSign = appSign;
        }
    }

    /** A user the server has seen log in. */
    static final class User {
        final String userID;
        String userName = "";
        String userAvatar = "";
        String userExtendedData = "";

        User(String userID) {
            this.userID = userID;
        }
    }

    static final Map<Long, Handle> handles = new LinkedHashMap<>();
    static final Map<String, User> users = new HashMap<>();
    /** The server's file store: uploaded logs and media, by file UID. */
    static final Map<String, byte[]> files = new HashMap<>();
    static final Map<String, String> advancedConfig = new HashMap<>();
    static long current;
    static String pushID;
    static String cachePath;
    static String logPath;
    static long logSize;

    // Numbers keep growing across resets, so a handle or sequence number is never reused.
    private static long nextHandle = 1;
    private static int nextSeq = 1;
    private static long nextID = 1;

    static void reset() {
        handles.clear();
        users.clear();
        files.clear();
        advancedConfig.clear();
        current = 0;
        version = "2.5.0.973";
        pushID = null;
        cachePath = null;
        logPath = null;
        logSize = 0;
    }

    // ------------------ Shared helpers ------------------

    static int seq() {
        return nextSeq++;
    }

    /** A new server-wide ID, for messages, files and calls. */
    static long newID() {
        return nextID++;
    }

    private static Handler main;

    /** Timed events run on the main looper, like every answer. */
    static Handler main() {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        return main;
    }

    static int code(ZIMErrorCode code) {
        return code.value();
    }

    /** The handle when it is logged in, else null: the caller then answers NOT_LOGGED_IN. */
    static Handle loggedIn(long index) {
        Handle handle = handles.get(index);
        return handle != null && handle.loggedIn ? handle : null;
    }

    /** The logged-in handles of a user: at most one, since a second login puts the first out. */
    static List<Handle> online(String userID) {
        List<Handle> result = new ArrayList<>();
        for (Handle handle : handles.values()) {
            if (handle.loggedIn && handle.userID.equals(userID)) {
                result.add(handle);
            }
        }
        return result;
    }

    static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    static String text(String text) {
        return text == null ? "" : text;
    }

    /** {"userID", "userName"}, the shape ZIMBridge reads a ZIMUserInfo from. */
    static JSONObject userJson(String userID) {
        User user = users.get(userID);
        JSONObject json = new JSONObject();
        put(json, "userID", userID);
        put(json, "userName", user != null ? user.userName : "");
        return json;
    }

    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /** [{"key","value"}...], the shape ZIMBridge reads attribute maps from. */
    static JSONArray attributesJson(Map<String, String> attributes) {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            JSONObject json = new JSONObject();
            put(json, "key", entry.getKey());
            put(json, "value", entry.getValue());
            array.put(json);
        }
        return array;
    }

    /**
     * After setLogConfig, each call adds one line to zim.log in the log folder, while the file
     * stays within the configured size.
     */
    static void log(String line) {
        if (logPath == null) {
            return;
        }
        File file = new File(logPath, "zim.log");
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        if (file.length() + bytes.length > logSize) {
            return;
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
        } catch (IOException e) {
            // The log is best effort, as a device's would be.
        }
    }

    // ------------------ Engine ------------------

    static long create(long appID, String appSign) {
        Handle handle = new Handle(nextHandle++, appID, appSign);
        handles.put(handle.id, handle);
        current = handle.id;
        log("create");
        return handle.id;
    }

    static void destroy(long index) {
        Handle handle = handles.get(index);
        if (handle == null) {
            return;
        }
        if (handle.loggedIn) {
            logout(index);
        }
        handles.remove(index);
        if (current == index) {
            current = 0;
        }
    }

    static int uploadLog(long index) {
        int seq = seq();
        Handle handle = loggedIn(index);
        File file = logPath != null ? new File(logPath, "zim.log") : null;
        if (handle == null) {
            ZIMBridge.onLogUploaded(index, code(ZIMErrorCode.NOT_LOGGED_IN), "not logged in", seq);
        } else if (file == null || !file.isFile()) {
            ZIMBridge.onLogUploaded(index, code(ZIMErrorCode.LOG_UPLOAD_FAILED), "no log file", seq);
        } else {
            try {
                files.put("log-" + handle.userID + "-" + newID(), Files.readAllBytes(file.toPath()));
                ZIMBridge.onLogUploaded(index, code(ZIMErrorCode.SUCCESS), "", seq);
            } catch (IOException e) {
                ZIMBridge.onLogUploaded(index, code(ZIMErrorCode.LOG_UPLOAD_FAILED), e.getMessage(), seq);
            }
        }
        return seq;
    }

    // ------------------ Login and token ------------------

    static int login(long index, String userID, String userName, String token) {
        int seq = seq();
        Handle handle = handles.get(index);
        if (handle == null || isEmpty(userID)) {
            ZIMBridge.onLoggedIn(index, code(ZIMErrorCode.PARAM_INVALID), "userID is empty", seq);
            return seq;
        }
        if (handle.appID == 0 || isEmpty(handle.appSign)) {
            int error = code(ZIMErrorCode.INVALID_APP);
            ZIMBridge.onError(index, error, "invalid appID or appSign");
            ZIMBridge.onLoggedIn(index, error, "invalid appID or appSign", seq);
            return seq;
        }
        if (handle.loggedIn) {
            ZIMBridge.onLoggedIn(index, code(ZIMErrorCode.ALREADY_LOGGED_IN), "already logged in", seq);
            return seq;
        }
        for (Handle other : online(userID)) {
            signOut(other);
            ZIMBridge.onConnectionStateChanged(other.id, ZIMConnectionState.DISCONNECTED.value(),
                    ZIMConnectionEvent.KICKED_OUT.value(), "{}");
        }
        User user = users.get(userID);
        if (user == null) {
            user = new User(userID);
            users.put(userID, user);
        }
        user.userName = text(userName);
        handle.userID = userID;
        handle.loggedIn = true;
        ZIMBridge.onConnectionStateChanged(index, ZIMConnectionState.CONNECTING.value(),
                ZIMConnectionEvent.ACTIVE_LOGIN.value(), "{}");
        ZIMBridge.onConnectionStateChanged(index, ZIMConnectionState.CONNECTED.value(),
                ZIMConnectionEvent.SUCCESS.value(), "{}");
        ZIMBridge.onLoggedIn(index, code(ZIMErrorCode.SUCCESS), "", seq);
        // The token is only checked for being empty and is never verified or read. Any non-empty
        // token logs in and opens a fixed one-hour session (TOKEN_LIFETIME_MS), with the warning
        // 30 seconds before its end. A ZIM token carries its own validity period, and the server
        // rejects a bad token; this stub does neither.
        if (!isEmpty(token)) {
            startTokenSession(handle);
        }
        return seq;
    }

    static void logout(long index) {
        Handle handle = handles.get(index);
        if (handle == null || !handle.loggedIn) {
            return;
        }
        signOut(handle);
        ZIMBridge.onConnectionStateChanged(index, ZIMConnectionState.DISCONNECTED.value(),
                ZIMConnectionEvent.SUCCESS.value(), "{}");
    }

    /** Ends a handle's session: it leaves its rooms and its token stops counting. */
    private static void signOut(Handle handle) {
        StubRooms.leaveAll(handle);
        stopTokenSession(handle);
        handle.loggedIn = false;
    }

    static int renewToken(long index, String token) {
        int seq = seq();
        Handle handle = loggedIn(index);
        if (handle == null) {
            ZIMBridge.onTokenReNewed(index, text(token), code(ZIMErrorCode.NOT_LOGGED_IN), "not logged in", seq);
        } else if (isEmpty(token)) {
            ZIMBridge.onTokenReNewed(index, "", code(ZIMErrorCode.PARAM_INVALID), "token is empty", seq);
        } else {
            startTokenSession(handle);
            ZIMBridge.onTokenReNewed(index, token, code(ZIMErrorCode.SUCCESS), "", seq);
        }
        return seq;
    }

    private static void startTokenSession(final Handle handle) {
        stopTokenSession(handle);
        handle.tokenWarning = new Runnable() {
            @Override
            public void run() {
                ZIMBridge.onTokenWillExpire(handle.id, TOKEN_WARNING_SECONDS);
            }
        };
        handle.tokenExpiry = new Runnable() {
            @Override
            public void run() {
                signOut(handle);
                ZIMBridge.onConnectionStateChanged(handle.id, ZIMConnectionState.DISCONNECTED.value(),
                        ZIMConnectionEvent.TOKEN_EXPIRED.value(), "{}");
            }
        };
        main().postDelayed(handle.tokenWarning, TOKEN_LIFETIME_MS - TOKEN_WARNING_SECONDS * 1000L);
        main().postDelayed(handle.tokenExpiry, TOKEN_LIFETIME_MS);
    }

    private static void stopTokenSession(Handle handle) {
        if (handle.tokenWarning != null) {
            main().removeCallbacks(handle.tokenWarning);
            main().removeCallbacks(handle.tokenExpiry);
            handle.tokenWarning = null;
            handle.tokenExpiry = null;
        }
    }

    // ------------------ Users ------------------

    static int updateUser(long index, String field, String value) {
        int seq = seq();
        Handle handle = loggedIn(index);
        int error = code(handle == null ? ZIMErrorCode.NOT_LOGGED_IN : ZIMErrorCode.SUCCESS);
        String stored = text(value);
        if (handle != null) {
            User user = users.get(handle.userID);
            if (USER_NAME.equals(field)) {
                user.userName = stored;
            } else if (USER_AVATAR.equals(field)) {
                user.userAvatar = stored;
            } else {
                user.userExtendedData = stored;
            }
        }
        String message = handle == null ? "not logged in" : "";
        if (USER_NAME.equals(field)) {
            ZIMBridge.onUserNameUpdated(index, stored, error, message, seq);
        } else if (USER_AVATAR.equals(field)) {
            ZIMBridge.onUserAvatarUpdated(index, stored, error, message, seq);
        } else {
            ZIMBridge.onUserExtendedDataUpdated(index, stored, error, message, seq);
        }
        return seq;
    }

    static int queryUsersInfo(long index, List<String> userIDs) {
        int seq = seq();
        if (loggedIn(index) == null) {
            ZIMBridge.onUsersInfoQueried(index, "[]", "[]", code(ZIMErrorCode.NOT_LOGGED_IN), "not logged in", seq);
            return seq;
        }
        JSONArray found = new JSONArray();
        JSONArray missing = new JSONArray();
        for (String userID : userIDs) {
            User user = users.get(userID);
            if (user == null) {
                JSONObject json = put(new JSONObject(), "userID", userID);
                missing.put(put(json, "reason", code(ZIMErrorCode.USER_NOT_EXIST)));
            } else {
                JSONObject json = userJson(userID);
                put(json, USER_AVATAR, user.userAvatar);
                found.put(put(json, USER_EXTENDED_DATA, user.userExtendedData));
            }
        }
        ZIMBridge.onUsersInfoQueried(index, found.toString(), missing.toString(), code(ZIMErrorCode.SUCCESS), "", seq);
        return seq;
    }
}
