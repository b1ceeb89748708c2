/*
 * Shows the user's profile image in a camera frame that can be pinch-scaled and, when enabled,
 * dragged around its parent. Every touch first goes through onTouchEvent to a
 * ScaleGestureDetector, whose ScaleListener scales this view between 1x and 2x. A long click
 * starts a drag whose ClipData label is this view's tag, and RecordDragListener moves the view
 * while that drag runs. setDragListener must be called before setDrag(true), because onLongClick
 * reads the lateinit listener. A long click during an active pinch is consumed without starting a
 * drag.
 */
package com.solrario.tutorvi.record.record.view

import android.content.ClipData
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferenceMgr

class CameraFrameLayout : FrameLayout, View.OnLongClickListener {
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.layout_cameraframe, this, true)
        scaleListener = ScaleListener(this)
        mScaleGestureDetector = ScaleGestureDetector(context, scaleListener)
        // Loads the profile URL from the UserInfo preferences, center-cropped into camera_profile,
        // and shows none_img_profile if loading fails.
        Glide.with(context)
            .load(PreferenceMgr.getInstance(context, PreferenceMgr.PrefName.UserInfo).userData.au_profile_url)
            .error(R.drawable.none_img_profile)
            .centerCrop()
            .into(findViewById<ImageView>(R.id.camera_profile))
        // The tag doubles as the drag label, since RecordDragListener accepts a drag only when the
        // clip label equals the target's tag.
        tag = "CameraFrameLayout"
    }

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_cameraframe, this, true)
        scaleListener = ScaleListener(this)
        mScaleGestureDetector = ScaleGestureDetector(context, scaleListener)
        Glide.with(context)
            .load(PreferenceMgr.getInstance(context, PreferenceMgr.PrefName.UserInfo).userData.au_profile_url)
            .error(R.drawable.none_img_profile)
            .centerCrop()
            .into(findViewById<ImageView>(R.id.camera_profile))
        tag = "CameraFrameLayout"
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.layout_cameraframe, this, true)
        scaleListener = ScaleListener(this)
        mScaleGestureDetector = ScaleGestureDetector(context, scaleListener)
        Glide.with(context)
            .load(PreferenceMgr.getInstance(context, PreferenceMgr.PrefName.UserInfo).userData.au_profile_url)
            .error(R.drawable.none_img_profile)
            .centerCrop()
            .into(findViewById<ImageView>(R.id.camera_profile))
        tag = "CameraFrameLayout"
    }

    private lateinit var scaleListener: ScaleListener
    private lateinit var mScaleGestureDetector: ScaleGestureDetector

    private lateinit var dragListener: RecordDragListener

    fun setDragListener(dragListener: RecordDragListener) {
        this.dragListener = dragListener
    }

    /**
     * Dragging is opt-in: a drag can start only while this long-click listener is installed.
     */
    fun setDrag(isDrag: Boolean) {
        if (isDrag) {
            setOnLongClickListener(this)
        } else {
            setOnLongClickListener(null)
        }
    }

    override fun onLongClick(v: View): Boolean {
        Utils.vibrate(50)
        // A long press during a pinch still consumes the event but starts no drag, so scaling and
        // dragging never run together.
        if (scaleListener.isScaleing) {
            return true
        }
        dragListener.setTarget(v)
        // The shadow draws nothing, so the view itself appears to move as RecordDragListener
        // updates its position.
        val shadow = FakeShadow(v)
        val data = ClipData.newPlainText(tag as CharSequence, tag as CharSequence)

        // startDragAndDrop exists from API 24 on; older releases use startDrag with the same
        // arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            v.startDragAndDrop(data, shadow, null, 0)
        } else {
            v.startDrag(data, shadow, null, 0)
        }
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The detector sees every event first, and the result of super is still returned so
        // long-click detection keeps working.
        mScaleGestureDetector.onTouchEvent(event)
        return super.onTouchEvent(event)
    }
}
