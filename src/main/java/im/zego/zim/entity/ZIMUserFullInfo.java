/*
 * User details: baseInfo is created up front, while avatar URL and extended data start null.
 */
package im.zego.zim.entity;

public class ZIMUserFullInfo {
    public ZIMUserInfo baseInfo = new ZIMUserInfo();
    public String userAvatarUrl;
    public String extendedData;
}
