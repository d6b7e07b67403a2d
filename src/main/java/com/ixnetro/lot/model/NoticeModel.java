package com.ixnetro.lot.model;

import java.io.Serializable;

/** A room's notice: shown when openStatus is 1; a chat-room notice opens its detail page. */
public class NoticeModel implements Serializable {
    public boolean isChatRoomNotice;
    public int openStatus;
    public String title;
    public String content;
}
