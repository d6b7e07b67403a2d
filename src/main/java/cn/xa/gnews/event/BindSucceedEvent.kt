package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 绑定成功事件
 */
class BindSucceedEvent(val account:String, val isTelephone:Boolean)
