package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 提示错误信息
 */
class ToastErrorEvent(val msg: String?)
