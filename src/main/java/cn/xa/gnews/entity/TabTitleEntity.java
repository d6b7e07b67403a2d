package cn.xa.gnews.entity;

/** An article tag: /api/articletag. */
public class TabTitleEntity {
    public int id;
    public String name;
}
