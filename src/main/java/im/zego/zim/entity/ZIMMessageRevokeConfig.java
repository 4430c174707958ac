/*
 * Revoke options: revokeExtendedData starts as an empty string, pushConfig starts null.
 */
package im.zego.zim.entity;

public class ZIMMessageRevokeConfig {
    public ZIMPushConfig pushConfig;
    public String revokeExtendedData = "";
}
