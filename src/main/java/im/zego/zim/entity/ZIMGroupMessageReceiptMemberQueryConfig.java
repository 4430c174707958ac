/*
 * Paging settings for receipt member queries: a batch count and an int nextFlag cursor.
 */
package im.zego.zim.entity;

public class ZIMGroupMessageReceiptMemberQueryConfig {
    public int count;
    public int nextFlag;
}
