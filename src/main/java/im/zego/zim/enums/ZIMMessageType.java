/*
 * Message types whose codes have gaps (1, 2, then 11 to 14, 20, 30 and 31). ZIMTextMessage,
 * ZIMVideoMessage, ZIMSystemMessage and ZIMRevokeMessage each pass their own constant to the
 * superclass constructor. Unlike the lookups in the other enums here, this one never returns null.
 */
package im.zego.zim.enums;

public enum ZIMMessageType {
    UNKNOWN(0),
    TEXT(1),
    COMMAND(2),
    IMAGE(11),
    FILE(12),
    AUDIO(13),
    VIDEO(14),
    BARRAGE(20),
    SYSTEM(30),
    REVOKE(31);

    private final int value;

    ZIMMessageType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMMessageType getZIMMessageType(int value) {
        for (ZIMMessageType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        // Any value without a constant, -1 ("no message") among them, maps to UNKNOWN.
        return UNKNOWN;
    }
}
