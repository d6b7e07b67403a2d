package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 初始化我的礼包成功
 */
class GiftInitMyGiftSuccessEvent
