package cn.xa.gnews.utils

import rx.Observable
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject

/**
 * App-wide event bus: every object sent reaches every current subscriber, which picks the event
 * types it handles.
 */
class RxBus private constructor() {
    private val bus = SerializedSubject<Any, Any>(PublishSubject.create<Any>())

    companion object {
        @JvmField
        val instance = RxBus()

        fun getInstance() = instance
    }

    fun <T> send(o: T) {
        bus.onNext(o)
    }

    fun toObservable(): Observable<Any> = bus
}
