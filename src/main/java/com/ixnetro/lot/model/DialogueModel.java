package com.ixnetro.lot.model;

import com.ixnetro.lot.entity.Attachment;

/**
 * A conversation of the user's list: a private chat (chatId; its two parties' openids, sender and
 * receiver) or a room (roomId), with its last message and time (ms). openId is whose list it is.
 */
public class DialogueModel {
    public String chatId;
    public String openId;
    public String roomId;
    public String sender;
    public String receiver;
    public String content;
    public long timestamp;
    public int unread;
    public Attachment attachment;

    /** The private chat's id on the server: its two parties' openids in order, joined by "_". */
    public String getJoinedChatId() {
        return sender.compareTo(receiver) < 0 ? sender + "_" + receiver : receiver + "_" + sender;
    }
}
