package cn.xa.gnews.entity;

import java.util.List;

/** The user's collected articles: /api/user/article/collect. */
public class CollectListEntity {
    public List<DataBean> data;

    public static class DataBean {
        public int id;
        /** null when the article is gone. */
        public ArticleBean article;

        public static class ArticleBean {
            public int id;
            public String name;
            public String description;
            public String updated_at;
            public String thumbnails;
            /** Read by NewsDetailsActivity, which a row opens. */
            public String subtitle;
            public String content;
        }
    }
}
