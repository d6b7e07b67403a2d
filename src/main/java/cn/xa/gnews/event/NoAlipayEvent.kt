package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 未安装支付宝，转到网页支付
 */
class NoAlipayEvent(val orderId: String)
