package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 注册成功
 */
class RegisterSuccessfulEvent(val username:String, val password:String)
