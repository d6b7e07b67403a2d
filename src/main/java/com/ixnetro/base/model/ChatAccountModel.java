package com.ixnetro.base.model;

/**
 * A chat account (planner) as the relation/manager calls answer it. type 2 is a planner; type
 * above 0 is staff. authority holds the account's rights as bits (AuthorityUtils).
 */
public class ChatAccountModel {
    public int type;
    public String headImg;
    public String nickname;
    public String identity;
    public String openid;
    public int authority;
}
