/*
 * Response model of a recharge list, where each DataBean is one record. PaywayBean is also reused
 * by ConsumptionHistoryEntity.
 */
package cn.xa.gnews.entity;

import java.util.List;

/** Recharges: /api/user/pay?payfor=Money. */
public class ChargeHistoryEntity {
    public List<DataBean> data;

    public static class DataBean {
        public String productName;
        public String amount;
        public String order_sn;
        public String paytime;
        public PaywayBean payway;
        public String status;
        public String payfor;
    }

    public static class PaywayBean {
        public String name;
    }
}
