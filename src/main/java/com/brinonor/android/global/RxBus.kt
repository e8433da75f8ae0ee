package com.brinonor.android.global

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * Global event bus; subscribers only receive events sent after they subscribe.
 */
object RxBus {

  // Create a subject
  private val _bus: Subject<Any> by lazy {
    // toSerialized lets send be called from several threads without breaking the subject's call
    // order.
    PublishSubject.create<Any>().toSerialized()
  }

  // Turn a subject to observable, only allow subscription
  fun toObservable() = _bus as Observable<Any>

  // Send a message via subject
  fun send(o: Any) {
    _bus.onNext(o)
  }
}
