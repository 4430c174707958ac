package im.zego.zim.callback;

import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMMessage;

/**
 * onMessageAttached fires first; onMessageSent carries the final send outcome.
 */
public interface ZIMMessageSentCallback {
    void onMessageSent(ZIMMessage message, ZIMError errorInfo);

    // Called when the message is accepted locally, before the send result arrives.
    void onMessageAttached(ZIMMessage message);
}
