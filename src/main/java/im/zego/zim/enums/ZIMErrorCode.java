/*
 * Apart from SUCCESS (0), the codes fall in the blocks 6000001-6000007, 6000201-6000202,
 * 6000301-6000305, 6000401-6000405 and 6000501-6000503. getZIMErrorCode scans every constant and
 * returns null for any code not listed, so a value such as 6000008 yields null. A caller that
 * compares the result with SUCCESS must handle that null case.
 */
package im.zego.zim.enums;

public enum ZIMErrorCode {
    SUCCESS(0),
    PARAM_INVALID(6000001),
    INVALID_APP(6000002),
    NOT_LOGGED_IN(6000003),
    ALREADY_LOGGED_IN(6000004),
    USER_NOT_EXIST(6000005),
    FILE_NOT_EXIST(6000006),
    LOG_UPLOAD_FAILED(6000007),
    MESSAGE_NOT_REVOCABLE(6000201),
    CONVERSATION_NOT_EXIST(6000202),
    ROOM_NOT_EXIST(6000301),
    ROOM_EXISTS(6000302),
    NOT_IN_ROOM(6000303),
    ALREADY_IN_ROOM(6000304),
    ROOM_ATTRIBUTES_OPERATION_FAILED(6000305),
    GROUP_NOT_EXIST(6000401),
    GROUP_EXISTS(6000402),
    NOT_IN_GROUP(6000403),
    ALREADY_IN_GROUP(6000404),
    NO_PERMISSION(6000405),
    CALL_NOT_EXIST(6000501),
    NOT_INVITER(6000502),
    NOT_INVITEE(6000503);

    private final int value;

    ZIMErrorCode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMErrorCode getZIMErrorCode(int value) {
        for (ZIMErrorCode item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
