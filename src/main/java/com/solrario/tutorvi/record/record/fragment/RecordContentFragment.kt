/*
 * Shows a list of selected items (video, image or PDF) one at a time, where the host moves between
 * items with showPrev and showNext and each move goes through showContent. Video plays in a single
 * ExoPlayer built in onViewCreated. A seek bar and two time labels are driven by player state
 * changes and by TimerHandler, which reposts itself every 100 ms while playback runs. PDF pages
 * are rendered to a bitmap with Pdfium and shown in the image view through Glide. Shared fields
 * track the current item, its type, the PDF page and a rotation angle that rotate and initRotate
 * keep in step with the visible view.
 */
package com.solrario.tutorvi.record.record.fragment

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.record.record.RecordActivity
import com.solrario.tutorvi.record.record.view.ContentFrameLayout
import com.solrario.tutorvi.record.record.view.DrawingView
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Event
import com.solrario.tutorvi.util.Utils
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

import java.io.File
import java.io.IOException

/**
 * A simple [Fragment] subclass.
 */
class RecordContentFragment : Fragment(), DrawingView.ScaleMoveListener {
    /**
     * Built in onViewCreated before the first showContent call, because every branch of
     * showContent pauses or prepares it; released in onDestroyView.
     */
    private lateinit var player: SimpleExoPlayer
    /**
     * Assigned only after the first showContent call has already run clearInfoTextView, which is
     * why stopTimer checks isInitialized before using it.
     */
    lateinit var timerHandler: TimerHandler
    /**
     * Stays open while pdfDocument reads from it, and is closed only when another PDF item
     * replaces it.
     */
    private var mFileDescriptor: ParcelFileDescriptor? = null
    private var pdfiumCore: PdfiumCore? = null
    private var pdfDocument: PdfDocument? = null
    /**
     * Zero-based index of the page on screen; the label shows it plus one against pdfTotalPage,
     * for example index 2 of 5 reads "3 / 5".
     */
    private var pdfCurrentPage: Int = 0
    private var pdfTotalPage: Int = 0
    private var currentPageNum: Int = 0

    /**
     * Index into selected; only showPrev and showNext change it, and both keep it between 0 and
     * selected.size - 1.
     */
    private var currentPosition: Int = 0
    private lateinit var selected: ArrayList<LineItem>

    /**
     * Chooses which branch the seek bar listener and rotate take, so it must match the content
     * showContent last displayed.
     */
    private var currentSelectedType = 0
    /**
     * Set each time new content is shown, so the first STATE_READY after a prepare resets the seek
     * bar range and labels once, and later READY states do not.
     */
    private var isContentChange: Boolean = false
    /**
     * Holds only 0, 90, 180 or 270 degrees, because rotate wraps 360 back to 0 and initRotate
     * resets it to 0.
     */
    private var rotation = 0.0f
    private var contentWidth = 0 //회전시에 view의 길이
    private var contentHeight = 0

    /**
     * Closes the open PDF document, releases the player, stops the timer loop and shows again the
     * three icons that recording hid.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        pdfDocument?.apply { pdfiumCore?.closeDocument(this) }
        player.release()
        stopTimer()

        requireView().findViewById<ImageView>(R.id.rec_info_iv).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.draw_setting_iv).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.rec_close_iv).visibility = View.VISIBLE
    }

    /**
     * Optional; when it is null, the draw settings click does nothing.
     */
    private var drawToolsetListener: DrawToolsetListener? = null

    interface DrawToolsetListener {
        fun setDrawingTool()
    }

    fun setDrawToolListener(drawToollistener: DrawToolsetListener) {
        this.drawToolsetListener = drawToollistener
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recordcontent, container, false)
    }

    /**
     * The order matters: the player exists before showContent(selected[0]) runs, and the timer
     * handler is built afterwards from the same views and player.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        player = SimpleExoPlayer.Builder(requireContext()).build()
        player.addListener(object : Player.EventListener {
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

                // player.duration is in milliseconds, so a 90 s clip gives a seek bar max of
                // 90000, which matches the listener's seekTo(progress) in milliseconds.
                if (playbackState == Player.STATE_READY && isContentChange) {
                    val seekBar = requireView().findViewById<SeekBar>(R.id.seekbar)
                    seekBar.max = player.duration.toInt()

                    requireView().findViewById<TextView>(R.id.video_current_time).text = "00:00"
                    requireView().findViewById<TextView>(R.id.video_remain_time).text =
                        "-${Utils.convertSecondsToHMmSs(player.duration)}"
                    isContentChange = false
                } else if (playbackState == Player.STATE_ENDED) {
                    stopTimer()
                    player.playWhenReady = false
                    player.seekTo(0)
                    requireView().findViewById<SeekBar>(R.id.seekbar).progress = 0
                    requireView().findViewById<TextView>(R.id.video_current_time).text =
                        Utils.convertSecondsToHMmSs(player.duration).toString()
                    requireView().findViewById<TextView>(R.id.video_remain_time).text = "-00:00"
                    requireView().findViewById<ImageView>(R.id.start_pause).isSelected = false
                }

            }
        })
        // The list comes from the arguments bundle written by getInstance; reading selected[0]
        // next requires it to hold at least one item.
        selected = arguments?.getParcelableArrayList<LineItem>(EXTRA_SELECTED) as ArrayList<LineItem>
        showContent(selected[0])
        requireView().findViewById<ImageView>(R.id.start_pause).setOnClickListener(onClickListener)

        val currentTextView = requireView().findViewById<TextView>(R.id.video_current_time)
        val remainTextView = requireView().findViewById<TextView>(R.id.video_remain_time)
        val seekBar = requireView().findViewById<SeekBar>(R.id.seekbar)
        timerHandler =
            TimerHandler(
                currentTextView,
                remainTextView,
                player,
                seekBar
            )

        // Logs the close event, then finishes whatever Activity hosts this view.
        requireView().findViewById<ImageView>(R.id.rec_close_iv).setOnClickListener(object :
            OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                Event.trackingEvent(
                    Event.EVENT_FEEDBACK,
                    Event.EVENT_RECORD,
                    Event.EVENT_CLOSE
                );
                (view.context as Activity).finish()
            }

        })

        requireView().findViewById<ImageView>(R.id.draw_setting_iv)
            .setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    if (drawToolsetListener != null) drawToolsetListener!!.setDrawingTool()

                }

            })

        // Stops at the first page. Before it renders the new page, it clears the drawing through
        // the host, which must be a RecordActivity for the cast to succeed.
        requireView().findViewById<ImageView>(R.id.pdf_prev).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                if (pdfCurrentPage == 0) return
                pdfCurrentPage--
                requireView().findViewById<TextView>(R.id.pdf_page_num).text = "${pdfCurrentPage+1} / $pdfTotalPage"
                (context as RecordActivity).drawClear()
                showPdfPage(pdfCurrentPage)
            }
        })

        requireView().findViewById<ImageView>(R.id.pdf_next).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // Stops at the last page; with 5 pages, index 4 gives 5 > 4 and returns.
                if (pdfCurrentPage + 1 > pdfTotalPage - 1) return
                pdfCurrentPage++
                (context as RecordActivity).drawClear()
                requireView().findViewById<TextView>(R.id.pdf_page_num).text = "${pdfCurrentPage+1} / $pdfTotalPage"
                showPdfPage(pdfCurrentPage)
            }

        })

        requireView().findViewById<ImageView>(R.id.rec_info_iv).setOnClickListener(onClickListener)
    }

    /**
     * Returns true only when it moved back and showed the previous item, and false on the first
     * item, so the caller can tell whether anything changed.
     */
    fun showPrev(): Boolean = if (currentPosition > 0) {
        currentPosition--
        showContent(selected[currentPosition])
        true
    } else false

    /**
     * Returns false on the last item; otherwise it moves forward one item and shows it.
     */
    fun showNext(): Boolean = if (currentPosition < selected.size - 1) {
        currentPosition++
        showContent(selected[currentPosition])
        true
    } else false

    /**
     * Shared by the play button and the info icon, and tells them apart by view id.
     */
    private val onClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.start_pause -> {
                    // The button's selected state mirrors the new play flag, and the timer loop
                    // runs only while playback is requested.
                    player.playWhenReady = !player.playWhenReady
                    v.isSelected = player.playWhenReady
                    if (player.playWhenReady) {
                        startTimer()
                    } else {
                        stopTimer()
                    }
                }

                R.id.rec_info_iv ->
                    (context as RecordActivity).recInfoPopup()

            }
        }

    }

    /**
     * TIMER_START and TIMER_STOP are the message codes TimerHandler acts on.
     */
    companion object {
        private const val EXTRA_SELECTED = "EXTRA_SELECTED"

        private const val TIMER_START = 101
        private const val TIMER_STOP = 102

        /**
         * Puts the list in the arguments bundle rather than a field, so onViewCreated can read it
         * back through arguments.
         */
        fun getInstance(selected: ArrayList<LineItem>): RecordContentFragment {
            return RecordContentFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(EXTRA_SELECTED, selected)
                }
            }
        }

        /**
         * Elapsed time comes from currentPosition, and remaining time from duration minus
         * currentPosition. The seek bar is optional so that a user drag, which already moved the
         * bar, updates only the labels.
         */
        private fun updateTime(
            currentTV: TextView,
            remainTV: TextView,
            player: SimpleExoPlayer,
            seekBar: SeekBar? = null
        ) {
            currentTV.text = Utils.convertSecondsToHMmSs(player.currentPosition)
            remainTV.text =
                "-${Utils.convertSecondsToHMmSs(player.duration - player.currentPosition)}"

            if (seekBar != null) {
                seekBar.progress = player.currentPosition.toInt()
            }
        }

        /**
         * Treats the seek bar progress as a zero-based page index, so progress 3 with max 9 reads
         * "4/10"; the remaining-time label is hidden in this mode.
         */
        private fun updatePageNum(
            pageTV: TextView,
            remainTV: TextView,
            seekBar: SeekBar
        ) {
            pageTV.text = "${seekBar.progress + 1}/${seekBar.max + 1}"
            remainTV.visibility = View.GONE
        }
    }

    /**
     * Hides the close, info and draw setting icons, then swaps the seek bar drawable and gives the
     * bar a new 52 dp high, full-width layout pinned to the parent's top-left.
     */
    fun recording() {
        requireView().findViewById<ImageView>(R.id.rec_close_iv).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.rec_info_iv).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.draw_setting_iv).visibility = View.GONE

        requireView().findViewById<SeekBar>(R.id.seekbar).progressDrawable = context?.getDrawable(R.drawable.seekbar_full)
        ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(52)).let {
            it.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            it.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            requireView().findViewById<SeekBar>(R.id.seekbar).layoutParams = it
        }
    }

    /**
     * Each branch runs only while a context is attached. Each one marks the content as changed,
     * pauses and rewinds through clearInfoTextView and resets rotation before it shows the new
     * view.
     */
    private fun showContent(lineItem: LineItem) {
        when (lineItem.type) {
            // video
            Constants.CONTENT_TYPE_VIDEO -> {
                context?.let {
                    isContentChange = true
                    clearInfoTextView()
                    player.playWhenReady = false
                    requireView().findViewById<ImageView>(R.id.start_pause).isSelected =
                        player.playWhenReady

                    requireView().findViewById<PlayerView>(R.id.playerView).player = player
                    requireView().findViewById<TextView>(R.id.video_current_time).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.video_remain_time).visibility = View.VISIBLE

                    val userAgent = Util.getUserAgent(it, "TuTorVi")
                    val mediaSource = ProgressiveMediaSource.Factory(
                        DefaultDataSourceFactory(
                            it,
                            userAgent
                        )
                    ).createMediaSource(lineItem.uri)

                    // Preparation is asynchronous; the seek bar max and labels are filled later by
                    // the STATE_READY branch of the player listener.
                    player.prepare(mediaSource)

                    requireView().findViewById<SeekBar>(R.id.seekbar).apply {
                        progress = 0
                    }

                    // The listener is attached here only, but it stays on the bar after other
                    // types are shown, so it checks currentSelectedType itself.
                    requireView().findViewById<SeekBar>(R.id.seekbar)
                        .setOnSeekBarChangeListener(seekBarChangeListener)

                    requireView().findViewById<TextView>(R.id.filename).visibility = View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.control_bottom).visibility =
                        View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.start_pause).visibility = View.VISIBLE
                    requireView().findViewById<SeekBar>(R.id.seekbar).visibility = View.VISIBLE

                    requireView().findViewById<ImageView>(R.id.image_content).visibility = View.GONE
                    requireView().findViewById<PlayerView>(R.id.playerView).visibility = View.VISIBLE

                    currentSelectedType = Constants.CONTENT_TYPE_VIDEO

                    // PDF 관련 레이아웃은 감춘다.
                    requireView().findViewById<ConstraintLayout>(R.id.control_pdf).visibility =
                        View.GONE

                    //회전할 때 사용할 변수들
                    initRotate(requireView().findViewById<PlayerView>(R.id.playerView))
                }

            }
            // image
            Constants.CONTENT_TYPE_IMAGE -> {
                context?.let {
                    isContentChange = true
                    clearInfoTextView()
                    initRotate(requireView().findViewById<ImageView>(R.id.image_content))

                    // Once the drawable is ready, the image view is resized to display width with
                    // its height kept to the image's aspect ratio, for example a 1000x500 image on
                    // a 1080 px wide display gives 540 px height.
                    Glide.with(it)
                        .load(lineItem.uri)
                        .addListener(object : RequestListener<Drawable> {
                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: com.bumptech.glide.load.DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                resource?.let { drawable ->
                                    val params = requireView().findViewById<ImageView>(R.id.image_content).layoutParams
                                    params.width = Utils.getDisplayWidthPixels()
                                    params.height = ((params.width * (drawable.intrinsicHeight / drawable.intrinsicWidth.toFloat())).toInt())
                                    requireView().findViewById<ImageView>(R.id.image_content).layoutParams = params
                                }
                                // Returning false lets Glide go on and set the drawable into the
                                // image view itself.
                                return false
                            }

                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Returning true marks the failure as handled, so the target does
                                // not get its own failure callback.
                                return true
                            }
                        })
                        .into(requireView().findViewById<ImageView>(R.id.image_content))
                    requireView().findViewById<ImageView>(R.id.image_content).visibility = View.VISIBLE
                    requireView().findViewById<PlayerView>(R.id.playerView).visibility = View.GONE

                    currentSelectedType = Constants.CONTENT_TYPE_IMAGE

                    requireView().findViewById<ConstraintLayout>(R.id.control_bottom).visibility =
                        View.GONE
                    requireView().findViewById<ConstraintLayout>(R.id.control_pdf).visibility = View.GONE
                }
            }

            // PDF
            Constants.CONTENT_TYPE_FILE -> {
                context?.let {
                    isContentChange = true
                    clearInfoTextView()

                    initRotate(requireView().findViewById<ImageView>(R.id.image_content))

                    // Closes the previous document and its descriptor before opening the next PDF.
                    if (pdfiumCore != null && mFileDescriptor != null) {
                        pdfiumCore!!.closeDocument(pdfDocument)
                        mFileDescriptor!!.close()
                        pdfDocument = null
                        mFileDescriptor = null
                    }

                    // A new PdfiumCore is created for every PDF item shown.
                    pdfiumCore = PdfiumCore(it)

                    try {
                        if (lineItem.uri.toString().contains("content://")) {
                            mFileDescriptor = it.contentResolver.openFileDescriptor(lineItem.uri, "r")
                            pdfDocument = pdfiumCore?.newDocument(mFileDescriptor)
                        } else {
                            mFileDescriptor =
                                ParcelFileDescriptor.open(
                                    File(lineItem.uri.toString().replace("file://", "")),
                                    ParcelFileDescriptor.MODE_READ_ONLY
                                )
                            pdfDocument = pdfiumCore?.newDocument(mFileDescriptor)
                        }

                        // page 수 구해서 global에 저장한다.
                        if (lineItem.pageCount == 0) lineItem.pageCount = pdfiumCore?.getPageCount(pdfDocument) ?:1

                        // The first page is rendered before the page counters and label are reset
                        // to page 1 of lineItem.pageCount.
                        showPdfPage(0)
                        requireView().findViewById<ConstraintLayout>(R.id.control_bottom).visibility =
                            View.GONE
                        requireView().findViewById<ConstraintLayout>(R.id.control_pdf).visibility =
                            View.VISIBLE

                        pdfCurrentPage = 0
                        pdfTotalPage = lineItem.pageCount
                        requireView().findViewById<TextView>(R.id.pdf_page_num).text =
                            " ${pdfCurrentPage+1} / $pdfTotalPage"

                        requireView().findViewById<ImageView>(R.id.image_content).visibility =
                            View.VISIBLE
                        requireView().findViewById<PlayerView>(R.id.playerView).visibility =
                            View.GONE

                    } catch (e: IOException) {
                        // An IOException only prints its trace; the code after the try block still
                        // runs and sets the type to file.
                        e.printStackTrace()
                    }

                    currentSelectedType = Constants.CONTENT_TYPE_FILE
                }
            }
        }
    }

    /**
     * Stops the timer and pauses and rewinds the player for every content type, so leaving a video
     * always stops its playback.
     */
    private fun clearInfoTextView() {
        stopTimer()
        requireView().findViewById<TextView>(R.id.video_remain_time).text = ""
        requireView().findViewById<TextView>(R.id.video_current_time).text = ""
        player.playWhenReady = false
        player.seekTo(0)
        requireView().findViewById<SeekBar>(R.id.seekbar).progress = 0
    }

    private val seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Ignores programmatic changes. TimerHandler sets progress every 100 ms, and without
            // this check each update would seek the player again.
            if (!fromUser) return

            if (currentSelectedType == Constants.CONTENT_TYPE_FILE) {
                // In PDF mode the progress value is used directly as the zero-based page index.
                showPdfPage(progress)
                updatePageNum(
                    requireView().findViewById<TextView>(R.id.video_current_time),
                    requireView().findViewById<TextView>(R.id.video_remain_time),
                    requireView().findViewById<SeekBar>(R.id.seekbar)
                )

            } else if (currentSelectedType == Constants.CONTENT_TYPE_VIDEO) {
                player.seekTo(progress.toLong())
                updateTime(
                    requireView().findViewById<TextView>(R.id.video_current_time),
                    requireView().findViewById<TextView>(R.id.video_remain_time),
                    player
                )
            }

        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
        }
    }

    /**
     * The bitmap is as large as the page size Pdfium reports and uses RGB_565 (2 bytes per pixel).
     * The image view gets display width with the page's aspect ratio, and the whole page is
     * rendered from origin 0,0.
     */
    private fun showPdfPage(progress: Int) {
        context?.let { context ->
            pdfiumCore?.apply {
                openPage(pdfDocument, progress)
                val width = getPageWidth(pdfDocument, progress)
                val height = getPageHeight(pdfDocument, progress)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

                val params = requireView().findViewById<ImageView>(R.id.image_content).layoutParams
                params.width = Utils.getDisplayWidthPixels()
                params.height = ((params.width * (height / width.toFloat())).toInt())
                requireView().findViewById<ImageView>(R.id.image_content).layoutParams = params

                renderPageBitmap(pdfDocument, bitmap, progress, 0, 0, width, height)
                Glide.with(context)
                    .load(bitmap)
                    .into(requireView().findViewById<ImageView>(R.id.image_content))
            }
        }
    }

    /**
     * Static nested class holding its own view and player references. The no-argument Handler
     * binds to the looper of the creating thread, which is the main thread in onViewCreated.
     */
    class TimerHandler(
        private val currentTV: TextView,
        private val remainTV: TextView,
        private val player: SimpleExoPlayer,
        private val seekBar: SeekBar
    ) :
        Handler() {

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                TIMER_START -> {
                    updateTime(
                        currentTV,
                        remainTV,
                        player,
                        seekBar
                    )
                    // Reposting itself keeps the update loop running every 100 ms until a
                    // TIMER_STOP removes the pending message.
                    sendEmptyMessageDelayed(TIMER_START, 100)
                }
                TIMER_STOP -> {
                    // Removing pending TIMER_START messages breaks the self-posting loop; a
                    // TIMER_START already being handled is not affected.
                    removeMessages(TIMER_START)
                }
            }
        }
    }


    private fun startTimer() {
        // A 0 ms delay still posts to the message queue, so the first update runs on a later loop
        // pass rather than inline.
        timerHandler.sendEmptyMessageDelayed(TIMER_START, 0)
    }

    private fun stopTimer() {
        if (this::timerHandler.isInitialized) {
            // Sends the stop request as a message instead of removing messages directly, so it is
            // handled in order with the pending start messages.
            timerHandler.sendEmptyMessage(TIMER_STOP)
        }
    }

    /**
     * Steps the angle by 90 degrees and wraps it, so 270 becomes 360 and then 0. It records the
     * view's layout size, which rotation does not change, before applying the scale.
     */
    fun rotate() {
        rotation += 90f
        if (rotation == 360f) rotation = 0f
        when (currentSelectedType) {
            // video
            Constants.CONTENT_TYPE_VIDEO -> {
                requireView().findViewById<PlayerView>(R.id.playerView).rotation = rotation
                contentWidth = requireView().findViewById<PlayerView>(R.id.playerView).width
                contentHeight = requireView().findViewById<PlayerView>(R.id.playerView).height
                this.rotateView(requireView().findViewById<PlayerView>(R.id.playerView))
            }
            // image
            Constants.CONTENT_TYPE_IMAGE -> {
                requireView().findViewById<ImageView>(R.id.image_content).rotation =
                    rotation
                contentWidth = requireView().findViewById<ImageView>(R.id.image_content).width
                contentHeight = requireView().findViewById<ImageView>(R.id.image_content).height

                this.rotateView(requireView().findViewById<ImageView>(R.id.image_content))
            }

            // PDF
            Constants.CONTENT_TYPE_FILE -> {
                requireView().findViewById<ImageView>(R.id.image_content).rotation =
                    rotation
                contentWidth = requireView().findViewById<ImageView>(R.id.image_content).width
                contentHeight = requireView().findViewById<ImageView>(R.id.image_content).height

                this.rotateView(requireView().findViewById<ImageView>(R.id.image_content))
            }
        }
    }

    /**
     * At 90 or 270 degrees both axes are scaled by width over height, for example a 1080x540 view
     * gets scale 2.0; at 0 or 180 degrees the scale goes back to 1.
     */
    private fun rotateView(view: View) {
        if (rotation != 90f && rotation != 270f) {
            view.scaleX = 1f
            view.scaleY = 1f
        } else {
            view.scaleX =
                contentWidth.toFloat() / contentHeight
            view.scaleY =
                contentWidth.toFloat() / contentHeight
        }
    }

    /**
     * Called whenever new content is shown, so each item starts unrotated and unscaled.
     */
    private fun initRotate(view: View) {
        rotation = 0.0f
        view.rotation = rotation
        view.scaleX = 1f
        view.scaleY = 1f
    }

    /**
     * Passes the matrix on to the content frame, which must be a ContentFrameLayout for the cast
     * to succeed.
     */
    override fun onScaleMove(matrix: Matrix, dx: Float, dy: Float) {
        (requireView()
            .findViewById<View>(R.id.fragment_content_frame) as ContentFrameLayout).onScaleMove(
            matrix
        )
    }
}
