/*
 * Shows one attachment full screen: an image through Glide, a video through ExoPlayer, or a remote
 * document in a WebView. It is opened either with a single URL or with a list of gallery items to
 * page through. The extras written by the two getIntent overloads drive onCreate, which picks the
 * content to show and decides whether the download, feedback and resubmit controls appear.
 * Downloads go through PreviewPresenter and return in onDownloadComplete or onErrorDownload.
 * Feedback hands a LineItem to RecordActivity through SelectedContentData. Homework resubmission
 * picks or captures a file, transcodes large videos into outputPath, and saves through
 * presenter.saveHomework, whose callbacks delete that output file.
 */
package com.solrario.tutorvi.preview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.Constants
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.compress.data.MediaTransformationListener
import com.solrario.tutorvi.common.compress.data.SourceMedia
import com.solrario.tutorvi.common.compress.data.TargetMedia
import com.solrario.tutorvi.common.compress.data.TranscodingConfigPresenter
import com.solrario.tutorvi.common.compress.data.TransformationPresenter
import com.solrario.tutorvi.common.compress.data.TransformationState
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.common.listener.OnSingleTouchListener
import com.solrario.tutorvi.preview.contract.PreviewContract
import com.solrario.tutorvi.preview.presenter.PreviewPresenter
import com.solrario.tutorvi.record.record.RecordActivity
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.select.SelectContentActivity
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Event
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.CommonDialog
import com.linkedin.android.litr.MediaTransformer
import com.linkedin.android.litr.analytics.TrackTransformationInfo
import kotlinx.android.synthetic.main.activity_preview.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Acts as the PreviewContract.View for its presenter. It keeps the current item in fileUri and
 * position, and reads the submit fields of ChatMessageData when a homework file is saved.
 */
class PreviewActivity : BaseActivity(), PreviewContract.View {

    /**
     * Assigned in onCreate after player exists, because it holds that player and the time views.
     * While it runs, it posts a tick every 100 ms.
     */
    lateinit var timerHandler: TimerHandler
    /**
     * Built once in onCreate and reused when paging between videos. Each showContent call prepares
     * a new source on it, and onDestroy releases it.
     */
    private lateinit var player: SimpleExoPlayer

    /**
     * Non-null only when the activity was started with the list overload of getIntent. onCreate
     * then also sets isStrage.
     */
    var dataList: ArrayList<LineItem>? = null
    /**
     * The path or URL now on screen. Any value containing "http" is treated as remote by the video
     * and document branches of showContent.
     */
    var fileUri : String? = null

    /**
     * True when a data list was passed in. The feedback button then calls presenter.downloadFile
     * with the item's attach_seq instead of downloadPreview.
     */
    var isStrage = false
    /**
     * Set by a feedback tap so that onDownloadComplete forwards the downloaded file to the
     * recorder instead of only showing a toast. Both download outcomes reset it to false.
     */
    var isFeedback = false

    /**
     * Index into dataList. The prev and next handlers only move it while it stays inside 0 until
     * size.
     */
    var position = 0
    /**
     * Encoding progress dialog. compressData creates a new one on each call, and the transform
     * callbacks dismiss it.
     */
    var mProgressbar: AppCompatDialog? = null
    // One hide task each, so a tap can replace the one scheduled before it.
    private val hideFeedback = Runnable {
        // Shares its timing with the feedback bar, so bottom playback controls and the feedback
        // bar hide together.
        prev_feedback_ll.visibility = View.GONE
        control_bottom.visibility = View.GONE
    }
    /**
     * A separate task lets the header timer be cancelled and reposted independently of the
     * feedback bar.
     */
    private val hideHeader = Runnable { header.visibility = View.GONE }
    /**
     * Created at construction with this activity as both context and view. Its results come back
     * through onDownloadComplete, onErrorDownload, onSaveHomework and onErrorSaveHomework.
     */
    private val presenter = PreviewPresenter(this, this)
    /**
     * FileProvider Uri given to the camera app as its output. It is kept across recreation because
     * the activity may be rebuilt while the camera is open.
     */
    private var captureURI: Uri? = null
    private var currentPhotoPath: String = ""
    /**
     * Content kind chosen in the homework popup. Only CONTENT_TYPE_VIDEO lets onActivityResult
     * route a large file to compressData.
     */
    private var currentContentType: Int = 0

    /**
     * Lateinit, so showPermissionDialog checks isInitialized before asking isShowing. This keeps a
     * second dialog from stacking on a visible one.
     */
    lateinit var alertDialog: AlertDialog


    /**
     * The transcoding objects are created at the end of onCreate. compressData relies on all six
     * of them, so it may only run after onCreate.
     */
    lateinit var mediaTransformer: MediaTransformer
    lateinit var transformationPresenter: TransformationPresenter
    lateinit var transformationState: TransformationState
    lateinit var sourceMedia: SourceMedia
    lateinit var targetMedia: TargetMedia
    lateinit var transcodingConfigPresenter: TranscodingConfigPresenter

    companion object {
        /**
         * Message code that makes TimerHandler refresh the time and post itself again.
         */
        private const val TIMER_START = 101
        /**
         * Bundle key under which onSaveInstanceState stores captureURI and onCreate reads it back.
         */
        private const val CAPTURE_URI = "CAPTURE_URI"
        /**
         * Message code that clears the pending refresh ticks.
         */
        private const val TIMER_STOP = 102

        private const val EXTRA_URL = "EXTRA_URL"
        private const val EXTRA_TYPE = "EXTRA_TYPE"
        private const val EXTRA_FILENAME = "EXTRA_FILENAME"

        private const val EXTRA_IS_DOWNLOAD = "EXTRA_IS_DOWNLOAD"
        private const val EXTRA_IS_HOMEWORK = "EXTRA_IS_HOMEWORK"
        private const val EXTRA_ISFEEDBACK = "EXTRA_ISFEEDBACK"
        private const val EXTRA_ATTACH_SEQ  = "EXTRA_ATTACH_SEQ"


        private const val EXTRA_POSITION = "EXTRA_POSITION"
        private const val EXTRA_DATALIST = "EXTRA_DATALIST"
        /**
         * Request code for the camera intent. onActivityResult tells it apart from
         * READ_REQUEST_CODE, the document picker.
         */
        private const val REQUEST_CAPTURE = 402
        private const val READ_REQUEST_CODE: Int = 420

        /**
         * Single-URL entry. The URL is stored under EXTRA_URL, and isDownload defaults to true, so
         * the download button is shown unless the caller passes false.
         */
        fun getIntent(
            context: Context,
            url: String,
            type: Int,
            filename: String,
            isFeedback : Boolean,
            isHomework : Boolean = false,
            attachSeq : Int = 0,
            isDownload : Boolean = true
        ): Intent {
            val intent = Intent(context, PreviewActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            intent.putExtra(EXTRA_TYPE, type)
            intent.putExtra(EXTRA_FILENAME, filename)
            intent.putExtra(EXTRA_ISFEEDBACK, isFeedback)
            intent.putExtra(EXTRA_IS_HOMEWORK,isHomework)
            intent.putExtra(EXTRA_ATTACH_SEQ, attachSeq)
            intent.putExtra(EXTRA_IS_DOWNLOAD, isDownload)
            return intent
        }

        /**
         * Gallery entry with no URL extra. onCreate takes fileUri from dataList[position].path,
         * and the homework flag is always false here.
         */
        fun getIntent(
            context: Context,
            type: Int,
            position: Int =0,
            dataList: ArrayList<LineItem>,
            isFeedback: Boolean = true
        ): Intent {
            val intent = Intent(context, PreviewActivity::class.java)
            intent.putExtra(EXTRA_TYPE,type)
            intent.putExtra(EXTRA_ISFEEDBACK, isFeedback)
            intent.putExtra(EXTRA_IS_HOMEWORK,false)
            intent.putExtra(EXTRA_POSITION, position)
            // The ArrayList goes in as a Serializable extra. onCreate reads it back with get and a
            // cast.
            intent.putExtra(EXTRA_DATALIST,dataList)
            intent.putExtra(EXTRA_IS_DOWNLOAD, true)

            return intent
        }

        // Shows elapsed and remaining play time and moves the seek bar if one is given
        private fun updateTime(currentTV: TextView, remainTV: TextView, player: SimpleExoPlayer, seekBar: SeekBar? = null) {
            // Both labels use the player's millisecond position. For example, with duration 90000
            // and position 30000, the right label shows the 60000 ms remainder after a leading
            // minus sign.
            currentTV.text = Utils.convertSecondsToHMmSs(player.currentPosition)
            remainTV.text = "-${Utils.convertSecondsToHMmSs(player.duration - player.currentPosition)}"
            if (seekBar != null) {
                // Progress is in milliseconds because STATE_READY sets the bar's max to the
                // duration in milliseconds.
                seekBar.progress = player.currentPosition.toInt()
            }
        }
    }

    /**
     * Builds immersive full-screen flags on top of the decor view's current flags. Each flag is
     * added only on the SDK level that introduced it.
     */
    private fun setUi() {
        val decorView = window.decorView
        var uiOptions = window.decorView.systemUiVisibility

        // Navigation bar hiding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }

        // Status bar hiding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

        // Sticky immersive mode makes the hidden bars come back only briefly on a swipe and then
        // hide again.
        decorView.systemUiVisibility = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before any result is delivered. After recreation, onActivityResult runs after
        // onCreate and needs this Uri for REQUEST_CAPTURE.
        captureURI = savedInstanceState?.getParcelable(CAPTURE_URI)

        setContentView(R.layout.activity_preview)
        setUi()
        
        player = SimpleExoPlayer.Builder(this).build()
        // The listener is registered before timerHandler is assigned, which is why stopTimer
        // checks isInitialized.
        player.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        // Maps seek bar progress one to one onto milliseconds. For example, a 90 s
                        // clip gives max 90000.
                        seekbar.max = player.duration.toInt()
                        updateTime(video_current_time, video_remain_time, player)
                    }
                    // At the end the clip rewinds to 0 and the state is marked paused. The labels
                    // show the full duration and "-00:00", and the next start_pause tap plays from
                    // the start.
                    Player.STATE_ENDED -> {
                        stopTimer()
                        player.playWhenReady = false
                        player.seekTo(0)
                        seekbar.progress = 0
                        video_current_time.text = "${Utils.convertSecondsToHMmSs(player.duration)}"
                        video_remain_time.text = "-00:00"
                        start_pause.isSelected = false
                    }
                }
            }
        })
        start_pause.setOnClickListener(onClickListener)
        // Must follow player creation, because the handler keeps this player instance for every
        // tick.
        timerHandler = TimerHandler(video_current_time, video_remain_time, player, seekbar)
        // Spinner shown until content is ready. It is hidden by the Glide ready callback, by the
        // video setup, or when the web page reaches 100.
        progress_frame.visibility = View.VISIBLE

        // The !! assumes extras exist, which both getIntent overloads ensure. Both overloads also
        // default the download flag to true.
        if (intent.extras!!.getBoolean(EXTRA_IS_DOWNLOAD,false)){
            prev_feedback_ll.visibility = View.VISIBLE
            prev_download_tv.visibility = View.VISIBLE
            prev_download_tv.setOnClickListener(onClickListener)
        }else{
            prev_feedback_ll.visibility = View.GONE
            prev_download_tv.visibility = View.GONE
           }

        // The presence of the list alone decides gallery mode, whatever the other extras hold.
        if (intent.extras!!.get(EXTRA_DATALIST) != null){
            isStrage= true
            dataList = intent.extras!!.get(EXTRA_DATALIST) as ArrayList<LineItem>
            position = intent.getIntExtra(EXTRA_POSITION, 0)
            // EXTRA_POSITION must be a valid index, or this lookup throws.
            fileUri = dataList!![position].path

            if (dataList != null){
                // Paging arrows appear only when there is more than one item to move between.
                if (dataList!!.size > 1) {
                    control_page_rl.visibility = View.VISIBLE
                    prev_content_prev_iv.setOnClickListener(onClickListener)
                    prev_content_next_iv.setOnClickListener(onClickListener)
                }
            }
        }else{
            fileUri = intent.getStringExtra(EXTRA_URL)
        }

        // Label is the last path segment, so "dir/sub/a.pdf" shows "a.pdf". A URL's query string,
        // if any, stays in the label.
        filename.text = fileUri?.split("/")?.last()
        // A missing type falls back to image. The same type is reused for every item paged to
        // later.
        showContent(intent.getIntExtra(EXTRA_TYPE,com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE))

        if (intent.getBooleanExtra(EXTRA_ISFEEDBACK,false)){
            prev_feedback_ll.visibility = View.VISIBLE
            feedback.visibility = View.VISIBLE
            left_view.visibility = View.VISIBLE

            feedback.setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {

                    // Disabled against repeat taps. onDownloadComplete and onErrorDownload enable
                    // it again, while the image path finishes the activity instead.
                    feedback.isEnabled = false
                    isFeedback= true
                    if (!isStrage){ // 갤러리 외에서 들어왔을때 피드백하기를 누른경우
                        // Images are passed to the recorder by their URL right away. Other types
                        // must be downloaded first, and onDownloadComplete continues because
                        // isFeedback is now true.
                        if (intent.getIntExtra(EXTRA_TYPE,com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE) == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE) { // 이미지 일때
                            val url = fileUri ?: ""
                            val fileName = url.substringAfterLast("/")
                            val createDate = Utils.secToDate(System.currentTimeMillis()*1000,"yyyy년 MM월")
                            val uri = Uri.parse(url)
                            val mType = intent.getIntExtra(EXTRA_TYPE,-1)
                            // The URL string fills both the Uri and the path arguments of the
                            // item.
                            val lineItem = LineItem(false,-1,0,fileName,"0",createDate, uri,null,mType,url)
                            startFeedbackActivity(lineItem)
                        }else{
                            // An empty string is passed when fileUri is null. The result arrives
                            // in onDownloadComplete or onErrorDownload.
                            presenter.downloadPreview(fileUri ?: "")
                        }
                        // Tracked right after the tap, before any download has finished.
                        Event.trackingEvent(Event.EVENT_CHAT, Event.EVENT_ROOM, Event.EVENT_FEEDBACK, Event.EVENT_PREVIEW)

                    }else { // 갤러리에서 들어와서 피드백하기를 누른경우
                        if (intent.getIntExtra(EXTRA_TYPE,com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE) == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE){
                            val url = fileUri ?: ""
                            val fileName = url.substringAfterLast("/")
                            val createDate = Utils.secToDate(System.currentTimeMillis() * 1000, "yyyy년 MM월")
                            val uri = Uri.parse(url)
                            val mType = intent.getIntExtra(EXTRA_TYPE,-1)
                            // Built the same way as the non-gallery image case, so both entry
                            // modes reach the recorder with an equal item.
                            val lineItem = LineItem(false, -1, 0, fileName, "0", createDate, uri, null, mType, url)

                            startFeedbackActivity(lineItem)
                        }else{

                            if (dataList != null) {
                                // Gallery files are fetched by their attach_seq. The result path
                                // again ends in onDownloadComplete, which starts the recorder.
                                presenter.downloadFile(fileUri ?: "", dataList!![position].attach_seq)
                            }
                        }
                        Event.trackingEvent(Event.EVENT_CHAT, Event.EVENT_ROOM, Event.EVENT_FEEDBACK, Event.EVENT_PREVIEW)
                    }
                }

            })

        }

        // Homework mode adds the resubmit button next to any feedback button.
        if (intent.getBooleanExtra(EXTRA_IS_HOMEWORK,false)){
            prev_feedback_ll.visibility = View.VISIBLE
            resubmit_view.visibility = View.VISIBLE
            left_view.visibility = View.VISIBLE
        }

        // Attached in every mode, but the view can only be tapped when the homework branch made it
        // visible.
        resubmit_view.setOnClickListener(onClickListener)

        // A tap shows the controls and schedules them to hide after 5000 ms. The earlier scheduled
        // hides are removed first, so each tap gets the full 5000 ms.
        root.setOnTouchListener(object : OnSingleTouchListener(){
            override fun onSingleClick(v: View) {
                prev_feedback_ll.visibility = View.VISIBLE
                header.visibility = View.VISIBLE
                control_bottom.visibility = View.VISIBLE


                prev_feedback_ll.removeCallbacks(hideFeedback)
                prev_feedback_ll.postDelayed(hideFeedback, 5000)

                header.removeCallbacks(hideHeader)
                header.postDelayed(hideHeader, 5000)

            }
        })

        // Initial auto-hide, so the controls vanish 5000 ms after opening even without a tap.
        prev_feedback_ll.postDelayed(hideFeedback, 5000)

        header.postDelayed(hideHeader, 5000)

        exit.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        // TranscodingConfigPresenter and TransformationPresenter take the same targetMedia and
        // mediaTransformer instances that compressData later fills and runs.
        sourceMedia = SourceMedia()
        mediaTransformer = MediaTransformer(applicationContext)
        transformationState = TransformationState()
        transformationPresenter = TransformationPresenter(this, mediaTransformer)
        targetMedia = TargetMedia()
        transcodingConfigPresenter = TranscodingConfigPresenter(this,targetMedia)

    }

    /**
     * Cancelling the download keeps presenter callbacks from touching views after destroy.
     * Clearing all handler messages stops the 100 ms ticks before the player is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.cancelDownload()
        timerHandler.removeCallbacksAndMessages(null)
        player.release()
    }

    /**
     * One listener serves several views and branches on which view was clicked.
     */
    private val onClickListener = object : View.OnClickListener{
        override fun onClick(v: View?) {
            if (v == start_pause){
                // Toggles play state, and the button's selected state mirrors it. This toggle is
                // also what showContent triggers through performClick to autoplay.
                player.playWhenReady = !player.playWhenReady
                start_pause.isSelected = player.playWhenReady

                if (player.playWhenReady){
                    startTimer()
                }else{
                    stopTimer()
                }

            }else if (v == resubmit_view){
                showReSubmitPopup()
            }else if (v == prev_download_tv){
               // With a list, the current item is fetched by attach_seq. Otherwise the URL goes to
               // downloadPreview with the extra flag. isFeedback stays false here, so completion
               // only shows a toast.
               if (dataList != null && dataList!!.isNotEmpty()){
                   progress_frame.visibility = View.VISIBLE
                   presenter.downloadFile(fileUri!!,dataList!![position].attach_seq)
               }else{
                   presenter.downloadPreview(fileUri ?: "", true)
               }

            }else if (v == prev_content_prev_iv){ // 이전
                // Stops at the first item. Each step reloads content using the launch type, with
                // -1 as the fallback.
                if (position>0){
                    position -= 1
                    if (dataList != null) {
                        fileUri = dataList!![position].path
                        showContent(intent.getIntExtra(EXTRA_TYPE,-1))
                    }
                }
            } else if (v == prev_content_next_iv){ // 다음
                // Example with size 3: from position 1, 3 > 2 allows a move to 2. At position 2, 3
                // > 3 blocks it.
                if (dataList != null && dataList!!.size> position+1){
                    position += 1
                    fileUri = dataList!![position].path
                    showContent(intent.getIntExtra(EXTRA_TYPE,-1))
                }
            }
        }
    }

    /**
     * Confirms the resubmission before any file is picked. Choosing yes opens the homework option
     * popup, and choosing no does nothing.
     */
    fun showReSubmitPopup(){
        val commonDialog = CommonDialog(this)
        commonDialog.showYesNoDialog(getString(R.string.homework_resubmit_title),
            getString(R.string.homework_resubmit_msg),
            getString(R.string.common_cancel),
            getString(R.string.homework_resubmit),
            object : CommonDialog.DialogCallbackListener{
                override fun onSelectYes() {
                    showHomeworkPopup()
                }

                override fun onSelectNo() {
                }
            })
    }

    var selectMessageType = "M"
    /**
     * Each option records currentContentType and the ChatMessageData submit fields.
     * onActivityResult reads those later, when it calls saveHomework.
     */
    fun showHomeworkPopup() {
        selectMessageType = "H"
        val mDialog = AppCompatDialog(this)
        mDialog.setContentView(R.layout.popup_homework_option)

        mDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mDialog.findViewById<ImageView>(R.id.homework_close_iv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mDialog.dismiss()
            }
        })

        mDialog.findViewById<LinearLayout>(R.id.homework_file_view)
            .setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    // Setting the type after launching the picker still works, because the picker
                    // result arrives later on the main thread.
                    performFileSearch(com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE)
                    currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE
                    ChatMessageData.submit_attach_type = "A"
                    ChatMessageData.submit_event = "U"
                    mDialog.dismiss()
                }
            })
        mDialog.findViewById<LinearLayout>(R.id.homework_picture_view).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // The camera or file choice is made in a second dialog. currentContentType is set
                // right away, so either route sees it.
                showCameraDialog(com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE)
                currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE
                ChatMessageData.submit_attach_type = "P"
                ChatMessageData.submit_event = "U"
                mDialog.dismiss()
            }
        })
        mDialog.findViewById<LinearLayout>(R.id.homework_video_view).setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    showCameraDialog(com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO)
                    currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO
                    ChatMessageData.submit_attach_type = "V"
                    ChatMessageData.submit_event = "U"
                    mDialog.dismiss()
                }
            })
        // Starts the content selection flow. A RESULT_OK on RECORD_PROCESS makes this activity
        // finish with RESULT_OK too.
        mDialog.findViewById<RelativeLayout>(R.id.make_feedback)
            .setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    mDialog.dismiss()
                    ChatMessageData.submit_event = "U"
                    startActivityForResult(SelectContentActivity.getIntent(this@PreviewActivity,ChatMessageData.acr_seq),com.solrario.tutorvi.util.Constants.RECORD_PROCESS)
                }
            })
        mDialog.show()
    }
    /**
     * Switches which viewer is visible for the given type. A type that matches no branch, such as
     * -1, leaves the previous views untouched.
     */
    private fun showContent(type: Int){
        DLog.i(fileUri.toString())


        when(type){
            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE -> {
                // Returning false from both callbacks lets Glide still set the drawable itself.
                // Only a successful load hides the spinner.
                Glide.with(this)
                    .load(fileUri)
                    .listener(object : RequestListener<Drawable>{
                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            progress_frame.visibility = View.GONE
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // On failure the spinner stays visible, and nothing else reports the
                            // error.
                            return false
                        }
                    })
                    .into(image_content)

                filename.visibility = View.VISIBLE
                control_bottom.visibility = View.GONE
                webview.visibility = View.GONE
            }
            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO -> {
                filename.visibility = View.VISIBLE

                // Paused before the new source is prepared. The performClick at the end flips it
                // to playing, which also starts the timer.
                player.playWhenReady = false
                start_pause.isSelected = player.playWhenReady

                playerView.player = player
                video_current_time.visibility = View.VISIBLE
                video_remain_time.visibility = View.VISIBLE

                // The substring check also matches "https". Any other path uses the default source
                // for local and content Uris.
                val dataSourceFactory = if ((fileUri ?: "").contains("http")) {
                    DefaultHttpDataSourceFactory(Util.getUserAgent(this, "TuTorVi"))
                } else {
                    DefaultDataSourceFactory(this, Util.getUserAgent(this, "TuTorVi"))
                }

                val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(fileUri))
                player.prepare(mediaSource)
                seekbar.progress = 0
                // Set again on every video load, so the listener is attached even after paging
                // from an image.
                seekbar.setOnSeekBarChangeListener(seekBarChangeListener)

                start_pause.visibility =View.VISIBLE
                webview.visibility = View.GONE
                progress_frame.visibility = View.GONE

                // Runs the shared click handler as if the user tapped start_pause, so every loaded
                // video starts playing.
                start_pause.performClick()
            }
            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE ->{
                filename.visibility = View.VISIBLE

                // Settings, cache and history are reset on each call, so paging to another
                // document starts clean.
                webview.settings.javaScriptEnabled = true
                webview.settings.builtInZoomControls = true
                webview.settings.setSupportZoom(true)
                webview.clearCache(true)
                webview.clearHistory()
                webview.settings.displayZoomControls = false
                webview.webViewClient = object : WebViewClient() {}
                webview.webChromeClient = object: WebChromeClient() {
                    // Mirrors load progress onto the bar and hides the spinner at exactly 100.
                    override fun onProgressChanged(view: WebView, newProgress: Int) {
                        indeterminateBar.setProgress(newProgress)
                        if (newProgress == 100){
                            progress_frame.visibility = View.GONE
                        }
                    }
                }

                // The WebView takes touches itself, so the root's tap handler would never fire
                // here. This copy shows and reschedules the hides.
                webview.setOnTouchListener(object : OnSingleTouchListener(){
                    override fun onSingleClick(v: View) {
                        prev_feedback_ll.visibility = View.VISIBLE
                        header.visibility = View.VISIBLE

                        // In a document control_bottom stays hidden, so the shared hide changes only the rest.
                        prev_feedback_ll.removeCallbacks(hideFeedback)
                        prev_feedback_ll.postDelayed(hideFeedback, 5000)

                        header.removeCallbacks(hideHeader)
                        header.postDelayed(hideHeader, 5000)
                    }
                })
                // Only remote URLs are loaded, through the embedded document viewer with the
                // encoded fileUri appended as the url parameter. A local path loads nothing.
                if ((fileUri ?: "").contains("http")){
                    webview.clearFormData()
                    // Any fileUri without "http" skips this load and leaves the spinner showing.
                    webview.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=${Uri.encode(fileUri)}")
                }

                // Document mode hides the video controls, the player and the image.
                control_bottom.visibility = View.GONE
                webview.visibility = View.VISIBLE
                webview.visibility = View.VISIBLE
                playerView.visibility = View.GONE
                image_content.visibility = View.GONE
            }
        }
    }

    /**
     * Path of the transcoded upload file, or empty when there is none. Both save callbacks delete
     * the file and clear this field.
     */
    var outputPath: String = ""
    /**
     * UI changes are wrapped in runOnUiThread. The lines after that block run on whichever thread
     * the presenter calls from.
     */
    override fun onDownloadComplete(filePath: String) {
        runOnUiThread(object : Runnable{
            override fun run() {
                feedback.isEnabled = true
                progress_frame.visibility = View.GONE
                if (!isFeedback){
                    Toast.makeText(this@PreviewActivity, getString(R.string.attach_file_download),
                        Toast.LENGTH_SHORT).show()
                }
            }
        })


        // The local path of the downloaded file supplies both the file name and the LineItem path.
        val url = filePath
        val fileName = url.substringAfterLast("/")

        val createDate = Utils.secToDate(System.currentTimeMillis()*1000,"yyyy년 MM월")
        val uri = Uri.parse("file://$filePath")
        val mType = intent.getIntExtra(EXTRA_TYPE,-1)
        val lineItem = LineItem(false,-1,0, fileName,"0",createDate, uri, null, mType,filePath)
        galleryAddPic(filePath)
        // Only a feedback tap continues to the recorder, and the flag is cleared either way so a
        // later plain download just shows a toast.
        if (isFeedback){
            startFeedbackActivity(lineItem)
        }
        isFeedback = false
    }

    /**
     * Re-enables feedback and hides the spinner without showing any message. errorCode and
     * errorMsg are not read.
     */
    override fun onErrorDownload(errorCode: Int, errorMsg: String) {
        feedback.isEnabled = true
        progress_frame.visibility = View.GONE
        isFeedback = false
    }

    /**
     * Deletes any transcoded file, swallows delete errors, and closes the preview after a
     * successful save.
     */
    override fun onSaveHomework(result: ChatData) {
        try {
            if (outputPath.isNotEmpty()){
                FileUtils.deleteFile(outputPath)
                outputPath = ""
            }
        }catch (e : Exception){
        }
        finish()
    }

    /**
     * Shows the server message and deletes the transcoded file, but keeps the activity open so the
     * user can try again.
     */
    override fun onErrorSaveHomework(errorCode: Int, errorMsg: String) {
        Toast.makeText(this,errorMsg,Toast.LENGTH_SHORT).show()
        try {
            if (outputPath.isNotEmpty()){
                FileUtils.deleteFile(outputPath)
                outputPath = ""
            }
        }catch (e : Exception){
        }
    }


    /**
     * A nested rather than inner class, so it holds only the views and player it is given. The
     * no-argument Handler binds to the Looper of the thread that creates it, which is the main
     * thread in onCreate.
     */
    class TimerHandler(private val currentTV: TextView, private val remainTV: TextView, private val player: SimpleExoPlayer, private val seekBar: SeekBar) : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                TIMER_START -> {
                    // Each tick refreshes the labels and bar, then posts the next tick 100 ms
                    // later. The chain only ends when TIMER_STOP arrives or onDestroy clears the
                    // queue.
                    updateTime(currentTV, remainTV, player, seekBar)
                    sendEmptyMessageDelayed(TIMER_START, 100)
                }
                TIMER_STOP -> {
                    // Removes the queued tick. This message is handled on the same thread as the
                    // ticks, so no tick runs between the stop and the removal.
                    removeMessages(TIMER_START)

                }
            }
        }
    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {

        // Only user drags seek. The timer's own progress updates report fromUser false, so they do
        // not seek back into the player.
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                player.seekTo(progress.toLong())
                updateTime(video_current_time, video_remain_time, player)
            }
        }

        override fun onStartTrackingTouch(p0: SeekBar?) {
        }

        override fun onStopTrackingTouch(p0: SeekBar?) {
        }

    }

    /**
     * A zero delay queues the first refresh at once, and each handled tick posts the next one.
     */
    private fun startTimer() {
        timerHandler.sendEmptyMessageDelayed(TIMER_START, 0)
    }

    private fun stopTimer() {
        // Guarded because the player listener, which calls this on STATE_ENDED, exists before
        // timerHandler is assigned.
        if (::timerHandler.isInitialized) {
            timerHandler.sendEmptyMessage(TIMER_STOP)
        }
    }


    /**
     * Clears the shared selection first, so the recorder receives exactly this one item. It then
     * sets feedback mode and closes the preview.
     */
    private fun startFeedbackActivity(lineItem: LineItem){
        ChatMessageData.acrm_service = "F"
        ChatMessageData.ahs_seq = 0
        ChatMessageData.submit_au_seq = 0
        SelectedContentData.selected.clear()
        SelectedContentData.selected.add(lineItem)
        startActivity(RecordActivity.getIntent(this))
        finish()
    }


    /**
     * Transcodes a large video into a new file and then uploads it. The full-screen dialog shows
     * progress, and the back key cancels by transformationState.requestId.
     */
    fun compressData(file : Uri) {
        mProgressbar = AppCompatDialog(this)
        mProgressbar?.setContentView(R.layout.layout_encoding_dialog)
        mProgressbar?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mProgressbar?.window!!.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mProgressbar?.show()
        mProgressbar?.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(arg0: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mProgressbar?.dismiss()
                    mediaTransformer.cancel(transformationState.requestId)
                }
                // Returns true for every key, so the dialog cannot be closed other than through
                // the back key handling above.
                return true
            }

        })

        // The target takes its track list from sourceMedia right after updateSourceMedia has run
        // on file.
        updateSourceMedia(sourceMedia, file)
        // The name is a timestamp followed by "_attach.mp4", placed under the feedback file
        // directory.
        val targetFileName = FileUtils.getFeedbackFilePath(Utils.convertTimeStampToDateTimeSec(System.currentTimeMillis()) + "_attach.mp4")
        val targetFile= File(targetFileName)
        // Recorded before the transform starts, so the save callbacks can delete this file
        // afterwards.
        outputPath = targetFile.path
        targetMedia.targetFile = targetFile
        targetMedia.tracks = sourceMedia.tracks

        // Clears the state and statistics left by an earlier run before a new requestId is used.
        transformationState.state = 0
        transformationState.stats = null
        transformationPresenter.startTransformation(
            sourceMedia,
            targetMedia,
            transformationState,
            object : MediaTransformationListener(this,transformationState.requestId,transformationState){
                override fun onStarted(id: String) {
                    super.onStarted(id)
                    Log.d("trans", "start")
                }

                override fun onProgress(id: String, progress: Float) {
                    super.onProgress(id, progress)
                    Log.d("trans", "$progress")
                    // Progress arrives as a fraction. For example, 0.437 becomes 43 on the bar and
                    // "43%" in the label.
                    mProgressbar?.findViewById<ProgressBar>(R.id.encoding_pb)?.progress = (progress * 100).toInt()
                    mProgressbar?.findViewById<TextView>(R.id.encoding_progress_tv)?.text = "${(progress * 100).toInt()}%"
                }

                override fun onCompleted(
                    id: String,
                    trackTransformationInfoList: MutableList<TrackTransformationInfo>?
                ) {
                    super.onCompleted(id, trackTransformationInfoList)
                    Log.d("trans", "finish")
                    // The dialog is dismissed so its window is released before the activity
                    // finishes.
                    mProgressbar?.dismiss()
                    // Uploads the transcoded file with attachUrl set to null. The direct path in
                    // onActivityResult does the opposite, passing the Uri and no file.
                    presenter.saveHomework(ahsSeq = ChatMessageData.ahs_seq,
                        acuSeq =ChatMessageData.submit_acu_seq,
                        attachType =  ChatMessageData.submit_attach_type,
                        auSeq = ChatMessageData.submit_au_seq,
                        event = ChatMessageData.submit_event,
                        attachUrl = null,
                        attach = targetFile )
                    Toast.makeText(this@PreviewActivity,R.string.record_upload,Toast.LENGTH_SHORT).show()
                }

                override fun onCancelled(
                    id: String,
                    trackTransformationInfoList: MutableList<TrackTransformationInfo>?
                ) {
                    // A cancel only closes the dialog. Nothing is uploaded, and outputPath keeps
                    // its value.
                    mProgressbar?.dismiss()
                    super.onCancelled(id, trackTransformationInfoList)
                }

                // On error the dialog closes and a toast is shown. Nothing is uploaded.
                override fun onError(
                    id: String,
                    cause: Throwable?,
                    trackTransformationInfoList: MutableList<TrackTransformationInfo>?
                ) {
                    super.onError(id, cause, trackTransformationInfoList)
                    mProgressbar?.dismiss()
                    Toast.makeText(this@PreviewActivity,"",Toast.LENGTH_SHORT).show()
                    Log.d("trans", "error")
                }
            }
        )

    }

    /**
     * Stores the pending capture Uri in case the process is recreated while the camera is open.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(CAPTURE_URI, captureURI)
    }

    /**
     * Handles three request codes: the document picker, the camera capture, and the content
     * selection flow.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The URI of the document selected by the user is contained in the
            // returned intent; pull it with resultData.getData().
            resultData?.data?.also { uri ->
                DLog.i("READ_REQUEST_CODE Uri: $uri")
                // The size check runs on the Uri the picker returned.
                val fileSize = FileUtils.getFileSize(this, uri)
                // The limit is 300 MiB, or 314,572,800 bytes. A video over 100 MiB is transcoded
                // first. For example, a 150 MiB video is compressed, a 150 MiB PDF is uploaded as
                // is, and a 350 MiB file only gets the limit toast.
                if (fileSize < 300 * 1024 * 1024) {
                    if (currentContentType == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO && fileSize  > 100 * 1024 * 1024) {
                        compressData(uri)
                    } else {
                                            presenter.saveHomework(ahsSeq = ChatMessageData.ahs_seq,
                            acuSeq =ChatMessageData.submit_acu_seq,
                            attachType =  ChatMessageData.submit_attach_type,
                            auSeq = ChatMessageData.submit_au_seq,
                            event = ChatMessageData.submit_event,
                            attachUrl = uri )
                        Toast.makeText(this@PreviewActivity,R.string.record_upload,Toast.LENGTH_SHORT).show()
                    }

                }else{
                    Toast.makeText(this@PreviewActivity, getString(R.string.attach_limit_msg), Toast.LENGTH_SHORT).show()
                }
            }
        }
        else if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Uses the captureURI saved before launching the camera, because the result intent's
            // data is not read here.
            DLog.i("REQUEST_IMAGE_CAPTURE Uri: ${Uri.parse(captureURI.toString())}")
            // Applies the same size rules as the picker branch to the captured file.
            val fileSize = FileUtils.getFileSize(this, Uri.parse(captureURI.toString()))
                if (fileSize < 300 * 1024 * 1024) {
                    if (currentContentType== com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO && fileSize > 100 * 1024 * 1024){
                        compressData(Uri.parse(captureURI.toString()))
                    }else{
                                            presenter.saveHomework(ahsSeq = ChatMessageData.ahs_seq,
                            acuSeq =ChatMessageData.submit_acu_seq,
                            attachType =  ChatMessageData.submit_attach_type,
                            auSeq = ChatMessageData.submit_au_seq,
                            event = ChatMessageData.submit_event,
                            attachUrl = Uri.parse(captureURI.toString()) )
                        Toast.makeText(this@PreviewActivity,R.string.record_upload,Toast.LENGTH_SHORT).show()
                    }

                } else {
                    Toast.makeText(this@PreviewActivity,getString(R.string.attach_limit_msg),Toast.LENGTH_SHORT).show()
                }


        }else if (requestCode == com.solrario.tutorvi.util.Constants.RECORD_PROCESS && resultCode == Activity.RESULT_OK){
            // Passes the success of the selection flow back to this activity's caller.
            setResult(Activity.RESULT_OK)
            this.finish()
        }
        // Called for every request code, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    /**
     * The first item captures with the camera and the second opens the file picker, both for the
     * given type.
     */
    private fun showCameraDialog(type:Int){
        val builder = AlertDialog.Builder(this)
        val itemArray = arrayOf<CharSequence>(getString(R.string.common_camera), getString(R.string.common_select_file))
        builder.setItems(itemArray,object: DialogInterface.OnClickListener{
            override fun onClick(di: DialogInterface?, i: Int) {
                if (i == 0) {
                    // If any essential permission is missing, this asks for it and returns without
                    // capturing. The user must pick the camera option again after granting.
                    for (permission in Constants.ESSENTIAL_PERMISSIONS) {
                        if (ContextCompat.checkSelfPermission(this@PreviewActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                            requestEssentialPermission()
                            return
                        }
                    }
                    // Reached only when every permission in the list is granted.
                    dispatchTakeCaptureIntent(type)
                }
                else {
                    performFileSearch(type)

                }
            }

        })


        val dlg = builder.create()
        dlg.show()
    }
    /**
     * Opens the system document picker and returns its choice under READ_REQUEST_CODE.
     */
    private fun performFileSearch(type:Int) {
        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // Filter the picker by the MIME type of the requested content.
        when (type) {
            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE -> {
                // The intent type holds one pattern, so images use a wildcard type and
                // EXTRA_MIME_TYPES narrows the choice to these three.
                intent.type = "*/*"
                val mimeTypes = arrayOf("image/jpeg", "image/png", "image/tiff")
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO -> {
                // Video uses a single wildcard type, so any video format can be picked.
                intent.type = "video/*"
            }
           com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE-> {
             // Files are limited to PDF. A type outside these three branches leaves the picker
             // without a type filter.
             intent.type = "application/pdf"

           }
        }


        // The result lands in onActivityResult, where the size checks and currentContentType
        // decide between upload and compression.
        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    /**
     * Only the CAMERA rationale is checked. When it applies, the settings dialog is shown instead
     * of the system prompt.
     */
    private fun requestEssentialPermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showPermissionDialog()

        } else {
            requestPermissions(
                Constants.ESSENTIAL_PERMISSIONS,
                Constants.REQUEST_PERMISSIONS
            )
        }
    }

    private fun showPermissionDialog() {

        // Keeps a second dialog from opening over one already showing.
        if (::alertDialog.isInitialized && alertDialog.isShowing ) return

        // The positive button leads to this app's details page in system settings, where
        // permissions can be granted by hand.
        alertDialog = AlertDialog.Builder(this)
            .setMessage(R.string.permission_selectcontent)
            .setPositiveButton(R.string.common_setting) { _, _ ->
                val intent =
                    Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:${packageName}")
                    }
                startActivityForResult(intent, Constants.REQUEST_PERMISSIONS)
                alertDialog.dismiss()
            }
            .setNegativeButton(R.string.common_cancel) { _, _ ->
                alertDialog.dismiss()
            }
            .create()
        // Touching outside the dialog does not close it, so one of the two buttons must be chosen.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Any denied permission brings up the settings dialog. If all are granted, nothing more
        // happens until the user tries again.
        if (requestCode == Constants.REQUEST_PERMISSIONS) {
            if (grantResults.isNotEmpty()) {
                for (grantResult in grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog()
                        return
                    }
                }
                // An empty result array, as when the request is interrupted, falls through here
                // without any dialog.
                return
            }
        }
    }

    /**
     * Creates the empty file the camera writes into, named with a timestamp prefix.
     */
    @Throws(IOException::class)
    private fun createCaptureFile(type:Int): File {
        // Create a file name from the current time
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The target directory comes from FileUtils.getCaptureFile.
        val captureFile = FileUtils.getCaptureFile()
        // createTempFile puts a unique part between the prefix and the suffix, so quick repeated
        // captures never share a name. The suffix is .jpg for images and .mp4 for everything else.
        val image = File.createTempFile(
            timeStamp + "_", /* prefix */

            if (type== com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE) {
                ".jpg"
            }else{
                ".mp4"
            }, /* suffix */
            captureFile /* directory */
        )

        // Remember the path of the created file
        currentPhotoPath = image.absolutePath
        // The caller turns this file into a FileProvider Uri for the camera app.
        return image
    }

    /**
     * Launches image or video capture into a new file, but only if some app can handle the intent.
     */
    private fun dispatchTakeCaptureIntent(type: Int) {
        // Any type other than CONTENT_TYPE_IMAGE opens video capture.
        val takeCaptureIntent = Intent(if (type== com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE) {
            MediaStore.ACTION_IMAGE_CAPTURE
        } else{
            MediaStore.ACTION_VIDEO_CAPTURE
        }
        )
        // 카메라 어플리케이션이 있는지 체크
        if (takeCaptureIntent.resolveActivity(packageManager) != null) {
            // 찍은 사진을 그림파일로 만들기
            var photoFile: File? = null
            // If file creation fails, the IOException is swallowed, photoFile stays null, and no
            // camera is started.
            try {
                photoFile = createCaptureFile(type)
            } catch (ex: IOException) {
            }

            // 그림파일을 성공적으로 만들었다면 인텐트에 EXTRA_OUTPUT로 사진의 Uri를 전달한다.
            if (photoFile != null) {

                    // The authority must match a FileProvider declared for this package, or
                    // getUriForFile throws.
                    captureURI = FileProvider.getUriForFile(this,
                        "$packageName.provider",
                        photoFile)

                // With EXTRA_OUTPUT the camera writes straight to this file. onActivityResult then
                // reads the result from captureURI rather than from the returned intent.
                takeCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureURI)
                startActivityForResult(takeCaptureIntent, REQUEST_CAPTURE)
            }
        }
    }

}
