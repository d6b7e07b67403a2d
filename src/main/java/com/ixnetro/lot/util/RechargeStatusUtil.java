/*
 * Maps a numeric status to Chinese text shared by recharges and withdrawals. Only the done and
 * refused words name the kind.
 */
package com.ixnetro.lot.util;

/** The words for a recharge's or a withdrawal's status: 0 pending, 1 in progress, 2 done, 3 refused. */
public final class RechargeStatusUtil {

    private RechargeStatusUtil() {
    }

    public static String getRechargeStatus(int status) {
        return status(status, "充值");
    }

    public static String getWithdrawStatus(int status) {
        return status(status, "提现");
    }

    /**
     * For example, status(2, "提现") gives "提现成功". Any code outside 0 to 3 gives "未知状态".
     */
    private static String status(int status, String kind) {
        switch (status) {
            case 0:
                return "待审核";
            case 1:
                return "处理中";
            case 2:
                return kind + "成功";
            case 3:
                return kind + "失败";
            default:
                return "未知状态";
        }
    }
}
