package cn.xa.gnews.entity

/**
 * 订阅事件
 * ***************************************
 * 登录成功，带上用户信息
 */
class LoginSucceedEvent(val entity: UserEntity)
