package cn.xa.gnews.event

import cn.xa.gnews.entity.MainRecycleViewEntity

/**
 * 订阅事件
 * ***************************************
 * 获取广告详情
 */
class GetBannerDetailsEvent(val entity : MainRecycleViewEntity.DataBean)
