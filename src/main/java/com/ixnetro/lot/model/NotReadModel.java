package com.ixnetro.lot.model;

/** The unread count of a conversation. */
public class NotReadModel {
    public String chatId;
    public int count;
}
