package com.solrario.tutorvi.common.listener

import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * Touch listener that reports a single tap (down and up close together in place and time) and
 * still hands every event to the view itself, so scrolling and zooming keep working.
 */
abstract class OnSingleTouchListener : View.OnTouchListener {
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    private var isTap = false

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                downTime = event.eventTime
                isTap = true
            }
            MotionEvent.ACTION_MOVE -> {
                val slop = ViewConfiguration.get(v.context).scaledTouchSlop
                if (Math.abs(event.rawX - downX) > slop || Math.abs(event.rawY - downY) > slop) {
                    isTap = false
                }
            }
            // A second finger means a pinch, not a tap.
            MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_CANCEL -> isTap = false
            MotionEvent.ACTION_UP -> {
                if (isTap && event.eventTime - downTime < ViewConfiguration.getLongPressTimeout()) {
                    onSingleClick(v)
                }
                isTap = false
            }
        }
        // The view handles the event as it would without this listener. Returning true keeps the
        // rest of the gesture coming here even when the view itself takes no touches.
        v.onTouchEvent(event)
        return true
    }

    abstract fun onSingleClick(v: View)
}
