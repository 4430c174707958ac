/*
 * Three option flags for a batch of room attribute changes, all false by default.
 */
package im.zego.zim.entity;

public class ZIMRoomAttributesBatchOperationConfig {
    public boolean isForce;
    public boolean isDeleteAfterOwnerLeft;
    public boolean isUpdateOwner;
}
