package im.zego.zim.internal;

import android.util.Log;
import im.zego.zim.entity.ZIMCallUserInfo;
import im.zego.zim.entity.ZIMErrorUserInfo;
import im.zego.zim.entity.ZIMGroup;
import im.zego.zim.entity.ZIMGroupAttributesUpdateInfo;
import im.zego.zim.entity.ZIMGroupMemberInfo;
import im.zego.zim.entity.ZIMGroupOperatedInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesOperatedInfo;
import im.zego.zim.entity.ZIMRoomMemberAttributesUpdateInfo;
import im.zego.zim.enums.ZIMCallUserState;
import im.zego.zim.enums.ZIMGroupAttributesUpdateAction;
import im.zego.zim.enums.ZIMGroupMessageNotificationStatus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ZIMBridge {
    /**
     * A missing or non-numeric key returns 0 after logging, so 0 cannot be told apart from an
     * absent value.
     */
    private static long getJsonLong(final JSONObject jsonObject, final String key) {
        try {
            return jsonObject.getLong(key);
        } catch (JSONException e) {
            Log.e("ZIM", "getJsonLong error", e);
            return 0L;
        }
    }

    /**
     * "reason" is read strictly and throws JSONException when it is absent, which aborts the whole
     * list being parsed. "userID" goes through the lenient helper instead.
     */
    private static ZIMErrorUserInfo getZIMErrorUserInfoFromJson(JSONObject errorMemberInfoJson) throws JSONException {
        ZIMErrorUserInfo errorMemberInfo = new ZIMErrorUserInfo();
        errorMemberInfo.userID = getJsonString(errorMemberInfoJson, "userID");
        errorMemberInfo.reason = errorMemberInfoJson.getInt("reason");
        return errorMemberInfo;
    }

    /**
     * A single malformed element throws and loses every element parsed so far. An empty array
     * yields an empty list, never null.
     */
    private static ArrayList<ZIMErrorUserInfo> getZIMErrorUserInfoListFromJson(JSONArray errorMemberInfoArrayJson) throws JSONException {
        ArrayList<ZIMErrorUserInfo> errorMemberInfos = new ArrayList<>();
        for (int i = 0; i < errorMemberInfoArrayJson.length(); i++) {
            JSONObject jsonObject = null;
            jsonObject = errorMemberInfoArrayJson.getJSONObject(i);
            ZIMErrorUserInfo errorInfo = getZIMErrorUserInfoFromJson(jsonObject);
            errorMemberInfos.add(errorInfo);
        }
        return errorMemberInfos;
    }

    private static ArrayList<ZIMGroupAttributesUpdateInfo> getZIMGroupAttributesUpdateInfoListFromJson(JSONArray updateInfoArrayJson) throws JSONException {
        ArrayList<ZIMGroupAttributesUpdateInfo> groupAttributesUpdateInfos = new ArrayList<>();
        for (int i = 0; i < updateInfoArrayJson.length(); i++) {
            JSONObject jsonObject = null;
            jsonObject = updateInfoArrayJson.getJSONObject(i);
            ZIMGroupAttributesUpdateInfo updateInfo = new ZIMGroupAttributesUpdateInfo();
            updateInfo.action = ZIMGroupAttributesUpdateAction.getZIMGroupAttributesUpdateAction(jsonObject.getInt("action"));
            // "groupAttributes" must be present as an array. Its conversion is handled by
            // getZIMAttributesFromJson.
            updateInfo.groupAttributes = getZIMAttributesFromJson(jsonObject.getJSONArray("groupAttributes"));
            groupAttributesUpdateInfos.add(updateInfo);
        }
        return groupAttributesUpdateInfos;
    }

    /**
     * The same values are written both to the nested operatedUserInfo and to the flat fields on
     * operatedInfo, so readers of either shape see identical data. Only a missing
     * "operatedUserInfo" object throws; missing fields inside it fall back to the helpers'
     * defaults.
     */
    private static ZIMGroupOperatedInfo getZIMGroupOperatedInfoFromJson(JSONObject operatedInfoJsonObject) throws JSONException {
        ZIMGroupOperatedInfo operatedInfo = new ZIMGroupOperatedInfo();
        operatedInfo.operatedUserInfo = new ZIMGroupMemberInfo();

        JSONObject operatedInfoJson = operatedInfoJsonObject.getJSONObject("operatedUserInfo");
        String userId = getJsonString(operatedInfoJson, "userID");
        String userName = getJsonString(operatedInfoJson, "userName");
        String memberNickname = getJsonString(operatedInfoJson, "nickname");
        int memberRole = getJsonInt(operatedInfoJson, "role");

        operatedInfo.operatedUserInfo.userID = userId;
        operatedInfo.operatedUserInfo.userName = userName;
        operatedInfo.operatedUserInfo.memberNickname = memberNickname;
        operatedInfo.operatedUserInfo.memberRole = memberRole;

        operatedInfo.userID = userId;
        operatedInfo.userName = userName;
        operatedInfo.memberNickname = memberNickname;
        operatedInfo.memberRole = memberRole;

        return operatedInfo;
    }

    private static ArrayList<ZIMGroup> getZIMGroupInfoListFromJson(JSONArray groupArrayJson) throws JSONException {
        ArrayList<ZIMGroup> groupInfos = new ArrayList<>();
        for (int i = 0; i < groupArrayJson.length(); i++) {
            JSONObject jsonObject = groupArrayJson.getJSONObject(i);

            ZIMGroup info = new ZIMGroup();
            // The JSON key here is "statusInfo", while the field it fills is notificationStatus.
            info.notificationStatus = ZIMGroupMessageNotificationStatus.getZIMGroupMessageNotificationStatus(getJsonInt(jsonObject, "statusInfo"));
            info.baseInfo.groupName = getJsonString(jsonObject, "groupName");
            info.baseInfo.groupID = getJsonString(jsonObject, "groupID");
            // The JSON key "groupAvatar" maps to groupAvatarUrl.
            info.baseInfo.groupAvatarUrl = getJsonString(jsonObject, "groupAvatar");
            groupInfos.add(info);
        }
        return groupInfos;
    }

    /**
     * A missing key gives 0, which then flows into enum lookups such as the notification status.
     * An absent "statusInfo" is therefore read as code 0.
     */
    private static int getJsonInt(final JSONObject jsonObject, final String key) {
        try {
            return jsonObject.getInt(key);
        } catch (JSONException e) {
            Log.e("ZIM", "getJsonInt error", e);
            return 0;
        }
    }

    private static ArrayList<ZIMCallUserInfo> getZIMCallUserInfoListFromJson(JSONArray callUserArrayJson) throws JSONException {
        ArrayList<ZIMCallUserInfo> userInfos = new ArrayList<>();
        for (int i = 0; i < callUserArrayJson.length(); i++) {
            JSONObject jsonObject = callUserArrayJson.getJSONObject(i);
            ZIMCallUserInfo info = new ZIMCallUserInfo();
            info.userID = getJsonString(jsonObject, "userID");
            // "state" is read strictly, unlike "userID", so a call user without a state makes the
            // whole list throw.
            info.state = ZIMCallUserState.getZIMCallUserState(jsonObject.getInt("state"));
            userInfos.add(info);
        }
        return userInfos;
    }

    // Sets a field declared in the object's direct superclass via reflection
    private static void setPrivateParam(Object object, String param, Object value) {

        try {
            // The field is looked up only on the direct superclass. getDeclaredField does not
            // search further up the hierarchy or on the runtime class itself, so a field declared
            // anywhere else raises NoSuchFieldException, which is logged and leaves the object
            // unchanged.
            Class<?> cls = object.getClass().getSuperclass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.set(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setPrivateParam] " + e.getMessage());
        }
    }

    private static void setCurrentPrivateParam(Object object, String param, Object value) {

        try {
            // Overload resolution picks the version from the static type of the value argument. An
            // int argument selects the setInt overload below, and an Integer selects this one,
            // which calls Field.set.
            Class<?> cls = object.getClass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.set(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setCurrentPrivateParam] " + e.getMessage());
        }
    }

    private static void setSuperClassPrivateParam(Object object, String param, Object value) {

        try {
            // getSuperclass() is called twice before the null check, so when the object's class
            // has no superclass, the second call throws a NullPointerException. The catch block
            // below logs that exception, and the null check never runs for that case.
            Class<?> cls = object.getClass().getSuperclass().getSuperclass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.set(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setSuperClassPrivateParam] " + e.getMessage());
        }
    }

    private static void setCurrentPrivateParam(Object object, String param, int value) {

        try {
            Class<?> cls = object.getClass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.setInt(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setCurrentPrivateParam] " + e.getMessage());
        }
    }

    /**
     * The int and long overloads use setInt and setLong, which need a primitive field that the
     * value can widen into. A boxed Integer or Long field makes these calls fail, and that failure
     * is only logged.
     */
    private static void setPrivateParam(Object object, String param, int value) {

        try {
            Class<?> cls = object.getClass().getSuperclass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.setInt(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setPrivateParam] " + e.getMessage());
        }
    }

    private static void setPrivateParam(Object object, String param, long value) {

        try {
            Class<?> cls = object.getClass().getSuperclass();
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.setLong(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setPrivateParam] " + e.getMessage());
        }
    }

    /**
     * A non-string element is coerced by getString when JSON allows it, for example a number
     * becomes its text. A missing index throws.
     */
    private static ArrayList<String> getZIMRoomErrorUserList(JSONArray errorUserArray) throws JSONException {
        ArrayList<String> errorUserList = new ArrayList<>();
        for (int i = 0; i < errorUserArray.length(); i++) {
            String userID= errorUserArray.getString(i);
            errorUserList.add(userID);
        }
        return errorUserList;
    }

    private static ArrayList<ZIMRoomMemberAttributesOperatedInfo> getZIMRoomMemberAttributesOperatedInfoListFromJson(JSONArray infoJsonArray) throws JSONException {
        ArrayList<ZIMRoomMemberAttributesOperatedInfo> updateInfos = new ArrayList<>();
        for (int i = 0; i < infoJsonArray.length(); i++) {
            JSONObject infoJsonObejct = infoJsonArray.getJSONObject(i);
            ZIMRoomMemberAttributesOperatedInfo info = new ZIMRoomMemberAttributesOperatedInfo();
            info.attributesInfo = new ZIMRoomMemberAttributesInfo();
            info.attributesInfo.userID = getJsonString(infoJsonObejct,"userID");
            ArrayList<String> errorKeys = new ArrayList<>();
            // "errorKeys" and "attributes" are both required, and a missing one throws for the
            // whole list. Attribute values are coerced to strings.
            JSONArray errorKeysJsonArray = infoJsonObejct.getJSONArray("errorKeys");
            for (int errorkeysSeq = 0; errorkeysSeq < errorKeysJsonArray.length() ; errorkeysSeq++) {
               errorKeys.add(errorKeysJsonArray.getString(errorkeysSeq));
            }
            info.errorKeys = errorKeys;
            JSONObject attributesJsonObject = infoJsonObejct.getJSONObject("attributes");
            HashMap<String, String> attributes = new HashMap<>();
            // Key order comes from the JSON object's iteration and is not kept, because the map is
            // a HashMap. JSON keys are unique, so no value is overwritten.
            for (Iterator iterator = attributesJsonObject.keys(); iterator.hasNext();) {
                String key = (String)iterator.next();
                attributes.put(key, attributesJsonObject.getString(key));
            }
            info.attributesInfo.attributes = attributes;
            updateInfos.add(info);
        }
        return updateInfos;
    }

    private static ArrayList<ZIMRoomMemberAttributesInfo> getZIMRoomMemberAttributesInfoListFromJson(JSONArray infoJsonArray) throws JSONException {
        ArrayList<ZIMRoomMemberAttributesInfo> infos = new ArrayList<>();
        for (int i = 0; i < infoJsonArray.length(); i++) {
            JSONObject infoJsonObejct = infoJsonArray.getJSONObject(i);
            ZIMRoomMemberAttributesInfo info = new ZIMRoomMemberAttributesInfo();
            info.userID = getJsonString(infoJsonObejct, "userID");
            JSONObject attributesJsonObject = infoJsonObejct.getJSONObject("attributes");
            HashMap<String, String> attributes = new HashMap<>();
            for (Iterator iterator = attributesJsonObject.keys(); iterator.hasNext();) {
                String key = (String)iterator.next();
                attributes.put(key, attributesJsonObject.getString(key));
            }
            info.attributes = attributes;
            infos.add(info);
        }
        return infos;
    }

    private static ArrayList<ZIMRoomMemberAttributesUpdateInfo> getZIMRoomMemberAttributesUpdateInfoListFromJson(JSONArray infoJsonArray) throws JSONException {
        ArrayList<ZIMRoomMemberAttributesUpdateInfo> infos = new ArrayList<>();
        for (int i = 0; i < infoJsonArray.length(); i++) {
            JSONObject infoJsonObejct = infoJsonArray.getJSONObject(i);
            ZIMRoomMemberAttributesUpdateInfo info = new ZIMRoomMemberAttributesUpdateInfo();
            info.attributesInfo = new ZIMRoomMemberAttributesInfo();
            info.attributesInfo.userID = getJsonString(infoJsonObejct,"userID");
            JSONObject attributesJsonObject = infoJsonObejct.getJSONObject("attributes");
            HashMap<String, String> attributes = new HashMap<>();
            for (Iterator iterator = attributesJsonObject.keys(); iterator.hasNext();) {
                String key = (String)iterator.next();
                attributes.put(key, attributesJsonObject.getString(key));
            }
            info.attributesInfo.attributes = attributes;
            infos.add(info);
        }
        return infos;
    }

    // Sets a field declared in the given class via reflection
    private static void setPrivateParam(Object object, String param, Object value, Class<?> cls) {

        // A null cls makes this a silent no-op. Unlike the other setters, the field is looked up
        // on the class passed in, not on the class derived from the object.
        try {
            if (cls != null) {
                final Field field = cls.getDeclaredField(param);
                field.setAccessible(true);
                field.set(object, value);
            }
        } catch (Exception e) {
            Log.e("ZIM", "[setPrivateParam] " + e.getMessage());
        }
    }

}
