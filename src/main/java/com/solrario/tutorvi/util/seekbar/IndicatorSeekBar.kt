/*
 * Draws, on one horizontal line inside the padding, a gray track, a coloured segment from the
 * start to the thumb, optional tick drawables and a round thumb. progress is kept within 0..max.
 * setProgress, a touch, or lowering max updates it. setProgress and touch seeks report the new
 * value to the listener, cut to an Int. Tick positions come from setTicks values, mapped the same
 * way as progress, or from setTickCount spread evenly, and they are drawn only once a tick
 * drawable is set.
 */
package com.solrario.tutorvi.util.seekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.solrario.tutorvi.R

/**
 * Horizontal seek bar with tick marks. Ticks sit at the progress values given to setTicks (for
 * example reply times on a video), or are spread evenly by setTickCount when none are given.
 */
class IndicatorSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Lowering max pulls progress down without notifying the listener: progress 80 becomes 50 when
     * max is set to 50. A negative max becomes 0.
     */
    var max: Float = 100f
        set(value) {
            field = Math.max(value, 0f)
            progress = Math.min(progress, field)
            invalidate()
        }

    private var progress = 0f
    private var tickCount = 0
    private var ticks: List<Float>? = null
    private var tickMarksDrawable: Drawable? = null
    private var listener: OnSeekChangeListener? = null

    /**
     * Sizes are dp values scaled to pixels: at density 2 the thumb radius is 14px and the fallback
     * tick size is 12px.
     */
    private val density = resources.displayMetrics.density
    private val thumbRadius = 7 * density
    private val tickSize = (6 * density).toInt()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY; strokeWidth = 2 * density }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.MainColor)
        strokeWidth = 2 * density
    }

    fun setTickMarksDrawable(drawable: Drawable?) {
        tickMarksDrawable = drawable
        invalidate()
    }

    fun setOnSeekChangeListener(listener: OnSeekChangeListener) {
        this.listener = listener
    }

    fun setTickCount(count: Int) {
        tickCount = count
        invalidate()
    }

    fun setTicks(ticks: ArrayList<Float>) {
        // A copy is kept, so later changes to the caller's list move no ticks. Once set, these
        // ticks take precedence over tickCount.
        this.ticks = ArrayList(ticks)
        invalidate()
    }

    fun setProgress(progress: Float) {
        // Clamped into 0..max, so 120 with max 100 becomes 100; the listener gets fromUser false.
        this.progress = Math.max(0f, Math.min(progress, max))
        invalidate()
        listener?.onSeeking(SeekParams(this.progress.toInt(), false))
    }

    /**
     * Both track ends are inset by the thumb radius, so the thumb at 0 or at max stays inside the
     * padding.
     */
    private val trackStart: Float get() = paddingLeft + thumbRadius
    private val trackEnd: Float get() = width - paddingRight - thumbRadius

    private fun xOf(value: Float): Float {
        // Linear mapping, for example with max 100 and a track from 20 to 220, value 25 gives x
        // 70. Values above max sit at trackEnd. A max of 0 puts everything at trackStart and
        // avoids dividing by zero.
        return if (max <= 0f) trackStart else trackStart + (trackEnd - trackStart) * Math.min(value, max) / max
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height fits the thumb's diameter plus the vertical padding, unless the parent's spec
        // overrides it.
        val height = (2 * thumbRadius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val px = xOf(progress)
        canvas.drawLine(trackStart, cy, trackEnd, cy, trackPaint)
        canvas.drawLine(trackStart, cy, px, cy, progressPaint)

        tickMarksDrawable?.let { drawable ->
            val given = ticks
            // Without given ticks, n ticks sit at i/(n-1) of the track, so 3 ticks fall at the
            // start, the middle and the end. A count of 0 or 1 draws none, which avoids dividing
            // by n-1 = 0.
            val positions = if (given != null) {
                given.map { xOf(it) }
            } else if (tickCount > 1) {
                (0 until tickCount).map { trackStart + (trackEnd - trackStart) * it / (tickCount - 1) }
            } else {
                emptyList()
            }
            // A drawable without an intrinsic size is drawn as a tickSize square.
            val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else tickSize
            val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else tickSize
            for (x in positions) {
                drawable.setBounds((x - w / 2f).toInt(), (cy - h / 2f).toInt(), (x + w / 2f).toInt(), (cy + h / 2f).toInt())
                drawable.draw(canvas)
            }
        }
        // The thumb is drawn last, so it covers the ticks and the track.
        canvas.drawCircle(px, cy, thumbRadius, progressPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking over the gesture while the thumb is
                // dragged.
                parent?.requestDisallowInterceptTouchEvent(true)
                listener?.onStartTrackingTouch(this)
                seekTo(event.x)
            }
            MotionEvent.ACTION_MOVE -> seekTo(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // CANCEL ends tracking without moving the thumb to the last x.
                if (event.actionMasked == MotionEvent.ACTION_UP) seekTo(event.x)
                parent?.requestDisallowInterceptTouchEvent(false)
                listener?.onStopTrackingTouch(this)
            }
        }
        // Returning true consumes ACTION_DOWN, which is required for the MOVE and UP events to
        // arrive.
        return true
    }

    private fun seekTo(x: Float) {
        val length = trackEnd - trackStart
        // Before layout, or when the padding uses up the width, the track length is 0 or less and
        // touches are ignored.
        if (length <= 0f) return
        // Turns x into a fraction clamped to 0..1: with a track from 20 to 220, max 100 and x 70,
        // the fraction is 0.25 and progress becomes 25.
        progress = Math.max(0f, Math.min(1f, (x - trackStart) / length)) * max
        invalidate()
        listener?.onSeeking(SeekParams(progress.toInt(), true))
    }
}
