/*
 * Lets the user pick up to seven images, videos or stored items into a horizontal, reorderable
 * strip, then either passes them to RecordActivity or sends them as a chat attachment. Hosted
 * fragments report picks through SelectContentListener callbacks. selectedContentAdapter holds the
 * one list of picks, and the current BaseFragment is told when to renumber or unmark items. Before
 * moving on, each selected video or file whose URI contains "http" is downloaded one at a time
 * through PreviewPresenter, and the result is copied into the shared SelectedContentData lists.
 * Fragments load only once every permission in Constants.ESSENTIAL_PERMISSIONS_FILE is granted.
 */
package com.solrario.tutorvi.record.select

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.Constants
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.UploadService
import com.solrario.tutorvi.content.ContentEditActivity
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.preview.contract.PreviewContract
import com.solrario.tutorvi.preview.presenter.PreviewPresenter
import com.solrario.tutorvi.record.record.RecordActivity
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.select.adapter.SelectedContentAdapter
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.record.select.fragment.BaseFragment
import com.solrario.tutorvi.record.select.fragment.ImageFragment
import com.solrario.tutorvi.record.select.fragment.StoreBoxFragment
import com.solrario.tutorvi.record.select.fragment.VideoFragment
import com.solrario.tutorvi.util.Event
import com.solrario.tutorvi.util.Utils

/**
 * Acts as the host activity, the listener for fragment and strip events, and the view that
 * PreviewPresenter reports download results to.
 */
class SelectContentActivity : BaseActivity(), SelectContentListener, PreviewContract.View {

    companion object {
        const val EXTRA_CHAT_ATTACH_FILE = "EXTRA_CHAT_ATTACH_FILE"
        const val EXTRA_ACR_SEQ = "EXTRA_ACR_SEQ"
        const val EXTRA_CHAT_DATA = "EXTRA_CHAT_DATA"
        const val EXTRA_IS_VIDEO_ONLY = "EXTRA_IS_VIDEO_ONLY"

        /**
         * Builds the intent for the tabbed recording flow. acr_seq is read back only when the
         * store-box tab opens, with 0 used if it is absent. Video-only is always set to false
         * here.
         */
        fun getIntent(context: Context, acr_seq: Int, isDeviceAttr: Boolean = false): Intent {
            val intent = Intent(context, SelectContentActivity::class.java)
            intent.putExtra(EXTRA_ACR_SEQ, acr_seq)
            intent.putExtra(EXTRA_CHAT_ATTACH_FILE, isDeviceAttr)
            intent.putExtra(EXTRA_IS_VIDEO_ONLY, false)
            return intent
        }

        /**
         * Builds the intent for chat attachment. The ChatListData stored here is cast back in the
         * send and edit paths, so those paths need the screen to have been started through this
         * overload.
         */
        fun getIntent(context: Context, chatListData: ChatListData, isDeviceAttr: Boolean = false, isVideoOnly: Boolean = true): Intent {
            val intent = Intent(context, SelectContentActivity::class.java)
            intent.putExtra(EXTRA_CHAT_ATTACH_FILE, isDeviceAttr)
            intent.putExtra(EXTRA_IS_VIDEO_ONLY, isVideoOnly)
            intent.putExtra(EXTRA_CHAT_DATA, chatListData)
            return intent
        }
    }

    /**
     * Set to 0, 1 or 2 for the image, movie and store-box tabs, and every initial fragment load
     * sets it to 0.
     */
    private var currentSelectedTabIndex = 0

    /**
     * The presenter gets this activity both as context and as view, so download results come back
     * through onDownloadComplete and onErrorDownload.
     */
    private val presenter = PreviewPresenter(this, this)
    
    /**
     * Queue of indexes into selectedContentAdapter.data, where the head is the item being
     * downloaded. For example, picks [remote image, remote video, local video] queue only index 1.
     */
    private var needDownload = ArrayList<Int>()

    /**
     * Shared by the tabs, next, send and edit buttons. If any listed permission is missing, it
     * requests them and drops the click, so no fragment swap or navigation happens without
     * permission.
     */
    private val onClickListner = View.OnClickListener { view ->
        for (permission in Constants.ESSENTIAL_PERMISSIONS_FILE) {
            if (ContextCompat.checkSelfPermission(this@SelectContentActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                requestEssentialPermission()
                return@OnClickListener
            }
        }
        when (view.id) {
            R.id.tab_image -> {
                currentSelectedTabIndex = 0
                selectTab(view)
                supportFragmentManager.beginTransaction().replace(
                        R.id.frame,
                        ImageFragment.getInstance(),
                        "ImageFragment"
                ).commit()
            }
            R.id.tab_movie -> {
                currentSelectedTabIndex = 1
                selectTab(view)
                supportFragmentManager.beginTransaction().replace(
                        R.id.frame,
                        VideoFragment.getInstance(),
                        "VideoFragment"
                ).commit()
            }
            R.id.tab_storebox -> {
                currentSelectedTabIndex = 2
                selectTab(view)
                supportFragmentManager.beginTransaction().replace(
                        R.id.frame,
                        StoreBoxFragment.getInstance(intent.getIntExtra(EXTRA_ACR_SEQ, 0)),
                        "StoreBoxFragment"
                ).commit()
            }
            // Record path, which needs at least one pick and any remote videos or files to be made
            // local first.
            R.id.next -> {
                
                if(selectedContentAdapter.itemCount > 0) {
    
                    // 선택된것중 다운받아야 할 파일 확인
                    for((index, lineItem) in selectedContentAdapter.data.withIndex()) {
    
                        val path = lineItem.uri.toString()
    
                        // This is a substring test on the whole URI string, so http and https both
                        // match. Remote images are never queued and stay remote.
                        if(path.contains("http")) {
    
                            if(lineItem.type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO || lineItem.type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE) {
                                needDownload.add(index)
                            }
                        }
                    }
    
                    // Only the head of the queue is started here. The rest are chained one by one
                    // from onDownloadComplete, which finishes this path when the queue empties.
                    if(needDownload.size > 0) {
                        findViewById<FrameLayout>(R.id.progress_frame).visibility = View.VISIBLE
    
                        val uri = selectedContentAdapter.data[needDownload[0]].uri.toString()
                        presenter.downloadPreview(uri)
                    } else {
                
                        Event.trackingEvent(Event.EVENT_FEEDBACK, Event.EVENT_CONTENT, Event.EVENT_RECORD)
                
                        // The shared static list is cleared before the copy, so it holds exactly
                        // the strip's current order and nothing left over from an earlier pass.
                        SelectedContentData.selected.clear()
                        SelectedContentData.selected.addAll(selectedContentAdapter.data)
                        // A RESULT_OK from this request also closes this screen, as handled in
                        // onActivityResult.
                        startActivityForResult(RecordActivity.getIntent(this), com.solrario.tutorvi.util.Constants.RECORD_PROCESS)
                    }
                } else {
                    Toast.makeText(this@SelectContentActivity, R.string.record_add_alert3, Toast.LENGTH_SHORT).show()
                }
    
            }
            // Send path for chat-attach mode. It uses the same download gate but fills
            // SelectedContentData.uploaded instead of selected.
            R.id.select_item_send_tv -> {
                if(selectedContentAdapter.itemCount > 0) {
    
                    // 선택된것중 다운받아야 할 파일 확인
                    for((index, lineItem) in selectedContentAdapter.data.withIndex()) {
    
                        val path = lineItem.uri.toString()
    
                        if(path.contains("http")) {
    
                            if(lineItem.type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO || lineItem.type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE) {
                                needDownload.add(index)
                            }
                        }
                    }
    
                    if(needDownload.size > 0) {
                        findViewById<FrameLayout>(R.id.progress_frame).visibility = View.VISIBLE
        
                        val uri = selectedContentAdapter.data[needDownload[0]].uri.toString()
                        presenter.downloadPreview(uri)
                    } else {
    
                        Event.trackingEvent(Event.EVENT_FEEDBACK, Event.EVENT_CONTENT, Event.EVENT_RECORD)
    
                        SelectedContentData.uploaded.clear()
                        SelectedContentData.uploaded.addAll(selectedContentAdapter.data)

                        // In video-only mode nothing is uploaded here, and the caller gets
                        // RESULT_OK with the picks left in SelectedContentData.uploaded.
                        if(intent.getBooleanExtra(EXTRA_IS_VIDEO_ONLY, false)) {
                            setResult(Activity.RESULT_OK)
                            finish()
                            return@OnClickListener
                        }
                        
                        // The cast needs EXTRA_CHAT_DATA, which only the ChatListData overload of
                        // getIntent puts in the intent.
                        val messageData = (intent.extras?.get(EXTRA_CHAT_DATA) as ChatListData)
                        
                        // This local val shadows the activity's intent, so from here to the end of
                        // the block `intent` means the service intent.
                        val intent = Intent(this, UploadService::class.java)
                        intent.action = "UploadService:Upload"

                        // Sequence numbers are sent as strings. The message text is empty, and the
                        // message type always comes from the image content type, whatever mix of
                        // items is selected.
                        intent.putExtra("UploadService:Extra:acu_seq", messageData.acu_seq.toString())
                        intent.putExtra("UploadService:Extra:ac_seq", messageData.ac_seq.toString())
                        intent.putExtra("UploadService:Extra:acr_seq", messageData.acr_seq.toString())
                        intent.putExtra("UploadService:Extra:acr_type", messageData.acr_type)
                        intent.putExtra("UploadService:Extra:acrm_service", "P")
                        intent.putExtra("UploadService:Extra:acrm_message", "")
                        intent.putExtra("UploadService:Extra:acrm_type", com.solrario.tutorvi.util.Constants.getMessageTypeFromContentType(com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE))
                        intent.putExtra("UploadService:Extra:au_seq", messageData.au_seq.toString())
                        // From Android O, a service started with startForegroundService must call
                        // startForeground soon after it starts. Older versions use a plain
                        // startService.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent)
                        } else {
                            startService(intent)
                        }
                        
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
    
                } else {
                    Toast.makeText(this@SelectContentActivity, R.string.record_add_alert3, Toast.LENGTH_SHORT).show()
                }
            }
            // Edit skips the download gate, copies the picks into SelectedContentData.selected and
            // waits for request code 9090. Like the send path, it needs EXTRA_CHAT_DATA.
            R.id.edit_img_tv -> {
                SelectedContentData.selected.clear()
                SelectedContentData.selected.addAll(selectedContentAdapter.data)
                startActivityForResult(ContentEditActivity.getIntent(this, intent.extras?.get(EXTRA_CHAT_DATA) as ChatListData), 9090)
            }
        }
    }

    private lateinit var selectedContentAdapter: SelectedContentAdapter
    /**
     * Sets up the strip and the layout for the launch mode, then checks permissions. Only when all
     * are granted does it load the first fragment. Otherwise it returns early, and
     * onRequestPermissionsResult loads the fragment later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selectcontent)

        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        selectedContentAdapter = SelectedContentAdapter(this, this)
        findViewById<RecyclerView>(R.id.recycler).adapter = selectedContentAdapter

        val callback = SimpleItemTouchHelperCallback(selectedContentAdapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(findViewById(R.id.recycler))

        // Chat-attach mode hides the tabs, the description and the next button, shows the send
        // icon, and shows edit only when the screen is not video-only.
        if (intent.getBooleanExtra(EXTRA_CHAT_ATTACH_FILE, false)) {

            findViewById<TextView>(R.id.header_title_tv).text = getString(if (intent.getBooleanExtra(EXTRA_IS_VIDEO_ONLY, false)) {
                R.string.content_movie
            } else {
                R.string.content_picture
            })

            findViewById<TextView>(R.id.next).visibility = View.GONE
            findViewById<ImageView>(R.id.select_item_send_tv).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.select_item_send_tv).setOnClickListener(onClickListner)

            findViewById<ConstraintLayout>(R.id.tab).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.desc_layout).visibility = View.GONE

            if(!intent.getBooleanExtra(EXTRA_IS_VIDEO_ONLY, false)) {
                findViewById<TextView>(R.id.edit_img_tv).visibility = View.VISIBLE
                findViewById<TextView>(R.id.edit_img_tv).setOnClickListener(onClickListner)
            }

        } else {
            findViewById<ConstraintLayout>(R.id.tab).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tab_image).setOnClickListener(onClickListner)
            findViewById<TextView>(R.id.tab_movie).setOnClickListener(onClickListner)
            findViewById<TextView>(R.id.tab_storebox).setOnClickListener(onClickListner)
        }

        // Set in both modes, even though the button is hidden in chat-attach mode.
        findViewById<TextView>(R.id.next).setOnClickListener(onClickListner)

        findViewById<ImageView>(R.id.desc_close).setOnClickListener { findViewById<RelativeLayout>(R.id.desc_layout).visibility = View.GONE }

        findViewById<ImageView>(R.id.exit).setOnClickListener {
            Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_CONTENT,Event.EVENT_CLOSE)
            finish() }

        // The first missing permission triggers a request for the whole array and stops setup
        // before any fragment is added.
        for (permission in Constants.ESSENTIAL_PERMISSIONS_FILE) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                continue
            } else {
                requestEssentialPermission()
                return
            }
        }

        // Chat with video-only loads VideoFragment, chat alone loads ImageFragment with
        // isImageOnly = true, and the tabbed flow loads the plain ImageFragment.
        if (intent.getBooleanExtra(EXTRA_CHAT_ATTACH_FILE, false)) {
            if (intent.getBooleanExtra(EXTRA_IS_VIDEO_ONLY, false)) {
                currentSelectedTabIndex = 0
                supportFragmentManager.beginTransaction().replace(
                        R.id.frame,
                        VideoFragment.getInstance(),
                        "VideoFragment"
                ).commit()
                selectTab(findViewById(R.id.tab_image))
            } else {
                currentSelectedTabIndex = 0
                supportFragmentManager.beginTransaction().replace(
                        R.id.frame,
                        ImageFragment.getInstance(isImageOnly = true),
                        "ImageFragment"
                ).commit()
                selectTab(findViewById(R.id.tab_movie))

            }
        } else {
            currentSelectedTabIndex = 0
            supportFragmentManager.beginTransaction().replace(
                    R.id.frame,
                    ImageFragment.getInstance(),
                    "ImageFragment"
            ).commit()
            selectTab(findViewById(R.id.tab_image))
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops any pending download when the screen is destroyed.
        presenter.cancelDownload()
    }
    
    override fun onResume() {
        super.onResume()

        // Re-requests permissions when the user comes back, for example from system settings,
        // while one is still missing. Nothing is requested while the settings dialog is showing.
        for (permission in Constants.ESSENTIAL_PERMISSIONS_FILE) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                continue
            } else {
                if(alertDialog?.isShowing == true) return
                requestEssentialPermission()
                return
            }
        }
    }
    
    /**
     * Homework-saving callbacks from PreviewContract have no role on this screen and are left
     * empty.
     */
    override fun onErrorSaveHomework(errorCode: Int, errorMsg: String) {
    }
    
    override fun onSaveHomework(result: ChatData) {
    }
    
    /**
     * Replaces the finished item's URI with the local file path and moves to the next queued
     * index. For example, with the queue [1, 3], completion updates data[1], leaves [3] and starts
     * data[3].
     */
    override fun onDownloadComplete(filePath: String) {
        selectedContentAdapter.data[needDownload[0]].uri = Uri.parse(filePath)
        needDownload.removeAt(0)
    
        if(needDownload.size > 0) {
            val uri = selectedContentAdapter.data[needDownload[0]].uri.toString()
            presenter.downloadPreview(uri)
        } else {
            runOnUiThread {
                // UI changes here are posted with runOnUiThread, so this callback may be reached
                // from any thread.
                findViewById<FrameLayout>(R.id.progress_frame).visibility = View.GONE
            }
    
            // Once every queued file is local, chat-attach mode continues with the send path.
            // Otherwise the finished list goes to RecordActivity with request code 1008.
            if (intent.getBooleanExtra(EXTRA_CHAT_ATTACH_FILE, false)) {
                // Re-running the send click repeats the permission check and the remote-URI scan
                // over the updated items.
                runOnUiThread { onClickListner.onClick(findViewById(R.id.select_item_send_tv)) }
                return
            }
            // Record mode ends the same way as the next button's no-download branch.
            SelectedContentData.selected.clear()
            SelectedContentData.selected.addAll(selectedContentAdapter.data)
            startActivityForResult(RecordActivity.getIntent(this), com.solrario.tutorvi.util.Constants.RECORD_PROCESS)
        }
    }
    
    override fun onErrorDownload(errorCode:Int, errorMsg: String) {
        // On a download error the progress frame is hidden and the queue is emptied. Any URIs
        // already replaced are left as they are.
        needDownload.clear()
        findViewById<FrameLayout>(R.id.progress_frame).visibility = View.GONE
    }
    
    
    /**
     * Clears all three tabs, marks the chosen one, and pins the underline's left and right
     * constraints to that view so it spans the chosen tab.
     */
    private fun selectTab(view: View) {
        resetTab()
        view.isSelected = true
        val param = findViewById<View>(R.id.tab_line).layoutParams as ConstraintLayout.LayoutParams
        param.leftToLeft = view.id
        param.rightToRight = view.id
        findViewById<View>(R.id.tab_line).layoutParams = param
    }

    /**
     * The cap is seven picks. With 6 picks, a new pick is added and the count becomes 7. Any pick
     * made at 7 is unmarked in the fragment and a toast is shown.
     */
    override fun onSelectContent(lineItem: LineItem) {

        if (selectedContentAdapter.itemCount < 7) {
            if (findViewById<RelativeLayout>(R.id.selected_layout).visibility == View.GONE && !intent.getBooleanExtra(EXTRA_IS_VIDEO_ONLY, false)) {
                findViewById<RelativeLayout>(R.id.selected_layout).visibility = View.VISIBLE
            }
            // In video-only mode the fragment first unmarks every current pick, then the adapter
            // gets a one-item list.
            if (intent.getBooleanExtra(EXTRA_IS_VIDEO_ONLY, false)) {
                for (data in selectedContentAdapter.data) {
                    val baseFragment = (supportFragmentManager.findFragmentById(R.id.frame) as BaseFragment)
                    baseFragment.deSelectData(data)
                }
                selectedContentAdapter.addDatas(arrayListOf(lineItem))
            } else {
                // Other modes append the pick and have the fragment renumber its marks to match
                // the strip order.
                selectedContentAdapter.addData(lineItem)
                val baseFragment = (supportFragmentManager.findFragmentById(R.id.frame) as BaseFragment)
                baseFragment.setOrderNum(selectedContentAdapter.data)
            }
            setSelectedText()
        } else if (selectedContentAdapter.itemCount >= 7) {
            (supportFragmentManager.findFragmentById(R.id.frame) as BaseFragment).deSelectData(lineItem)
            Toast.makeText(this, R.string.record_add_alert2, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called when a fragment unmarks an item, so the item is removed from the strip and the count
     * is refreshed.
     */
    override fun onDeSelectContent(lineItem: LineItem) {
        selectedContentAdapter.deleteData(lineItem)
        setSelectedText()
    }

    /**
     * Comes from the strip side: the count text is refreshed and the fragment is told to unmark
     * the item.
     */
    override fun onDeleteSelectContent(lineItem: LineItem) {
        setSelectedText()
        (supportFragmentManager.findFragmentById(R.id.frame) as BaseFragment).deSelectData(lineItem)
    }

    /**
     * Formats record_select_count with the current count and the limit 7, then highlights its
     * numbers. At zero the strip hides and the send icon is unselected.
     */
    private fun setSelectedText() {
        val selectedText = getString(R.string.record_select_count, selectedContentAdapter.itemCount, 7)
        findViewById<TextView>(R.id.selected_num).setText(Utils.highLightNumber(this, selectedText), TextView.BufferType.SPANNABLE)

        if(selectedContentAdapter.itemCount == 0) {
            findViewById<RelativeLayout>(R.id.selected_layout).visibility = View.GONE
            findViewById<ImageView>(R.id.select_item_send_tv).setSelected(false)
        }else {
            findViewById<ImageView>(R.id.select_item_send_tv).setSelected(true)
        }

    }

    /**
     * Returns the adapter's data list itself, so the caller sees later changes made through the
     * adapter.
     */
    fun getSelected(): ArrayList<LineItem> {
        return selectedContentAdapter.data
    }

    /**
     * After a drag in the strip, the fragment renumbers its marks to follow contentList.
     */
    override fun onMoveContent(contentList: ArrayList<LineItem>) {
        val baseFragment = (supportFragmentManager.findFragmentById(R.id.frame) as BaseFragment)
        baseFragment.setOrderNum(contentList)
    }

    /**
     * The settings dialog. Its isShowing checks in onResume, onRequestPermissionsResult and
     * showPermissionDialog keep it from being stacked or re-triggered while open.
     */
    private var alertDialog: AlertDialog? = null

    private fun resetTab() {
        findViewById<TextView>(R.id.tab_image).isSelected = false
        findViewById<TextView>(R.id.tab_movie).isSelected = false
        findViewById<TextView>(R.id.tab_storebox).isSelected = false
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        // While the dialog is up, results are ignored, so a new request cannot open a second
        // dialog.
        if(alertDialog?.isShowing == true) return

        if (requestCode == Constants.REQUEST_PERMISSIONS) {
            // An empty grantResults array, as when the request is interrupted, does nothing, and
            // onResume asks again later.
            if (grantResults.isNotEmpty()) {
                for (result in grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        showPermissionDialog()
                        return
                    }
                }
                // Once everything is granted, this loads the same fragment and tab that onCreate
                // chooses for the mode the screen was opened in.
                currentSelectedTabIndex = 0
                val isChat = intent.getBooleanExtra(EXTRA_CHAT_ATTACH_FILE, false)
                val isVideoOnly = isChat && intent.getBooleanExtra(EXTRA_IS_VIDEO_ONLY, false)
                supportFragmentManager.beginTransaction().replace(
                        R.id.frame,
                        if (isVideoOnly) VideoFragment.getInstance() else ImageFragment.getInstance(isImageOnly = isChat),
                        if (isVideoOnly) "VideoFragment" else "ImageFragment"
                ).commit()
                // Highlights tab_movie for chat image mode and tab_image otherwise, as onCreate
                // does.
                selectTab(findViewById(if (isChat && !isVideoOnly) R.id.tab_movie else R.id.tab_image))
            }
        }
    }

    /**
     * Requests every listed permission under Constants.REQUEST_PERMISSIONS, and the answer arrives
     * in onRequestPermissionsResult.
     */
    private fun requestEssentialPermission() {
        requestPermissions(Constants.ESSENTIAL_PERMISSIONS_FILE, Constants.REQUEST_PERMISSIONS)
    }

    /**
     * The positive button opens this app's system details page, and the negative button closes the
     * screen. Touching outside does not dismiss the dialog.
     */
    private fun showPermissionDialog() {
        if(alertDialog?.isShowing == true) return

        alertDialog = AlertDialog.Builder(this)
                .setMessage(R.string.permission_selectcontent)
                .setPositiveButton(R.string.common_setting) { _, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    intent.data = Uri.parse("package:" + this@SelectContentActivity.packageName)
                    // onActivityResult does not handle this request code. The permission check on
                    // return is done by onResume.
                    startActivityForResult(intent, Constants.REQUEST_PERMISSIONS)
                    alertDialog?.dismiss()
                }
                .setNegativeButton(R.string.common_cancel) { _, _ ->
                    alertDialog?.dismiss()
                    finish()
                }
                .create()

        alertDialog?.setCanceledOnTouchOutside(false)
        DLog.i("alertDialog=${alertDialog.hashCode()}")
        alertDialog?.show()
    }

    /**
     * Logs the close event before the normal back handling, as the exit button does before finish.
     */
    override fun onBackPressed() {
        Event.trackingEvent(Event.EVENT_FEEDBACK,Event.EVENT_CONTENT,Event.EVENT_CLOSE)
        super.onBackPressed()
    }

    /**
     * An OK result from either the record flow (RECORD_PROCESS) or the edit flow (9090) is passed
     * on as RESULT_OK and closes this screen. Other results only reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == com.solrario.tutorvi.util.Constants.RECORD_PROCESS && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        } else if(requestCode == 9090 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
