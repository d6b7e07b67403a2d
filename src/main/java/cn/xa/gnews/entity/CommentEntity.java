/*
 * Response model of a game's comments: each DataBean holds the text, its creation time and, in
 * uuid, the commenter's nickname and image.
 */
package cn.xa.gnews.entity;

import java.util.List;

/** Comments of a game: /api/comment/game/{gameId}. */
public class CommentEntity {
    public List<DataBean> data;

    public static class DataBean {
        public String content;
        public String created_at;
        public UuidBean uuid;

        /** The commenting user. */
        public static class UuidBean {
            public String nickname;
            public String thumbnails;
        }
    }
}
