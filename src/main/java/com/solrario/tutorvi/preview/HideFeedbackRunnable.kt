/*
 * Hides both the feedback panel and the bottom controls when run; PreviewTouchListener posts it
 * 5000 ms after showing the feedback panel.
 */
package com.solrario.tutorvi.preview

import android.view.View
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.solrario.tutorvi.R

internal class HideFeedbackRunnable(private val listener: PreviewTouchListener) : Runnable {
    override fun run() {
        listener.activity.findViewById<LinearLayout>(R.id.prev_feedback_ll).visibility = View.GONE
        listener.activity.findViewById<ConstraintLayout>(R.id.control_bottom).visibility = View.GONE
    }
}
