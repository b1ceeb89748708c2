/*
 * Shows one homework item (title, attached image or video, text, deadline and edit history) and
 * lets a student submit an attachment for it. The data comes either from a homeworkData extra or
 * from the presenter, whose callbacks (onHomeworkInfo, onCheckHomework, onSaveHomework and their
 * error counterparts) update the screen. Submitting runs in this order: submit button,
 * checkHomeworkSubmit, options popup, camera or document picker, a size check in onActivityResult,
 * then either a direct saveHomework with a Uri or a MediaTransformer transcode that saves the
 * output file. The submission's ids and attach type pass between these steps through static
 * ChatMessageData fields, so the steps must run in that order. captureURI is kept across activity
 * recreation through the saved instance state.
 */
package com.solrario.tutorvi.homework

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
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
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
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
import com.solrario.tutorvi.homework.contract.HomeworkViewContract
import com.solrario.tutorvi.homework.presenter.HomeworkViewPresenter
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.preview.PreviewActivity
import com.solrario.tutorvi.record.select.SelectContentActivity
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.NavigationBarView
import com.linkedin.android.litr.MediaTransformer
import com.linkedin.android.litr.analytics.TrackTransformationInfo

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import wseemann.media.FFmpegMediaMetadataRetriever

/**
 * Implements HomeworkViewContract.View, so the presenter created in onCreate reports back through
 * the on… overrides below. Every lateinit field except captureURI and alertDialog is assigned in
 * onCreate, before any other callback can read it.
 */
class HomeworkViewActivity : BaseActivity(), HomeworkViewContract.View {

    /**
     * Inline player. initPlayer creates it only when a video thumbnail cannot be extracted, and
     * onDestroy releases it and sets it back to null.
     */
    private var player: SimpleExoPlayer? = null

    private var playWhenReady = true
    private var currentWindow = 0
    private var playbackPosition = 0L

    var selectMessageType = "SC"
    private lateinit var presenter:HomeworkViewPresenter

    /**
     * Absolute path of the latest capture file, set by createCaptureFile.
     */
    private var currentPhotoPath = ""

    private var deadLineYn:Boolean = false

    private var acSeq:Int = 0

    private var contentType = "T"
    /**
     * Holds the type picked in the popup (image, video or file constant). onActivityResult uses it
     * to decide whether a large pick is a video that needs transcoding. It stays 0 until a choice
     * is made.
     */
    private var currentContentType = 0

    /**
     * Request code for SelectContentActivity. A RESULT_OK under this code marks the homework as
     * submitted without an upload from this screen.
     */
    private var MOVE_REC = 1006
    /**
     * When true, initView hides the submit button. The value comes from EXTRA_IS_TREAHCER, whose
     * default differs between the two getIntent overloads.
     */
    private var isTeacher = false

    /**
     * The homework being shown. The submit click dereferences it with !!, so the intent or
     * onHomeworkInfo must set it before the submit button is tapped.
     */
    private var homeworkData:homeworkData? = null
    /**
     * Content Uri that the camera app writes to. dispatchTakeCaptureIntent sets it,
     * onActivityResult reads it, and onSaveInstanceState/onCreate carry it across recreation.
     */
    private lateinit var captureURI:Uri

    lateinit var alertDialog:AlertDialog

    lateinit var sourceMedia:SourceMedia

    /**
     * Full-screen encoding dialog shown while compressData transcodes. It is null until the first
     * compression.
     */
    var mProgressbar : AppCompatDialog? = null

    lateinit var mediaTransformer: MediaTransformer
    lateinit var transcodingConfigPresenter: TranscodingConfigPresenter

    lateinit var transformationPresenter: TransformationPresenter
    lateinit var transformationState: TransformationState

    lateinit var targetMedia:TargetMedia

    /**
     * Path of the transcoded file. The save callbacks empty it after deleting the file, so an
     * empty value means there is nothing to clean up.
     */
    var outputPath = ""

    private val dtf = SimpleDateFormat("yyyy-MM-dd HH:mm")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera Uri is restored before anything else. If the activity was recreated while the
        // camera app was open, onActivityResult reads captureURI, and reading a lateinit that was
        // never assigned would throw.
        savedInstanceState?.getParcelable<Uri>(CAPTURE_URI)?.let { captureURI = it }
        setContentView(R.layout.activity_homwork_viewer )

        findViewById<NavigationBarView>(R.id.navibar).setLeftBtnListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                finish()
            }
        })

        presenter = HomeworkViewPresenter(this)
        presenter.view = this
        // Covers the content area until an image loads, a load fails, or initView finds no
        // attachment.
        findViewById<FrameLayout>(R.id.progress_frame).visibility = View.VISIBLE

        // There are two entry paths: a full homeworkData extra, or only an ahs_seq to fetch. With
        // data, EXTRA_PREV set to true renders it at once; otherwise the screen refetches the
        // teacher view by ah_seq.
        if(intent.extras?.get(EXTRA_DATA) != null) {
            homeworkData = intent.extras!!.get(EXTRA_DATA) as homeworkData
            isTeacher = intent.extras!!.getBoolean(EXTRA_IS_TREAHCER)
            if(intent.extras != null && !intent.extras!!.getBoolean(EXTRA_PREV)){
                presenter.getTeacherHomeworkViewInfo(homeworkData!!.ah_seq)
            }else{
                initView(homeworkData!!, isTeacher)
            }
        }else{
            // isTeacher is assigned after the request is sent. onHomeworkInfo passes it to
            // initView, so it must be set before that callback runs.
            presenter.getHomeworkInfo(intent.extras!!.getInt(EXTRA_AHS_SEQ))
            isTeacher = intent.extras!!.getBoolean(EXTRA_IS_TREAHCER)
        }


        findViewById<TextView>(R.id.submit_homework_tv).setOnClickListener(onClickListener)

        // The transcoding objects are built once per activity and reused by every compressData
        // call. onDestroy releases mediaTransformer.
        sourceMedia = SourceMedia()
        mediaTransformer = MediaTransformer(applicationContext)

        transformationState = TransformationState()
        transformationPresenter = TransformationPresenter(this, mediaTransformer)

        targetMedia = TargetMedia()
        transcodingConfigPresenter = TranscodingConfigPresenter(this, targetMedia)

    }

     /**
      * Transcodes a large video into a new mp4 and uploads the result. Progress appears in a
      * full-screen dialog. Pressing back dismisses the dialog and cancels the request by
      * transformationState.requestId. On completion, saveHomework receives the output file rather
      * than the source Uri, and outputPath lets the save callbacks delete that file afterwards.
      * The submit ids and attach type must already be stored in ChatMessageData.
      */
     fun compressData(file:Uri) {

        mProgressbar = AppCompatDialog(this@HomeworkViewActivity)

        mProgressbar?.setContentView(R.layout.layout_encoding_dialog)
        mProgressbar?.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )
        // -1 in both dimensions is MATCH_PARENT, so the transparent dialog covers the whole
        // window.
        mProgressbar?.window!!.setLayout(-1, -1)
        mProgressbar?.show()

        // The listener returns true for every key, so the dialog consumes all key events; only
        // back has any effect.
        mProgressbar?.setOnKeyListener { arg0, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                mProgressbar?.dismiss()
                mediaTransformer.cancel(transformationState.requestId);
            }
            true
        }

        // Fills sourceMedia, including its tracks, from the picked Uri. targetMedia copies those
        // tracks below, so this call must come first.
        updateSourceMedia(sourceMedia, file)

        // The file name is a timestamp from Utils plus "_attach.mp4", placed under the path
        // FileUtils.getFeedbackFilePath builds.
        val path = Utils.convertTimeStampToDateTimeSec(System.currentTimeMillis())+"_attach.mp4"

        val targetFile = File(FileUtils.getFeedbackFilePath(path))

        outputPath = targetFile.path

        targetMedia.targetFile = targetFile

        targetMedia.tracks = sourceMedia.tracks

        // Resets state and stats so a second compression does not start from the previous run's
        // values.
        transformationState.setState(0)
        transformationState.setStats(null)
        transformationPresenter.startTransformation(
            sourceMedia,
            targetMedia,
            transformationState,
            object : MediaTransformationListener(this, transformationState.requestId, transformationState) {
                override fun onStarted(s: String) {
                    super.onStarted(s)
                    Log.d("trans", "start")
                }

                override fun onProgress(s: String, v: Float) {
                    super.onProgress(s, v)
                    Log.d("trans", v.toString())

                    // v is a fraction. For v = 0.375 the bar gets 37 and the label shows "37%",
                    // because toInt truncates.
                    mProgressbar?.findViewById<ProgressBar>(R.id.encoding_pb)?.progress = (v * 100).toInt()
                    mProgressbar?.findViewById<TextView>(R.id.encoding_progress_tv)?.text = "${(v * 100).toInt().toString()}%"
                }

                override fun onCompleted(s: String, list: MutableList<TrackTransformationInfo>?) {
                    super.onCompleted(s, list)
                    Log.d("trans", "finish")
                    mProgressbar?.dismiss()
                    // Sends the transcoded file with a null Uri. This is the reverse of the direct
                    // upload in onActivityResult, which sends a Uri and a null file.
                    presenter.saveHomework(ChatMessageData.ahs_seq, ChatMessageData.submit_acu_seq, ChatMessageData.submit_attach_type, ChatMessageData.submit_au_seq, ChatMessageData.submit_event, targetFile,null)
                    Toast.makeText(this@HomeworkViewActivity, R.string.record_upload,Toast.LENGTH_SHORT).show()
                }

                override fun onCancelled(
                    s: String,
                    trackTransformationInfos: MutableList<TrackTransformationInfo>?
                ) {
                    mProgressbar?.dismiss()
                    super.onCancelled(s, trackTransformationInfos)
                }

                override fun onError(s: String, throwable: Throwable?, trackTransformationInfos: MutableList<TrackTransformationInfo>?) {
                    super.onError(s, throwable, trackTransformationInfos)
                    mProgressbar?.dismiss()
                    Toast.makeText(this@HomeworkViewActivity,"",Toast.LENGTH_SHORT).show()
                    Log.d("trans", "error")
                }
            })
    }


    /**
     * Renders a homeworkData into the layout. For the attachment, ah_attach_url is used first and
     * ahs_attach_url only when the first is null or empty. Videos show an extracted frame in the
     * ImageView with a play button; if extraction throws, the player view plays the Uri inline.
     * Images load through Glide. Tapping the image or the play button opens PreviewActivity. The
     * method also sets the submit button state and text, the deadline line and the edit-history
     * line.
     */
    fun initView(result:homeworkData, isTeacher:Boolean = false){

        findViewById<NavigationBarView>(R.id.navibar).setCenterText(result.ah_title)

        hideProgressBar()


        // The submit button is hidden for finished homework (status "END") and for teachers, and
        // shown otherwise.
        if(result.ah_status == "END" || isTeacher){
            findViewById<TextView>(R.id.submit_homework_tv).visibility = View.GONE
        }else {
            findViewById<TextView>(R.id.submit_homework_tv).visibility = View.VISIBLE
        }

        // With no attachment at all, the media views and their cover are hidden.
        if(result.ah_attach_url.isNullOrEmpty() && result.ahs_attach_url.isNullOrEmpty()){
            findViewById<ImageView>(R.id.homework_content_iv).visibility = View.GONE
            findViewById<PlayerView>(R.id.homework_content_pv).visibility = View.GONE
            findViewById<ImageButton>(R.id.exo_play_ib).visibility = View.GONE
            findViewById<FrameLayout>(R.id.progress_frame).visibility = View.GONE
        }else{

            // toString turns a null url into the text "null", so a missing url is tested as that
            // string. If either url looks like a video, the video branch runs.
            if(isVideo(result.ah_attach_url.toString()) || isVideo(result.ahs_attach_url.toString())) {

                findViewById<ImageView>(R.id.homework_content_iv).visibility = View.GONE
                findViewById<PlayerView>(R.id.homework_content_pv).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.exo_play_ib).visibility = View.VISIBLE

                // ah_attach_url wins when it is non-empty. This path is used only by the player
                // fallback in the catch below.
                val path = if(!result.ah_attach_url.isNullOrEmpty()) result.ah_attach_url else result.ahs_attach_url

                try {
                    // Frame extraction runs on the calling thread and may throw for sources it
                    // cannot open. The catch below then falls back to the player.
                    val bitmap = retriveVideoFrameFromVideo(if(!result.ah_attach_url.isNullOrEmpty()) result.ah_attach_url else result.ahs_attach_url)
                    if(bitmap != null){
                        // When a thumbnail exists, the ImageView replaces the player view, and
                        // taps go to PreviewActivity instead of inline playback.
                        findViewById<ImageView>(R.id.homework_content_iv).visibility = View.VISIBLE
                        findViewById<PlayerView>(R.id.homework_content_pv).visibility = View.GONE

                        // Both listener methods return false, so Glide still delivers the result
                        // to the ImageView; the listeners only hide progress_frame.
                        Glide.with(this).load(bitmap).listener(object :RequestListener<Drawable>{
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                findViewById<FrameLayout>(R.id.progress_frame).visibility = View.GONE
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                findViewById<FrameLayout>(R.id.progress_frame).visibility = View.GONE
                                return false
                            }
                        }).into(findViewById<ImageView>(R.id.homework_content_iv))
                    }
                }catch (e:Throwable){
                    // Fallback: hide the cover, show the PlayerView and prepare the chosen path in
                    // ExoPlayer.
                    e.printStackTrace()

                    findViewById<FrameLayout>(R.id.progress_frame).visibility = View.GONE

                    findViewById<ImageView>(R.id.homework_content_iv).visibility = View.GONE
                    findViewById<PlayerView>(R.id.homework_content_pv).visibility = View.VISIBLE

                    val videoURI = Uri.parse(path)

                    initPlayer(videoURI)
                }


            }else{


                findViewById<PlayerView>(R.id.homework_content_pv).visibility = View.GONE
                findViewById<ImageView>(R.id.homework_content_iv).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.exo_play_ib).visibility = View.GONE

                Glide.with(this)
                    .load(if(!result.ah_attach_url.isNullOrEmpty()) Uri.parse(result.ah_attach_url) else Uri.parse(result.ahs_attach_url))
                    .listener(object :RequestListener<Drawable>{
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<FrameLayout>(R.id.progress_frame).visibility = View.GONE
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            findViewById<FrameLayout>(R.id.progress_frame).visibility = View.GONE
                            return false
                        }

                    })
                    .into(findViewById<ImageView>(R.id.homework_content_iv))
            }

            findViewById<ImageButton>(R.id.exo_play_ib).setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {

                    // The content type is image only when neither url looks like a video. The last
                    // argument is true unless the activity was opened with EXTRA_PREV set to true.
                    // The !! on ahs_attach_url holds because this block runs only when at least
                    // one url is non-empty.
                    startActivity(PreviewActivity.getIntent(this@HomeworkViewActivity,
                        if(!result.ah_attach_url.isNullOrEmpty()) result.ah_attach_url!! else result.ahs_attach_url!!,
                        if(!isVideo(result.ah_attach_url.toString()) && !isVideo(result.ahs_attach_url.toString())){
                            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE
                        }else{
                            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO
                        }, "",false,false,0,if(intent.extras!!.getBoolean(EXTRA_PREV,false)) false else true))
                }

            })

            // Opens the same preview as the play button, so tapping the thumbnail or image shows
            // the full preview.
            findViewById<ImageView>(R.id.homework_content_iv).setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {

                    startActivity(PreviewActivity.getIntent(this@HomeworkViewActivity,
                        if(!result.ah_attach_url.isNullOrEmpty()) result.ah_attach_url!! else result.ahs_attach_url!!,
                        if(!isVideo(result.ah_attach_url.toString()) && !isVideo(result.ahs_attach_url.toString())){
                            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE
                        }else{
                            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO
                        }, "",false,false,0,if(intent.extras!!.getBoolean(EXTRA_PREV,false)) false else true))
                }

            })
        }

        // The content text is set only when present; otherwise the view keeps its layout
        // visibility.
        if(!result.ah_contents.isNullOrEmpty()){
            findViewById<TextView>(R.id.homework_content_tv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.homework_content_tv).text = result.ah_contents
        }

        // isSelected also serves as the "can submit" flag. The click listener acts only while it
        // is true, and submit_yn "Y" clears it.
        if(result.submit_yn == "Y"){
            findViewById<TextView>(R.id.submit_homework_tv).isSelected = false
            findViewById<TextView>(R.id.submit_homework_tv).text = getString(R.string.homework_submit_complete)
        }else{
            findViewById<TextView>(R.id.submit_homework_tv).isSelected = true
        }


        // The deadline is formatted with a pattern taken from resources and highlighted in
        // ImportantColor inside the message.
        if(!result.expire_at.isNullOrEmpty()){
            findViewById<LinearLayout>(R.id.message_box_view).visibility = View.VISIBLE

            val sdf = SimpleDateFormat(getString(R.string.homework_deadline_date_format))
            val fmcDate = sdf.format(Utils.convertUtctoSec(result.expire_at!!))

            findViewById<TextView>(R.id.limit_date_tv).text = Utils.highLightText(this, getString(R.string.homework_deadline_msg, fmcDate),fmcDate, R.color.ImportantColor)
        }else{
            // This hides the message box, but the history block below shows it again when
            // homeworkHistory exists, so the order of these two blocks matters.
            findViewById<LinearLayout>(R.id.message_box_view).visibility = View.GONE
            findViewById<TextView>(R.id.limit_date_tv).visibility = View.GONE
        }


        if(result.homeworkHistory != null){
            findViewById<LinearLayout>(R.id.message_box_view).visibility = View.VISIBLE

            // The edit time uses a fixed pattern rather than the resource pattern used for the
            // deadline.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm")
            val date = sdf.format(Utils.convertUtctoSec(result.homeworkHistory!!.create_at!!))
            findViewById<TextView>(R.id.modify_date_tv).text = "• "+getString(R.string.homework_modify_date, date)+" "

            // A reason, when present, is added on a new indented line after the edit date.
            if(result.homeworkHistory!!.ahh_reason != null){
                findViewById<TextView>(R.id.modify_date_tv).text = findViewById<TextView>(R.id.modify_date_tv).text.toString() + " \n  "+ result.homeworkHistory!!.ahh_reason
            }
        }else{
            findViewById<TextView>(R.id.modify_date_tv).visibility = View.GONE
        }

    }

    /**
     * Grabs one frame near the start of videoPath. OPTION_CLOSEST takes the frame closest to that
     * time rather than the nearest sync frame. The retriever is released in finally whether or not
     * the call succeeds. Errors from setDataSource propagate to the catch in initView.
     */
    @Throws(Throwable::class)
    fun retriveVideoFrameFromVideo(videoPath:String?):Bitmap {

        val retriever = FFmpegMediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)

            retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM)
            retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST)

            val bitmap = retriever.getFrameAtTime(20000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);

            val art: ByteArray? = retriever.getEmbeddedPicture()

            return bitmap
        } finally {
            retriever.release()
        }
    }

    /**
     * Creates the player only once. Later calls do nothing while player is non-null, so a second
     * call's Uri is ignored. Playback waits for the user because playWhenReady is false.
     */
    private fun initPlayer(uri:Uri) {
        if (player == null) {

            player = SimpleExoPlayer.Builder(this).build()
            player!!.playWhenReady = false
            findViewById<PlayerView>(R.id.homework_content_pv).player = player

            player!!.addListener(object : Player.EventListener {
                // When the player is ready, the play button is shown. At the end of playback the
                // player pauses and rewinds to 0, so the next play starts from the beginning.
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            findViewById<ImageButton>(R.id.exo_play_ib).visibility = View.VISIBLE
                        }
                        Player.STATE_ENDED -> {
                            //Stop video when ended
                            player!!.playWhenReady = false
                            player!!.seekTo(0)
                        }
                    }
                }
            })


            player!!.addVideoListener(object : VideoListener {
                override fun onRenderedFirstFrame() {
                }
            })


            // ExoPlayer's helper returns true when it had to request storage permission for a file
            // Uri. In that case preparation is skipped, and nothing in this method retries it.
            val maybeRequestReadExternalPermission: Boolean =
                Util.maybeRequestReadExternalStoragePermission(
                    this,
                    uri
                )
            if (!maybeRequestReadExternalPermission) {
                val mediaSource = buildMediaSource(uri, "")
                player?.prepare(mediaSource, false, false)
            }
        }
    }

    /**
     * uri 로 부터 미디어 source 를 얻는다.
     */
    private fun buildMediaSource(
        uri: Uri,
        overrideExtension: String?
    ): MediaSource {
        // Any Uri whose text contains "http" uses the HTTP factory; others, such as file or
        // content Uris, go through DefaultDataSourceFactory. Both use a user agent built from
        // "TuTorVi".
        val dataSource =
            if (uri.toString().contains("http")) DefaultHttpDataSourceFactory(
                Util.getUserAgent(
                    this,
                    "TuTorVi"
                )
            ) else DefaultDataSourceFactory(this, Util.getUserAgent(this, "TuTorVi"))
        val mediaSource =
            ProgressiveMediaSource.Factory(dataSource).createMediaSource(uri)


        return mediaSource
    }


    private fun isVideo(path:String):Boolean{
        return Utils.isVideo(path) || path.contains("/video")
    }

    /**
     * Returns the text after the last dot, so "clip.mp4" gives "mp4". With no dot, lastIndexOf is
     * -1 and the whole string comes back.
     */
    private fun getExtension(url:String):String{
        return url.substring(url.lastIndexOf(".")+1,url.length)
    }

    /**
     * A submission starts only from the submit button, and only while it is selected. The listener
     * records the service, ahs_seq, user id and event "C" in ChatMessageData for the later
     * saveHomework. It then asks the presenter whether submission is allowed, and onCheckHomework
     * continues the flow.
     */
    var onClickListener: View.OnClickListener = object:OnSingleClickListener(){
        override fun onSingleClick(v: View?) {

            if(v!! == findViewById<TextView>(R.id.submit_homework_tv) && findViewById<TextView>(R.id.submit_homework_tv).isSelected){

                ChatMessageData.acrm_service = "SC"
                ChatMessageData.ahs_seq = homeworkData!!.ahs_seq
                ChatMessageData.submit_au_seq = user.au_seq
                ChatMessageData.submit_event = "C"
                presenter.checkHomeworkSubmit(homeworkData!!.ahs_seq,homeworkData!!.submit_au_seq, homeworkData!!.submit_acu_seq)
            }
        }
    }


    /**
     * Stores the fetched homework and its acu_seq in ChatMessageData, which every saveHomework
     * call reads, then renders the view.
     */
    override fun onHomeworkInfo(result: homeworkData) {
        hideProgressBar()

        homeworkData = result
        ChatMessageData.submit_acu_seq = result.acu_seq

        initView(homeworkData!!, isTeacher)
    }
    override fun onErrorHomeworkInfo(errorCode: Int, errorMsg: String) {
        hideProgressBar()
        Toast.makeText(this,errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the exact string "true" opens the options popup; any other result ends the flow without
     * a message.
     */
    override fun onCheckHomework(result: String) {
        hideProgressBar()
        if(result == "true"){
            showHomeworkPopup()
        }
    }
    override fun onErrorCheckHomework(errorCode: Int, errorMsg: String) {
        hideProgressBar()
        Toast.makeText(this,errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * After a successful upload, the button is marked as submitted, any transcoded temp file is
     * deleted, RESULT_OK goes back to the caller and the screen closes. Deletion errors are
     * swallowed so they cannot stop the finish.
     */
    override fun onSaveHomework(result: ChatData) {
        hideProgressBar()
        Toast.makeText(this,getString(R.string.homework_submit_complete_msg), Toast.LENGTH_SHORT).show()
        findViewById<TextView>(R.id.submit_homework_tv).isSelected = false
        findViewById<TextView>(R.id.submit_homework_tv).text = getString(R.string.homework_submit_complete)

        try {
            if (outputPath.isNotEmpty()) {
                FileUtils.deleteFile(outputPath)
                outputPath = ""
            }
        }catch (e: java.lang.Exception){ }

        setResult(Activity.RESULT_OK)
        finish()
    }
    /**
     * On failure the transcoded temp file is also deleted, so a retry transcodes again. The screen
     * stays open.
     */
    override fun onErrorSaveHomework(errorCode: Int, errorMsg: String) {
        hideProgressBar()
        try {
            if (outputPath.isNotEmpty()) {
                FileUtils.deleteFile(outputPath)
                outputPath = ""
            }
        }catch (e: java.lang.Exception){ }

        Toast.makeText(this,errorMsg, Toast.LENGTH_SHORT).show()
    }


    /**
     * Offers four routes: PDF file, picture, video, or feedback recording. Each of the first three
     * sets currentContentType and ChatMessageData.submit_attach_type ("A", "P" or "V"), which
     * onActivityResult and saveHomework read. They are set right after the launch call, inside the
     * same click handler, before any result can return.
     */
    fun showHomeworkPopup(){
        selectMessageType = "H"

        val mDialog = AppCompatDialog(this@HomeworkViewActivity)

        mDialog.setContentView(R.layout.popup_homework_option)
        mDialog.window!!.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT)
        )

        mDialog.findViewById<ImageView>(R.id.homework_close_iv)!!.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                mDialog.dismiss()
            }
        })

        mDialog.findViewById<LinearLayout>(R.id.homework_file_view)!!.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                performFileSearch(com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE)
                currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE

                ChatMessageData.submit_attach_type = "A"

                mDialog.dismiss()
            }

        })

        mDialog.findViewById<LinearLayout>(R.id.homework_picture_view)!!.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {


                showCameraDialog(com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE)
                currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE

                ChatMessageData.submit_attach_type = "P"

                mDialog.dismiss()
            }
        })


        mDialog.findViewById<LinearLayout>(R.id.homework_video_view)!!.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {

                showCameraDialog(com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO)
                currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO

                ChatMessageData.submit_attach_type = "V"

                mDialog.dismiss()
            }
        })

        mDialog.findViewById<RelativeLayout>(R.id.make_feedback)!!.setOnClickListener(object : OnSingleClickListener(){
            override fun onSingleClick(v: View?) {
                mDialog.dismiss()
                // The feedback route skips the upload path. SelectContentActivity receives
                // EXTRA_ACR_SEQ, which is 0 (getInt's default) when the activity was opened with
                // the homeworkData overload.
                startActivityForResult(SelectContentActivity.getIntent(this@HomeworkViewActivity, intent.extras!!.getInt(EXTRA_ACR_SEQ)),MOVE_REC)
            }

        })

        mDialog.show()

    }



    /**
     * Item 0 takes a capture and item 1 picks a file of the same type. The capture path checks
     * every permission in ESSENTIAL_PERMISSIONS2. At the first missing one it requests permissions
     * and returns, so the user must choose again after granting.
     */
    private fun showCameraDialog(type:Int) {

        val builder =  AlertDialog.Builder(this)

        val items = arrayOf<CharSequence>(
            getString(R.string.common_camera),
            getString(R.string.common_select_file)
        )

        builder.setItems(items) { _, item ->

            // 클릭된 입력값에 따라서 해당 기능 수행
            when (item) {
                0 -> {
                    for(permission in Constants.getESSENTIAL_PERMISSIONS2()){
                        if (ContextCompat.checkSelfPermission(this, permission)
                            != PackageManager.PERMISSION_GRANTED) {
                            requestEssentialPermission()
                            return@setItems
                        }
                    }

                    dispatchTakeCaptureIntent(type)
                }
                else -> {
                    performFileSearch(type)
                }
            }
        }

        builder.create().show()
    }


    /**
     * Launches the image or video capture app, with EXTRA_OUTPUT pointing at a new file. Nothing
     * happens when no app resolves the intent or the file cannot be created. The authority
     * "$packageName.provider" must match a FileProvider declared in the manifest, or getUriForFile
     * throws.
     */
    private fun dispatchTakeCaptureIntent(type:Int) {

        val takePictureIntent = Intent(if(type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE)

        // Ensure that there's a camera activity to handle the intent
        takePictureIntent.resolveActivity(packageManager)?.also {
            // Create the File where the photo should go
            val photoFile: File? = try {
                createCaptureFile(type)
            } catch (ex: IOException) {
                // Error occurred while creating the File
                null
            }
            // Continue only if the File was successfully created
            photoFile?.also {

                //File 의 파일의 경로를 Uri 형태로 저장
                captureURI = FileProvider.getUriForFile(this,"$packageName.provider", it)
                // onActivityResult reads captureURI, not resultData, for captures, so the field
                // must be set before launch.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureURI)
                startActivityForResult(takePictureIntent, REQUEST_CAPTURE)
            }
        }
    }

    /**
     * Opens the system document picker filtered by the requested type. A type other than the three
     * constants leaves the MIME type unset. Results return under READ_REQUEST_CODE.
     */
    private fun performFileSearch(mime_type:Int) {


        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)


        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE)


        if(mime_type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE){
            // Filter to show only images, using the image MIME data type.
            // If one wanted to search for ogg vorbis files, the type would be "audio/ogg".
            // To search for all documents available via installed storage providers,
            // it would be "*/*".
            intent.type = "*/*"
            val mimetypes = arrayOf("image/jpeg","image/png","image/tiff")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
        }else if(mime_type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO){
            intent.type = "video/*"
        }else if(mime_type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE){
            intent.type = "application/pdf"
        }


        startActivityForResult(intent, READ_REQUEST_CODE)
    }


    /**
     * Creates an empty file named from the current time in FileUtils.getCaptureFile.
     * createTempFile inserts a unique number after the prefix, so two captures in the same second
     * still get distinct files. The suffix is .jpg for images and .mp4 for any other type.
     */
    @Throws(IOException::class)
    private fun createCaptureFile(type:Int): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File = FileUtils.getCaptureFile()

        return File.createTempFile("${timeStamp}_", if(type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE)".jpg" else ".mp4", storageDir).apply {
            // Save a file: path for use with ACTION_VIEW intents
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Reads the whole Uri as text. Lines are joined without separators, so "a\nb" becomes "ab". A
     * null stream from the resolver yields an empty string, and use closes both readers.
     */
    @Throws(IOException::class)
    private fun readInputStreamFromUri(uri: Uri):String {
        val stringBuilder = StringBuilder()
        val inputStream = contentResolver.openInputStream(uri)
        inputStream?.use { stream ->
            BufferedReader(InputStreamReader(stream)).use { reader ->
                var line: String? = reader.readLine()
                while (line != null) {
                    stringBuilder.append(line)
                    line = reader.readLine()
                }
            }
        }

        return stringBuilder.toString()
    }


    /**
     * Only the camera permission decides whether the rationale dialog appears. Otherwise the whole
     * ESSENTIAL_PERMISSIONS2 set is requested under the REQUEST_PERMISSIONS code, which
     * onRequestPermissionsResult answers.
     */
    private fun requestEssentialPermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            // 필수권한 체크

            showPermissionDialog()
        } else {
            requestPermissions(
                Constants.getESSENTIAL_PERMISSIONS2(),
                Constants.getREQUEST_PERMISSIONS()
            )
        }
    }


    /**
     * Shows at most one settings prompt: it returns early if the dialog already exists and is
     * showing. The positive button opens this app's details page in system settings.
     */
    private fun showPermissionDialog() {

        if(this::alertDialog.isInitialized){
            if(alertDialog.isShowing){
                return
            }
        }

        alertDialog = AlertDialog.Builder(this)
            .setMessage(R.string.permission_selectcontent)
            .setPositiveButton(
                R.string.common_setting
            ) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.parse("package:$packageName")
                // This request code has no case in onActivityResult, so returning from settings
                // changes nothing here; the user has to start the capture again.
                startActivityForResult(intent, Constants.getREQUEST_PERMISSIONS())
                alertDialog.dismiss()
            }
            .setNegativeButton(
                R.string.common_cancel
            ) { _, _ -> alertDialog.dismiss() }
            .create()

        alertDialog.setCanceledOnTouchOutside(false)

        alertDialog.show()

    }


    /**
     * Any denied permission shows the settings prompt again. An empty grantResults (an interrupted
     * request) and an all-granted result both do nothing, and a grant does not resume the capture.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            Constants.getREQUEST_PERMISSIONS() -> {
                // 필수권한처리
                if (grantResults.isNotEmpty()) {
                    for (result in grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            showPermissionDialog()
                            return
                        }
                    }

                }
            }
        }
    }




    /**
     * The Uri is saved only once a capture has been started; onCreate restores it under
     * CAPTURE_URI.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this::captureURI.isInitialized) {
            outState.putParcelable(CAPTURE_URI, captureURI)
        }
    }

    /**
     * Handles three flows: picked document, camera capture and feedback recording. Picks and
     * captures pass the same size check on FileUtils.getFileSize: values below 314572800 are
     * accepted, and a video above 104857600 is transcoded first. For example, a video of 150000000
     * goes to compressData, one of 50000000 uploads as is, and one of 400000000 shows
     * attach_limit_msg. Non-video types are never transcoded, whatever their size.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {

        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // A null result intent or a null data Uri ends here with nothing done.
            resultData?.data?.also { uri ->
                DLog.i("READ_REQUEST_CODE Uri: ${Uri.parse(uri.toString())}")
                val target_file_size = FileUtils.getFileSize(this, uri)
                if(target_file_size < 314572800){

                    if(currentContentType == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO && target_file_size > 104857600){

                        compressData(uri)
                    }else{
                        presenter.saveHomework(ChatMessageData.ahs_seq, ChatMessageData.submit_acu_seq, ChatMessageData.submit_attach_type, ChatMessageData.submit_au_seq, ChatMessageData.submit_event, null,uri)
                        Toast.makeText(this,R.string.record_upload, Toast.LENGTH_SHORT).show()
                    }

                }else{
                    Toast.makeText(this, getString(R.string.attach_limit_msg), Toast.LENGTH_SHORT).show()
                }
            }
        }else if(requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK){
            // Captures use captureURI rather than resultData, because the capture app wrote to the
            // EXTRA_OUTPUT Uri.
            DLog.i("REQUEST_IMAGE_CAPTURE Uri: ${Uri.parse(captureURI.toString())}")
            val target_file_size = FileUtils.getFileSize(this, Uri.parse(captureURI.toString()))
            if(target_file_size < 314572800) {

                if(currentContentType == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO && target_file_size > 104857600){

                    compressData(Uri.parse(captureURI.toString()))
                }else{
                    presenter.saveHomework(ChatMessageData.ahs_seq, ChatMessageData.submit_acu_seq, ChatMessageData.submit_attach_type, ChatMessageData.submit_au_seq, ChatMessageData.submit_event, null,Uri.parse(captureURI.toString()))
                    Toast.makeText(this,R.string.record_upload, Toast.LENGTH_SHORT).show()
                }
            }else{
                Toast.makeText(this, getString(R.string.attach_limit_msg),Toast.LENGTH_SHORT).show()
            }
        }else if(requestCode == MOVE_REC && resultCode == Activity.RESULT_OK){
            findViewById<TextView>(R.id.submit_homework_tv).isSelected = false
            findViewById<TextView>(R.id.submit_homework_tv).text = getString(R.string.homework_submit_complete)
        }

        super.onActivityResult(requestCode, resultCode, resultData)
    }


    override fun onPause() {
        super.onPause()
        // hideProgressBar runs on every pause, as well as in each presenter callback.
        hideProgressBar()
    }


    /**
     * Releases what onCreate and initPlayer created. player is set to null so that the guard in
     * initPlayer would build a new one.
     */
    override fun onDestroy() {
        super.onDestroy()

        mProgressbar?.dismiss()
        mediaTransformer.release()
        player?.release()
        player = null
    }

    /**
     * Intent keys and request codes. onActivityResult dispatches on the code's value, so
     * REQUEST_CAPTURE, READ_REQUEST_CODE, MOVE_REC and the REQUEST_PERMISSIONS code must stay
     * distinct.
     */
    companion object {

        private val EXTRA_AHS_SEQ = "EXTRA_AHS_SEQ"
        private val CAPTURE_URI = "CAPTURE_URI"
        private val EXTRA_ACR_SEQ = "EXTRA_ACR_SEQ"
        /**
         * The constant's name and its string value are spelled differently, so always read and
         * write the extra through this constant.
         */
        private val EXTRA_IS_TREAHCER= "EXTRA_IS_TEACHER"

        private val EXTRA_DATA= "EXTRA_DATA"
        private val EXTRA_PREV= "EXTRA_PREV"

        private val REQUEST_CAPTURE = 402
        private val READ_REQUEST_CODE: Int = 420

        /**
         * Entry point that fetches by id: onCreate takes the getHomeworkInfo path. It carries
         * acrSeq for the feedback recording route, and isTeacher defaults to false.
         */
        fun getIntent(context:Context, ahsSeq: Int, acrSeq:Int, isTeacher:Boolean = false): Intent {
            val intent = Intent(context, HomeworkViewActivity::class.java)
            intent.putExtra(EXTRA_AHS_SEQ, ahsSeq)
            intent.putExtra(EXTRA_ACR_SEQ, acrSeq)
            intent.putExtra(EXTRA_IS_TREAHCER, isTeacher)
            return intent
        }

        /**
         * Entry point with full data; isTeacher defaults to true. With isPrev true, the given data
         * is rendered without a request and PreviewActivity gets false as its last argument; with
         * false, the screen refetches through getTeacherHomeworkViewInfo. No EXTRA_ACR_SEQ is set.
         */
        fun getIntent(context:Context, data: homeworkData, isTeacher:Boolean = true, isPrev: Boolean = false): Intent {
            val intent = Intent(context, HomeworkViewActivity::class.java)
            intent.putExtra(EXTRA_DATA, data)
            intent.putExtra(EXTRA_IS_TREAHCER, isTeacher)
            intent.putExtra(EXTRA_PREV, isPrev)

            return intent
        }

    }

}
