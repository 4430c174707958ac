/*
 * Holds an app's numeric appID and string appSign, which are filled in before creating an
 * instance, as the example does.
 */
package im.zego.zim.entity;

public class ZIMAppConfig {
    public long appID;
    public String appSign = "";
}
