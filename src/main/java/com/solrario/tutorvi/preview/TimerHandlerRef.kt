/*
 * Binds a mutable property reference to one PreviewActivity's timerHandler and reads and writes
 * that property directly. Its setter accepts only a PreviewActivity.TimerHandler.
 */
package com.solrario.tutorvi.preview

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class TimerHandlerRef(activity: PreviewActivity) : MutablePropertyReference0Impl(activity, PreviewActivity::class.java, "timerHandler", "getTimerHandler()Lcom/solrario/tutorvi/preview/PreviewActivity\$TimerHandler;", 0) {
    override fun get(): Any? = (this.receiver as PreviewActivity).timerHandler

    override fun set(value: Any?) {
        (this.receiver as PreviewActivity).timerHandler = value as PreviewActivity.TimerHandler
    }
}
