package com.ixnetro.lot.entity;

import com.ixnetro.lot.model.ChatOrderModel;

import java.util.List;

/**
 * What a chat message is about, by type: -1 time header (local), 0 to one receiver (none: to
 * everyone), 1 text, 2 image, 3 voice, 4 shared order, 5 today's score, 6 red packet, 10 planner's
 * plan, 12 to several receivers, 113/114 room muted/unmuted, 115 red packet claimed, 116 notice.
 */
public class Attachment {

    private int type;
    private Role sender;
    private Role receiver;
    private List<Role> receiverList;
    private ImageBean image;
    private Voice voice;
    private ChatOrderModel order;
    private TodayScoreRecord record;
    private RedPacket redPacket;

    /** A red packet sent in a room. */
    public static class RedPacket {
        public String rid;
        public String greeting;

        public String getRid() {
            return rid;
        }
    }

    /** A voice recording: its address and length in seconds. */
    public static class Voice {
        public String url;
        public int duration;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Role getSender() {
        return sender;
    }

    public void setSender(Role sender) {
        this.sender = sender;
    }

    public Role getReceiver() {
        return receiver;
    }

    public void setReceiver(Role receiver) {
        this.receiver = receiver;
    }

    public List<Role> getReceiverList() {
        return receiverList;
    }

    public void setReceiverList(List<Role> receiverList) {
        this.receiverList = receiverList;
    }

    public ImageBean getImage() {
        return image;
    }

    public void setImage(ImageBean image) {
        this.image = image;
    }

    public Voice getVoice() {
        return voice;
    }

    public void setVoice(Voice voice) {
        this.voice = voice;
    }

    public ChatOrderModel getOrder() {
        return order;
    }

    public void setOrder(ChatOrderModel order) {
        this.order = order;
    }

    public TodayScoreRecord getRecord() {
        return record;
    }

    public void setRecord(TodayScoreRecord record) {
        this.record = record;
    }

    public RedPacket getRedPacket() {
        return redPacket;
    }

    public void setRedPacket(RedPacket redPacket) {
        this.redPacket = redPacket;
    }
}
