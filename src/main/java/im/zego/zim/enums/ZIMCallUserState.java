/*
 * Call user state with one constant, OFFLINE = 1. The lookup scans the constants and returns null
 * for any other integer, for example 0.
 */
package im.zego.zim.enums;

public enum ZIMCallUserState {
    OFFLINE(1);

    private final int value;

    ZIMCallUserState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMCallUserState getZIMCallUserState(int value) {
        for (ZIMCallUserState item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
