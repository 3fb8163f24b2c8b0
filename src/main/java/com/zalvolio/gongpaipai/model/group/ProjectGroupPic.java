/*
 * Plain bean for one picture entry: who sent it (senderUid and senderInfo), which chat it belongs
 * to (chatId), when it was created (createDtm), its imageUrl and an expireIn number. The id, chat
 * and sender fields have the same names and types as those in ChatMessage. Unlike ChatMessage, it
 * does not implement Serializable.
 */
package com.zalvolio.gongpaipai.model.group;

public class ProjectGroupPic {

    private int id;
    private String createDtm;
    private String chatId;
    private int senderUid;
    private String imageUrl;
    /**
     * A plain int with no unit given here; it stays 0 until set.
     */
    private int    expireIn;
    private OwnerInfo senderInfo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreateDtm() {
        return createDtm;
    }

    public void setCreateDtm(String createDtm) {
        this.createDtm = createDtm;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public int getSenderUid() {
        return senderUid;
    }

    public void setSenderUid(int senderUid) {
        this.senderUid = senderUid;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getExpireIn() {
        return expireIn;
    }

    public void setExpireIn(int expireIn) {
        this.expireIn = expireIn;
    }

    public OwnerInfo getSenderInfo() {
        return senderInfo;
    }

    public void setSenderInfo(OwnerInfo senderInfo) {
        this.senderInfo = senderInfo;
    }
}
