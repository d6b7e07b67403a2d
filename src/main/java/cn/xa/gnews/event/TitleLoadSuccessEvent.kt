package cn.xa.gnews.event

/**
 * 订阅事件
 * ***************************************
 * viewPager标题加载成功
 */
class TitleLoadSuccessEvent(val tabText: ArrayList<String>)
