/*
 * Response model of purchase records. It mirrors ChargeHistoryEntity without amount and reuses
 * that class's PaywayBean.
 */
package cn.xa.gnews.entity;

import java.util.List;

/** Purchases: /api/user/pay?payfor=Game. */
public class ConsumptionHistoryEntity {
    public List<DataBean> data;

    public static class DataBean {
        public String productName;
        public String order_sn;
        public String paytime;
        public ChargeHistoryEntity.PaywayBean payway;
        public String status;
        public String payfor;
    }
}
