package cn.xa.gnews.entity;

/** A 热门专题 entry: its title and image. */
public class HotSpecialEntity {
    public String title;
    public String url;
}
