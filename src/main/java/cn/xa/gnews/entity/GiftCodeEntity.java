package cn.xa.gnews.entity;

/** Answer of POST /api/user/mygift/{id}: the claimed code. */
public class GiftCodeEntity {
    public String code;
}
