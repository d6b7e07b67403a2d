package com.ixnetro.base.model;

/**
 * The logged-in user as the passport login and register calls answer it. role 1 is an agent.
 */
public class UserModel {
    public String account;
    public int role;
}
