package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 取消收藏
 */
class RemoveCollectSuccessEvent(val articleId : Int)
