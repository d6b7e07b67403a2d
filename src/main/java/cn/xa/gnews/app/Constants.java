package cn.xa.gnews.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.xa.gnews.entity.PayWayEntity;

/**
 * App-wide values: the client's id and secret for the token endpoint, the current token (empty
 * until a login or initToken fills it), the pay ways the server offers, and the article tag ids
 * of the 攻略 and 推荐 tabs.
 */
public class Constants {
    public static String appID = "gnews-android";
    public static String appSecret = "gnews-secret";
    public static String channel = "gnews";

    public static String token = "";
    public static String tokenType = "";
    public static String refreshToken = "";
    public static int refreshTime = 0;

    public static Map<String, String> payWayMap = new HashMap<>();
    public static List<PayWayEntity.PaywaysBean> payWayList = new ArrayList<>();

    /** Article tag ids for /api/article/tag/{id}. */
    public static final int GONGLUE = 1;
    public static final int TUIJIAN = 2;
}
