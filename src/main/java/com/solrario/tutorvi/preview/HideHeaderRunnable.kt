/*
 * Hides the header and the bottom controls together when run; PreviewTouchListener posts it 5000
 * ms after showing the header.
 */
package com.solrario.tutorvi.preview

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.solrario.tutorvi.R

internal class HideHeaderRunnable(private val listener: PreviewTouchListener) : Runnable {
    override fun run() {
        listener.activity.findViewById<ConstraintLayout>(R.id.header).visibility = View.GONE
        listener.activity.findViewById<ConstraintLayout>(R.id.control_bottom).visibility = View.GONE
    }
}
