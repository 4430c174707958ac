/*
 * One flag for setting member attributes, false unless the caller sets it.
 */
package im.zego.zim.entity;

public class ZIMRoomMemberAttributesSetConfig {
    public boolean isDeleteAfterOwnerLeft;
}
