/*
 * Conversation change events ADDED, UPDATED and DISABLED, coded 0 to 2, whose names
 * ConversationsTest prints. An unmatched integer looks up to null.
 */
package im.zego.zim.enums;

public enum ZIMConversationEvent {
    ADDED(0),
    UPDATED(1),
    DISABLED(2);

    private final int value;

    ZIMConversationEvent(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static ZIMConversationEvent getZIMConversationEvent(int value) {
        for (ZIMConversationEvent item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return null;
    }
}
