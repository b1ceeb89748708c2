/*
 * Shows or hides the preview header, the feedback panel and, for video content, the bottom
 * controls on each touch-down. It then posts runnables that hide them again after 5000 ms. The
 * pending runnables are held in fields so each new show cancels the previous timer on the same
 * view, and touch events are never consumed.
 */
package com.solrario.tutorvi.preview

import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solrario.tutorvi.R
import com.solrario.tutorvi.util.Constants

internal class PreviewTouchListener(val activity: PreviewActivity): View.OnTouchListener {
    private var pendingFeedbackHide: Runnable? = null
    private var pendingHeaderHide: Runnable? = null

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val action = event.action and MotionEvent.ACTION_MASK

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // The feedback panel is toggled only while the download text, resubmit view or
                // feedback view is visible. It follows the header state as read before the header
                // itself is toggled below.
                if (activity.findViewById<TextView>(R.id.prev_download_tv).visibility == View.VISIBLE
                    || activity.findViewById<LinearLayout>(R.id.resubmit_view).visibility == View.VISIBLE
                    || activity.findViewById<LinearLayout>(R.id.feedback).visibility == View.VISIBLE) {
                    if (activity.findViewById<ConstraintLayout>(R.id.header).visibility == View.VISIBLE) {
                        activity.findViewById<LinearLayout>(R.id.prev_feedback_ll).visibility = View.GONE
                        activity.findViewById<ConstraintLayout>(R.id.control_bottom).visibility = View.GONE
                    }
                    else {
                        activity.findViewById<LinearLayout>(R.id.prev_feedback_ll).visibility = View.VISIBLE
                        val intent = activity.intent
                        // A missing EXTRA_TYPE yields -1, so the bottom controls appear only when
                        // the intent carries the video content type.
                        val get = intent.getIntExtra("EXTRA_TYPE", -1)
                        if (get == Constants.CONTENT_TYPE_VIDEO) {
                            activity.findViewById<ConstraintLayout>(R.id.control_bottom).visibility = View.VISIBLE
                        }
                        val feedbackLl = activity.findViewById<LinearLayout>(R.id.prev_feedback_ll)
                        // Removing the previous runnable before posting keeps at most one pending
                        // feedback hide from this listener.
                        pendingFeedbackHide?.let { feedbackLl.removeCallbacks(it) }
                        val hideFeedback = HideFeedbackRunnable(this)
                        pendingFeedbackHide = hideFeedback
                        feedbackLl.postDelayed(hideFeedback, 5000)
                    }
                }
                if (activity.findViewById<ConstraintLayout>(R.id.header).visibility == View.VISIBLE) {
                    // Hiding the header here leaves control_bottom unchanged; only the runnables
                    // or the feedback branch above hide it.
                    activity.findViewById<ConstraintLayout>(R.id.header).visibility = View.GONE
                }
                else {
                    activity.findViewById<ConstraintLayout>(R.id.header).visibility = View.VISIBLE
                    val intent = activity.intent
                    val get = intent.getIntExtra("EXTRA_TYPE", -1)
                    if (get == Constants.CONTENT_TYPE_VIDEO) {
                        activity.findViewById<ConstraintLayout>(R.id.control_bottom).visibility = View.VISIBLE
                    }
                    val header = activity.findViewById<ConstraintLayout>(R.id.header)
                    pendingHeaderHide?.let { header.removeCallbacks(it) }
                    val hideHeader = HideHeaderRunnable(this)
                    pendingHeaderHide = hideHeader
                    // Example: for video content with the header hidden, a tap shows the header
                    // and the controls, and 5000 ms later HideHeaderRunnable hides both.
                    header.postDelayed(hideHeader, 5000)
                }
            }
            else -> return false
        }
        return false
    }
}
