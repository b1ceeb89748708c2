/*
 * Sets the activity's header to GONE when run; ContentTouchListener posts it 2000 ms after making
 * the header visible.
 */
package com.solrario.tutorvi.preview

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.solrario.tutorvi.R

/**
 * 헤더 숨김
 */
internal class ContentHideHeaderRunnable(private val listener: ContentTouchListener) : Runnable {
    override fun run() {
        listener.activity.findViewById<ConstraintLayout>(R.id.header).visibility = View.GONE
    }
}
