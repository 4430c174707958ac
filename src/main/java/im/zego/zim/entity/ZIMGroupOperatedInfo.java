/*
 * Describes who performed a group operation, through member info and flat user fields.
 */
package im.zego.zim.entity;

public class ZIMGroupOperatedInfo {
    public ZIMGroupMemberInfo operatedUserInfo;
    public String userID;
    public String userName;
    public String memberNickname;
    public int memberRole;
}
