package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * 检查是否收藏了文章
 */
class CheckCollectOverEvent(val isCollected :Boolean)
