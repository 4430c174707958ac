/*
 * Maps connection events to the integers 0 to 3 and back. getZIMConnectionEvent does a linear scan
 * and returns null for a number outside that range, for example 4.
 */
package im.zego.zim.enums;

public enum ZIMConnectionEvent {
    SUCCESS(0),
    ACTIVE_LOGIN(1),
    KICKED_OUT(2),
    TOKEN_EXPIRED(3);

    private final int value;

    ZIMConnectionEvent(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMConnectionEvent getZIMConnectionEvent(int value) {
        for (ZIMConnectionEvent item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
