/*
 * Carries a chat participant between JSON messages, Intents and chat accounts. The account
 * constructor only delegates to bind, and otherwise the fields arrive through JSON or a Parcel.
 * Equality and hash rest on openid alone, so a renamed member still matches itself in sets and
 * maps. Two roles with null openids are equal.
 */
package com.ixnetro.lot.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnetro.base.model.ChatAccountModel;

import java.util.Objects;

/**
 * A chat identity as messages carry it: openid, nickname, type (2 planner, 3 customer service,
 * above 0 staff) and avatar. Two roles are equal when their openids are.
 */
public class Role implements Parcelable {

    private String openid;
    private String nickname;
    private int type;
    private String headImg;

    public Role() {
    }

    /** The identity of a chat account. */
    public Role(ChatAccountModel account) {
        bind(account);
    }

    /**
     * Overwrites all four fields, so one Role can take another account's identity. The account
     * must be non-null.
     */
    public void bind(ChatAccountModel account) {
        openid = account.openid;
        nickname = account.nickname;
        type = account.type;
        headImg = account.headImg;
    }

    public String getOpenid() {
        return openid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getType() {
        return type;
    }

    public String getHeadImg() {
        return headImg;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof lets subclasses compare equal as well. Objects.equals treats two null openids
        // as equal.
        return o instanceof Role && Objects.equals(openid, ((Role) o).openid);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field as equals, which keeps the two consistent in hash
        // collections.
        return Objects.hashCode(openid);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is openid, nickname, type, headImg. createFromParcel must read in
        // exactly this order, or the values shift into the wrong fields.
        dest.writeString(openid);
        dest.writeString(nickname);
        dest.writeInt(type);
        dest.writeString(headImg);
    }

    public static final Creator<Role> CREATOR = new Creator<Role>() {
        @Override
        public Role createFromParcel(Parcel in) {
            // Fields are assigned directly, since there are no setters for openid, type or
            // headImg.
            Role role = new Role();
            role.openid = in.readString();
            role.nickname = in.readString();
            role.type = in.readInt();
            role.headImg = in.readString();
            return role;
        }

        @Override
        public Role[] newArray(int size) {
            return new Role[size];
        }
    };
}
