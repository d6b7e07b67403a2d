package cn.xa.gnews.event

import cn.xa.gnews.entity.GiftSeriesEntity

/**
 * 订阅事件
 * ***************************************
 * 获取礼包码
 */
class GetGiftCodeEvent(val entity : GiftSeriesEntity.DataBean)
