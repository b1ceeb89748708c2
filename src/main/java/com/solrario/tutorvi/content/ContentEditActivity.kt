/*
 * Lets the user draw strokes over one or more images and send the result to a chat room, in one of
 * two modes chosen by whether SelectedContentData.selected is empty. With gallery items, each
 * checked image gets a selectItem whose paths, paints and overlay bitmap the DrawingView edits
 * while the user pages with prev/next. mergeToImage then flattens each image's strokes, publishes
 * the list in SelectedContentData.uploaded and starts UploadService. With no gallery items, a
 * single image from the EXTRA_FILE_URL path is shown, and sending goes through
 * ContentEditPresenter.sendMessage, either with that path or, after takeScreenshot, with a saved
 * composite. The presenter calls back onSendMessage, which deletes the file at path and closes the
 * screen.
 */
package com.solrario.tutorvi.content

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.data.ChatSendData
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.UploadService
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.content.contract.ContentEditContract
import com.solrario.tutorvi.content.presenter.ContentEditPresenter
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.record.view.ContentFrameLayout
import com.solrario.tutorvi.record.record.view.DrawingView
import com.solrario.tutorvi.record.record.view.FullToolLinearLayout
import com.solrario.tutorvi.record.record.view.RecordDragListener
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.CommonDialog

import java.io.File
import java.io.IOException

/**
 * State lives in this activity's fields plus the shared SelectedContentData lists, so every paging
 * or check action has to keep currentIdx, selectImageList and the stroke lists bound to the
 * DrawingView in step.
 */
class ContentEditActivity : BaseActivity(), ContentEditContract.View, DrawingView.ScaleMoveListener {
    companion object {
        val EXTRA_FILE_URL = "EXTRA_FILE_URL"
        val EXTRA_DATA = "EXTRA_DATA"
        val EXTRA_IS_GALLERY = "EXTRA_IS_GALLERY"

        /**
         * Builds the launch intent for gallery mode; no file URL is put, so the images come from
         * SelectedContentData.selected, and if that list is empty onCreate takes the single-image
         * branch with no path extra.
         */
        fun getIntent(context: Context, data: ChatListData, isGallery: Boolean = false): Intent {
            val intent = Intent(context, ContentEditActivity::class.java)
            intent.putExtra(EXTRA_IS_GALLERY, isGallery)
            intent.putExtra(EXTRA_DATA, data)
            return intent
        }

        fun getIntent(context: Context, data: ChatListData, uri: String): Intent {
            val intent = Intent(context, ContentEditActivity::class.java)
            intent.putExtra(EXTRA_FILE_URL, uri)
            intent.putExtra(EXTRA_DATA, data)
            return intent
        }
    }

    lateinit var presenter: ContentEditPresenter
    /**
     * Room identifiers used by both send routes; assigned at the end of onCreate, and because it
     * is lateinit any read before that throws.
     */
    lateinit var data: ChatListData
    /**
     * Holds the image to send: first the EXTRA_FILE_URL string, later replaced by the file saved
     * in takeScreenshot or mergeToImage; onSendMessage deletes whatever it points to last.
     */
    var path: String? = ""
    /**
     * Set to true once takeScreenshot has saved a composite.
     */
    var isDraw = false

    /**
     * Per-image edit state: drawPathHistory[k] is drawn with drawPaintHistory[k], so both lists
     * grow together, and drawBitMap is the overlay the strokes are rendered into before merging.
     */
    data class selectItem(
        var item: LineItem,
        var drawPathHistory: MutableList<Path> = mutableListOf(),
        var drawPaintHistory: MutableList<Paint> = mutableListOf(),
        var drawBitMap: Bitmap? = null
    )

    /**
     * Index into SelectedContentData.selected of the image on screen; the prev and next handlers
     * keep it within 0 until selected.size.
     */
    var currentIdx = 0
    /**
     * Checked images in the order they were checked; an entry's one-based position is the number
     * on the check badge and its place in the upload list.
     */
    var selectImageList: ArrayList<selectItem> = arrayListOf()
    lateinit var currentItem: LineItem

    /**
     * Progress dialog built before the layout is set; mergeToImage shows and dismisses it.
     */
    lateinit var mDialog: AppCompatDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDialog = CommonDialog(this@ContentEditActivity).showProgressDialog()
        setContentView(R.layout.activity_edit_img)
        setUi()

        // The control bar is made draggable by RecordDragListener, its camera controls are hidden,
        // and this activity receives the drawing view's scale and move events.
        val drawListener = RecordDragListener()
        findViewById<ImageToolLinearLayout>(R.id.draw_edit_control_layout).setDragListener(drawListener)
        findViewById<ImageToolLinearLayout>(R.id.draw_edit_control_layout).hideCameraController()
        findViewById<DrawingView>(R.id.edit_draw).setScaleMoveListener(this)

        // getString returns the given default when the extra is absent, as in gallery launches.
        path = intent?.extras?.getString(EXTRA_FILE_URL, "")

        if (SelectedContentData.selected.size > 0) {
            //갤러리 표출
            findViewById<FullToolLinearLayout>(R.id.edit_draw_tools_layout).setRefView(
                findViewById(R.id.edit_draw), findViewById(R.id.draw_edit_control_layout), false
            )
            // Every overlay bitmap matches the screen in pixels; at 1080x1920 with ARGB_8888, 4
            // bytes per pixel, that is about 8.3 MB per image, allocated for every selected item
            // up front.
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            // Each selected image starts out checked, so the send count equals selected.size and
            // setImageView finds a saved entry for every index until the user unchecks one.
            SelectedContentData.selected.forEach {
                val paths: MutableList<Path> = mutableListOf()
                val paints: MutableList<Paint> = mutableListOf()
                val draw = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                selectImageList.add(selectItem(it, paths, paints, draw))
            }
            // For index 0 of 3 items this reads " 1 /3".
            findViewById<TextView>(R.id.content_edit_count_tv).text = " " + (currentIdx + 1) + " /" + SelectedContentData.selected.size

            findViewById<ImageView>(R.id.content_edit_prev_iv).setOnClickListener(onClickListener)
            findViewById<ImageView>(R.id.content_edit_next_iv).setOnClickListener(onClickListener)
            findViewById<TextView>(R.id.content_item_check_tv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.content_item_check_tv).setOnClickListener(onClickListener)

            findViewById<TextView>(R.id.content_edit_send_count_iv).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.attach_send_iv).isSelected = true
            findViewById<TextView>(R.id.content_edit_send_count_iv).text = SelectedContentData.selected.size.toString()

            setImageView(currentIdx)
        } else {
            //촬영 모드
            findViewById<FullToolLinearLayout>(R.id.edit_draw_tools_layout).setRefView(
                findViewById(R.id.edit_draw), findViewById<ImageToolLinearLayout>(R.id.draw_edit_control_layout)
            )
            findViewById<TextView>(R.id.content_edit_count_tv).visibility = View.GONE
            findViewById<ImageView>(R.id.content_edit_prev_iv).visibility = View.GONE
            findViewById<ImageView>(R.id.content_edit_next_iv).visibility = View.GONE
            findViewById<TextView>(R.id.content_edit_send_count_iv).visibility = View.GONE
            findViewById<TextView>(R.id.content_item_check_tv).visibility = View.GONE
            findViewById<ImageView>(R.id.attach_send_iv).isSelected = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (path.toString().startsWith("file://")) {
                    path = FileProvider.getUriForFile(this, this.applicationContext.packageName + ".fileprovider", File(Uri.parse(path!!).path!!)).toString()
                }
            }
            // Returning false from both callbacks lets Glide go on to set the drawable, or its
            // error handling, as usual.
            Glide.with(this).load(path).listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    return false
                }
            }).fitCenter().into(findViewById<ImageView>(R.id.prev_img_iv))
        }

        // These two buttons are wired in both modes; the paging and check buttons are wired only
        // in gallery mode.
        findViewById<ImageView>(R.id.attach_send_iv).setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.content_back_iv).setOnClickListener(onClickListener)

        // The presenter gets this activity as its view so it can call back onSendMessage or
        // onErrorSendMessage.
        presenter = ContentEditPresenter(this)
        presenter.view = this

        // finish() only schedules closing; onCreate still returns with data uninitialised, so
        // nothing that runs afterwards may read it.
        if (intent?.extras?.get(EXTRA_DATA) != null) data = intent.extras!!.get(EXTRA_DATA) as ChatListData
        else finish()
    }

    // Hides the navigation and status bars in sticky immersive mode
    private fun setUi() {
        window.decorView.apply {
            var uiOptions = systemUiVisibility
            // Each flag is added only on the API level that introduced it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) uiOptions = uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) uiOptions = uiOptions or View.SYSTEM_UI_FLAG_FULLSCREEN

            systemUiVisibility = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) uiOptions or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else uiOptions) or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * One OnSingleClickListener instance serves every button and picks the action by comparing v
     * with each view in turn.
     */
    var onClickListener: OnSingleClickListener = object: OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            when {
                // Gallery mode with at least one checked image merges and uploads; single-image
                // mode sends either the drawn composite or the original; gallery mode with nothing
                // checked does nothing.
                v == findViewById<ImageView>(R.id.attach_send_iv) -> {
                    //이미지 전송
                    if (selectImageList.size > 0) {
                        //현재 선택 이미지 처리
                        mergeToImage()
                    } else if (SelectedContentData.selected.size == 0) {
                        if (findViewById<DrawingView>(R.id.edit_draw).isDraw()) {
                            takeScreenshot()
                        } else {
                            // Sends the original path with no strokes; the upload toast appears
                            // before the presenter reports a result.
                            presenter.sendMessage(data.acu_seq, data.ac_seq, data.acr_seq, "", "P", data.au_seq, data.acr_type, "P", null, Uri.parse(path))
                            Toast.makeText(this@ContentEditActivity, R.string.record_upload, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                v == findViewById<ImageView>(R.id.content_back_iv) ->{
                    finish()
                }
                v == findViewById<ImageView>(R.id.content_edit_prev_iv) ->{
                    // Moves back only from index 1 or above, so 2 becomes 1 while 0 stays 0.
                    if (currentIdx < SelectedContentData.selected.size && currentIdx > 0) {
                        currentIdx--
                        findViewById<TextView>(R.id.content_edit_count_tv).text = " " + (currentIdx + 1) + " /" + SelectedContentData.selected.size
                        setImageView(currentIdx)
                    }
                }

                v == findViewById<ImageView>(R.id.content_edit_next_iv) ->{
                    // Stops at the last index: with 3 images, 1 can become 2, but 2 stays 2.
                    if (currentIdx < SelectedContentData.selected.size-1) {
                        currentIdx++
                        findViewById<TextView>(R.id.content_edit_count_tv).text = " " + (currentIdx + 1) + " /" + SelectedContentData.selected.size
                        setImageView(currentIdx)
                    }
                }
                v == findViewById<TextView>(R.id.content_item_check_tv) ->{
                    // Selected means the current image has an entry in selectImageList; unchecking
                    // drops that entry and its strokes, while checking appends a fresh, empty one.
                    if(findViewById<TextView>(R.id.content_item_check_tv).isSelected){
                        findViewById<DrawingView>(R.id.edit_draw).clear()

                        // firstOrNull yields null when no entry matches, and removing null leaves
                        // the list unchanged.
                        selectImageList.remove(selectImageList.firstOrNull { it.item.id == SelectedContentData.selected[currentIdx].id })
                        findViewById<ImageToolLinearLayout>(R.id.draw_edit_control_layout).visibility = View.GONE
                        // Entries after the removed one move down a place, but their badges are
                        // recomputed only when setImageView shows them again.
                        findViewById<TextView>(R.id.content_item_check_tv).text = ""
                    } else {
                        findViewById<ImageToolLinearLayout>(R.id.draw_edit_control_layout).visibility = View.VISIBLE
                        // The new entry's overlay is sized to the screen, like the ones built in
                        // onCreate.
                        val displayMetrics = DisplayMetrics()
                        windowManager.defaultDisplay.getMetrics(displayMetrics)
                        val width = displayMetrics.widthPixels
                        val height = displayMetrics.heightPixels
                        selectImageList.add(
                            selectItem(
                                item = SelectedContentData.selected[currentIdx],
                                drawPathHistory = arrayListOf<Path>(),
                                drawPaintHistory = arrayListOf<Paint>(),
                                drawBitMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                            )
                        )

                        // The entry was just appended, so this number is the new list size; with
                        // two images already checked it shows "3".
                        findViewById<TextView>(R.id.content_item_check_tv).text =
                            (selectImageList.indexOf(
                                selectImageList.firstOrNull { it.item?.id == SelectedContentData.selected[currentIdx].id }
                            ) + 1).toString()

                        var savedIdx = selectImageList.indexOf(
                            selectImageList.firstOrNull { it.item?.id == SelectedContentData.selected[currentIdx].id }
                        )
                        // The lookup finds the entry just added, so the drawing view is bound to
                        // its empty lists and any strokes drawn now are stored there; the draw
                        // type is reset to NONE.
                        if (savedIdx >= 0) {
                            findViewById<DrawingView>(R.id.edit_draw).setDrawPathPaint(
                                selectImageList[savedIdx].drawPathHistory,
                                selectImageList[savedIdx].drawPaintHistory,
                                selectImageList[savedIdx].drawBitMap
                            )
                            findViewById<FullToolLinearLayout>(R.id.edit_draw_tools_layout).setDrawType(DrawingView.DrawType.NONE)
                        }
                    }
                    // Flipped after either branch, so the next tap takes the other branch.
                    findViewById<TextView>(R.id.content_item_check_tv).isSelected = findViewById<TextView>(R.id.content_item_check_tv).isSelected.not()

                    // The send button's selected state and the count badge follow the number of
                    // checked images.
                    if (selectImageList.size == 0) {
                        findViewById<TextView>(R.id.content_edit_send_count_iv).visibility = View.GONE
                        findViewById<ImageView>(R.id.attach_send_iv).isSelected = false
                    } else {
                        findViewById<ImageView>(R.id.attach_send_iv).isSelected = true
                        findViewById<TextView>(R.id.content_edit_send_count_iv).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.content_edit_send_count_iv).text = selectImageList.size.toString()
                    }
                }
            }
        }
    }

    /**
     * Shows SelectedContentData.selected[index] and binds the drawing view to that image's saved
     * stroke lists if it is checked, or to new empty lists with no overlay if not. The lookup uses
     * currentIdx, not index; every caller passes currentIdx, so the two agree.
     */
    fun setImageView(
        index: Int
    ) {
        currentItem = SelectedContentData.selected[index]
        var item = selectImageList.firstOrNull { it.item?.id == SelectedContentData.selected[currentIdx].id }
        var indexSaved: Int = selectImageList.indexOf(item)
        // Unchecked images hide the drawing controls, so strokes can only be added to checked
        // ones.
        if (indexSaved >= 0) {
            findViewById<DrawingView>(R.id.edit_draw).setDrawPathPaint(
                selectImageList[indexSaved].drawPathHistory,
                selectImageList[indexSaved].drawPaintHistory,
                selectImageList[indexSaved].drawBitMap
            )
            findViewById<FullToolLinearLayout>(R.id.edit_draw_tools_layout).setDrawType(DrawingView.DrawType.NONE)

            findViewById<ImageToolLinearLayout>(R.id.draw_edit_control_layout).visibility = View.VISIBLE
        } else {
            findViewById<ImageToolLinearLayout>(R.id.draw_edit_control_layout).visibility = View.GONE
            findViewById<DrawingView>(R.id.edit_draw).setDrawPathPaint(
                arrayListOf<Path>(),
                arrayListOf<Paint>(),
                null
            )
            findViewById<FullToolLinearLayout>(R.id.edit_draw_tools_layout).setDrawType(DrawingView.DrawType.NONE)
        }

        // The badge shows the entry's one-based position, so the second image checked shows "2".
        if (indexSaved >= 0) {
            findViewById<TextView>(R.id.content_item_check_tv).isSelected = true
            findViewById<TextView>(R.id.content_item_check_tv).text = (indexSaved + 1).toString()
        } else {
            findViewById<TextView>(R.id.content_item_check_tv).isSelected = false
            findViewById<TextView>(R.id.content_item_check_tv).text = ""
        }

        Glide.with(this).load(currentItem.uri).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                return false
            }
        }).fitCenter().into(findViewById<ImageView>(R.id.prev_img_iv))
    }

    /**
     * Flattens the strokes of each checked image that has any into a newly saved JPEG and points
     * the item at it. It then publishes all checked items to SelectedContentData.uploaded, starts
     * UploadService with the room fields and closes with RESULT_OK. All of this runs on the
     * calling thread, decoding full-size bitmaps one after another.
     */
    fun mergeToImage() {
        // The dialog show is posted with a 300 ms delay, and the pending post is removed before
        // dismiss so no show is left queued after the merge.
        val dialogHandler = Handler()
        dialogHandler.postDelayed({
            mDialog.show()
        },300)

        for (i in selectImageList) {
            // Items without strokes are skipped and uploaded with their original uri.
            if(i.drawPathHistory.size > 0) {
                val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, i.item.uri)
                var matrix = Matrix()
                // -1 means the media store returned no single matching row, and it is treated as 0
                // degrees.
                val orientation = getOrientation(i.item.uri)
                var degrees = if (orientation < 0) 0 else orientation
                matrix.postRotate(degrees.toFloat())

                var scalewidth = 0f
                // The scale makes the rotated image's width match the drawing view: a 4000x3000
                // bitmap rotated 90 degrees is 3000 wide, so a 1080-wide view gives 0.36 and a
                // 1080x1440 result.
                if(degrees == 90 || degrees == 270) {
                    scalewidth = findViewById<DrawingView>(R.id.edit_draw).width.toFloat() / bitmap.height
                } else {
                    scalewidth = findViewById<DrawingView>(R.id.edit_draw).width.toFloat() / bitmap.width
                }

                var bitmapResized = bitmap
                matrix.postScale(scalewidth, scalewidth)
                // The matrix applies the rotation and then the scale to the whole source bitmap.
                bitmapResized = Bitmap.createBitmap(bitmap, 0, 0, bitmapResized.width, bitmap.height, matrix, true)

                // Strokes are drawn into the item's overlay in history order, with path k using
                // paint k, so the paint list must be at least as long as the path list or indexing
                // throws.
                val canvas = Canvas(i.drawBitMap!!)
                canvas?.drawBitmap(i.drawBitMap!!, 0f, 0f, null)
                for (l in 0 until i.drawPathHistory.size) {
                    canvas.drawPath(i.drawPathHistory[l], i.drawPaintHistory[l])
                }

                // The output bitmap takes the size of capture_view, not the size of the image.
                val dw = findViewById<ConstraintLayout>(R.id.capture_view).width
                val dh = findViewById<ConstraintLayout>(R.id.capture_view).height
                val drawBitmap = Bitmap.createBitmap(dw, dh, i.drawBitMap!!.config)
                val canvasDraw = Canvas(drawBitmap)

                //capture view change
                val capLeft = (drawBitmap.width - bitmapResized.width).toFloat() / 2
                val capTop = (drawBitmap.height - bitmapResized.height).toFloat() / 2
                // The image is centred and the overlay is drawn at the origin over it; with a
                // 1080x1920 capture view and a 1080x1440 image, capLeft is 0 and capTop is 240.
                canvasDraw.drawBitmap(bitmapResized, capLeft, capTop, null)
                canvasDraw.drawBitmap(i.drawBitMap!!, 0f, 0f, null)

                // If saving throws, the item keeps its own uri and is sent without the strokes.
                try {
                    // The file gets a timestamped name ending in "_edit.jpg", and its location
                    // also overwrites path.
                    path = FileUtils.saveImage(this@ContentEditActivity, drawBitmap, Utils.convertTimeStampToDateTimeSec(System.currentTimeMillis()) + "_edit.jpg").toString()

                    i.item.uri = Uri.parse(path)
                    i.item.path = path
                    i.item.isDraw = true
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    // Both temporary bitmaps are recycled whether or not the save succeeded; the
                    // item's overlay bitmap is kept.
                    bitmapResized.recycle()
                    drawBitmap.recycle()
                }
            }
        }

        // Upload order follows check order.
        val imgList = ArrayList<LineItem>()
        for (i in selectImageList) {
            imgList.add(i.item)
        }

        // The shared list is replaced rather than appended to, so entries from an earlier upload
        // don't carry over, and it is filled before the service is started.
        SelectedContentData.uploaded.clear()
        SelectedContentData.uploaded.addAll(imgList)

        dialogHandler.removeCallbacksAndMessages(null)
        mDialog.dismiss()

        // Reads EXTRA_DATA again into a local that shadows the data field within this method.
        val data = intent.extras?.get(EXTRA_DATA) as ChatListData

        // Identifiers are sent as strings, except acr_type, which is put as it is; the images
        // travel through SelectedContentData.uploaded, not through the intent.
        val uploadIntent = Intent(this, UploadService::class.java).apply {
            action = "UploadService:Upload"
            putExtra("UploadService:Extra:acu_seq", data.acu_seq.toString())
            putExtra("UploadService:Extra:ac_seq", data.ac_seq.toString())
            putExtra("UploadService:Extra:acr_seq", data.acr_seq.toString())
            putExtra("UploadService:Extra:acr_type", data.acr_type)
            putExtra("UploadService:Extra:acrm_service","P")
            putExtra("UploadService:Extra:acrm_message", "")
            putExtra("UploadService:Extra:acrm_type", Constants.getMessageTypeFromContentType(Constants.CONTENT_TYPE_IMAGE))
            putExtra("UploadService:Extra:au_seq", data.au_seq.toString())
        }
        // From Android O, starting a plain service from the background is restricted, so
        // startForegroundService is used, and the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(uploadIntent)
        } else {
            startService(uploadIntent)
        }

        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Reads the ORIENTATION column for photoUri and returns the stored degrees when exactly one
     * row comes back. It returns -1 when there is no cursor or the row count is not one, and 0 if
     * the query throws, which includes a null uri through !!. cursor.use closes the cursor on
     * every path.
     */
    fun getOrientation(photoUri: Uri?): Int {
        try {
            val cursor =
                contentResolver.query(photoUri!!, arrayOf<String>(MediaStore.Images.ImageColumns.ORIENTATION), null, null, null)
            return cursor.use {
                if (cursor == null || cursor.count != 1) {
                    -1
                } else {
                    cursor.moveToFirst()
                    cursor.getInt(0)
                }
            }
        } catch (e: Exception) {
        }
        return 0
    }

    /**
     * Returns a new bitmap with the receiver's size and config but only bmp drawn at its top-left;
     * any part of bmp beyond that size is cut off, and the receiver's own pixels are not drawn.
     */
    fun Bitmap.with(bmp: Bitmap): Bitmap {
        val result: Bitmap = Bitmap.createBitmap(width, height, config)
        val canvas = Canvas(result)
        canvas.drawBitmap(bmp, 0f, 0f, null)
        return result
    }

    /**
     * Mirrors the drawing view's transform onto the content frame so the picture beneath follows
     * pans and zooms; only the matrix is forwarded.
     */
    override fun onScaleMove(matrix: Matrix, dx: Float, dy: Float) {
        findViewById<ContentFrameLayout>(R.id.edit_content_frame).onScaleMove(matrix)
    }

    /**
     * Flashes the capture area with a fade from 30% to full opacity and calls setScaleInit on the
     * drawing view as the flash starts. When the flash ends, it renders the strokes over the
     * preview image, saves the result and sends it through the presenter.
     */
    private fun takeScreenshot() {
        val now = Utils.convertTimeStampToDateTimeSec(System.currentTimeMillis()) + "_edit.jpg"

        // Path first gets a capture location and is replaced by the saved file's location only if
        // strokes are rendered.
        path = FileUtils.getCapturePath(now)

        val animation: AlphaAnimation = AlphaAnimation(0.3f, 1.0f)
        animation.duration = 1000
        animation.interpolator = LinearInterpolator()
        // The repeat is infinite, but onAnimationRepeat clears the animation at the end of the
        // first cycle; clearing it ends the animation and runs onAnimationEnd, so the capture
        // happens about 1000 ms after the start.
        animation.repeatCount = Animation.INFINITE
        findViewById<ConstraintLayout>(R.id.capture_view).startAnimation(animation)

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
                findViewById<DrawingView>(R.id.edit_draw).setScaleInit()
            }

            override fun onAnimationEnd(p0: Animation) {
                // The cover is the ImageView's drawable at its own size, drawn centered.
                val cover = findViewById<ImageView>(R.id.prev_img_iv).drawable.toBitmap()

                findViewById<DrawingView>(R.id.edit_draw).let { drawing ->
                    if (drawing.getDrawPath().size > 0) {    //원 이미지 그리기 유무
                        val drawCanvas = Canvas(drawing.getDrawBitMap())
                        drawCanvas.drawBitmap(drawing.getDrawBitMap(), 0f, 0f, null)

                        for (l in 0 until drawing.getDrawPath().size) {
                            drawCanvas?.drawPath(drawing.getDrawPath()[l], drawing.getDrawPaint()[l])
                        }

                        // The composite takes the overlay bitmap's size; a 1080x1920 overlay with
                        // a 1080x1440 cover puts the cover at (0, 240), and the strokes are then
                        // drawn over it at the origin.
                        val capRenderView = Bitmap.createBitmap(drawing.getDrawBitMap().width, drawing.getDrawBitMap().height, drawing.getDrawBitMap().config)
                        val capCanvas = Canvas(capRenderView)
                        capCanvas.drawBitmap(cover, (capRenderView.width - cover.width).toFloat() / 2, (capRenderView.height - cover.height).toFloat() / 2, null)
                        capCanvas.drawBitmap(drawing.getDrawBitMap(), 0f, 0f, null)

                        try {
                            path = FileUtils.saveImage(this@ContentEditActivity, capRenderView, Utils.convertTimeStampToDateTimeSec(System.currentTimeMillis()) + "_edit.jpg").toString()
                            isDraw = true
                            // The send runs only after the image has been saved.
                            presenter.sendMessage(data.acu_seq, data.ac_seq, data.acr_seq, "", "P", data.au_seq, data.acr_type, "P", null, Uri.parse(path))

                            Toast.makeText(this@ContentEditActivity, R.string.record_upload, Toast.LENGTH_SHORT).show()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } finally {
                            // Recycled once the send call has been made or the save has failed;
                            // the cover bitmap is not recycled here.
                            capRenderView.recycle()
                        }
                    }
                }
            }
            override fun onAnimationRepeat(p0: Animation?) {
               findViewById<ConstraintLayout>(R.id.capture_view).clearAnimation()
            }
        })
    }

    override fun onSendMessage(result: ChatSendData) {
        if (path!!.startsWith("content://")) {
            contentResolver.delete(Uri.parse(path!!), null, null)
        } else {
            FileUtils.removeMediaFile(path.toString().substringAfterLast("/"))
        }
        finish()
    }

    /**
     * Shows the server's message, and the screen stays open.
     */
    override fun onErrorSendMessage(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only resultCode 8000 is handled, and it loads the returned data URI into the preview; other
     * codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(resultCode) {
            8000 -> {   //응답 처리
                Glide.with(this).load(data?.data).listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        return false
                    }
                }).fitCenter().into(findViewById<ImageView>(R.id.prev_img_iv))
            }
        }
    }
}
