package com.ixnetro.lot.okhttp.protocol;

/**
 * The JSON body of passport/register.do, in the order the register screens pass the fields
 * (ChatRepository.register): a nickname (none from the forms), the account, its password, the
 * invite code and the optional fields of the form. A field not given is left out.
 */
public class RegisterReq {
    public final String nickname;
    public final String username;
    public final String password;
    public final String inviteCode;
    public final String realName;
    public final String qq;
    public final String mobile;
    public final String email;
    public final String wechat;

    public RegisterReq(String nickname, String username, String password, String inviteCode, String realName,
                       String qq, String mobile, String email, String wechat) {
        this.nickname = nickname;
        this.username = username;
        this.password = password;
        this.inviteCode = inviteCode;
        this.realName = realName;
        this.qq = qq;
        this.mobile = mobile;
        this.email = email;
        this.wechat = wechat;
    }
}
