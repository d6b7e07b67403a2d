package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 评论成功
 */
class CommentSucceedEvent
