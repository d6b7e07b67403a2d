package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 无登录状态，使用未登录布局
 */
class GiftNoLoginStateEvent
