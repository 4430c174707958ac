/*
 * Room event enum with only SUCCESS = 0, so every nonzero integer passed to the lookup returns
 * null.
 */
package im.zego.zim.enums;

public enum ZIMRoomEvent {
    SUCCESS(0);

    private final int value;

    ZIMRoomEvent(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMRoomEvent getZIMRoomEvent(int value) {
        for (ZIMRoomEvent item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
