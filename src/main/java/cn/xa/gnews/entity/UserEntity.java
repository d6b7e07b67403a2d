package cn.xa.gnews.entity;

/** Answer of /api/user/, kept as JSON in prefs gameNews/userInfo. sex is "", "Man" or "Woman". */
public class UserEntity {
    public String uuid;
    public String username;
    public String nickname;
    public String birthday;
    public String sex;
    public String thumbnails;
    public String mobile;
    public String email;
    public int money;
}
