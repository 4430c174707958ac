/*
 * Wraps one ZIMRoomMemberAttributesInfo, which stays null until assigned.
 */
package im.zego.zim.entity;

public class ZIMRoomMemberAttributesUpdateInfo {
    public ZIMRoomMemberAttributesInfo attributesInfo;
}
