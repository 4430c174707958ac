/*
 * Revoke status with one constant, SELF_REVOKE = 0. The lookup returns it for 0 and null for every
 * other integer.
 */
package im.zego.zim.enums;

public enum ZIMMessageRevokeStatus {
    SELF_REVOKE(0);

    private final int value;

    ZIMMessageRevokeStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMMessageRevokeStatus getZIMMessageRevokeStatus(int value) {
        for (ZIMMessageRevokeStatus item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
