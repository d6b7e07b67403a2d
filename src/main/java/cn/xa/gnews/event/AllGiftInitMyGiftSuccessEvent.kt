/*
 * Carries no data, so only its type can tell it apart.
 */
package cn.xa.gnews.event

class AllGiftInitMyGiftSuccessEvent
