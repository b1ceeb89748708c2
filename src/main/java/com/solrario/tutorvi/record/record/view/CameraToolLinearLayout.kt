/*
 * Inflates the camera control toolbar and lets it be dragged like CameraFrameLayout. A long click
 * registers this layout as RecordDragListener's target and starts a drag labelled with the tag
 * "ToolLinearLayout". setDragListener must run before any long click reaches onLongClick.
 * setCamera only stores the preview and frame references, and hideCameraController hides the inner
 * control row.
 */
package com.solrario.tutorvi.record.record.view

import android.content.ClipData
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.solrario.tutorvi.R
import com.solrario.tutorvi.record.record.CameraPreview
import com.solrario.tutorvi.util.Utils

class CameraToolLinearLayout : LinearLayout, View.OnLongClickListener {
    private lateinit var dragListener: RecordDragListener

    constructor(context: Context) : super(context) {
        // The tag becomes the ClipData label, which RecordDragListener compares against the
        // target's tag to accept the drag.
        tag = "ToolLinearLayout"
        LayoutInflater.from(context).inflate(R.layout.item_draw_camera_control, this, true)
    }

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        tag = "ToolLinearLayout"
        LayoutInflater.from(context).inflate(R.layout.item_draw_camera_control, this, true)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        tag = "ToolLinearLayout"
        LayoutInflater.from(context).inflate(R.layout.item_draw_camera_control, this, true)
    }

    fun setDragListener(dragListener: RecordDragListener) {
        this.dragListener = dragListener
    }

    private var cameraPreview: CameraPreview? = null
    private var camera_frame: CameraFrameLayout? = null

    fun setCamera(cameraPreview: CameraPreview, camera_frame: CameraFrameLayout) {
        this.cameraPreview = cameraPreview
        this.camera_frame = camera_frame
    }

    fun hideCameraController() {
        val layout = findViewById<LinearLayout>(R.id.camera_control_layout)
        // GONE takes the control row out of layout, so the toolbar shrinks instead of leaving a
        // gap.
        layout.visibility = View.GONE
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onLongClick(v: View): Boolean {
        Utils.vibrate(50)
        // The layout itself becomes the moved target, while v supplies the shadow and starts the
        // drag.
        dragListener.setTarget(this)
        val shadow = FakeShadow(v)
        val data = ClipData.newPlainText(tag as CharSequence, tag as CharSequence)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            v.startDragAndDrop(data, shadow, null, 0)
        } else {
            v.startDrag(data, shadow, null, 0)
        }
        return true
    }
}
