/*
 * A FrameLayout whose drawing can be transformed by a matrix passed in through onScaleMove, which
 * stores the matrix and triggers a redraw.
 */
package com.solrario.tutorvi.record.record.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.widget.FrameLayout

class ContentFrameLayout : FrameLayout {
    constructor(context: Context) : super(context) {
        // ViewGroups skip onDraw by default, and this turns it on so the matrix gets applied.
        setWillNotDraw(false)
    }

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        setWillNotDraw(false)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setWillNotDraw(false)
    }

    private var scaleMatrix: Matrix? = null

    fun onScaleMove(matrix: Matrix) {
        scaleMatrix = matrix
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Replaces the canvas's matrix after the default drawing, and leaves the canvas unchanged
        // until a matrix has been received.
        scaleMatrix?.let { canvas?.setMatrix(it) }
    }
}
