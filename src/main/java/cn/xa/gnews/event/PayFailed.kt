package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 支付失败
 */
class PayFailed(val type: String, val payway: String, val orderId: String, val msg: String)
