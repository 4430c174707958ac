/*
 * Adds file fields to ZIMMessage; each subclass passes its own message type and the local path up
 * through this constructor.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMMessageType;

/**
 * A message that carries a file: sent from fileLocalPath, or forwarded by its download URL.
 */
public class ZIMMediaMessage extends ZIMMessage {
    private String fileLocalPath;
    /**
     * Starts as an empty string rather than null, unlike fileLocalPath.
     */
    private String fileDownloadUrl = "";
    /**
     * fileUID, fileName and fileSize have getters only, so they read null, null and 0 until filled
     * by means other than this class.
     */
    private String fileUID;
    private String fileName;
    private long fileSize;

    public ZIMMediaMessage(ZIMMessageType type, String fileLocalPath) {
        super(type);
        this.fileLocalPath = fileLocalPath;
    }

    public String getFileLocalPath() {
        return fileLocalPath;
    }

    public void setFileLocalPath(String fileLocalPath) {
        this.fileLocalPath = fileLocalPath;
    }

    public String getFileDownloadUrl() {
        return fileDownloadUrl;
    }

    public void setFileDownloadUrl(String fileDownloadUrl) {
        this.fileDownloadUrl = fileDownloadUrl;
    }

    public String getFileUID() {
        return fileUID;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }
}
