/*
 * Same three flags as ZIMRoomAttributesBatchOperationConfig, each false unless the caller sets it.
 */
package im.zego.zim.entity;

public class ZIMRoomAttributesSetConfig {
    public boolean isForce;
    public boolean isDeleteAfterOwnerLeft;
    public boolean isUpdateOwner;
}
