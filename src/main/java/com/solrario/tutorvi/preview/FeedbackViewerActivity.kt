/*
 * Plays a feedback video in a full-screen viewer with ExoPlayer, shows its time-stamped replies as
 * seek-bar tick marks and as a list that follows playback, and lets the user open a reply screen,
 * download the video, start a new feedback recording or resubmit homework. onCreate reads the
 * intent extras into mChatData and the sequence fields, asks the presenter for replies, builds the
 * player, wires the listeners and prepares the media through showContent. The presenter answers
 * through the View callbacks (onGetFeedBackList, onDownloadComplete, onSaveHomework and the error
 * variants), which update replyList, markArr, the progress frame and the buttons. While the video
 * plays, TimerHandler polls the player every 100 ms to move the current-time text and the seek
 * bar. Homework resubmission runs from a confirm dialog to an option dialog to a file picker, a
 * camera or SelectContentActivity; the choice is stored in static ChatMessageData fields that
 * onActivityResult reads when it calls saveHomework.
 */
package com.solrario.tutorvi.preview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.application.ESSENTIAL_PERMISSIONS
import com.solrario.tutorvi.application.REQUEST_PERMISSIONS
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.network.data.FeedbackReplyData
import com.solrario.tutorvi.preview.adapter.ReplyAdapter
import com.solrario.tutorvi.preview.contract.FeedbackViewerContract
import com.solrario.tutorvi.preview.presenter.FeedBackViewerPresenter
import com.solrario.tutorvi.record.record.RecordActivity
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.record.view.ContentFrameLayout
import com.solrario.tutorvi.record.select.SelectContentActivity
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.seekbar.IndicatorSeekBar
import com.solrario.tutorvi.util.seekbar.OnSeekChangeListener
import com.solrario.tutorvi.util.seekbar.SeekParams
import com.solrario.tutorvi.util.view.CommonDialog

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class FeedbackViewerActivity : BaseActivity(), FeedbackViewerContract.View {

    /**
     * Created in onCreate after setUi, then used for getReplyList, downloadPreview, saveHomework
     * and, in onDestroy, cancelDownload.
     */
    private lateinit var presenter: FeedBackViewerPresenter
    /**
     * Assigned only when the launching intent has extras, as the companion getIntent provides; the
     * first read in onCreate throws if it was never assigned.
     */
    private lateinit var mChatData: ChatData
    /**
     * onCreate assigns getString(...).toString(), so a missing extra gives the text "null" and the
     * ?: "filename" fallbacks below see a non-null value.
     */
    private var mFileName: String? = ""
    private lateinit var mAcrType: String
    private var mAcSeq: Int = -1
    private var mAcuSeq: Int = -1
    /**
     * True while a download started by the download text view is running, so onDownloadComplete
     * only saves the file and does not open RecordActivity; cleared on completion and on error.
     */
    private var isClickDownload: Boolean = false

    private lateinit var player: SimpleExoPlayer
    /**
     * Reply times in milliseconds, the same unit as the seek bar max (player.duration); a reply
     * with afr_time 12 becomes the tick 12000F.
     */
    private var markArr = arrayListOf<Float>()
    private var replyList = arrayListOf<FeedbackReplyData>()
    /**
     * Makes the reply screen open by itself at most once per activity instance, although
     * onGetFeedBackList runs again after every reload.
     */
    private var isOpenReply = false

    /**
     * Request code that lets onActivityResult tell the reply screen's result apart from the
     * others.
     */
    private var MOVE_FEEDBACK_REPLY = 1001
    /**
     * Last whole second passed to ReplyAdapter.scroll; positions 3400 ms and 3900 ms both give 3,
     * so the list scrolls only once while the position stays inside that second.
     */
    var sec: Int = 0

    /**
     * Content URI the camera app writes into; kept in the saved state and restored in onCreate so
     * it is still set when the capture result arrives in a recreated activity.
     */
    private var captureURI: Uri? = null
    private var currentPhotoPath = ""

    /**
     * One listener shared by several views; the when compares the clicked view with each
     * findViewById result, so a branch runs only for that exact view.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view) {
                // Toggles playback, copies the new state to the button's selected state and starts
                // or stops position polling to match.
                findViewById<ImageView>(R.id.start_pause) -> {
                    player.playWhenReady = !player.playWhenReady
                    view.isSelected = player.playWhenReady
                    if (player.playWhenReady) startTimer()
                    else stopTimer()
                }
                // A tap on the video area or on the reply list shows or hides the list and the
                // header together, based on the list's current visibility.
                findViewById<ContentFrameLayout>(R.id.contentFrameLayout), findViewById<RecyclerView>(R.id.reply_area_rv) -> {
                    if (findViewById<RecyclerView>(R.id.reply_area_rv).visibility == View.VISIBLE) {
                        findViewById<RecyclerView>(R.id.reply_area_rv).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.header).visibility = View.GONE
                    } else {
                        findViewById<RecyclerView>(R.id.reply_area_rv).visibility = View.VISIBLE
                        findViewById<ConstraintLayout>(R.id.header).visibility = View.VISIBLE
                    }
                }
                findViewById<LinearLayout>(R.id.feedback_resubmit_view) -> {
                    showReSubmitPopup()
                }
                // The flag is set before the request so that onDownloadComplete takes the
                // save-only path; the afr URL wins when non-empty, otherwise acrm_attach_url must
                // be non-null or the !! throws.
                findViewById<TextView>(R.id.feedback_prev_download_tv) -> {
                    isClickDownload = true
                    findViewById<FrameLayout>(R.id.feedback_progress_frame).visibility = View.VISIBLE
                    val downloadUrl = if(!mChatData.afr_attach_url.isNullOrEmpty()) mChatData.afr_attach_url!!
                    else mChatData.acrm_attach_url!!
                    presenter.downloadPreview(downloadUrl, true)
                }
            }
        }
    }
    var selectMessageType = "M"
    /**
     * Built lazily by showPermissionDialog; its isInitialized check keeps a second dialog from
     * opening over a visible one.
     */
    private lateinit var alertDialog: AlertDialog

    /**
     * The order matters: extras must be read before mChatData is used, the player must exist
     * before its listener, TimerHandler and showContent, and the adapter must be attached before
     * replies come back to onGetFeedBackList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the capture target saved by onSaveInstanceState; null on a fresh start.
        captureURI = savedInstanceState?.getParcelable(CAPTURE_URI)
        setContentView(R.layout.activity_feedback_viewer)
        getIntent().extras?.let {
            mChatData = it.get(EXTRA_CHAT_DATA) as ChatData
            mFileName = it.getString(EXTRA_FILENAME).toString()
            mAcrType = it.getString(EXTRA_ACR_TYPE).toString()
            // -1 is the fallback when the extra is absent.
            mAcSeq = it.getInt(EXTRA_CLASS_SEQ, -1)
            mAcuSeq = it.getInt(EXTRA_ACU_SEQ, -1)
        }
        // The resubmit button is shown and wired only for homework; otherwise it keeps its layout
        // visibility.
        if(getIntent().getBooleanExtra(EXTRA_IS_HOMEWORK, false)) {
            findViewById<LinearLayout>(R.id.feedback_resubmit_view).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.feedback_resubmit_view).setOnClickListener(onClickListener)
        }

        setUi()
        presenter = FeedBackViewerPresenter(this, this)

        // Uses afr_attach_seq unless it is -1; for example afr_attach_seq -1 with acrm_attach_seq
        // 57 requests the replies of 57.
        val afr_seq = if(mChatData.afr_attach_seq!=-1) mChatData.afr_attach_seq
        else mChatData.acrm_attach_seq
        presenter.getReplyList(afr_seq)

        player = SimpleExoPlayer.Builder(this).build()

        // Every tick mark uses the marker drawable; seek changes go to seekBarChangeListener.
        findViewById<IndicatorSeekBar>(R.id.seekbar).let {
            it.setTickMarksDrawable(getDrawable(R.drawable.marker))
            it.setOnSeekChangeListener(seekBarChangeListener)
        }
        findViewById<TextView>(R.id.video_current_time).text = "00:00"

        player.addListener(object : Player.EventListener {
            // READY sets the seek bar range to the duration in milliseconds and draws one tick per
            // entry of markArr, so the ticks show markArr as it was at the latest READY
            // transition.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_READY -> {
                        findViewById<IndicatorSeekBar>(R.id.seekbar).let {
                            it.max = player.duration.toFloat()
                            it.setTickCount(markArr.size)
                            it.setTicks(markArr)
                        }
                        // Before playback starts the remaining time is the whole duration with a
                        // leading minus.
                        findViewById<TextView>(R.id.video_remain_time).text = "-${Utils.convertSecondsToHMmSs(player.duration)}"
                        findViewById<ImageView>(R.id.start_pause).visibility = View.VISIBLE
                    }
                    // At the end, polling stops, the reply adapter is reset, playback pauses and
                    // rewinds to 0, the current-time text shows the full duration, the remaining
                    // text shows -00:00 and the button returns to the play state.
                    Player.STATE_ENDED -> {
                        stopTimer()
                        findViewById<RecyclerView>(R.id.reply_area_rv).let {
                            (it.adapter as ReplyAdapter).initReply()
                        }
                        player.playWhenReady = false
                        player.seekTo(0)
                        findViewById<IndicatorSeekBar>(R.id.seekbar)?.setProgress(0f)
                        findViewById<TextView>(R.id.video_current_time).text = "${Utils.convertSecondsToHMmSs(player.duration)}"
                        findViewById<TextView>(R.id.video_remain_time).let {
                            it.text = "-00:00"
                        }
                        findViewById<ImageView>(R.id.start_pause).isSelected = false
                    }
                }
            }
        })


        findViewById<TextView>(R.id.feedback_prev_download_tv).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.start_pause).setOnClickListener(onClickListener)
        findViewById<ContentFrameLayout>(R.id.contentFrameLayout).setOnClickListener(onClickListener)
        findViewById<RecyclerView>(R.id.reply_area_rv).setOnClickListener(onClickListener)
        // The handler writes to these three views and reads this player; it has to exist before
        // startTimer runs, which a click can do only after onCreate has returned.
        timerHandler = TimerHandler(findViewById<TextView>(R.id.video_current_time), findViewById<TextView>(R.id.video_remain_time), player, findViewById<IndicatorSeekBar>(R.id.seekbar))

        // stackFromEnd makes a short list sit against the bottom edge of the view.
        val linearLayoutManager1 = LinearLayoutManager(this).apply { stackFromEnd = true }
        findViewById<RecyclerView>(R.id.reply_area_rv).layoutManager = linearLayoutManager1
        // Only onOpenFeedbackReply and onScroll act; the other callbacks are left empty.
        val replyAdapter = ReplyAdapter(replyList, object :ReplyAdapter.itemClickListener {
            override fun onSelectReply(item: FeedbackReplyData) {

            }
            override fun onDeleteReply(item: FeedbackReplyData) {

            }
            override fun onClickTime(item: FeedbackReplyData) {

            }
            // Opens the reply screen at the current playback position for the tapped reply's
            // afr_seq, passing the shared replyList.
            override fun onOpenFeedbackReply(item: FeedbackReplyData) {
                startActivityForResult(
                    FeedbackReplyActivity.getIntent(
                        this@FeedbackViewerActivity,
                        mChatData,
                        mFileName ?: "filename",
                        player.currentPosition,
                        mAcrType,
                        mAcSeq,
                        replyList,
                        item.afr_seq,
                        mAcuSeq
                    ), MOVE_FEEDBACK_REPLY
                )
            }

            // -1 means there is nothing to scroll to; any other value is used as an adapter
            // position.
            override fun onScroll(time: Int) {
                if (time != -1) findViewById<RecyclerView>(R.id.reply_area_rv).run {
                    smoothScrollToPosition(time)
                }
            }
        }, true)
        findViewById<RecyclerView>(R.id.reply_area_rv).adapter = replyAdapter

        findViewById<ImageView>(R.id.exit).setOnClickListener(View.OnClickListener {
            finish()
        })
        // An empty listener makes the bar clickable, so taps on it are consumed and do not reach
        // the views behind it.
        findViewById<ConstraintLayout>(R.id.control_bottom).setOnClickListener {

        }
        // Prepares the media; this needs the player built above.
        showContent(Constants.getContentTypeFromMessageType(mChatData.acrm_message_type))

        // Setting playWhenReady to true and then clicking start_pause toggles it back to false, so
        // playback always ends up paused and the timer stopped before the reply screen opens,
        // whatever the state was.
        findViewById<ImageView>(R.id.reply_iv).setOnClickListener(View.OnClickListener {
            player.playWhenReady = true
            findViewById<ImageView>(R.id.start_pause).performClick()
            startActivityForResult(
                FeedbackReplyActivity.getIntent(
                    this,
                    mChatData,
                    mFileName ?: "filename",
                    player.currentPosition,
                    mAcrType,
                    mAcSeq,
                    replyList,
                    mAcuSeq
                ), MOVE_FEEDBACK_REPLY
            )
        })
        // On click the button disables itself to block repeated downloads; onErrorDownload enables
        // it again, while success goes on to RecordActivity and finishes. An empty URL is passed
        // when both attach URLs are missing.
        if(getIntent().getBooleanExtra(EXTRA_ISFEEDBACK, false)) {
            findViewById<LinearLayout>(R.id.feedback_feedback_view).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.feedback_feedback_view).setOnClickListener {
                findViewById<LinearLayout>(R.id.feedback_feedback_view).isEnabled = false
                val url = if(mChatData.afr_attach_url.isNullOrEmpty()) (mChatData.acrm_attach_url?:"") else mChatData.afr_attach_url!!
                presenter.downloadPreview(url)
            }
        }
        else findViewById<LinearLayout>(R.id.feedback_feedback_view).visibility = View.GONE
    }

    /**
     * Pending timer messages are removed before the player is released so no tick reads a released
     * player; the download is cancelled so no callback reaches a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::timerHandler.isInitialized) timerHandler.removeCallbacksAndMessages(null)
        presenter.cancelDownload()
        player.release()
    }
    /**
     * Request code for camera capture results.
     */
    private val REQUEST_CAPTURE = 402

    private fun performFileSearch(mime_type: Int) {

        var intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        if (mime_type == Constants.CONTENT_TYPE_IMAGE) {
            intent.type = "*/*"
            intent.putExtra(
                Intent.EXTRA_MIME_TYPES,
                arrayOf("image/jpeg", "image/png", "image/tiff")
            )
        } else if (mime_type == Constants.CONTENT_TYPE_VIDEO) {
            intent.type = "video/*"
        } else if (mime_type == Constants.CONTENT_TYPE_FILE) {
            intent.type = "application/pdf"

        }
        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    /**
     * Asks for confirmation first; only Yes goes on to the option dialog, Cancel does nothing.
     */
    fun showReSubmitPopup() {
        var dialog = CommonDialog(this)
        dialog.showYesNoDialog(
            getString(R.string.homework_resubmit_title),
            getString(R.string.homework_resubmit_msg),
            getString(R.string.common_cancel),
            getString(R.string.homework_resubmit),
            object : CommonDialog.DialogCallbackListener {
                override fun onSelectYes() {
                    showHomeworkPopup()
                }

                override fun onSelectNo() {

                }
            })
    }

    /**
     * The content type last chosen in the homework option dialog.
     */
    private var currentContentType: Int = 0
    /* Shows the options for resubmitting homework */
    fun showHomeworkPopup() {
        // Each option below also sets submit_attach_type and submit_event on ChatMessageData;
        // onActivityResult reads those static fields when it calls saveHomework, so they must be
        // set before any result can come back.
        selectMessageType = "H"

        val dialog = AppCompatDialog(this)
        dialog.setContentView(R.layout.popup_homework_option)
        // A transparent window background lets the popup layout draw its own shape.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.findViewById<ImageView>(R.id.homework_close_iv)!!.setOnClickListener {
            dialog.dismiss()
        }

        // File option: opens the PDF picker directly, with no camera choice.
        dialog.findViewById<LinearLayout>(R.id.homework_file_view)!!.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                performFileSearch(Constants.CONTENT_TYPE_FILE)
                currentContentType = Constants.CONTENT_TYPE_FILE
                ChatMessageData.submit_attach_type = "A"
                ChatMessageData.submit_event = "U"
                dialog.dismiss()
            }
        })
        // Picture and video options first ask whether to use the camera or a file.
        dialog.findViewById<LinearLayout>(R.id.homework_picture_view)!!.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                showCameraDialog(Constants.CONTENT_TYPE_IMAGE)
                currentContentType = Constants.CONTENT_TYPE_IMAGE
                ChatMessageData.submit_attach_type = "P"
                ChatMessageData.submit_event = "U"
                dialog.dismiss()
            }
        })
        dialog.findViewById<LinearLayout>(R.id.homework_video_view)!!.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                showCameraDialog(Constants.CONTENT_TYPE_VIDEO)
                currentContentType = Constants.CONTENT_TYPE_VIDEO
                ChatMessageData.submit_attach_type = "V"
                ChatMessageData.submit_event = "U"
                dialog.dismiss()
            }
        })
        // Starts a new feedback recording for ChatMessageData.acr_seq; a RECORD_PROCESS result of
        // OK closes this viewer with OK as well.
        dialog.findViewById<RelativeLayout>(R.id.make_feedback)!!.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                dialog.dismiss()
                ChatMessageData.submit_event = "U"
                startActivityForResult(
                    SelectContentActivity.getIntent(this@FeedbackViewerActivity, ChatMessageData.acr_seq),
                    Constants.RECORD_PROCESS
                )
            }

        }
        )
        dialog.show()
    }

    /**
     * A successful save closes the viewer; the returned ChatData is not read.
     */
    override fun onSaveHomework(result: ChatData) {
        finish()
    }

    override fun onErrorSaveHomework(errorCode: Int, errorMsg: String) {
        Toast.makeText(this@FeedbackViewerActivity, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The view updates are posted with runOnUiThread; the other steps run on the thread that
     * delivers the callback.
     */
    override fun onDownloadComplete(filePath: String) {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.feedback_progress_frame).visibility = View.GONE
            Toast.makeText(this, getString(R.string.attach_file_download), Toast.LENGTH_SHORT).show()
        }
        ChatMessageData.acrm_service = "F"
        ChatMessageData.ahs_seq = 0
        ChatMessageData.submit_au_seq = 0
        // Keeps only the file name, for example /a/b/clip.mp4 gives clip.mp4.
        val name = filePath.substringAfterLast("/")
        val createdTime = Utils.secToDate(System.currentTimeMillis() * 1000, "yyyy년 MM월")
        // Builds a file URI from the local path for the selection item.
        val uri = Uri.parse("file://$filePath")
        val lineItem = LineItem(false, -1, 0, name, "0", createdTime, uri, null, Constants.CONTENT_TYPE_VIDEO, filePath)
        // Only the feedback button's download goes on to recording; the download button's download
        // only saves the file and adds it to the gallery.
        if(!isClickDownload) startFeedbackActivity(lineItem)
        galleryAddPic(filePath)
        isClickDownload = false
    }


    /**
     * Replaces the shared selection so it holds exactly this one item, starts RecordActivity and
     * closes this viewer right away.
     */
    private fun startFeedbackActivity(lineItem: LineItem) {
        SelectedContentData.selected.clear()
        SelectedContentData.selected.add(lineItem)
        startActivityForResult(
            RecordActivity.getIntent(
                this@FeedbackViewerActivity
            ),
            Constants.RECORD_PROCESS
        )
        finish()
    }

    /**
     * Undoes both download paths: hides the progress overlay, clears the download flag and enables
     * the feedback button again.
     */
    override fun onErrorDownload(errorCode: Int, errorMsg: String) {
        runOnUiThread {
            findViewById<FrameLayout>(R.id.feedback_progress_frame).visibility = View.GONE
            isClickDownload = false
            findViewById<LinearLayout>(R.id.feedback_feedback_view).isEnabled = true
        }
    }

    /**
     * onSeeking moves the player only when the change comes from the user; either way the time
     * text is refreshed and the reply list follows the whole second.
     */
    private val seekBarChangeListener: OnSeekChangeListener = object : OnSeekChangeListener {
        override fun onSeeking(seekParams: SeekParams?) {
            // Assumes the seek bar never passes null params; the !! throws otherwise.
            if (seekParams!!.fromUser) {
                player.seekTo(seekParams.progress.toLong())
            }
            updateTime(
                findViewById<TextView>(R.id.video_current_time),
                findViewById<TextView>(R.id.video_remain_time),
                player
            )

            // Calls scroll only when the whole second changes, so a drag within one second does
            // not scroll the list again.
            if (sec != TimeUnit.MILLISECONDS.toSeconds(player.currentPosition).toInt()) {
                sec = TimeUnit.MILLISECONDS.toSeconds(player.currentPosition).toInt()
                (findViewById<RecyclerView>(R.id.reply_area_rv).adapter as ReplyAdapter).scroll(sec)
            }

        }

        override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {}
        override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {}
    }

    /**
     * Sets the header and the reply list to the same visibility, shown or gone.
     */
    private fun toggleView(visible: Boolean) {
        if (visible) {
            findViewById<ConstraintLayout>(R.id.header).visibility = View.VISIBLE
            findViewById<RecyclerView>(R.id.reply_area_rv).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.header).visibility = View.GONE
            findViewById<RecyclerView>(R.id.reply_area_rv).visibility = View.GONE
        }
    }

    private fun startTimer() {
        // A delay of 0 queues the first tick at once; TimerHandler then reposts itself every 100
        // ms. Each call starts its own chain, and a single TIMER_STOP removes all pending ticks.
        timerHandler.sendEmptyMessageDelayed(TIMER_START, 0)
    }

    private fun stopTimer() {
        // The player listener is registered in onCreate before timerHandler is assigned, hence the
        // initialization check.
        if (::timerHandler.isInitialized)
            timerHandler.sendEmptyMessage(TIMER_STOP)
    }

    /**
     * Adds the flags supported by the running SDK level to the current flags; immersive sticky is
     * ORed in once more when they are applied.
     */
    private fun setUi() {
        val decorView = window.decorView
        var uiOptions = window.decorView.systemUiVisibility
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
        decorView.systemUiVisibility = uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /**
     * Pauses first, so the media is only prepared and waits for the play button.
     */
    private fun showContent(contentType: Int) {
        player.playWhenReady = false
        findViewById<ImageView>(R.id.start_pause).isSelected = player.playWhenReady
        findViewById<PlayerView>(R.id.playerView2).player = player
        findViewById<PlayerView>(R.id.playerView2).resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        // Plays the afr attachment when its URL is non-empty, otherwise the acrm attachment, or an
        // empty string when both are missing.
        val playUrl = if(!mChatData.afr_attach_url.isNullOrEmpty()) mChatData.afr_attach_url!!
        else (mChatData.acrm_attach_url?:"")

        // Local files need the default factory, remote URLs the HTTP one
        val dataSourceFactory = if (!playUrl.contains("http"))
            // A path such as /storage/x.mp4 contains no "http" and uses this factory; any address
            // containing http, https included, uses the HTTP factory.
            DefaultDataSourceFactory(
                this,
                Util.getUserAgent(this, "TuTorVi")
            )
        else DefaultHttpDataSourceFactory(Util.getUserAgent(this, "TuTorVi"))
        val mediaSource =
            ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(playUrl))
        // Starts loading; STATE_READY in the listener then sets the seek bar range and ticks.
        player.prepare(mediaSource)
    }

    /**
     * Assigned in onCreate once the player and the views exist.
     */
    private lateinit var timerHandler: TimerHandler

    /**
     * Replaces the contents of replyList in place, so the instance passed to the adapter and to
     * FeedbackReplyActivity stays the same. Only replies with del_yn "N" add a tick, in
     * milliseconds: afr_time 5 gives 5000F. The seek bar shows the new ticks at its next READY
     * transition.
     */
    override fun onGetFeedBackList(result: ArrayList<FeedbackReplyData>) {
        replyList.clear()
        replyList.addAll(result)
        markArr.clear()
        for(reply in replyList) {
            if(reply.del_yn == "N") markArr.add(reply.afr_time * 1000F)
        }
        (findViewById<RecyclerView>(R.id.reply_area_rv).adapter as ReplyAdapter).setData(result)

        // For message types "C" and "R" the reply screen opens by itself after the first load,
        // focused on mChatData.afr_seq.
        if((!isOpenReply && mChatData.acrm_message_type == "C") || (!isOpenReply && mChatData.acrm_message_type == "R")) {
            isOpenReply = true
            startActivityForResult(
                FeedbackReplyActivity.getIntent(
                    this,
                    mChatData,
                    mFileName ?: "filename",
                    player.currentPosition,
                    mAcrType,
                    mAcSeq,
                    replyList,
                    mChatData.afr_seq,
                    mAcuSeq
                ), MOVE_FEEDBACK_REPLY
            )
        }

    }

    /**
     * A failed load shows the server message and keeps the previous list.
     */
    override fun onErrorGetFeedBackList(errorCode: Int, errorMsg: String) {
        Toast.makeText(this@FeedbackViewerActivity, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Keeps the pending camera URI across recreation, since the camera app may run while this
     * activity is destroyed.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(CAPTURE_URI, captureURI)
    }

    /**
     * Dispatches by request code; only RESULT_OK results act.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == MOVE_FEEDBACK_REPLY && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                // videoTime is in seconds and the seek bar and the player use milliseconds: 75
                // becomes progress 75000f and seekTo(75000).
                val time = resultData.getIntExtra("videoTime", 0)
                findViewById<IndicatorSeekBar>(R.id.seekbar).setProgress(time * 1000f)
                player.seekTo((time * 1000).toLong())
                findViewById<RecyclerView>(R.id.reply_area_rv).let {
                    (it.adapter as ReplyAdapter).scroll(time)
                }
                findViewById<TextView>(R.id.video_current_time).text = Utils.convertSecondsToHMmSs(time)
            } else {
                // A result with no data reloads the reply list. Here an afr_attach_seq of -1
                // selects the acrm sequence.
                val afr_seq = if(mChatData.afr_attach_seq != -1) mChatData.afr_attach_seq else mChatData.acrm_attach_seq
                presenter.getReplyList(afr_seq)
            }
        } else if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A picked document is uploaded with the homework fields stored on ChatMessageData;
            // the toast follows the call.
            resultData?.data?.also { uri ->
                DLog.i("READ_REQUEST_CODE Uri: ${Uri.parse(uri.toString())}")
                presenter.saveHomework(
                    ChatMessageData.ahs_seq,
                    ChatMessageData.submit_acu_seq,
                    ChatMessageData.submit_attach_type,
                    ChatMessageData.submit_au_seq,
                    ChatMessageData.submit_event,
                    uri
                )
                Toast.makeText(
                    this@FeedbackViewerActivity,
                    R.string.record_upload,
                    Toast.LENGTH_SHORT
                ).show()
            }
        } else if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The capture was written to captureURI through EXTRA_OUTPUT, so that URI is uploaded;
            // resultData is only logged. A null captureURI shows the failure message instead.
            if (captureURI != null) {
                DLog.i("REQUEST_IMAGE_CAPTURE Uri: ${Uri.parse(captureURI.toString())}")
                presenter.saveHomework(
                    ChatMessageData.ahs_seq,
                    ChatMessageData.submit_acu_seq,
                    ChatMessageData.submit_attach_type,
                    ChatMessageData.submit_au_seq,
                    ChatMessageData.submit_event,
                    captureURI!!
                )
                Toast.makeText(this@FeedbackViewerActivity,
                    R.string.record_upload,
                    Toast.LENGTH_SHORT).show()
                resultData?.data?.also { uri ->
                    DLog.i("REQUEST_IMAGE_CAPTURE Uri: ${Uri.parse(uri.toString())}")
                }
            } else {
                Toast.makeText(this@FeedbackViewerActivity,
                    getString(R.string.homework_fail_file),
                    Toast.LENGTH_SHORT).show()
            }
        } else if ( requestCode == Constants.RECORD_PROCESS && resultCode == Activity.RESULT_OK) {
            // A finished recording is passed on as OK and closes this viewer.
            setResult(Activity.RESULT_OK)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, resultData)
    }


    /**
     * Choice 0 is the camera and needs every permission in ESSENTIAL_PERMISSIONS; the first one
     * missing triggers a request and ends the handler, so the user has to pick again after
     * granting. Choice 1 opens the file picker for the same type.
     */
    private fun showCameraDialog(type: Int) {
        val picker = AlertDialog.Builder(this)
        picker.setItems(
            arrayOf<CharSequence>(
                getString(R.string.common_camera),
                getString(R.string.common_select_file)
            )
        ) { dialog, which ->
            if (which == 0) {
                for (permission in ESSENTIAL_PERMISSIONS) {
                    if (ContextCompat.checkSelfPermission(
                            this,
                            permission
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestEssentialPermission()
                        return@setItems
                    }
                }
                dispatchTakeCaptureIntent(type)
            } else {
                performFileSearch(type)
            }
        }
        picker.create().show()
    }

    private fun requestEssentialPermission() {
        // The rationale is checked for the camera permission only; if it applies, the settings
        // dialog is shown, otherwise the system asks for all of ESSENTIAL_PERMISSIONS.
        if (shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
            showPermissionDialog()
        } else {
            requestPermissions(
                ESSENTIAL_PERMISSIONS,
                REQUEST_PERMISSIONS
            )
        }
    }

    private fun showPermissionDialog() {
        // Returns early when a dialog built earlier is still showing, so repeated denials open at
        // most one.
        if (::alertDialog.isInitialized && alertDialog != null && alertDialog.isShowing()) {
            return
        }
        alertDialog = AlertDialog.Builder(this)
            .setMessage(R.string.permission_selectcontent)
            .setPositiveButton(R.string.common_setting, { dialog, which ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // A package: URI opens this app's details page in system settings.
                intent.setData(Uri.parse("package:" + packageName))
                startActivityForResult(intent, REQUEST_PERMISSIONS)
                alertDialog.dismiss()
            })
            .setNegativeButton(R.string.common_cancel, { dialog, which ->
                alertDialog.dismiss()
            })
            .create()
        // Only the buttons can close the dialog; a touch outside it does nothing.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }



    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Ignores other request codes and an empty result, which comes from an interrupted
        // request.
        if (requestCode != REQUEST_PERMISSIONS) return
        if (grantResults.isEmpty()) return
        // Any one denial shows the settings dialog once; break stops the loop after it.
        for (grant in grantResults) if (grant != PackageManager.PERMISSION_GRANTED) {
            showPermissionDialog(); break
        }
    }

    /**
     * Nothing happens if no app can handle the capture action or the file cannot be created.
     * Otherwise captureURI is set before the camera starts, because onActivityResult reads it for
     * REQUEST_CAPTURE.
     */
    private fun dispatchTakeCaptureIntent(type: Int) {
        val contentTypeIntent =
            Intent(if (type == Constants.CONTENT_TYPE_IMAGE) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE)
        if (contentTypeIntent.resolveActivity(packageManager) != null) {
            // Create the File where the capture should go
            var outputFile: File? = null
            try {
                outputFile = createCaptureFile(type)
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }

            // Continue only if the File was successfully created
            if (outputFile != null) {
                // The authority packageName + ".provider" has to match a FileProvider declared in
                // the manifest, or getUriForFile throws.
                captureURI = FileProvider.getUriForFile(
                    this,
                    packageName + ".provider",
                    outputFile
                )
                contentTypeIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureURI)
                startActivityForResult(contentTypeIntent, REQUEST_CAPTURE)
            }
        }
    }

    @Throws(IOException::class)
    private fun createCaptureFile(type: Int): File {
        // The name starts with the local time as yyyyMMdd_HHmmss and an underscore; createTempFile
        // adds digits to keep it unique.
        val timeStamp: String =
            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val directory = FileUtils.getCaptureFile()
        val image = File.createTempFile(
            timeStamp + "_",  /* prefix */
            if (type == Constants.CONTENT_TYPE_IMAGE) ".jpg" else ".mp4",  /* suffix */
            directory /* directory */
        )
        // Records the absolute path of the new file.
        currentPhotoPath = image.absolutePath
        return image
    }
    companion object {
        /**
         * Extra keys shared by getIntent, which writes them, and onCreate, which reads them.
         */
        private const val EXTRA_CHAT_DATA = "EXTRA_CHAT_DATA"
        private const val CAPTURE_URI = "CAPTURE_URI"
        private const val EXTRA_FILENAME = "EXTRA_FILENAME"
        private const val EXTRA_ACR_TYPE = "EXTRA_ACR_TYPE"
        private const val EXTRA_CLASS_SEQ = "EXTRA_CLASS_SEQ"
        private const val EXTRA_ACU_SEQ = "EXTRA_ACU_SEQ"
        private const val EXTRA_ISFEEDBACK = "EXTRA_ISFEEDBACK"
        private const val EXTRA_IS_HOMEWORK = "EXTRA_IS_HOMEWORK"


        /**
         * Message codes for TimerHandler.
         */
        private const val TIMER_START = 101
        private const val TIMER_STOP = 102
        /**
         * Request code for document picker results.
         */
        private const val READ_REQUEST_CODE = 420

        /**
         * Packs every extra that onCreate reads; isFeedback shows the feedback button and
         * isHomework the resubmit button, and both default to false.
         */
        fun getIntent(
            context: Context,
            data: ChatData,
            filename: String,
            acrType: String,
            acSeq: Int,
            acuSeq: Int,
            isFeedback: Boolean = false,
            isHomework: Boolean = false
        ): Intent = Intent(context, FeedbackViewerActivity::class.java).apply {
            putExtra(EXTRA_CHAT_DATA, data)
            putExtra(EXTRA_FILENAME, filename)
            putExtra(EXTRA_ACR_TYPE, acrType)
            putExtra(EXTRA_CLASS_SEQ, acSeq)
            putExtra(EXTRA_ACU_SEQ, acuSeq)
            putExtra(EXTRA_ISFEEDBACK, isFeedback)
            putExtra(EXTRA_IS_HOMEWORK, isHomework)

        }

        /**
         * Writes the player position in milliseconds to the current-time text and, when a seek bar
         * is given, to its progress.
         */
        fun updateTime(
            currentTV: TextView,
            remainTV: TextView,
            player: SimpleExoPlayer,
            seekBar: IndicatorSeekBar? = null
        ) {
            currentTV.text = Utils.convertSecondsToHMmSs(player.currentPosition)
            seekBar?.setProgress(player.currentPosition.toFloat())
        }
    }

    /**
     * The no-argument Handler() binds to the looper of the thread that creates it, the main thread
     * in onCreate, so its messages can touch the views.
     */
    class TimerHandler(
        private val currentTV: TextView,
        private val remainTV: TextView,
        private val player: SimpleExoPlayer,
        private val seekBar: IndicatorSeekBar
    ) :
        Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Each tick refreshes the views and queues the next one 100 ms later, so polling
                // runs until TIMER_STOP.
                TIMER_START -> {
                    updateTime(currentTV, remainTV, player, seekBar)
                    sendEmptyMessageDelayed(TIMER_START, 100)
                }
                // Removes every pending tick, which ends all running chains at once.
                TIMER_STOP -> {
                    removeMessages(TIMER_START)
                }
            }
        }
    }
}
