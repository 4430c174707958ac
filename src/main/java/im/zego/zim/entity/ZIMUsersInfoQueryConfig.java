/*
 * One flag for user info queries, false unless the caller sets it.
 */
package im.zego.zim.entity;

public class ZIMUsersInfoQueryConfig {
    public boolean isQueryFromServer;
}
