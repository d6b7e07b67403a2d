package com.ixnetro.base.model;

/**
 * The logged-in user as the passport login and register calls and the user info call answer it.
 * role 1 is an agent; progress is the share (0..1) of the way to the next VIP level; an abnormal
 * account may not recharge or withdraw.
 */
public class UserModel {
    public String account;
    public int role;
    public String avatar;
    public double balance;
    public int levelId;
    public double progress;
    public boolean abnormal;
}
