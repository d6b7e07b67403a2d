/*
 * Lists the offered pay ways, each with a name and a code.
 */
package cn.xa.gnews.entity;

import java.util.List;

/** Answer of /api/paywayApp. */
public class PayWayEntity {
    public List<PaywaysBean> payways;

    public static class PaywaysBean {
        public String name;
        public String code;
    }
}
