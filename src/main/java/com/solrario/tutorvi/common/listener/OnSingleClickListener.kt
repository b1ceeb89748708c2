/*
 * A click listener base that forwards to onSingleClick only when more than 600 ms of uptime have
 * passed since the previous click. Every click updates the time, even ignored ones, so steady
 * rapid tapping stays suppressed.
 */
package com.solrario.tutorvi.common.listener

import android.os.SystemClock
import android.view.View

/**
 *  중복클릭 리스너
 */
abstract class OnSingleClickListener : View.OnClickListener {
    private var mLastClickTime: Long = 0
    private val MIN_CLICK_INTERVAL: Long = 600

    override fun onClick(v: View?) {
        val currentTime = SystemClock.uptimeMillis()
        val elapsedTime = currentTime - mLastClickTime
        mLastClickTime = currentTime

        if (elapsedTime <= MIN_CLICK_INTERVAL) {
            return
        }

        onSingleClick(v)
    }

    abstract fun onSingleClick(v: View?)
}
