/*
 * Hides the activity's prev_feedback_ll panel when run; ContentTouchListener posts it 5000 ms
 * after showing that panel.
 */
package com.solrario.tutorvi.preview

import android.view.View
import android.widget.LinearLayout

import com.solrario.tutorvi.R

/**
 * 피드백 영역 숨김
 */
internal class ContentHideFeedbackRunnable(private val listener: ContentTouchListener) : Runnable {
    override fun run() {
        listener.activity.findViewById<LinearLayout>(R.id.prev_feedback_ll).visibility = View.GONE
    }
}
