package cn.xa.gnews.entity;

import java.util.List;

/** A game: /api/game/{gameId}. content is HTML; screenshots are paths under NetManager.BASE_URL. */
public class GiftDetailsEntity {
    public String content;
    public List<AlbumsRelationBean> albums_relation;

    public static class AlbumsRelationBean {
        public String screenshot;
    }
}
