package com.ixnetro.lot.model;

/**
 * One optional field of the registration form: type 0 real name, 1 QQ, 2 phone, 3 email,
 * 4 WeChat, 5 invite code; show 1 puts it on the form, required 1 makes it required.
 */
public class RegOption {
    public int type;
    public int show;
    public int required;
}
