/*
 * Lets a user create a homework entry, or edit one passed in through the intent, by choosing
 * classes, entering a title and body, optionally setting a deadline and attaching one picture or
 * video from the camera or the document picker. onCreate wires the views and then either fills
 * them from the passed entry through setData or asks the presenter for the class list, which comes
 * back in onClassList. Attachments return through onActivityResult, where a video of 100 MB or
 * more is first re-encoded by compressData into targetFile while fileCompress blocks submission.
 * writeHomework checks the form and then opens a preview, calls modifyHomework for an existing
 * entry, or calls createHomework. The presenter's callbacks delete the re-encoded file, and on
 * success the screen finishes with RESULT_OK.
 */
package com.solrario.tutorvi.homework

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.Constants
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.compress.data.MediaTransformationListener
import com.solrario.tutorvi.common.compress.data.SourceMedia
import com.solrario.tutorvi.common.compress.data.TargetMedia
import com.solrario.tutorvi.common.compress.data.TranscodingConfigPresenter
import com.solrario.tutorvi.common.compress.data.TransformationPresenter
import com.solrario.tutorvi.common.compress.data.TransformationState
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.homework.adapter.HomeworkClassAdapter
import com.solrario.tutorvi.homework.contract.CreateHomeworkContract
import com.solrario.tutorvi.homework.presenter.CreateHomeworkPresenter
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.CommonDialog
import com.solrario.tutorvi.util.view.NavigationBarView
import com.linkedin.android.litr.MediaTransformer
import com.linkedin.android.litr.analytics.TrackTransformationInfo

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Serves as the contract's view: the presenter reports back through onClassList, onErrorClassList,
 * onCreateHomework and onErrorCreateHomework.
 */
class CreateHomeworkActivity : BaseActivity(), CreateHomeworkContract.View {
    companion object {
        /**
         * Extra key for the entry being edited; if onCreate finds a value under it, the screen
         * runs in edit mode and skips loading the class list.
         */
        private val HOMEWORK_DATA = "HOMEWORK_DATA"
        // Select File
        private val READ_REQUEST_CODE: Int = 420
        /**
         * Request codes that onActivityResult uses to tell a document picker result from a camera
         * capture result.
         */
        private val REQUEST_CAPTURE: Int = 402
        /**
         * Bundle key for captureURI, so a capture result can still be read if the activity is
         * recreated while the camera app is in front.
         */
        private val CAPTURE_URI = "CAPTURE_URI"
        fun getIntent(context: Context): Intent {
            return Intent(context, CreateHomeworkActivity::class.java)
        }
        /**
         * Opens the screen in edit mode; onCreate reads the data back under HOMEWORK_DATA and
         * calls setData.
         */
        fun getIntent(context: Context, data: homeworkData): Intent {
            return Intent(context, CreateHomeworkActivity::class.java).apply {
                putExtra(HOMEWORK_DATA, data)
            }
        }
    }

    /**
     * Created inside onCreate before getClassList or setData can run; every later call goes
     * through it.
     */
    private lateinit var presenter: CreateHomeworkPresenter
    /**
     * The media and transformation objects below are built once at the end of onCreate and reused
     * by every compressData call; transformationState carries the requestId that the close button
     * uses to cancel.
     */
    lateinit var targetMedia: TargetMedia
    lateinit var sourceMedia: SourceMedia
    /**
     * The re-encoded video; when not null it is uploaded instead of filepath. It is cleared on
     * encoding error, on removal and after each submission result.
     */
    var targetFile: File? = null

    lateinit var mediaTransformer: MediaTransformer
    lateinit var transformationPresenter: TransformationPresenter
    lateinit var transformationState: TransformationState
    lateinit var transcodingConfigPresenter: TranscodingConfigPresenter

    /**
     * Same path as targetFile, kept separately so the submission callbacks can delete the file;
     * empty means there is nothing to delete.
     */
    var outputPath = ""
    /**
     * Set by dispatchTakeCaptureIntent just before the camera starts; being lateinit,
     * onSaveInstanceState checks isInitialized before saving it.
     */
    private lateinit var captureURI: Uri
    /**
     * URI of the chosen attachment, or null for none. While it is set, the picture and video
     * buttons refuse a second attachment.
     */
    var filepath: Uri? = null
    /**
     * Maximum length of both the title and the modify reason; the counters show it as "n/15".
     */
    private val limitText = 15
    var homeworkData: homeworkData? = null
    private lateinit var alertDialog: AlertDialog
    /**
     * Whether a deadline is wanted; writeHomework reads deadline_tv only when this is true.
     */
    private var deadLineYn = false
    /**
     * Set when an attachment is picked or removed; in edit mode it decides whether the new URI or
     * the entry's existing ah_attach_seq is sent.
     */
    var isFileChange = false
    /**
     * Becomes "P" from the picture button, "V" from the video button and "T" again when the
     * attachment is removed; passed to the presenter and to the preview.
     */
    private var contentType = "T"
    /**
     * True while an encoding runs; writeHomework shows attach_encoding_msg instead of submitting
     * until a listener callback clears it.
     */
    var fileCompress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_homwork)
        // Restores the capture URI saved in onSaveInstanceState so the REQUEST_CAPTURE branch of
        // onActivityResult can read it.
        savedInstanceState?.getParcelable<Uri>(CAPTURE_URI)?.let { captureURI = it }

        findViewById<NavigationBarView>(R.id.navibar).let{
            it.setLeftBtnListener(object: OnSingleClickListener(){
                override fun onSingleClick(v: View?) {
                    finish()
                }
            })
        }
        // The presenter is created here, so this block must stay ahead of the getClassList and
        // setData calls below. The flexbox manager lays the class items out in rows from the start
        // edge.
        findViewById<RecyclerView>(R.id.homework_class_tv).let {
            val mPresenter = CreateHomeworkPresenter(this).apply { view = this@CreateHomeworkActivity }
            presenter = mPresenter
            val layoutManager = FlexboxLayoutManager(this)
            layoutManager.flexDirection = FlexDirection.ROW
            layoutManager.justifyContent = JustifyContent.FLEX_START
            it.layoutManager = layoutManager
        }

        // 제한 count print
        findViewById<TextView>(R.id.create_homework_limit_tv).let {
            it.text =  getString(R.string.common_count,limitText)
        }

        findViewById<TextView>(R.id.create_class_count_tv).let {
            // Initial counter for the title, "0/15" when the field starts empty.
            it.text = "%d/%d".format(findViewById<AppCompatEditText>(R.id.create_homework_et).text!!.length, limitText)
        }

        findViewById<AppCompatEditText>(R.id.create_homework_et).let {
            // LengthFilter cuts off input beyond 15 characters, so the counter can never pass the
            // limit.
            it.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(limitText))
        }
        
        // Refreshes the counter after each edit; typing seven characters shows "7/15".
        findViewById<AppCompatEditText>(R.id.create_homework_et).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                findViewById<TextView>(R.id.create_class_count_tv).let {
                    it.text = "%d/%d".format(findViewById<AppCompatEditText>(R.id.create_homework_et).text!!.length, limitText)
                }
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        // 제한 count print
        findViewById<TextView>(R.id.modify_reason_limit_tv).let {
            it.text =  "%d/%d".format(findViewById<AppCompatEditText>(R.id.create_homework_et).text!!.length, limitText)
        }

        // The modify reason gets the same 15-character cap and live counter as the title; it is
        // read only on the edit path of writeHomework.
        findViewById<AppCompatEditText>(R.id.modify_reason_et).let {
            it.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(limitText))
        }

        findViewById<AppCompatEditText>(R.id.modify_reason_et).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                findViewById<TextView>(R.id.modify_reason_limit_tv).let {
                    it.text = "%d/%d".format(findViewById<AppCompatEditText>(R.id.modify_reason_et).text!!.length, limitText)
                }
            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        // Every button shares onClickListener, which decides what to do by comparing the clicked
        // view.
        findViewById<LinearLayout>(R.id.homework_picture_view).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.homework_video_view).setOnClickListener(onClickListener)
        findViewById<RelativeLayout>(R.id.homework_deadline_view).setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.deadline_no_tv).setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.deadline_yes_tv).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.homework_close_iv).setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.create_homework_tv).setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.homework_preview_tv).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.homework_resend_push_ll).setOnClickListener(onClickListener)

        // The screen starts with "no deadline" selected and the date row hidden; setData may
        // switch both.
        findViewById<TextView>(R.id.deadline_no_tv).isSelected = true
        findViewById<RelativeLayout>(R.id.homework_deadline_view).visibility = View.GONE



        // Edit mode only when the extra is present; missing extras or a missing key both load the
        // selectable class list instead.
        intent.extras?.let {
            if (it.get(HOMEWORK_DATA) != null) {
                homeworkData = it.get(HOMEWORK_DATA) as homeworkData
                findViewById<LinearLayout>(R.id.modify_view).visibility = View.VISIBLE // 재전송 푸시

                setData()
            } else {
                presenter.getClassList()
            }
        }?:run {
            presenter.getClassList()
        }

        // Compress
        sourceMedia = SourceMedia()

        mediaTransformer = MediaTransformer(applicationContext)
        transformationState = TransformationState()
        transformationPresenter = TransformationPresenter(this, mediaTransformer)

        targetMedia = TargetMedia()
        transcodingConfigPresenter = TranscodingConfigPresenter(this, targetMedia)
    }

    /**
     * Fills the form from homeworkData. The class list is not loaded in edit mode: the adapter
     * gets only the entry's own class, built from ac_seq, au_seq and ac_name, with the remaining
     * fields zero or empty.
     */
    fun setData() {
        homeworkData?.let {
            findViewById<NavigationBarView>(R.id.navibar).setCenterText(getString(R.string.homework_modify))

            findViewById<RecyclerView>(R.id.homework_class_tv).let {
                val selectedClass =ClassGroupData(
                    homeworkData!!.ac_seq,
                    homeworkData!!.au_seq,
                    homeworkData!!.ac_name!!,
                    0, 0, "", "", "", "",
                    ArrayList()
                )
                it.adapter = HomeworkClassAdapter(this, arrayListOf(selectedClass), true)
            }

            findViewById<AppCompatEditText>(R.id.create_homework_et).setText(homeworkData!!.ah_title)
            findViewById<AppCompatEditText>(R.id.homework_content_edit).setText(homeworkData!!.ah_contents)
            // A positive ah_attach_seq means the entry already has a file; ah_attach_url must then
            // be non-null. Its name is shown by stripping a fixed URL prefix, and the close icon
            // lets the user remove it.
            if (homeworkData!!.ah_attach_seq > 0) {
                findViewById<TextView>(R.id.attach_file_tv).text = homeworkData!!.ah_attach_url!!.replace("https://bucket.example/attach/", "")
                findViewById<ImageView>(R.id.homework_close_iv).visibility = View.VISIBLE
                Log.d("eeasdwewewe", homeworkData!!.ah_attach_url)
            }
            if (!homeworkData!!.expire_at.isNullOrEmpty()) {
                // expire_at is parsed as a UTC timestamp with milliseconds and a numeric offset,
                // then shown as yyyy.MM.dd in the device time zone, the same text format
                // writeHomework later reads back.
                val format = SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
                )
                format.timeZone = TimeZone.getTimeZone("UTC")

                findViewById<TextView>(R.id.deadline_tv).text = SimpleDateFormat(
                    "yyyy.MM.dd"
                ).format(format.parse(homeworkData!!.expire_at))

                // An existing deadline switches the form to "deadline yes" and shows the date row.
                deadLineYn = true
                findViewById<TextView>(R.id.deadline_yes_tv).isSelected = true
                findViewById<RelativeLayout>(R.id.homework_deadline_view).visibility = View.VISIBLE
                findViewById<TextView>(R.id.deadline_no_tv).isSelected = false
            }
        }
    }

    /**
     * Handles all buttons. An attachment is accepted only when none is chosen and, in edit mode,
     * the entry's own attachment URL is empty, so the user must remove the current one with the
     * close icon first.
     */
    var onClickListener: View.OnClickListener = object: OnSingleClickListener(){
        override fun onSingleClick(v: View?) {
            when(v!!){
                findViewById<LinearLayout>(R.id.homework_picture_view) -> {
                    if (filepath == null && ( homeworkData == null || (homeworkData != null && (homeworkData?.ah_attach_url.isNullOrEmpty())))) {
                        // Clears the shown name, marks the file as changed and selects the picture
                        // button before asking for camera or file picker.
                        findViewById<TextView>(R.id.attach_file_tv).text = ""
                        filepath = null
                        isFileChange = true
                        contentType = "P"
                        findViewById<LinearLayout>(R.id.homework_picture_view).isSelected = true
                        findViewById<LinearLayout>(R.id.homework_video_view).isSelected = false
                        findViewById<ImageView>(R.id.homework_close_iv).visibility = View.GONE
                        showCameraDialog(com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE)
                    } else {
                        showDialogLimitAttachFile()
                    }
                }
                findViewById<LinearLayout>(R.id.homework_video_view) -> {
                    // Same checks as the picture button, but it selects the video button and asks
                    // for a video.
                    if (filepath == null && ( homeworkData == null || (homeworkData != null && (homeworkData?.ah_attach_url.isNullOrEmpty())))) {
                        findViewById<TextView>(R.id.attach_file_tv).text = ""
                        filepath = null
                        contentType = "V"
                        isFileChange = true
                        findViewById<LinearLayout>(R.id.homework_picture_view).isSelected = false
                        findViewById<LinearLayout>(R.id.homework_video_view).isSelected = true
                        findViewById<ImageView>(R.id.homework_close_iv).visibility = View.GONE
                        showCameraDialog(com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO)
                        RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(60))
                    } else {
                        showDialogLimitAttachFile()
                    }
                }
                // Turning the deadline off hides the date row; any date already in deadline_tv
                // stays but is ignored because deadLineYn is false.
                findViewById<TextView>(R.id.deadline_no_tv) -> {
                    findViewById<RelativeLayout>(R.id.homework_deadline_view).visibility = View.GONE
                    findViewById<TextView>(R.id.deadline_yes_tv).isSelected = false
                    findViewById<TextView>(R.id.deadline_no_tv).isSelected = true
                    deadLineYn = false
                }
                findViewById<TextView>(R.id.deadline_yes_tv) -> {
                    findViewById<RelativeLayout>(R.id.homework_deadline_view).visibility = View.VISIBLE
                    // The 300 ms delay lets the newly shown date row be laid out before scrolling
                    // to the bottom, so the row ends up in view.
                    val h = Handler()
                    h.postDelayed(object : Runnable {
                        override fun run() {
                            findViewById<ScrollView>(R.id.homework_sv).fullScroll(ScrollView.FOCUS_DOWN)
                        }
                    }, 300)
                    findViewById<TextView>(R.id.deadline_yes_tv).isSelected = true
                    findViewById<TextView>(R.id.deadline_no_tv).isSelected = false
                    deadLineYn = true
                }
                findViewById<RelativeLayout>(R.id.homework_deadline_view) -> {
                    // The date row is tappable only while a deadline is on.
                    if (deadLineYn)
                        calendarDialog()
                }
                // Removes any attachment: cancels a running encoding by its requestId, drops the
                // re-encoded file and the entry's URL, and returns contentType to "T". With
                // isFileChange true and filepath null, an edit then sends no URI and seq 0.
                findViewById<ImageView>(R.id.homework_close_iv) -> {
                    findViewById<TextView>(R.id.attach_file_tv).text = ""
                    mediaTransformer.cancel(transformationState.requestId)
                    targetFile = null
                    findViewById<ImageView>(R.id.homework_close_iv).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.homework_picture_view).isSelected = false
                    findViewById<LinearLayout>(R.id.homework_video_view).isSelected = false
                    filepath = null
                    homeworkData?.ah_attach_url = null
                    isFileChange = true
                    contentType = "T"
                }
                findViewById<TextView>(R.id.create_homework_tv) -> {
                    writeHomework()
                }
                findViewById<TextView>(R.id.homework_preview_tv) -> {
                    writeHomework(true)
                }
                // Toggles the resend-push option; writeHomework passes its selected state to
                // modifyHomework.
                findViewById<LinearLayout>(R.id.homework_resend_push_ll) -> {
                    findViewById<LinearLayout>(R.id.homework_resend_push_ll).apply {
                        isSelected = !isSelected
                    }
                }
            }
        }
    }

    /**
     * Re-encodes a picked video. fileCompress is set first so writeHomework refuses to submit
     * meanwhile. The output file gets a timestamp name ending in "_attach.mp4" and copies the
     * source tracks, and the state is reset before each run. On completion targetFile is kept and
     * uploaded; on error it is dropped, so the original filepath is uploaded instead.
     */
    fun compressData(file: Uri) {
        fileCompress = true
        updateSourceMedia(sourceMedia, file)

        targetFile = File(FileUtils.getFeedbackFilePath(Utils.convertTimeStampToDateTimeSec(System.currentTimeMillis()).toString() + "_attach.mp4"))
        outputPath = targetFile!!.path
        targetMedia.targetFile = targetFile!!
        targetMedia.tracks = sourceMedia.tracks
        transformationState.state = 0
        transformationState.stats = null

        transformationPresenter.startTransformation(
                sourceMedia,
                targetMedia,
                transformationState,
                object : MediaTransformationListener(this, transformationState.requestId, transformationState) {
                    override fun onStarted(id: String) {
                        super.onStarted(id)
                        Log.d("trans", "start")

                        // The progress panel is visible from start until completion, cancel or
                        // error hides it.
                        findViewById<LinearLayout>(R.id.progress_view).visibility = View.VISIBLE
                    }

                    override fun onProgress(id: String, progress: Float) {
                        super.onProgress(id, progress)
                        Log.d("trans",  progress.toString())

                        // progress runs from 0 to 1; toInt truncates, so 0.425 shows "42%" and
                        // sets the bar to 42.
                        findViewById<TextView>(R.id.homework_encoding_progress_tv).text =  "${(progress * 100).toInt()}%"
                        findViewById<ProgressBar>(R.id.homework_encoding_pb).progress =  (progress * 100).toInt()
                    }

                    override fun onCompleted(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) {
                        super.onCompleted(id, trackTransformationInfos)
                        Log.d("trans", "finish")

                        findViewById<LinearLayout>(R.id.progress_view).visibility = View.GONE

                        fileCompress = false
                    }

                    override fun onCancelled(id: String, trackTransformationInfos: List<TrackTransformationInfo>?) {
                        super.onCancelled(id, trackTransformationInfos)
                        fileCompress = false

                        findViewById<LinearLayout>(R.id.progress_view).visibility = View.GONE
                    }

                    override fun onError(id: String, cause: Throwable?, trackTransformationInfos: List<TrackTransformationInfo>?) {
                        super.onError(id, cause, trackTransformationInfos)
                        Log.d("trans", "error")

                        // After an error, with fileCompress false and targetFile null,
                        // writeHomework falls back to uploading filepath unchanged.
                        fileCompress = false
                        targetFile = null

                        findViewById<LinearLayout>(R.id.progress_view).visibility = View.GONE
                    }
                }
        )
    }

    /**
     * Information dialog shown when a second attachment is attempted; both callbacks are empty, so
     * either button only closes it.
     */
    fun showDialogLimitAttachFile() {
        CommonDialog(this).let {
            it.showConfirmDialog("", getString(R.string.homework_attach_file_limit), getString(R.string.common_confirm), object: CommonDialog.DialogCallbackListener{
                override fun onSelectNo() {

                }
                override fun onSelectYes() {
                }
            })
        }
    }

    /**
     * The picker opens on today, or on the entry's existing deadline in edit mode. minDate uses
     * that same instant, so no earlier day can be chosen, and in edit mode the existing deadline
     * is the earliest allowed.
     */
    fun calendarDialog() {
        val calendar: Calendar = Calendar.getInstance()
        homeworkData?.let {
            if (!it.expire_at.isNullOrEmpty()) {
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                format.timeZone = TimeZone.getTimeZone("UTC")
                calendar.timeInMillis = format.parse(homeworkData!!.expire_at).time
            }
        }
        val year: Int = calendar.get(Calendar.YEAR)
        val month: Int = calendar.get(Calendar.MONTH)
        val day: Int = calendar.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(
                this,
                object : DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        // DatePicker months are zero-based, hence month + 1; month 8 with day 5 is
                        // written as ".09.05" after the year.
                        findViewById<TextView>(R.id.deadline_tv).text = String.format("%d.%02d.%02d", year, month + 1, dayOfMonth)
                    }

                },
                year,
                month,
                day
        )
        datePickerDialog.datePicker.minDate = calendar.timeInMillis
        datePickerDialog.show()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // captureURI is set only once a capture has started, so it is saved only when initialized.
        if (this::captureURI.isInitialized) {
            outState.putParcelable(CAPTURE_URI, captureURI)
        }
    }

    override fun onResume() {
        super.onResume()

    }

    override fun onDestroy() {
        // Hides the progress panel and releases the transformer before super.onDestroy; after
        // release mediaTransformer must not be used again.
        findViewById<LinearLayout>(R.id.progress_view).visibility = View.GONE
        mediaTransformer.release()
        super.onDestroy()
    }

    /**
     * Item 0 opens the camera only after every permission in ESSENTIAL_PERMISSIONS2 is granted.
     * The first missing one triggers a request and ends the handler, and the user has to choose
     * again after granting, because nothing retries the capture.
     */
    public fun showCameraDialog(type :Int) {
        val builder = AlertDialog.Builder(this)

        builder.setItems(arrayOf(getString(R.string.common_camera), getString(R.string.common_select_file))) { dialog, which ->
            when{
                which == 0 -> {
                    for (permission in Constants.ESSENTIAL_PERMISSIONS2) {
                        val permissionCheck = ContextCompat.checkSelfPermission(this, permission)
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        // file picker
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A picked file is kept only under 300 MB (314,572,800 bytes). A URI path containing
            // "/video" marks a video: under 100 MB it is used as is, otherwise it is re-encoded. A
            // 150 MB video is compressed, a 50 MB one is not; pictures never are.
            resultData?.data?.let { uri ->
                DLog.i("READ_REQUEST_CODE Uri: ${Uri.parse(uri.toString())}")
                val fileSize:Long = FileUtils.getFileSize(this, uri)
                if(fileSize < 1024*1024*300) { // 300mb
                    // The shown name is the URI text with two fixed content-URI prefixes removed.
                    findViewById<TextView>(R.id.attach_file_tv).text = uri.toString().replace("content://com.android.providers.media.", "").replace("content://com.solrario.tutorvi.provider/", "")
                    findViewById<ImageView>(R.id.homework_close_iv).visibility = View.VISIBLE
                    filepath = uri
                    if (uri.path!!.contains("/video")) {
                        if (fileSize < 1024*1024*100) { // 100mb
                            fileCompress = false
                        } else {
                            compressData(filepath!!)
                        }
                    }
                }else{
                    Toast.makeText(this, getString(R.string.attach_limit_msg), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // capture
        else if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Capture result: the camera wrote into captureURI, which then gets the same 300 MB
            // and 100 MB checks as a picked file.
            DLog.i("REQUEST_IMAGE_CAPTURE Uri: ${Uri.parse(captureURI.toString())}")
            val fileSize:Long = FileUtils.getFileSize(this, Uri.parse(captureURI.toString()))
            if(fileSize < 1024*1024*300) { // 300mb
                findViewById<TextView>(R.id.attach_file_tv).text = captureURI.toString().replace("content://com.android.providers.media.", "").replace("content://com.solrario.tutorvi.provider/", "")
                findViewById<ImageView>(R.id.homework_close_iv).visibility = View.VISIBLE
                filepath = captureURI
                if (captureURI.path!!.contains("/video")) {
                    if (fileSize < 1024*1024*100) { // 100mb
                        fileCompress = false
                    } else {
                        compressData(filepath!!)
                    }
                }
            }else{
                Toast.makeText(this, getString(R.string.attach_limit_msg), Toast.LENGTH_SHORT).show();
            }
        }
        // The base class still receives every result after the two cases above.
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    private fun requestEssentialPermission() {
        // Only the camera rationale is checked; when it applies, the dialog pointing to settings
        // is shown instead of asking again.
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showPermissionDialog()
        } else {
            requestPermissions(Constants.ESSENTIAL_PERMISSIONS2, Constants.REQUEST_PERMISSIONS)
        }
    }

    private fun showPermissionDialog() {
        // The guard keeps a second dialog from stacking over one already showing. The settings
        // button opens this app's details page, where permissions can be granted by hand.
        if (!this::alertDialog.isInitialized || !alertDialog.isShowing) {
            alertDialog = AlertDialog.Builder(this)
                    .setMessage(R.string.permission_selectcontent)
                    .setPositiveButton(R.string.common_setting,
                            DialogInterface.OnClickListener { dialog, which ->
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.data = Uri.parse("package:$packageName")
                                startActivityForResult(intent, Constants.REQUEST_PERMISSIONS)
                                alertDialog.dismiss()
                            })
                    .setNegativeButton(R.string.common_cancel, DialogInterface.OnClickListener { dialog, which ->
                        alertDialog.dismiss()
                    }).create()
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Any denied permission brings up the settings dialog; when all are granted nothing more
        // happens here.
        if (requestCode == Constants.REQUEST_PERMISSIONS && grantResults.isNotEmpty()) {
            for (grantResult in grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog()
                    return
                }
            }
        }
    }

    /**
     * The type chooses image or video capture. The step is skipped silently if no app handles the
     * intent or the file cannot be created. The FileProvider URI is stored in captureURI before
     * launch and passed as EXTRA_OUTPUT, so the camera writes into that file.
     */
    private fun dispatchTakeCaptureIntent(type: Int) {
        val intent = Intent(if(type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE)

        if (intent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            try {
                photoFile = createCaptureFile(type)
            } catch (ex: IOException) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                val capturePhotoUri = FileProvider.getUriForFile(this, "$packageName.provider", photoFile)
                captureURI = capturePhotoUri
                intent.putExtra(MediaStore.EXTRA_OUTPUT, captureURI)
                startActivityForResult(intent, REQUEST_CAPTURE)
            }
        }
    }

    @Throws(IOException::class)
    private fun createCaptureFile(type: Int): File {
        // createTempFile puts a random part between the timestamp prefix and the suffix, so two
        // captures in the same second still get different files; the suffix follows the requested
        // type.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File = FileUtils.getCaptureFile()

        return File.createTempFile("${timeStamp}_", if (type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE) ".jpg" else ".mp4", storageDir)
    }

    @Throws(IOException::class)
    private fun readInputStreamFromUri(uri: Uri): String {
        val sb = StringBuilder()
        contentResolver.openInputStream(uri)?.use { inputStream ->
            BufferedReader(InputStreamReader(inputStream)).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    sb.append(line)
                    line = reader.readLine()
                }
            }
        }
        return sb.toString()
    }

    private fun performFileSearch(mime_type: Int) {

        // ACTION_OPEN_DOCUMENT is the intent to choose a file via the system's file
        // browser.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)

        // Filter to only show results that can be "opened", such as a
        // file (as opposed to a list of contacts or timezones)
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // Filter to show only images, using the image MIME data type.
        // If one wanted to search for ogg vorbis files, the type would be "audio/ogg".
        // To search for all documents available via installed storage providers,
        // it would be "*/*".
        if(mime_type==com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE) {
            intent.type = "*/*";
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png", "image/tiff"))
        }

        else if(mime_type==com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO) {
            intent.type = "video/*";
        }


        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    /**
     * 과제 작성(수정)
     */
    fun writeHomework(isPrev: Boolean = false) {
        // Checks the form in order, selected classes, title, content or attachment, deadline, and
        // stops at the first failure with a toast. It then opens a preview, modifies an existing
        // entry, or creates a new one.
        findViewById<RecyclerView>(R.id.homework_class_tv).let {
            val adapter = it.adapter as HomeworkClassAdapter
            if(adapter.selectedClassSeqs.isEmpty()) {
                Toast.makeText(this, getString(R.string.homework_class_msg), Toast.LENGTH_SHORT).show()
                return
            }

            val title = findViewById<AppCompatEditText>(R.id.create_homework_et).text.toString().trim()
            if(title.isEmpty()) {
                Toast.makeText(this, getString(R.string.homework_title_msg), Toast.LENGTH_SHORT).show()
                return
            }

            val content = findViewById<AppCompatEditText>(R.id.homework_content_edit).text.toString()
            // Only filepath counts as an attachment here, so in edit mode a kept existing
            // attachment does not excuse an empty body.
            if(content.trim().isEmpty() && filepath == null) {
                Toast.makeText(this, getString(R.string.homework_content_msg), Toast.LENGTH_SHORT).show()
                return
            }

            var deadline: String? = null
            if(deadLineYn) {
                deadline = findViewById<TextView>(R.id.deadline_tv).text.toString()
                if(deadline.trim().isEmpty()){
                    Toast.makeText(this, getString(R.string.homework_deadline_check_msg), Toast.LENGTH_SHORT).show()
                    return
                } else{
                    // "yyyy.MM.dd" loses its dots and gains "235959", giving yyyyMMdd235959, the
                    // last second of the chosen day.
                    deadline = deadline.replace(".", "")+"235959"
                }
            }

            // 미리보기 버튼 선택시
            if(isPrev) {
                // For the preview the deadline is read in the device time zone and written as UTC
                // in the same pattern setData parses, so the preview shows it like stored data; no
                // deadline becomes an empty string.
                val setDeadline = if (deadline != null) {
                    val date = SimpleDateFormat("yyyyMMddHHmmss").parse(deadline)
                    val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
                    formatter.timeZone = TimeZone.getTimeZone("UTC")
                    formatter.format(date)
                } else {""}

                // Preview attachment order: re-encoded file path, then picked URI, then the
                // entry's existing URL, else none.
                val attachPath = if (targetFile != null) {
                    targetFile?.path
                } else if (filepath != null) {
                    filepath.toString()
                } else {
                    if (homeworkData != null)  {
                        homeworkData!!.ah_attach_url
                    } else {
                        null
                    }
                }
                // Built positionally with placeholder zeros and strings; only the form values, the
                // user's name, contentType, the attachment path and the deadline come from this
                // screen.
                val tempData = homeworkData(
                        0,"",0,content,0,0,"",0,"","","",0,0,"ac_name",
                        0,"acu_name",0,user.au_name,0,"START",contentType,0,attachPath,title,content, setDeadline,
                        0,0,"Y", "","", arrayListOf(), arrayListOf(), null, 0)
                startActivity(HomeworkViewActivity.getIntent(this, tempData, true, true))
            } else {
                // The edit path runs only for an existing entry with a positive ah_seq; its return
                // keeps the create call below from also running. Otherwise execution falls through
                // to create.
                homeworkData?.let {
                    // 파일 변경시
                    var fileseq = 0
                    var fileUri: Uri? = null
                    // A changed file sends the new URI, or null after removal, with seq 0; an
                    // unchanged file sends no URI and the entry's existing ah_attach_seq.
                    if (isFileChange) {
                        fileUri = filepath
                    } else {
                        fileseq = homeworkData!!.ah_attach_seq
                    }

                    if (homeworkData!!.ah_seq > 0) {
                        if (!fileCompress) {
                            val reason = findViewById<AppCompatEditText>(R.id.modify_reason_et).text.toString().trim()
                            val push = findViewById<LinearLayout>(R.id.homework_resend_push_ll)

                            // 첨부파일 인코딩 후 등록
                            if (targetFile != null) {
                                presenter.modifyHomework(it.ah_seq, contentType, it.ac_seq, title, content, deadline, targetFile, null, fileseq, reason, push.isSelected)
                            } else {
                                presenter.modifyHomework(it.ah_seq, contentType, it.ac_seq, title, content, deadline, null, fileUri, fileseq, reason, push.isSelected)
                            }
                        } else {
                            Toast.makeText(this, getString(R.string.attach_encoding_msg), Toast.LENGTH_SHORT).show()
                        }

                        return
                    }
                }

                // 첨부파일 인코딩 후 등록
                if (!fileCompress) {
                    if (targetFile != null) {
                        presenter.createHomework(adapter.selectedClassSeqs, contentType, title, content, deadline, targetFile, null)
                    } else {
                        presenter.createHomework(adapter.selectedClassSeqs, contentType, title, content, deadline, null, filepath)
                    }
                } else {
                    Toast.makeText(this, getString(R.string.attach_encoding_msg), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The returned classes replace the adapter; writeHomework later reads selectedClassSeqs from
     * it.
     */
    override fun onClassList(result: ArrayList<ClassGroupData>) {
        findViewById<RecyclerView>(R.id.homework_class_tv).let {
            it.adapter = HomeworkClassAdapter(this, result)
        }
    }

    override fun onErrorClassList(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Success is the string "true". The re-encoded file is then deleted and the screen finishes
     * with RESULT_OK; delete failures are ignored.
     */
    override fun onCreateHomework(result: String) {
        if(result == "true") {
            targetFile = null

            try {
                if (outputPath.isNotEmpty()) {
                    FileUtils.deleteFile(outputPath)

                    outputPath = ""
                }
            } catch (e: Exception) {
            }

            setResult(Activity.RESULT_OK)
            finish()
        } else {
            Toast.makeText(this, getString(R.string.homework_fail_msg), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The screen stays open after an error. With targetFile cleared and the output deleted, the
     * next submission uploads the original filepath without re-encoding.
     */
    override fun onErrorCreateHomework(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
        targetFile = null

        try {
            if (outputPath.isNotEmpty()) {
                FileUtils.deleteFile(outputPath)

                outputPath = ""
            }
        } catch (e: Exception) {
        }
    }
}
