package im.zego.zim.callback;

import im.zego.zim.entity.ZIMError;
import im.zego.zim.entity.ZIMMediaMessage;

/**
 * Send flow: attached once locally, upload progress while uploading, then sent with the final
 * result.
 */
public interface ZIMMediaMessageSentCallback {
    void onMessageSent(ZIMMediaMessage message, ZIMError errorInfo);

    // Called when the message is accepted locally, before the send result arrives.
    void onMessageAttached(ZIMMediaMessage message);

    // Called repeatedly while the media file uploads.
    void onMediaUploadingProgress(ZIMMediaMessage message, long currentFileSize, long totalFileSize);
}
