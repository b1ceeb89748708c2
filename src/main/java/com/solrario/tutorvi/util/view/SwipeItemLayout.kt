package com.solrario.tutorvi.util.view

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

/**
 * Row with a swipe menu. The first child is the row itself and fills the width; the second child
 * is the menu (e.g. a delete button), laid out just past the right edge. A left swipe scrolls the
 * menu in, a right swipe or a tap on the row scrolls it out again.
 */
class SwipeItemLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var animator: ValueAnimator? = null
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var isDragging = false
    private var closeOnUp = false

    /**
     * Off: the row neither opens nor intercepts drags.
     */
    var isSwipeEnabled = true

    val isOpen: Boolean
        get() = scrollX > 0

    private val menuWidth: Int
        get() = if (childCount > 1) getChildAt(1).measuredWidth else 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (childCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        val content = getChildAt(0)
        measureChild(content, widthMeasureSpec, heightMeasureSpec)
        val width = resolveSize(content.measuredWidth + paddingLeft + paddingRight, widthMeasureSpec)
        val height = resolveSize(content.measuredHeight + paddingTop + paddingBottom, heightMeasureSpec)
        // The row always fills the layout; the menu takes the row's height and its own width.
        val contentHeight = height - paddingTop - paddingBottom
        content.measure(
            MeasureSpec.makeMeasureSpec(width - paddingLeft - paddingRight, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        )
        if (childCount > 1) {
            val menu = getChildAt(1)
            val lpWidth = menu.layoutParams.width
            menu.measure(
                if (lpWidth >= 0) MeasureSpec.makeMeasureSpec(lpWidth, MeasureSpec.EXACTLY) else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
            )
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount == 0) return
        val content = getChildAt(0)
        content.layout(paddingLeft, paddingTop, paddingLeft + content.measuredWidth, paddingTop + content.measuredHeight)
        if (childCount > 1) {
            val menu = getChildAt(1)
            menu.layout(content.right, paddingTop, content.right + menu.measuredWidth, paddingTop + menu.measuredHeight)
        }
        if (scrollX > menuWidth) scrollTo(menuWidth, 0)
    }

    fun open(animate: Boolean = true) {
        scrollToX(menuWidth, animate)
    }

    fun close(animate: Boolean = true) {
        scrollToX(0, animate)
    }

    private fun scrollToX(x: Int, animate: Boolean) {
        animator?.cancel()
        if (animate && x != scrollX) {
            animator = ValueAnimator.ofInt(scrollX, x).setDuration(200).apply {
                addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
                start()
            }
        } else {
            scrollTo(x, 0)
        }
    }

    /**
     * Starts a drag once the finger has moved further sideways than up or down.
     */
    private fun startDrag(ev: MotionEvent): Boolean {
        val dx = ev.x - downX
        val dy = ev.y - downY
        if (isSwipeEnabled && menuWidth > 0 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            isDragging = true
            closeOnUp = false
            lastX = ev.x
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return isDragging
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                lastX = ev.x
                isDragging = false
                animator?.cancel()
                // A touch on the row part of an open item only closes it.
                closeOnUp = isOpen && ev.x + scrollX < width
                return closeOnUp
            }
            MotionEvent.ACTION_MOVE -> return startDrag(ev)
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                lastX = ev.x
                animator?.cancel()
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isDragging && startDrag(ev)) {
                    // The press in progress is no click any more.
                    val cancel = MotionEvent.obtain(ev)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.onTouchEvent(cancel)
                    cancel.recycle()
                }
                if (isDragging) {
                    val x = Math.max(0, Math.min(menuWidth, (scrollX + lastX - ev.x).toInt()))
                    scrollTo(x, 0)
                    lastX = ev.x
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    isDragging = false
                    parent?.requestDisallowInterceptTouchEvent(false)
                    if (scrollX > menuWidth / 2) open() else close()
                    return true
                }
                if (closeOnUp) {
                    closeOnUp = false
                    close()
                    return true
                }
            }
        }
        if (closeOnUp) return true
        super.onTouchEvent(ev)
        return true
    }
}
