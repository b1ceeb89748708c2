/*
 * A LinearLayout that inflates item_draw_img_control into itself, tags itself "ToolLinearLayout",
 * and starts a drag of itself when it receives a long click. setDragListener must be called before
 * any long click arrives, because onLongClick reads the lateinit dragListener and would throw if
 * it were still unset. setCamera only stores the preview and frame it is given.
 * hideCameraController works on a child of the inflated layout, so it depends on the inflate done
 * in each constructor.
 */
package com.solrario.tutorvi.content

import android.content.ClipData
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import com.solrario.tutorvi.R
import com.solrario.tutorvi.record.record.CameraPreview
import com.solrario.tutorvi.record.record.view.CameraFrameLayout
import com.solrario.tutorvi.record.record.view.FakeShadow
import com.solrario.tutorvi.record.record.view.RecordDragListener
import com.solrario.tutorvi.util.Utils

class ImageToolLinearLayout :
    LinearLayout,
    View.OnLongClickListener {

    private lateinit var cameraPreview: CameraPreview

    private lateinit var camera_frame: CameraFrameLayout

    private lateinit var dragListener: RecordDragListener

    constructor(context: Context) : super(context) {
        // The tag is set in every constructor because onLongClick casts it to CharSequence, so it
        // must stay a string or other CharSequence.
        this.tag = "ToolLinearLayout"
        LayoutInflater.from(this.getContext())
            .inflate(R.layout.item_draw_img_control, this, true)
    }

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        this.tag = "ToolLinearLayout"
        LayoutInflater.from(this.getContext())
            .inflate(R.layout.item_draw_img_control, this, true)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.tag = "ToolLinearLayout"
        LayoutInflater.from(this.getContext())
            .inflate(R.layout.item_draw_img_control, this, true)
    }

    fun setDragListener(dragListener: RecordDragListener) {
        this.dragListener = dragListener
    }

    fun setCamera(cameraPreview: CameraPreview, camera_frame: CameraFrameLayout) {
        this.cameraPreview = cameraPreview
        this.camera_frame = camera_frame
    }

    fun hideCameraController() {
        // This depends on the inflated layout holding a view with id camera_control_layout;
        // without one, findViewById gives null and the next line throws.
        val layout = findViewById<LinearLayout>(R.id.camera_control_layout)
        layout.visibility = View.GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onLongClick(v: View): Boolean {
        Utils.vibrate(50)
        // The listener learns which view is being dragged before the drag starts, so its drop
        // handling can find this layout.
        dragListener.setTarget(this)
        val tag = this.tag as CharSequence
        val tag1 = this.tag as CharSequence
        // The tag serves as both the clip label and its text, so a drop target sees
        // "ToolLinearLayout" in both.
        val data = ClipData.newPlainText(tag, tag1)
        val shadow = FakeShadow(v)
        // startDragAndDrop exists from API 24 (N); older devices use the deprecated startDrag with
        // the same arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            v.startDragAndDrop(data, shadow, null, 0)
        } else {
            @Suppress("DEPRECATION") v.startDrag(data, shadow, null, 0)
        }
        // Returning true consumes the long press so no click follows it.
        return true
    }
}
