/*
 * Image message of type IMAGE built from a local path; it adds thumbnail and large-image variants
 * with their URLs, local paths and sizes, plus the original dimensions.
 */
package im.zego.zim.entity;

import im.zego.zim.enums.ZIMMessageType;

public class ZIMImageMessage extends ZIMMediaMessage {
    /**
     * Both download URLs start as empty strings, while the two local paths start null, so only the
     * paths need a null check.
     */
    private String thumbnailDownloadUrl = "";
    private String thumbnailLocalPath;
    private String largeImageDownloadUrl = "";
    private String largeImageLocalPath;
    /**
     * None of the six dimensions has a setter, so each one reads 0 until the object is filled by
     * means other than this class's own methods.
     */
    private int originalImageWidth;
    private int originalImageHeight;
    private int largeImageWidth;
    private int largeImageHeight;
    private int thumbnailWidth;
    private int thumbnailHeight;

    public ZIMImageMessage(String fileLocalPath) {
        super(ZIMMessageType.IMAGE, fileLocalPath);
    }

    public String getThumbnailDownloadUrl() {
        return thumbnailDownloadUrl;
    }

    public void setThumbnailDownloadUrl(String thumbnailDownloadUrl) {
        this.thumbnailDownloadUrl = thumbnailDownloadUrl;
    }

    public String getThumbnailLocalPath() {
        return thumbnailLocalPath;
    }

    public String getLargeImageDownloadUrl() {
        return largeImageDownloadUrl;
    }

    public void setLargeImageDownloadUrl(String largeImageDownloadUrl) {
        this.largeImageDownloadUrl = largeImageDownloadUrl;
    }

    public String getLargeImageLocalPath() {
        return largeImageLocalPath;
    }

    public int getOriginalImageWidth() {
        return originalImageWidth;
    }

    public int getOriginalImageHeight() {
        return originalImageHeight;
    }

    public int getLargeImageWidth() {
        return largeImageWidth;
    }

    public int getLargeImageHeight() {
        return largeImageHeight;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }
}
