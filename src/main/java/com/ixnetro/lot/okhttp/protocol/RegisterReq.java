package com.ixnetro.lot.okhttp.protocol;

/**
 * The JSON body of passport/register.do, in ChatRepository.register's order.
 */
public class RegisterReq {
    public final String username;
    public final String password;
    public final String confirmPassword;
    public final String inviteCode;
    public final String email;
    public final String areaCode;
    public final String mobile;
    public final String purchaseInfo;
    public final String nickname;

    public RegisterReq(String username, String password, String confirmPassword, String inviteCode, String email,
                       String areaCode, String mobile, String purchaseInfo, String nickname) {
        this.username = username;
        this.password = password;
        this.confirmPassword = confirmPassword;
        this.inviteCode = inviteCode;
        this.email = email;
        this.areaCode = areaCode;
        this.mobile = mobile;
        this.purchaseInfo = purchaseInfo;
        this.nickname = nickname;
    }
}
