package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 解绑用户
 */
class UnregisterUserEvent
