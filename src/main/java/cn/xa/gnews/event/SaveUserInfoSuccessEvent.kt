package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 保存用户数据成功
 */
class SaveUserInfoSuccessEvent
