package cn.xa.gnews.event

import cn.xa.gnews.entity.CommentEntity

/**
 * 订阅事件
 * ***************************************
 * 评论加载成功
 */
class CommentLoadSuccessEvent(val entity: CommentEntity)
