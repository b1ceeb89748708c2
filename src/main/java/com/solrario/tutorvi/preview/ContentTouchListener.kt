/*
 * Toggles the preview screen's header, and in some states its feedback panel, on each touch-down,
 * and schedules delayed runnables that hide what it showed. Each pending runnable is kept in a
 * field so a later show can cancel it before posting a new one, which leaves at most one pending
 * hide per view from this listener. The listener never consumes events, so the touched view still
 * handles them.
 */
package com.solrario.tutorvi.preview

import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solrario.tutorvi.R

internal class ContentTouchListener(val activity: PreviewActivity): View.OnTouchListener {
    private var hideHeaderRunnable: Runnable? = null
    private var hideFeedbackRunnable: Runnable? = null

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = event.action and MotionEvent.ACTION_MASK
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // The feedback panel is toggled only while the download text, resubmit view or
                // feedback view is visible. It reads the header state before the header is toggled
                // below, so both flip together.
                if (activity.findViewById<TextView>(R.id.prev_download_tv).visibility == View.VISIBLE
                    || activity.findViewById<LinearLayout>(R.id.resubmit_view).visibility == View.VISIBLE
                    || activity.findViewById<LinearLayout>(R.id.feedback).visibility == View.VISIBLE
                ) {
                    if (activity.findViewById<ConstraintLayout>(R.id.header).visibility == View.VISIBLE) {
                        activity.findViewById<LinearLayout>(R.id.prev_feedback_ll).visibility = View.GONE
                    }
                    else {
                        activity.findViewById<LinearLayout>(R.id.prev_feedback_ll).visibility = View.VISIBLE
                        val hideFeedback = ContentHideFeedbackRunnable(this)
                        hideFeedbackRunnable?.let { activity.findViewById<LinearLayout>(R.id.prev_feedback_ll).removeCallbacks(it) }
                        hideFeedbackRunnable = hideFeedback
                        activity.findViewById<LinearLayout>(R.id.prev_feedback_ll).postDelayed(hideFeedback, 5000)
                    }
                }
                if (activity.findViewById<ConstraintLayout>(R.id.header).visibility == View.VISIBLE) {
                    activity.findViewById<ConstraintLayout>(R.id.header).visibility = View.GONE
                }
                else {
                    activity.findViewById<ConstraintLayout>(R.id.header).visibility = View.VISIBLE
                    val hideHeader = ContentHideHeaderRunnable(this)
                    hideHeaderRunnable?.let { activity.findViewById<ConstraintLayout>(R.id.header).removeCallbacks(it) }
                    hideHeaderRunnable = hideHeader
                    // Example: with the header hidden and the feedback view visible, a tap shows
                    // the header for 2000 ms and prev_feedback_ll for 5000 ms.
                    activity.findViewById<ConstraintLayout>(R.id.header).postDelayed(hideHeader, 2000)
                }
            }
            else -> return false
        }
        return false
    }
}
