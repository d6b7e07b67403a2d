/*
 * Carries the login username and password, both fixed once constructed.
 */
package com.ixnetro.lot.okhttp.protocol;

/**
 * The JSON body of passport/login.do.
 */
public class LoginReq {
    public final String username;
    public final String password;

    public LoginReq(String username, String password) {
        this.username = username;
        this.password = password;
    }
}
