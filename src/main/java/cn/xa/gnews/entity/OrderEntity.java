package cn.xa.gnews.entity;

/** Answer of /api/order: the order number and the pay page to open. */
public class OrderEntity {
    public String order_sn;
    public String qr_code;
}
