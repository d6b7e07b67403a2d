package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 登录失败
 */
class LoginFailureEvent(val msg: String?)
