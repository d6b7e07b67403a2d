/*
 * Holds no fields or methods; an instance conveys nothing beyond its class.
 */
package cn.xa.gnews.event

class AllGiftNoLoginStateEvent
