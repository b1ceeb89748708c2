/*
 * Clips the image to a circle: the path is rebuilt on every size change and applied around the
 * normal draw, so the clip follows the current bounds minus padding.
 */
package com.solrario.tutorvi.util.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

/**
 * ImageView whose image is drawn clipped to the largest circle that fits the view.
 */
class CircleImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val clipPath = Path()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        clipPath.reset()
        val contentW = w - paddingLeft - paddingRight
        val contentH = h - paddingTop - paddingBottom
        // For a 100x60 view without padding the circle sits at (50, 30) with radius 30, half the
        // shorter side, so it touches both short edges and never spills past them.
        clipPath.addCircle(paddingLeft + contentW / 2f, paddingTop + contentH / 2f, Math.min(contentW, contentH) / 2f, Path.Direction.CW)
    }

    override fun onDraw(canvas: Canvas) {
        val save = canvas.save()
        canvas.clipPath(clipPath)
        super.onDraw(canvas)
        canvas.restoreToCount(save)
    }
}
