/*
 * Scales the given view uniformly from pinch gestures and exposes isScaleing so callers can tell
 * that a pinch is under way.
 */
package com.solrario.tutorvi.record.record.view

import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.max
import kotlin.math.min

class ScaleListener(val view: View) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    companion object {
        /**
         * Kept in the companion, so every ScaleListener instance shares the accumulated factor.
         */
        private var mScaleFactor = 1f
        const val MIN_SCALE = 1.0f
        const val MAX_SCALE = 2.0f
    }

    var isScaleing = false

    override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
        isScaleing = true
        return true
    }

    override fun onScale(detector: ScaleGestureDetector?): Boolean {
        if (detector != null) {
            // The factor builds up across events and is then clamped, so 1.5 times 1.6 gives 2.4,
            // which is stored as 2.0.
            mScaleFactor *= detector.scaleFactor

            // Don't let the object get too small or too large.
            mScaleFactor = max(MIN_SCALE, min(mScaleFactor, MAX_SCALE))

            view.scaleX = mScaleFactor
            view.scaleY = mScaleFactor
        }
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector?) {
        isScaleing = false
        super.onScaleEnd(detector)
    }
}
