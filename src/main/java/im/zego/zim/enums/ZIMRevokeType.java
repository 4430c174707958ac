/*
 * A single revoke type, TWO_WAY = 0. getZIMRevokeType returns it for 0 and null for anything else.
 */
package im.zego.zim.enums;

public enum ZIMRevokeType {
    TWO_WAY(0);

    private final int value;

    ZIMRevokeType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMRevokeType getZIMRevokeType(int value) {
        for (ZIMRevokeType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
