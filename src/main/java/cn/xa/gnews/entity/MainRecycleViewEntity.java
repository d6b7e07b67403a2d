package cn.xa.gnews.entity;

import java.util.List;

/** A page of articles: /api/article/ and /api/article/tag/{id}; DataBean alone is one article. */
public class MainRecycleViewEntity {
    public List<DataBean> data;

    public static class DataBean {
        public int id;
        public String name;
        public String subtitle;
        public String thumbnails;
        public String updated_at;
        public String content;
        /** null for a plain article. */
        public GameBean game;
        /** Marks an incoming item already in the list, so it is not added twice. */
        public boolean isDataHasGotten;

        public static class GameBean {
            public int gameid;
            public String name;
            public String link;
        }
    }
}
