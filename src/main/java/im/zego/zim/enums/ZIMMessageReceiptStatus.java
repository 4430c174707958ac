/*
 * Receipt states coded 0 to 2. ConversationsTest expects PROCESSING on a message sent with a
 * receipt and DONE once its readers have read it. An unknown number looks up to null.
 */
package im.zego.zim.enums;

public enum ZIMMessageReceiptStatus {
    NONE(0),
    PROCESSING(1),
    DONE(2);

    private final int value;

    ZIMMessageReceiptStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMMessageReceiptStatus getZIMMessageReceiptStatus(int value) {
        for (ZIMMessageReceiptStatus item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
