/*
 * Serializable bean for one chat message: id and timing fields, the sender as both a numeric uid
 * and an OwnerInfo object, a numeric type, a string contentType, and extra fields for particular
 * kinds of message. The public constants name the expected values for type and contentType, but
 * every setter stores whatever it is given without checking it. Serializing a message whose
 * senderInfo is non-null also needs OwnerInfo to be serializable.
 */
package com.zalvolio.gongpaipai.model.group;

import java.io.Serializable;

public class ChatMessage implements Serializable {
    /**
     * Values for the type field; nothing rejects other numbers, and a message whose type was never
     * set reads as 0, which matches neither constant.
     */
    public static final int TYPE_NORMAL = 1;//普通消息
    public static final int TYPE_SYSTEM = 2;//系统消息
    /**
     * Values for contentType; a message whose contentType was never set holds null, not
     * CONTENT_TYPE_TEXT.
     */
    public static final String CONTENT_TYPE_TEXT = "text";
    public static final String CONTENT_TYPE_VOICE = "voice";
    public static final String CONTENT_TYPE_VIDEO = "video";
    public static final String CONTENT_TYPE_IMAGE = "image";
    public static final String CONTENT_TYPE_FILE = "file";
    public static final String CONTENT_TYPE_RED_PACKET = "redPacket";

    private int id;//聊天的id
    private String createDtm;//创建时间
    private String chatId;//聊天会话id
    private int senderUid;//发送者id
    private int type;//消息类型，普通消息和系统消息
    private String contentType;//内容类型
    private String content;//文字内容或者url
    private int isRevoked;//是否撤回 0：没有 ,1；撤回
    private OwnerInfo senderInfo;//发送者信息


    /**
     * Stays 0 unless set, so messages of other content types carry 0 here.
     */
    private int voiceLength;//语音长度


    /**
     * A free string with no constants defined for it here, unlike type and contentType.
     */
    private String redPacketStatus;//红包状态
    private String remark;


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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getIsRevoked() {
        return isRevoked;
    }

    public void setIsRevoked(int isRevoked) {
        this.isRevoked = isRevoked;
    }

    public OwnerInfo getSenderInfo() {
        return senderInfo;
    }

    public void setSenderInfo(OwnerInfo senderInfo) {
        this.senderInfo = senderInfo;
    }

    public int getVoiceLength() {
        return voiceLength;
    }

    public void setVoiceLength(int voiceLength) {
        this.voiceLength = voiceLength;
    }

    public String getRedPacketStatus() {
        return redPacketStatus;
    }

    public void setRedPacketStatus(String redPacketStatus) {
        this.redPacketStatus = redPacketStatus;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
