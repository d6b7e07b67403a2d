package cn.xa.gnews.entity;

/** An entry of /api/article/banner (no field is read). */
public class BannerEntity {
}
