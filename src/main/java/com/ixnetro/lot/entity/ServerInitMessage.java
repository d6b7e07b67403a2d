package com.ixnetro.lot.entity;

import java.io.Serializable;

/**
 * A chat room as the room lists answer it: id, name, type (1 hall, 3 and above group rooms, 4 a
 * members' group with its settings), flag (the lottery class of the room), whether members may
 * speak, its number in the list and whether its messages are pushed to this user.
 */
public class ServerInitMessage implements Serializable {

    private String roomId;
    private int type;
    private String name;
    private String flag;
    private boolean enableChat = true;
    private int index;
    private boolean pushSwitch;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public boolean isEnableChat() {
        return enableChat;
    }

    public void setEnableChat(boolean enableChat) {
        this.enableChat = enableChat;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isPushSwitch() {
        return pushSwitch;
    }

    public void setPushSwitch(boolean pushSwitch) {
        this.pushSwitch = pushSwitch;
    }
}
