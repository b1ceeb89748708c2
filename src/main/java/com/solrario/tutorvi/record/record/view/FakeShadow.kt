/*
 * A drag shadow builder that draws an empty shadow for the dragged view.
 */
package com.solrario.tutorvi.record.record.view

import android.graphics.Canvas
import android.view.View

class FakeShadow(v: View) : View.DragShadowBuilder(v) {
    override fun onDrawShadow(canvas: Canvas?) {
        // 그림자를 그리지 않음.
    }
}
