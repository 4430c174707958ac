/*
 * Paging options for member attribute queries: nextFlag starts as an empty string, count at zero.
 */
package im.zego.zim.entity;

public class ZIMRoomMemberAttributesQueryConfig {
    public String nextFlag = "";
    public int count;
}
