/*
 * Records a screen-capture feedback video while the user pages through the selected content, draws
 * over it and shows a movable camera preview. Everything is gated on permissions: initLayout and
 * setDrawTool run only once camera, microphone and storage access are held, and they wire every
 * listener. A record tap goes through startScreenCapture, which reuses a stored MediaProjection
 * consent or asks for one. On API 29 and up, capture runs in RecordService and is driven by start
 * and stop intents; below that, a MediaRecorder fed by a VirtualDisplay records inside this
 * activity. Stopping hands the file path to RecordSaveActivity, and a successful save finishes
 * this screen as well.
 */
package com.solrario.tutorvi.record.record

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.SparseIntArray
import android.view.Surface
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.RecordService
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.record.fragment.RecordContentFragment
import com.solrario.tutorvi.record.record.view.CameraFrameLayout
import com.solrario.tutorvi.record.record.view.CameraToolLinearLayout
import com.solrario.tutorvi.record.record.view.DrawingView
import com.solrario.tutorvi.record.record.view.FullToolLinearLayout
import com.solrario.tutorvi.record.record.view.RecordDragListener
import com.solrario.tutorvi.record.save.RecordSaveActivity
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Event
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * Nearly all state here is built lazily in initLayout. Any handler that reads
 * recordContentFragment, cameraPreview or the recorder is reachable only through listeners that
 * initLayout attaches.
 */
class RecordActivity : BaseActivity() {
    /** 영상 관련 변수  */
    // 녹화에 필요한 미디어 데이터 생성
    private var mMediaProjectionManager: MediaProjectionManager? = null
    /**
     * Used only below API 29. On newer versions the projection is created inside RecordService, so
     * this stays null there.
     */
    private var mMediaProjection: MediaProjection? = null
    /**
     * Below API 29, a non-null value means a capture is in progress. The record button's click
     * handler uses this to choose between starting and stopping.
     */
    private var mVirtualDisplay: VirtualDisplay? = null
    /**
     * Created in initLayout, replaced with a fresh instance once a pre-29 capture stops, and set
     * to null when the activity is destroyed.
     */
    private var mMediaRecorder: MediaRecorder? = null

    // 권한화면 결과 처리
    private val REQUEST_MEDIA_PROJECTION = 1002
    /**
     * Filled from DisplayMetrics in initLayout and passed as the virtual display's density.
     */
    private var mScreenDensity: Int = 0
    /**
     * The consent result from the screen-capture prompt, kept together with mResultData.
     * startScreenCapture only reuses it when the code is non-zero and the data is non-null;
     * RESULT_OK is -1, so a granted consent passes that check.
     */
    private var mResultCode: Int = 0
    private var DISPLAY_WIDTH = 0
    private var DISPLAY_HEIGHT = 0
    /**
     * The consent Intent returned by the capture prompt. It is saved in onSaveInstanceState so
     * that a recreated activity can start capturing again without prompting.
     */
    private var mResultData: Intent? = null

    // 녹화시 화면 회전에 필요한 변수들
    private val ORIENTATIONS = SparseIntArray()
    private var rotation = 0f

    /**
     * Created in initLayout; stays null until permissions are granted, which is why the lifecycle
     * callbacks call it through a safe call.
     */
    private var cameraPreview: CameraPreview? = null

    /**
     * Assigned in initLayout. Reading it before then throws, but every path that uses it is a
     * listener attached after the assignment.
     */
    private lateinit var recordContentFragment: RecordContentFragment
    /**
     * One shared handler for every button on this screen, dispatching on the clicked view's id.
     * Ids that have no branch below match nothing and do nothing.
     */
    private val onClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {
                R.id.rotate -> recordContentFragment.rotate()
                // showPrev and showNext return true only when the page actually changed. Only then
                // is the drawing cleared and its zoom reset, so strokes never carry over onto a
                // different page.
                R.id.content_prev -> if (recordContentFragment.showPrev()) {
                    findViewById<DrawingView>(R.id.draw).clear()
                    findViewById<DrawingView>(R.id.draw).setScaleInit()
                }
                R.id.content_next -> if (recordContentFragment.showNext()) {
                    findViewById<DrawingView>(R.id.draw).clear()
                    findViewById<DrawingView>(R.id.draw).setScaleInit()
                }
                // With all permissions held, permissionCheck returns true and the button is
                // disabled. The timer re-enables it after 1000 ms of recording, and onResume
                // re-enables it after returning from the save screen, which blocks rapid double
                // taps. If permissions are missing, permissionCheck also fires a request or
                // dialog.
                R.id.rec_btn -> {
                    val btn = findViewById<ImageView>(R.id.rec_btn)
                    btn.isEnabled = !permissionCheck()
                    // Below API 29, the recording state is read from mVirtualDisplay. On newer
                    // versions no virtual display exists in this activity, so the button's
                    // selected state stands in for it.
                    if (Build.VERSION.SDK_INT < 29) {
                        if (mVirtualDisplay == null) {
                            // Set to 0 when starting and to -1 when stopping.
                            Constants.isUseChatSeq = 0 // 피드백용인지 체크
                            recordContentFragment.recording()
                            startScreenCapture()
                        } else {
                            Constants.isUseChatSeq = -1
                            stopScreenCapture()
                        }
                    } else {
                        if (!findViewById<ImageView>(R.id.rec_btn).isSelected) {
                            Constants.isUseChatSeq = 0 // 피드백용인지 체크
                            recordContentFragment.recording()
                            startScreenCapture()
                        } else {
                            Constants.isUseChatSeq = -1
                            stopScreenCapture()
                        }
                    }
                }
                // Each tool, color and stroke branch follows the same order. It writes the choice
                // to preferences first, because setDrawTool re-reads all four preferences to
                // redraw the selection; then it sends an analytics event.
                R.id.default_curve -> {
                    run {
                        PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
                            .setString(Event.DRAW_TYPE, Event.EVENT_PENCIL)
                        setDrawTool()
                        Event.trackingEvent(Event.EVENT_DEFAULT_DRAW, Event.EVENT_TYPE, Event.EVENT_PENCIL)
                    }
                }
                R.id.default_line -> {
                    run {
                        PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
                            .setString(Event.DRAW_TYPE, Event.EVENT_LINE)
                        setDrawTool()
                        Event.trackingEvent(Event.EVENT_DEFAULT_DRAW, Event.EVENT_TYPE, Event.EVENT_LINE)
                    }
                }
                R.id.default_circle -> {
                    run {
                        PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
                            .setString(Event.DRAW_TYPE, Event.EVENT_CIRCLE)
                        setDrawTool()
                        Event.trackingEvent(Event.EVENT_DEFAULT_DRAW, Event.EVENT_TYPE, Event.EVENT_CIRCLE)
                    }
                }
                R.id.default_square -> {
                    run {
                        PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
                            .setString(Event.DRAW_TYPE, Event.EVENT_RECTANGLE)
                        setDrawTool()
                        Event.trackingEvent(Event.EVENT_DEFAULT_DRAW, Event.EVENT_TYPE, Event.EVENT_RECTANGLE)
                    }
                }
                // Color choices go through the same preference, redraw and tracking steps, keyed
                // by DRAW_COLOR.
                R.id.default_red -> {
                    run {
                        PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
                            .setString(Event.DRAW_COLOR, Event.EVENT_RED)
                        setDrawTool()
                        Event.trackingEvent(Event.EVENT_DEFAULT_DRAW, Event.EVENT_COLOR, Event.EVENT_RED)
                    }
                }
                R.id.default_yellow -> {
                    run {
                        PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
                            .setString(Event.DRAW_COLOR, Event.EVENT_YELLOW)
                        setDrawTool()
                        Event.trackingEvent(Event.EVENT_DEFAULT_DRAW, Event.EVENT_COLOR, Event.EVENT_YELLOW)
                    }
                }
                R.id.default_blue -> {
                    run {
                        PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
                            .setString(Event.DRAW_COLOR, Event.EVENT_BLUE)
                        setDrawTool()
                        Event.trackingEvent(Event.EVENT_DEFAULT_DRAW, Event.EVENT_COLOR, Event.EVENT_BLUE)
                    }
                }
                R.id.default_green -> {
                    run {
                        PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
                            .setString(Event.DRAW_COLOR, Event.EVENT_GREEN)
                        setDrawTool()
                        Event.trackingEvent(Event.EVENT_DEFAULT_DRAW, Event.EVENT_COLOR, Event.EVENT_GREEN)
                    }
                }
                // Stroke widths are stored under DRAW_STROKE. They only matter for the pencil,
                // since setDrawTool hides the stroke row for the other shapes.
                R.id.default_stroke1 -> {
                    run {
                        PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
                            .setString(Event.DRAW_STROKE, Event.EVENT_THIN)
                        setDrawTool()
                        Event.trackingEvent(Event.EVENT_DEFAULT_DRAW, Event.EVENT_STROKE, Event.EVENT_THIN)
                    }
                }
                R.id.default_stroke2 -> {
                    run {
                        PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
                            .setString(Event.DRAW_STROKE, Event.EVENT_NORMAL)
                        setDrawTool()
                        Event.trackingEvent(Event.EVENT_DEFAULT_DRAW, Event.EVENT_STROKE, Event.EVENT_NORMAL)
                    }
                }
                R.id.default_stroke3 -> {
                    run {
                        PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
                            .setString(Event.DRAW_STROKE, Event.EVENT_BOLD)
                        setDrawTool()
                        Event.trackingEvent(Event.EVENT_DEFAULT_DRAW, Event.EVENT_STROKE, Event.EVENT_BOLD)
                    }
                }
            }
        }
    }

    /**
     * Runs after returning from the save screen, the consent prompt or system settings. If
     * permissions are now held, it resumes the preview and re-enables the record button that a
     * click disabled, building the layout first if it has not been built. If they are missing,
     * permissionCheck prompts again, unless the settings dialog is open.
     */
    override fun onResume() {
        super.onResume()
        if (::alertDialog.isInitialized && alertDialog.isShowing) return
        if (permissionCheck()) {
            if (cameraPreview == null) {
                initLayout()
                setDrawTool()
            }
            cameraPreview?.onResume()
            val btn = findViewById<ImageView>(R.id.rec_btn)
            btn.isEnabled = true
        }
    }

    /**
     * cameraPreview is null until initLayout has run, so the safe call skips it before permissions
     * are granted.
     */
    override fun onPause() {
        super.onPause()
        cameraPreview?.onPause()
    }

    /**
     * Releases capture resources first and then the timer. stopTimer checks that the lateinit
     * timer exists, because destruction can happen before initLayout ever ran.
     */
    override fun onDestroy() {
        super.onDestroy()
        tearDownMediaProjection()
        stopTimer()
    }

    /**
     * Scans the running services for RecordService by its fully qualified class name. A stop
     * intent is sent only when the service is actually running, so an idle service is never
     * started just to be stopped.
     */
    private fun isServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val runningService: List<ActivityManager.RunningServiceInfo> =
            manager.getRunningServices(Int.MAX_VALUE)
        for (runningServiceInfo in runningService) {
            if ("com.solrario.tutorvi.common.RecordService" == runningServiceInfo.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * On API 29 and up, the projection and recorder belong to RecordService, so only a stop action
     * is sent. Below that, the recorder and projection owned here are released and their fields
     * set to null.
     */
    private fun tearDownMediaProjection() {
        if (Build.VERSION.SDK_INT >= 29) {
            if (isServiceRunning()) {
                val intent = Intent(this, RecordService::class.java)
                intent.action = "RecordService:Stop"
                startService(intent)
            }
        } else {
            if (mMediaRecorder != null) {
                mMediaRecorder!!.release()
                mMediaRecorder = null
            }
            if (mMediaProjection != null) {
                mMediaProjection!!.stop()
                mMediaProjection = null
            }
        }
    }

    /**
     * Persists the capture consent so a recreated activity can pass the reuse check in
     * startScreenCapture instead of prompting the user again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_RESULT_DATA, mResultData)
        outState.putInt(STATE_RESULT_CODE, mResultCode)
    }

    /**
     * When permissions are missing, permissionCheck has already requested them. In that case
     * layout setup is deferred to onRequestPermissionsResult, or to onResume when they are granted
     * in system settings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            mResultCode = savedInstanceState.getInt(STATE_RESULT_CODE)
            mResultData = savedInstanceState.getParcelable(STATE_RESULT_DATA)
        }
        setContentView(R.layout.activity_record)
        if (permissionCheck()) {
            initLayout()
            setDrawTool()
        }
    }

    /**
     * Builds the fragment, camera preview, drag handling, timer and recorder, and attaches every
     * listener. Callers must have confirmed all permissions first, because the camera preview is
     * created here.
     */
    private fun initLayout() {
        cameraPreview = CameraPreview(this, findViewById(R.id.textureView))
        // The fragment is built from SelectedContentData.selected, a shared list filled before
        // this screen opens. The same list also drives page navigation and the content analytics
        // below.
        recordContentFragment = RecordContentFragment.getInstance(SelectedContentData.selected)
        supportFragmentManager.beginTransaction()
            .replace(R.id.content_frame, recordContentFragment, "RecordContentFragment").commit()
        recordContentFragment.setDrawToolListener(object : RecordContentFragment.DrawToolsetListener {
            override fun setDrawingTool() {
                val panel = findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
                panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED)
            }
        })
        // A single RecordDragListener is shared by the container, the camera frame and the camera
        // tool bar, so a drag started on either child is handled by the same listener.
        val drag = RecordDragListener()
        findViewById<ConstraintLayout>(R.id.container).setOnDragListener(drag)
        findViewById<CameraFrameLayout>(R.id.camera_frame).setDrag(true)
        findViewById<CameraFrameLayout>(R.id.camera_frame).setDragListener(drag)
        findViewById<CameraToolLinearLayout>(R.id.draw_camera_control_layout).setDragListener(drag)
        // Created here rather than at declaration, so stopTimer must check isInitialized before
        // using it.
        timer = Timer()
        // The camera tool bar and the full tool bar both receive the same CameraPreview and camera
        // frame, so their controls act on one preview instance.
        findViewById<CameraToolLinearLayout>(R.id.draw_camera_control_layout).setCamera(
            cameraPreview!!, findViewById(
                R.id.camera_frame
            )
        )
        findViewById<FullToolLinearLayout>(R.id.full_tools_layout).setRefView(
            findViewById(R.id.draw),
            findViewById(R.id.draw_camera_control_layout),
            cameraPreview!!,
            findViewById(R.id.camera_frame)
        )
        // The fragment receives the drawing view's scale and move callbacks, keeping the content
        // in step with zoom and pan gestures on the overlay.
        findViewById<DrawingView>(R.id.draw).setScaleMoveListener(recordContentFragment)
        trackEvent(SelectedContentData.selected)
        // The page arrows are wired only when there is more than one item. With a single item, for
        // example one image, the whole page row is hidden.
        if (SelectedContentData.selected.size > 1) {
            findViewById<ImageView>(R.id.content_next).setOnClickListener(onClickListener)
            findViewById<ImageView>(R.id.content_prev).setOnClickListener(onClickListener)
        } else {
            findViewById<LinearLayout>(R.id.content_page_layout).visibility = View.GONE
        }
        // The manager is needed later both to create the consent prompt and to turn a stored
        // consent into a MediaProjection.
        mMediaProjectionManager =
            getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mMediaRecorder = MediaRecorder()
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        mScreenDensity = metrics.densityDpi
        // 녹화 해상도 설정
        DISPLAY_WIDTH = Utils.getDisplayWidthPixels(this)
        DISPLAY_HEIGHT = Utils.getDisplayHeightPixels(this)
        DISPLAY_WIDTH = 1080
        DISPLAY_HEIGHT = 1920
        // Maps the display rotation constants to recorder orientation hints: ROTATION_0 to 90,
        // ROTATION_90 to 0, ROTATION_180 to 270 and ROTATION_270 to 180.
        ORIENTATIONS.append(Surface.ROTATION_0, 90)
        ORIENTATIONS.append(Surface.ROTATION_90, 0)
        ORIENTATIONS.append(Surface.ROTATION_180, 270)
        ORIENTATIONS.append(Surface.ROTATION_270, 180)
        findViewById<ImageView>(R.id.rotate).setOnClickListener(onClickListener)
        findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
                override fun onPanelSlide(panel: View, slideOffset: Float) {
                }

                override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState, newState: SlidingUpPanelLayout.PanelState) {
                    // 패널 상태가 바뀌었을 때 발생하는 이벤트
                }
            })
        // Tapping the dimmed area outside the expanded tool panel collapses it again. The
        // fragment's draw-tool callback above is the path that expands it.
        findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).setFadeOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).setPanelState(
                        SlidingUpPanelLayout.PanelState.COLLAPSED
                    )
                }
            })
        //카메라 on/off 체크
        findViewById<SwitchCompat>(R.id.camera_onoff_sw).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                // Stores the camera on/off choice so that setDrawTool can restore the switch
                // later. This also fires when setDrawTool changes isChecked programmatically, in
                // which case it writes the same value back and switches the preview.
                override fun onCheckedChanged(button: CompoundButton, z: Boolean) {
                    //스위치의 온오프동작이 일어나면 발생하는 메서드
                    if (z) {//카메라 On
                        PreferenceMgr.getInstance(
                            this@RecordActivity,
                            PreferenceMgr.PrefName.Etc
                        ).setString(Event.CAM_SETTING, Event.EVENT_CAM_ON)
                        cameraPreview!!.CamOn(findViewById(R.id.camera_frame))
                    } else {//카메라 Off
                        PreferenceMgr.getInstance(
                            this@RecordActivity,
                            PreferenceMgr.PrefName.Etc
                        ).setString(Event.CAM_SETTING, Event.EVENT_CAM_OFF)
                        cameraPreview!!.CamOff(findViewById(R.id.camera_frame))
                    }
                }
            })
        findViewById<ImageView>(R.id.rec_btn).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.default_curve).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.default_line).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.default_circle).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.default_square).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.default_red).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.default_yellow).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.default_blue).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.default_green).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.default_stroke1).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.default_stroke2).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.default_stroke3).setOnClickListener(onClickListener)
        // These layouts have no branch in onClickListener. Attaching the listener makes them
        // clickable, so taps on them are consumed rather than falling through to the views
        // underneath.
        findViewById<ConstraintLayout>(R.id.setting_draw_type_layout).setOnClickListener(
            onClickListener
        )
        findViewById<ConstraintLayout>(R.id.setting_draw_color_layout).setOnClickListener(
            onClickListener
        )
        findViewById<ConstraintLayout>(R.id.setting_draw_stroke_layout).setOnClickListener(
            onClickListener
        )
    }

    /**
     * Rebuilds the tool panel from preferences. The defaults are pencil, red, thin and camera on,
     * so a fresh install shows those as selected. It runs after initLayout and after every tool
     * click.
     */
    fun setDrawTool() {
        val drawType: String = PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
            .getString(Event.DRAW_TYPE, Event.EVENT_PENCIL)
        val drawColor: String = PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
            .getString(Event.DRAW_COLOR, Event.EVENT_RED)
        val drawStroke: String = PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
            .getString(Event.DRAW_STROKE, Event.EVENT_THIN)
        val camSetting: String = PreferenceMgr.getInstance(this@RecordActivity, PreferenceMgr.PrefName.Etc)
            .getString(Event.CAM_SETTING, Event.EVENT_CAM_ON)
        // Every button in a group is cleared before the match is selected, so at most one stays
        // selected. A stored value matching no branch leaves the group with nothing selected and
        // the stroke row's visibility unchanged.
        findViewById<ImageView>(R.id.default_curve).isSelected = false
        findViewById<ImageView>(R.id.default_line).isSelected = false
        findViewById<ImageView>(R.id.default_circle).isSelected = false
        findViewById<ImageView>(R.id.default_square).isSelected = false
        // Only the pencil uses a stroke width, so the stroke row is shown for it and hidden for
        // line, circle and rectangle.
        if (drawType == Event.EVENT_PENCIL) {
            findViewById<ConstraintLayout>(R.id.setting_draw_stroke_layout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.default_curve).isSelected = true
        } else if (drawType == Event.EVENT_LINE) {
            findViewById<ImageView>(R.id.default_line).isSelected = true
            findViewById<ConstraintLayout>(R.id.setting_draw_stroke_layout).visibility = View.GONE
        } else if (drawType == Event.EVENT_CIRCLE) {
            findViewById<ImageView>(R.id.default_circle).isSelected = true
            findViewById<ConstraintLayout>(R.id.setting_draw_stroke_layout).visibility = View.GONE
        } else if (drawType == Event.EVENT_RECTANGLE) {
            findViewById<ImageView>(R.id.default_square).isSelected = true
            findViewById<ConstraintLayout>(R.id.setting_draw_stroke_layout).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.default_red).isSelected = false
        findViewById<ImageView>(R.id.default_yellow).isSelected = false
        findViewById<ImageView>(R.id.default_blue).isSelected = false
        findViewById<ImageView>(R.id.default_green).isSelected = false
        if (drawColor == Event.EVENT_RED) {
            findViewById<ImageView>(R.id.default_red).isSelected = true
        } else if (drawColor == Event.EVENT_YELLOW) {
            findViewById<ImageView>(R.id.default_yellow).isSelected = true
        } else if (drawColor == Event.EVENT_GREEN) {
            findViewById<ImageView>(R.id.default_green).isSelected = true
        } else if (drawColor == Event.EVENT_BLUE) {
            findViewById<ImageView>(R.id.default_blue).isSelected = true
        }
        findViewById<ImageView>(R.id.default_stroke1).isSelected = false
        findViewById<ImageView>(R.id.default_stroke2).isSelected = false
        findViewById<ImageView>(R.id.default_stroke3).isSelected = false
        if (drawStroke == Event.EVENT_THIN) {
            findViewById<ImageView>(R.id.default_stroke1).isSelected = true
        } else if (drawStroke == Event.EVENT_NORMAL) {
            findViewById<ImageView>(R.id.default_stroke2).isSelected = true
        } else if (drawStroke == Event.EVENT_BOLD) {
            findViewById<ImageView>(R.id.default_stroke3).isSelected = true
        }
        // Any stored value other than EVENT_CAM_OFF counts as on. A change here triggers the
        // switch listener, which turns the preview on or off to match.
        findViewById<SwitchCompat>(R.id.camera_onoff_sw).isChecked = !camSetting
            .equals(Event.EVENT_CAM_OFF)
        // Once the selection state is set, the full tool bar applies the default drawing settings.
        findViewById<FullToolLinearLayout>(R.id.full_tools_layout).setDrawDefault()
    }

    /**
     * Clears the strokes only. Unlike a page change, it keeps the current zoom.
     */
    fun drawClear() {
        findViewById<DrawingView>(R.id.draw).clear()
    }

    /**
     * Shows the recording help view only while it is GONE, so repeated calls while it is visible
     * do nothing. The view fades to full opacity over 500 ms and is set VISIBLE when the animation
     * ends. The close button hides it again.
     */
    fun recInfoPopup() {
        if (findViewById<View>(R.id.rec_explain_view).getVisibility() == View.GONE) {
            val anim: Animation = AlphaAnimation(0.0f, 1.0f)
            anim.duration = 500
            findViewById<View>(R.id.rec_explain_view).animation = anim
            findViewById<ImageView>(R.id.rec_pop_close_iv)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // hide the popup window
                        findViewById<View>(R.id.rec_explain_view)
                            .setVisibility(View.GONE)
                    }
                })
            findViewById<View>(R.id.rec_explain_view).animate().translationY(0f)
                .alpha(1.0f).setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        findViewById<View>(R.id.rec_explain_view)
                            .setVisibility(View.VISIBLE)
                    }
                })
        }
    }

    /**
     * Handles two results: the capture consent prompt, and request code 1008 from the save screen.
     * A cancelled consent only logs and returns, leaving the record button unselected.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            if (resultCode != RESULT_OK) {
                DLog.i("User cancelled")
                return
            }
            DLog.i("Starting screen capture")
            mResultCode = resultCode
            mResultData = data
            // On API 29 and up, a foreground service must own the projection. The consent data and
            // a new timestamped file path are handed to RecordService, and saveFilePath is kept so
            // that stopping can pass it to the save screen.
            if (Build.VERSION.SDK_INT >= 29) {
                startRecordService(data!!)
            } else {
                setUpMediaProjection()
            }
            // Runs on every API level. Below 29 it builds the recorder pipeline; on 29 and up it
            // only switches the UI into recording mode, because the service does the capture.
            setUpVirtualDisplay()
            Event.trackingEvent(Event.EVENT_FEEDBACK, Event.EVENT_RECORD, Event.EVENT_RECORD)
        } else if (requestCode == Constants.RECORD_PROCESS && resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * There are three cases. With a live projection it records at once. With a stored consent, for
     * example after recreation, it rebuilds the projection first (below API 29) or hands the
     * consent to RecordService (29 and up). Otherwise it shows the system consent prompt and
     * continues in onActivityResult.
     */
    private fun startScreenCapture() {
        if (mMediaProjection != null) {
            setUpVirtualDisplay()
        } else if (mResultCode != 0 && mResultData != null) {
            if (Build.VERSION.SDK_INT >= 29) {
                startRecordService(mResultData!!)
            } else {
                setUpMediaProjection()
            }
            setUpVirtualDisplay()
        } else {
            DLog.i("Requesting confirmation")
            // This initiates a prompt dialog for the user to confirm screen projection.
            startActivityForResult(
                mMediaProjectionManager?.createScreenCaptureIntent(),
                REQUEST_MEDIA_PROJECTION
            )
        }
    }

    private fun startRecordService(data: Intent) {
        val serviceIntent = Intent(this, RecordService::class.java)
        saveFilePath = FileUtils.getFeedbackFilePath(
            Utils.convertTimeStampToDateTimeSec(System.currentTimeMillis()) + "_feedback.mp4"
        )
        serviceIntent.action = "RecordService:Start"
        serviceIntent.putExtra("RecordService:Extra:ResultData", data)
        serviceIntent.putExtra("RecordService:Extra:FileName", saveFilePath)
        startForegroundService(serviceIntent)
    }

    /**
     * Below API 29, the steps must run in this order: configure and prepare the recorder, mirror
     * the screen into its input surface, then start it. Starting before the display exists would
     * record no frames.
     */
    private fun setUpVirtualDisplay() {
        try {
            if (Build.VERSION.SDK_INT < 29) {
                initRecorder()
                mVirtualDisplay = mMediaProjection?.createVirtualDisplay(
                    "ScreenCapture",
                    DISPLAY_WIDTH,
                    DISPLAY_HEIGHT,
                    mScreenDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mMediaRecorder?.surface,
                    null,
                    null
                )
                mMediaRecorder?.start()
            }
            isRecording = true
            // The fragment's close button is hidden while recording. This requires the fragment's
            // view to have been created, and the !! throws if it has not.
            recordContentFragment.view!!.findViewById<View>(R.id.rec_close_iv)
                .setVisibility(View.GONE)
            // The button's selected state, the time display and the timer switch on only after one
            // second. On API 29 and up, that selected state is also what the next click reads as
            // recording.
            findViewById<View>(R.id.rec_btn).postDelayed(Runnable {
                findViewById<ImageView>(R.id.rec_btn).isSelected = true
                findViewById<View>(R.id.rec_time_view).visibility = View.VISIBLE
                startTimer()
            }, 1000L)
        } catch (e: IllegalStateException) {
            mVirtualDisplay?.release()
            mVirtualDisplay = null
            mMediaRecorder?.reset()
            isRecording = false
            findViewById<ImageView>(R.id.rec_btn).isEnabled = true
            FileUtils.deleteFile(saveFilePath)
            e.printStackTrace()
        }
    }

    /**
     * The current output file. It is written by initRecorder below API 29 and by startRecordService
     * or onActivityResult on 29 and up, then passed to RecordSaveActivity when recording stops.
     */
    private var saveFilePath: String = ""
    /**
     * MediaRecorder setters must come in order: sources before the output format, the format
     * before the file, size and encoders, and prepare last. Any of the caught failures deletes the
     * output file.
     */
    private fun initRecorder() {
        try {
            mMediaRecorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            mMediaRecorder?.setVideoSource(MediaRecorder.VideoSource.SURFACE)
            mMediaRecorder?.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            // The file name is the current time formatted by Utils followed by _feedback.mp4, so
            // each recording gets its own file.
            saveFilePath = FileUtils.getFeedbackFilePath(
                Utils.convertTimeStampToDateTimeSec(System.currentTimeMillis()) + "_feedback.mp4"
            )
            DLog.i("saveFilePath=$saveFilePath")
            mMediaRecorder?.setOutputFile(saveFilePath)
            mMediaRecorder?.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT)
            // This is 128,000 bits per second for AAC audio sampled at 44,100 Hz. The video
            // bitrate below is 1,224,000 bits per second of H.264 at 30 frames per second.
            mMediaRecorder?.setAudioEncodingBitRate(128 * 1000)
            mMediaRecorder?.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mMediaRecorder?.setAudioSamplingRate(44100)
            mMediaRecorder?.setVideoEncodingBitRate(1224 * 1000)
            mMediaRecorder?.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            mMediaRecorder?.setVideoFrameRate(30)
            mMediaRecorder?.setCaptureRate(30.0)
            val wm = windowManager
            val rotation = wm.defaultDisplay.rotation
            val orientation: Int = ORIENTATIONS.get(rotation + 90)
            mMediaRecorder?.setOrientationHint(orientation)
            // prepare validates the whole configuration and can throw IOException, which is
            // handled by the catch below.
            mMediaRecorder?.prepare()
            isRecording = true
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            FileUtils.deleteFile(saveFilePath)
        } catch (e: NullPointerException) {
            e.printStackTrace()
            FileUtils.deleteFile(saveFilePath)
        } catch (e: IOException) {
            e.printStackTrace()
            FileUtils.deleteFile(saveFilePath)
        }
    }

    private lateinit var timer: Timer
    /**
     * Elapsed recording time in milliseconds. It grows by recordTImePeriod on each tick and is
     * written from the timer thread, then read on the UI thread.
     */
    var recordTIme: Long = 0
    val recordTImePeriod: Long = 200
    /**
     * The count restarts at zero and the display is updated at once. The task first runs
     * immediately and then every 200 ms, adding 200 each time, so after 5 seconds the count is
     * 5000.
     */
    private fun startTimer() {
        if (isDestroyed) return
        recordTIme = 0
        findViewById<TextView>(R.id.record_time).text =
            Utils.convertSecondsToHMmSs(recordTIme)
        val tt: TimerTask = object : TimerTask() {
            override fun run() {
                recordTIme += recordTImePeriod
                // View changes must happen on the main thread, so each tick posts its update
                // rather than touching views from the timer thread.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        // The first run brings the count to 200, so this holds from the fifth run,
                        // one second in. From then on, the record button disabled by the click is
                        // usable again for stopping.
                        if (recordTIme >= 1000) {
                            val btn = findViewById<ImageView>(R.id.rec_btn)
                            btn.isEnabled = true
                        }
                        findViewById<TextView>(R.id.record_time).text =
                            Utils.convertSecondsToHMmSs(recordTIme)
                    }
                })
            }
        }
        timer.cancel()
        timer = Timer()
        timer.schedule(tt, 0, recordTImePeriod) //Timer 실행
    }

    /**
     * Cancels the scheduled task and purges the queue, then resets the visible time. This runs
     * both when stopping a recording and in onDestroy.
     */
    private fun stopTimer() {
        if (::timer.isInitialized) {
            timer.cancel()
            timer.purge()
        }
        findViewById<TextView>(R.id.record_time).text = "00:00"
    }

    /**
     * Turns the stored consent into a projection. It does nothing while mResultData is null, and
     * it needs the manager that initLayout creates.
     */
    private fun setUpMediaProjection() {
        if (mResultData != null) {
            mMediaProjection = mMediaProjectionManager!!.getMediaProjection(mResultCode, mResultData!!)
        }
    }

    /**
     * Set when recording begins and cleared when it stops. stopScreenCapture does nothing while it
     * is false, so a duplicate stop cannot reopen the save screen.
     */
    private var isRecording: Boolean = false
    /**
     * On API 29 and up, the service is told to stop and finalize its file. Below that, the
     * recorder is stopped and reset and the virtual display released; a RuntimeException from stop
     * is caught so that the UI reset and save flow still run.
     */
    private fun stopScreenCapture() {
        if (isRecording) {
            if (Build.VERSION.SDK_INT >= 29) {
                val serviceIntent = Intent(this, RecordService::class.java)
                serviceIntent.action = "RecordService:Stop"
                startService(serviceIntent)
            } else {
                try {
                    mMediaRecorder?.stop()
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
                try {
                    mMediaRecorder?.reset()
                    mMediaRecorder?.release()
                    mMediaRecorder = MediaRecorder()
                    mVirtualDisplay?.release()
                    mVirtualDisplay = null
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
            }
            // The record button is looked up inside the camera tool bar, which hosts it, and is
            // deselected so the next tap reads as a start.
            findViewById<CameraToolLinearLayout>(R.id.draw_camera_control_layout).findViewById<ImageView>(
                R.id.rec_btn
            ).isSelected = false
            stopTimer()
            isRecording = false
            // The finished file path goes to the save screen under request code 1008, which
            // onActivityResult checks to close this screen after a successful save.
            val intent: Intent = RecordSaveActivity.getIntent(this, saveFilePath)
            startActivityForResult(intent, Constants.RECORD_PROCESS)
        }
    }

    /**
     * Checks only the camera for a rationale. If the camera was denied before, the settings dialog
     * is shown; otherwise the app's ESSENTIAL_PERMISSIONS set is requested.
     */
    private fun requestEssentialPermission() {
        val permissionRationale = Manifest.permission.CAMERA
        if (shouldShowRequestPermissionRationale(permissionRationale)) {
            showPermissionDialog()
        } else {
            requestPermissions(
                com.solrario.tutorvi.application.Constants.ESSENTIAL_PERMISSIONS,
                com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS
            )
        }
    }

    private lateinit var alertDialog: AlertDialog
    /**
     * Returns early while a dialog is already showing, so repeated permission checks do not stack
     * dialogs. The positive button opens this app's system settings page; permissions granted
     * there are picked up by the check in onResume.
     */
    private fun showPermissionDialog() {
        if (::alertDialog.isInitialized && alertDialog.isShowing) return
        alertDialog = AlertDialog.Builder(this@RecordActivity)
            .setMessage(R.string.permission_screenrecord)
            .setPositiveButton(R.string.common_setting, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:" + getPackageName())
                    startActivityForResult(intent, com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS)
                    alertDialog.dismiss()
                }
            })
            .setNegativeButton(R.string.common_cancel, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    alertDialog.dismiss()
                }
            }).create()
        // The user must choose one of the two buttons; tapping outside does not dismiss the
        // dialog.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    /**
     * Results for other request codes are ignored. An empty result array, as when the request is
     * interrupted, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS) {
            return
        }
        if (grantResults.size > 0) {
            // One denied permission is enough to show the settings dialog; the break stops after
            // the first denial so the dialog is not re-requested for each one.
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog()
                    break
                }
            }
            // Layout setup runs only when every requested permission was granted. If some are
            // still missing, the settings dialog above is left for the user.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                initLayout()
                setDrawTool()
            }
            return
        }
    }

    /**
     * Returns true only when camera, microphone, and external storage read and write are all
     * granted. When any is missing it also acts: it shows the settings dialog or requests just the
     * missing ones, and returns false.
     */
    private fun permissionCheck(): Boolean {
        val permissionRequestList: ArrayList<String> = ArrayList()
        if (ContextCompat.checkSelfPermission(this@RecordActivity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) permissionRequestList.add(
            Manifest.permission.CAMERA
        )
        if (ContextCompat.checkSelfPermission(
                this@RecordActivity,
                Manifest.permission.RECORD_AUDIO
            )
            != PackageManager.PERMISSION_GRANTED
        ) permissionRequestList.add(
            Manifest.permission.RECORD_AUDIO
        )
        if (ContextCompat.checkSelfPermission(
                this@RecordActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) permissionRequestList.add(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (ContextCompat.checkSelfPermission(
                this@RecordActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            != PackageManager.PERMISSION_GRANTED
        ) permissionRequestList.add(
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (permissionRequestList.size > 0) {
            // The rationale check looks only at the camera, so a denial of another permission
            // alone goes straight to a new request.
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // 이전에 거부된 권한이면 설정 화면 안내 팝업 표시
                showPermissionDialog()
            } else {
                requestPermissions(
                    permissionRequestList.toTypedArray<String>(),
                    com.solrario.tutorvi.application.Constants.REQUEST_PERMISSIONS
                )
            }
            return false
        }
        return true
    }

    /**
     * Immersive flags are reapplied whenever the window regains focus, for example after a dialog,
     * the consent prompt or another screen closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * Sticky immersive mode hides the status and navigation bars. The layout flags keep the
     * content laid out as if the bars were hidden, so a swipe that briefly shows them does not
     * resize the screen.
     */
    private fun hideSystemUI() {
        val decorView = window.decorView
        decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Set the content to appear under the system bars so that the
                    // content doesn't resize when the system bars hide and show.
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // Hide status bar
                    )
    }

    /**
     * Sends three analytics events, one count per kind, and ignores items of any other type. For
     * example, types 112, 112, 111 and 999 send image 2, video 1 and file 0, with each count as a
     * string.
     */
    private fun trackEvent(selectedList: ArrayList<LineItem>) {
        var imgCnt = 0
        var videoCnt = 0
        var fileCnt = 0
        // 112: 이미지, 111: 동영상, 113: 파일
        for (data in selectedList) {
            if (data.type == Constants.CONTENT_TYPE_IMAGE) {
                imgCnt++
            } else if (data.type == Constants.CONTENT_TYPE_VIDEO) {
                videoCnt++
            } else if (data.type == Constants.CONTENT_TYPE_FILE) {
                fileCnt++
            }
        }
        Event.trackingEvent(
            Event.EVENT_FEEDBACK,
            Event.EVENT_CONTENT,
            Event.EVENT_IMAGE,
            imgCnt.toString()
        )
        Event.trackingEvent(
            Event.EVENT_FEEDBACK,
            Event.EVENT_CONTENT,
            Event.EVENT_VIDEO,
            videoCnt.toString()
        )
        Event.trackingEvent(
            Event.EVENT_FEEDBACK,
            Event.EVENT_CONTENT,
            Event.EVENT_FILE,
            fileCnt.toString()
        )
    }

    /**
     * The keys under which the consent code and Intent are saved across recreation.
     */
    companion object {
        private const val STATE_RESULT_CODE = "STATE_RESULT_CODE"
        private const val STATE_RESULT_DATA = "STATE_RESULT_DATA"
        /**
         * Builds a plain explicit Intent with no extras; the content shown comes from
         * SelectedContentData.selected, which must already be filled.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, RecordActivity::class.java)
        }
    }
}
