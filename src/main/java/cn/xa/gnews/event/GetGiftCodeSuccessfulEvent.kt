package cn.xa.gnews.event

import cn.xa.gnews.entity.GiftCodeEntity

/**
 * 订阅事件
 * ***************************************
 * 获取礼包码成功，显示礼包码
 */
class GetGiftCodeSuccessfulEvent(val entity: GiftCodeEntity, val id: Int)
