/*
 * Holds one drawn item: its DrawingView type, path, angle, text position and colour.
 */
package com.solrario.tutorvi.record.record.data

import android.graphics.Path
import com.solrario.tutorvi.record.record.view.DrawingView

data class DrawData(
    val type: DrawingView.DrawType,
    val path: Path,
    val angle: Int,
    val textX: Float,
    val textY: Float,
    val color: Int
)
