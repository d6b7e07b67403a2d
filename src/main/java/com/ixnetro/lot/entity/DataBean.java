/*
 * Shared by outgoing and incoming messages. When the message factory builds a body, it copies the
 * attachment's type into messageType, so the two agree there.
 */
package com.ixnetro.lot.entity;

/** A chat message's body: its text, its type (the attachment's) and its attachment. */
public class DataBean {

    private String content;
    private int messageType;
    private Attachment attachment;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }
}
