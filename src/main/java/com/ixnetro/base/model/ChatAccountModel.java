package com.ixnetro.base.model;

/**
 * A chat account (planner) as the relation/manager calls answer it. type 2 is a planner.
 */
public class ChatAccountModel {
    public int type;
    public String headImg;
    public String nickname;
    public String identity;
}
