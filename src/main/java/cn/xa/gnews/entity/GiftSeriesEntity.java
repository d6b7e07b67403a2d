package cn.xa.gnews.entity;

import java.util.List;

/** A page of gifts: /api/gift/, /api/gift/search/game, /api/user/mygift. */
public class GiftSeriesEntity {
    public List<DataBean> data;

    public static class DataBean {
        public int id;
        public String name;
        public GameBean game;
        public List<CountBean> gift_code_count;
        public List<CountBean> gift_code_have;
        public MyGiftCodeBean my_gift_code;
        /** The user has claimed this gift (my_gift_code holds the code). */
        public boolean gotten;
        /** Marks an incoming item already in the list, so it is not added twice. */
        public boolean dataHasGotten;

        public boolean isGotten() {
            return gotten;
        }

        public void setGotten(boolean gotten) {
            this.gotten = gotten;
        }

        public boolean isDataHasGotten() {
            return dataHasGotten;
        }

        public void setDataHasGotten(boolean dataHasGotten) {
            this.dataHasGotten = dataHasGotten;
        }

        public boolean giftHasGotten() {
            return gotten;
        }

        public static class GameBean {
            public int gameid;
            public String name;
            public String thumbnails;
            public String link;
        }

        public static class CountBean {
            public int count;
        }

        public static class MyGiftCodeBean {
            public String code;
        }
    }
}
