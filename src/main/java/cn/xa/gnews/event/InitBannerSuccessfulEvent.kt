package cn.xa.gnews.event

import cn.xa.gnews.entity.BannerEntity

/**
 * 订阅事件
 * ***************************************
 * 初始化Banner成功，显示Banner
 */
class InitBannerSuccessfulEvent(val bannerList: ArrayList<BannerEntity>)
