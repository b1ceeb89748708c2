/*
 * Moves a registered target view so that it follows an ongoing drag. setTarget must be called
 * before events arrive, and until then every event returns false.
 */
package com.solrario.tutorvi.record.record.view

import android.content.ClipDescription
import android.view.DragEvent
import android.view.View

class RecordDragListener : View.OnDragListener {
    private var targetV: View? = null
    private var fromX = 0F
    private var fromY = 0F
    fun setTarget(targetV: View) {
        this.targetV = targetV
    }
    override fun onDrag(v: View?, event: DragEvent?): Boolean {
        if (targetV != null) {
            var action: Int? = null
            if (event != null) action = event.action
            // The drag is accepted only if the clip label equals the target's tag, so a drag moves
            // only the view that started it.
            if (action == DragEvent.ACTION_DRAG_STARTED) {
                fromX = event!!.x
                fromY = event.y
                val item: ClipDescription = event.clipDescription
                return item.label.toString() == targetV!!.tag
            } else if (action == DragEvent.ACTION_DRAG_LOCATION) {
                // Each location event shifts the target by the finger's movement since the
                // previous event, so x 100 with a previous position of 40 and a current one of 55
                // gives 115.
                targetV!!.x = ((targetV!!.x + (event!!.x - fromX)))
                targetV!!.y = ((targetV!!.y + (event.y - fromY)))
                fromX = event.x
                fromY = event.y
                targetV!!.requestLayout()
            }
            return true
        }
        return false
    }
}
