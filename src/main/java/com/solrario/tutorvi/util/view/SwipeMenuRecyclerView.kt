package com.solrario.tutorvi.util.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView whose rows may be SwipeItemLayouts: touching another row, or scrolling the list,
 * closes the row whose menu is open.
 */
class SwipeMenuRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private val rect = Rect()

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        if (e.actionMasked == MotionEvent.ACTION_DOWN) {
            closeOpenItems(e.x.toInt(), e.y.toInt())
        }
        return super.onInterceptTouchEvent(e)
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == SCROLL_STATE_DRAGGING) {
            closeOpenItems(-1, -1)
        }
    }

    /**
     * Closes every open row that is not under the point (x, y).
     */
    private fun closeOpenItems(x: Int, y: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i) as? SwipeItemLayout ?: continue
            child.getHitRect(rect)
            if (child.isOpen && !rect.contains(x, y)) {
                child.close()
            }
        }
    }
}
