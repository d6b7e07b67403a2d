package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 支付成功
 */
class PaySucceed(val type: String, val payway: String, val orderId: String, val payMoney: String)
