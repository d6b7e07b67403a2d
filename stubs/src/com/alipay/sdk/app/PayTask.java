package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

/**
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk: the served SDK has no
 * h5Pay(String, boolean) and can't pay under Robolectric), with only the members the app calls.
 * There is no Alipay here: every payment answers unpaid ("6001", cancelled), unless a test's own
 * call to answerPaid(true) makes the next payments answer paid ("9000", back to the order's
 * return URL).
 */
public class PayTask {
    private static volatile boolean paid;

    public PayTask(Activity activity) {
    }

    /** For tests only: whether the following payments succeed. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    /** The order info of an H5 pay page: its query; "" for a page that is no pay page. */
    public synchronized String fetchOrderInfoFromH5PayUrl(String url) {
        String query = Uri.parse(url).getEncodedQuery();
        return query == null ? "" : query;
    }

    public synchronized H5PayResultModel h5Pay(String orderInfo, boolean showLoading) {
        H5PayResultModel result = new H5PayResultModel();
        result.setResultCode(paid ? "9000" : "6001");
        result.setReturnUrl(paid ? Uri.parse("?" + orderInfo).getQueryParameter("return_url") : null);
        return result;
    }
}
