/*
 * Holds an incoming chat message, filled either by JSON mapping or by the message factory. The
 * factory sets event, messageId, timestamp and body. roomId has no setter here, so records built
 * by the factory keep it null.
 */
package com.ixnetro.lot.entity;

/** A chat message as the socket delivers it: its event, id, time (ms), room and body. */
public class ServerMessageInfoBean {

    private String event;
    private long messageId;
    private long timestamp;
    private String roomId;
    private DataBean message;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getRoomId() {
        return roomId;
    }

    public DataBean getMessage() {
        return message;
    }

    public void setMessage(DataBean message) {
        this.message = message;
    }
}
