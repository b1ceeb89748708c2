/*
 * Runs a single chat room screen. onCreate reads the room's ChatListData from the intent and asks
 * ChatPresenter to enter the room. onEnterChatroom then builds the header, the adapter and, for
 * group rooms, the drawer, and requests the message list; onGetMessageList fills ChatAdapter and
 * only then opens a STOMP websocket that streams new messages and notice changes from the user's
 * queue. Text, picked or captured images, videos and PDFs all leave through presenter.sendMessage,
 * with videos from 100 MiB up to just under 300 MiB transcoded first, and sent or pushed messages
 * enter the adapter once per id through needComsumeArrayList. The socket is closed in onPause and
 * reopened in onResume once the list has arrived, while Constants.isUseChatSeq names the room
 * currently on screen and ChatMessageData and SelectedContentData, read through their type names,
 * carry room and attachment context to the screens started from here.
 */
package com.solrario.tutorvi.chat

import android.annotation.SuppressLint
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.DEV_URL_WEBSOCKET
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.application.ESSENTIAL_PERMISSIONS_FILE
import com.solrario.tutorvi.application.ESSENTIAL_PERMISSION_CAMERA
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.application.PRO_URL_WEBSOCKET
import com.solrario.tutorvi.application.REQUEST_PERMISSIONS
import com.solrario.tutorvi.chat.adapter.ChatAdapter
import com.solrario.tutorvi.chat.adapter.ChatMemberAdapter
import com.solrario.tutorvi.chat.contract.ChatContract
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatEnterData
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.chat.data.ChatQueueData
import com.solrario.tutorvi.chat.data.ChatSendData
import com.solrario.tutorvi.chat.presenter.ChatPresenter
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.compress.data.MediaTransformationListener
import com.solrario.tutorvi.common.compress.data.SourceMedia
import com.solrario.tutorvi.common.compress.data.TargetMedia
import com.solrario.tutorvi.common.compress.data.TranscodingConfigPresenter
import com.solrario.tutorvi.common.compress.data.TransformationPresenter
import com.solrario.tutorvi.common.compress.data.TransformationState
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.content.ContentEditActivity
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.homeworkSubmitData
import com.solrario.tutorvi.preview.FeedbackViewerActivity
import com.solrario.tutorvi.preview.PreviewActivity
import com.solrario.tutorvi.record.record.RecordActivity
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.select.SelectContentActivity
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Event
import com.solrario.tutorvi.util.Event.Companion.EVENT_ATTACH
import com.solrario.tutorvi.util.Event.Companion.EVENT_CHAT
import com.solrario.tutorvi.util.Event.Companion.EVENT_FEEDBACK
import com.solrario.tutorvi.util.Event.Companion.EVENT_ROOM
import com.solrario.tutorvi.util.Event.Companion.trackingEvent
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.stomp.Event as StompEvent
import com.solrario.tutorvi.util.stomp.StompClient
import com.solrario.tutorvi.util.view.CommonDialog
import com.linkedin.android.litr.MediaTransformer
import com.linkedin.android.litr.analytics.TrackTransformationInfo
import com.google.gson.Gson

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_chat.*

import okhttp3.OkHttpClient

/**
 * 채팅
 */
class ChatActivity: BaseActivity() , ChatContract.View{

    /**
     * Intent extra keys and the bundle key for the pending capture URI. onCreate casts
     * EXTRA_CHATLISTDATA without a null check, so every launch must carry it.
     */
    companion object {
        private const val EXTRA_CHATLISTDATA = "EXTRA_CHATLISTDATA"
        private const val CAPTURE_URI = "CAPTURE_URI"
        private const val EXTRA_SHARE_URI = "EXTRA_SHARE_URI"
        /**
         * onCreate reads the room back with getSerializableExtra, so ChatListData has to travel as
         * a Serializable.
         */
        fun getIntent(context: Context, chatListData:ChatListData) : Intent {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(EXTRA_CHATLISTDATA, chatListData)
            return intent
        }

        /**
         * Share entry point: the extra URI is acted on only after the message list has loaded, in
         * onGetMessageList, where it is sent as a video or opened in ContentEditActivity as an
         * image.
         */
        fun getIntent(context: Context, chatListData:ChatListData, uri : Uri) : Intent {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(EXTRA_CHATLISTDATA, chatListData)
            intent.putExtra(EXTRA_SHARE_URI, uri)
            return intent
        }

        /**
         * Request codes for the document picker, which the PDF feedback picker also uses, and for
         * the camera; onActivityResult branches on them together with currentContentType.
         */
        private const val READ_REQUEST_CODE = 420
        private const val REQUEST_CAPTURE = 402

    }
    /**
     * Picks the websocket host by GlobalApplication.isTest() and appends the STOMP endpoint path;
     * the value is fixed when the activity is constructed.
     */
    private val WS_URL = (if (GlobalApplication.isTest()) DEV_URL_WEBSOCKET else PRO_URL_WEBSOCKET) + "/stomp/websocket"

    /**
     * Created anew by each openConnection call and read again inside OpenConnectionConsumer to
     * join the queue once the connection reports OPENED.
     */
    lateinit var stomp: StompClient
    /**
     * Subscription to the room's queue, made in the OPENED branch; disposing it together with
     * stompConnection in closeConeection stops delivery to this activity.
     */
    var topic: Disposable? = null
    var stompConnection: Disposable? = null
    /**
     * Single permission-explanation dialog; showPermissionDialog checks isInitialized and
     * isShowing so repeated denials do not stack dialogs.
     */
    lateinit var alertDialog : AlertDialog

    private var currentPhotoPath: String = ""
    /**
     * Set by dispatchTakeCaptureIntent and reset to null when the file cannot be created; an image
     * capture result is dropped when it is null.
     */
    private var imageFile: File? = null

    /**
     * Output URI handed to the camera through EXTRA_OUTPUT. The capture result is read from here,
     * not from the returned intent, and it is saved in onSaveInstanceState and restored first in
     * onCreate so it survives the activity being recreated while the camera is open.
     */
    private var captureURI : Uri? = null
    /**
     * Path of the last transcoded video. onSendMessage and onErrorSendMessage delete that file and
     * empty the string, so an empty value means no temporary file is pending.
     */
    var outputPath = ""

    /**
     * Uses null-aware disposal, so it does nothing for subscriptions that were never made; onPause
     * and onDestroy both call it.
     */
    private fun closeConeection() {
        topic?.dispose()
        stompConnection?.dispose()
    }

    /**
     * isOptionOn tracks the attachment popup, keyboardHeight is the last value in pixels measured
     * by the global layout listener, and isKeybordOn flips only when that value crosses the
     * thresholds there.
     */
    private var isOptionOn = false
    private var keyboardHeight = 0
    private var isKeybordOn = false
    /**
     * Rebuilt on every openOption; hideOption checks isInitialized because it can run before any
     * popup has been made.
     */
    lateinit var popup: PopupWindow
    /**
     * Request codes for the member-add screen and the image and video selectors; onActivityResult
     * handles EXTRA_IS_UPDATE and CALLBACK_SELECT_VIDEO.
     */
    val EXTRA_IS_UPDATE = 1007
    val CALLBACK_SELECT_IMAGE = 1008

    val CALLBACK_SELECT_VIDEO = 1009
    /**
     * Built during construction with this activity as both context and view; every network request
     * below goes through it and comes back through the ChatContract.View callbacks.
     */
    private val presenter = ChatPresenter(this, this)

    /**
     * chatListData is set in onCreate, but chatDetailData is set only in onEnterChatroom, so click
     * handlers and callbacks that read it must not run before the room has been entered.
     * chatAdapter is created on first entry and kept across isUpdate re-entries.
     */
    lateinit var chatListData: ChatListData
    lateinit var chatDetailData: ChatEnterData
    lateinit var chatAdapter: ChatAdapter
    /**
     * Message ids already put into the adapter by either path, the send response in onSendMessage
     * or the queue consumer. Whichever arrives second finds the id and skips it: sending returns
     * acrm_seq 57 and adds it, then the pushed copy with MESSAGE_ID 57 is ignored. A pushed
     * message without MESSAGE_ID maps to 0 and is always added.
     */
    val needComsumeArrayList = arrayListOf<Int>()

    //채팅방 정보 갱신 여부
    var isUpdate = false

    /**
     * Video transcoding collaborators built in onCreate and reused by every compressData call;
     * mediaTransformer is released in onDestroy.
     */
    lateinit var sourceMedia: SourceMedia
    lateinit var mediaTransformer: MediaTransformer
    lateinit var transformationState: TransformationState
    lateinit var transformationPresenter: TransformationPresenter
    lateinit var targetMedia: TargetMedia
    lateinit var transcodingConfigPresenter: TranscodingConfigPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before anything else so a camera result delivered to a recreated activity still
        // finds its output URI.
        captureURI = savedInstanceState?.getParcelable(CAPTURE_URI)
        setContentView(R.layout.activity_chat)
        // The caller sees RESULT_OK whenever this screen finishes, error exits included, since no
        // other setResult call appears here.
        setResult(Activity.RESULT_OK)

        // Throws if the extra is missing or of another type; every later step relies on
        // chatListData.
        chatListData = intent.getSerializableExtra(EXTRA_CHATLISTDATA) as ChatListData

        // A share URI is only stored here; acting on it waits for onGetMessageList.
        if (intent.extras?.get(EXTRA_SHARE_URI) != null) {
            Log.d("EXTRA_SHARE_URI", intent.extras?.get(EXTRA_SHARE_URI).toString())
            shareUri = intent?.extras?.get(EXTRA_SHARE_URI) as Uri
        }

        // Transcoding state must exist before compressData, which can be reached from
        // onActivityResult or from the share flow.
        sourceMedia = SourceMedia()
        mediaTransformer = MediaTransformer(applicationContext)
        transformationState = TransformationState()
        transformationPresenter = TransformationPresenter(this, mediaTransformer)

        targetMedia = TargetMedia()
        transcodingConfigPresenter = TranscodingConfigPresenter(this, targetMedia)
        // The attachment button opens or closes the popup on each tap.
        message_option.setOnClickListener {
            if (isOptionOn)
                hideOption()
            else
                openOption()
        }

        exit.setOnClickListener {
            Event.trackingEvent(Event.EVENT_CHAT, Event.EVENT_ROOM, Event.EVENT_CLOSE)
            finish()
        }


        // Keyboard detection: the gap between the full display height and the bottom of the
        // visible window frame is taken as the keyboard height.
        root.apply {

            viewTreeObserver.addOnGlobalLayoutListener {
                val point = Point()
                windowManager.defaultDisplay.getSize(point)
                val r1 = Rect()
                window.decorView.getWindowVisibleDisplayFrame(r1)
                val screenHeight = point.y
                // A 2340-pixel display whose visible frame ends at 1400 gives 940, which is above
                // 500, so the keyboard counts as open. A result of 0 or less counts as closed.
                // Values from 1 to 500 leave isKeybordOn unchanged but still update
                // keyboardHeight.
                val keypadHeight = screenHeight - r1.bottom
                keyboardHeight = keypadHeight
                if (keyboardHeight > 500) {
                    if (!isKeybordOn) {
                        // hideOption runs while isKeybordOn is still false, so it also resets the
                        // bottom margin that openOption added to the edit frame. On the closing
                        // edge it runs with the flag still true and leaves the margin alone.
                        hideOption()
                        isKeybordOn = true
                    }
                } else if (keyboardHeight <= 0) {
                    if (isKeybordOn) {
                        hideOption()
                        isKeybordOn = false
                    }
                }
            }
        }

        // Tapping the input field closes the attachment popup so the popup and the keyboard do not
        // overlap.
        message_edit.setOnClickListener {
            hideOption()
        }

        // The toolbar must be the action bar before setDrawer builds ActionBarDrawerToggle on it
        // for group rooms.
        setSupportActionBar(activity_main_toolbar)
        // Starts the load chain: first the enter result, then the message list, then the socket
        // connection.
        presenter.enterChatroom(chatListData.acr_seq , chatListData.acr_type, user.au_seq)

        // Sends the text as type "T". Only a message equal to the empty string is skipped, so
        // whitespace-only text is sent. The field is cleared at once, before the server responds.
        message_send.setOnClickListener {
            val message = message_edit.text.toString()
            //빈 메시지는 전송하지 않음
            if (message != "") {
                presenter.sendMessage(chatListData.acu_seq, chatListData.ac_seq, chatListData.acr_seq, message, "T", chatListData.au_seq, chatListData.acr_type, "T")
                message_edit.setText("")
            }
        }

        // The storage icon goes through the shared clickListener, which chooses between the drawer
        // and the file list by room property.
        chat_storagebox.setOnClickListener(clickListener)
        // Rooms of type "S" hide the add-member entry and its arrow.
        if (chatListData.acr_type == "S") {
            groupchat_add_mem_tv.visibility= View.GONE
            arr_iv.visibility = View.GONE
        }
    }

    /**
     * One listener serves the storage icon, the drawer items and the notice controls, and it
     * dispatches by comparing the clicked view. Each notice branch writes the notice's display
     * state into PreferenceMgr under the room's acr_seq, keyed by the notice text, and
     * setNoticeLayout reads that state back.
     */
    var clickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            // Group rooms ("G") open the end drawer, which holds the storage entry; other rooms go
            // straight to the attached-file list.
            if (v == chat_storagebox) {
                if (chatListData.acr_property =="G") drawer_layout.openDrawer(GravityCompat.END)
                else {
                    val intent = AttachFileListActivity.getIntent(this@ChatActivity, chatDetailData.acr_seq)
                    startActivity(intent)
                }
            }
            else if (v == navi_storage_layout){
                val intent = AttachFileListActivity.getIntent(this@ChatActivity, chatDetailData.acr_seq)
                startActivity(intent)
                drawer_layout.closeDrawer(GravityCompat.END)
            }
            else if (v == chat_left_layout){

                drawer_layout.closeDrawer(GravityCompat.END)
                leaveChatDialog(chatDetailData.acr_type=="T")
            }
            else if (v == groupchat_add_mem_tv){
                drawer_layout.closeDrawer(GravityCompat.END)
                startActivityForResult(CreateGroupChatActivity.getIntent(this@ChatActivity, chatDetailData.ac_seq, chatDetailData.acr_seq), EXTRA_IS_UPDATE)
            }
            else if (v == groupchat_arrow_iv){
                if (groupchat_notice_bottom_ll.visibility!= View.VISIBLE){
                    groupchat_notice_msg_tv.maxLines = 20
                    groupchat_notice_bottom_ll.visibility = View.VISIBLE
                }else{
                    groupchat_notice_msg_tv.maxLines = 1
                    groupchat_notice_bottom_ll.visibility = View.GONE
                }
            }
            else if (v == chat_notice_iv){
                val map = ArrayMap<String, String>()
                map[chatDetailData.acr_notice] = "GROUP_CHAT_NOTICE_OPEN"
                PreferenceMgr.getInstance(this@ChatActivity, PreferenceMgr.PrefName.Etc).setMap(chatDetailData.acr_seq.toString(), map)
                groupchat_notice_view.visibility = View.VISIBLE
                groupchat_notice_bottom_ll.visibility = View.GONE
                groupchat_notice_msg_tv.maxLines = 1
                groupchat_notice_msg_tv.ellipsize = TextUtils.TruncateAt.END
                chat_notice_iv.visibility = View.GONE

            }
            else if (v == chat_notice_open_tv){
                val map = ArrayMap<String, String>()
                map[chatDetailData.acr_notice] = "GROUP_CHAT_NOTICE_FOLD"
                PreferenceMgr.getInstance(this@ChatActivity, PreferenceMgr.PrefName.Etc).setMap(chatDetailData.acr_seq.toString(), map)
                groupchat_notice_view.visibility = View.GONE
                chat_notice_iv.visibility = View.VISIBLE

            }
            else if (v == chat_notice_never_use_tv){
                val map = ArrayMap<String, String>()
                map[chatDetailData.acr_notice] = "GROUP_CHAT_NOTICE_NEVER"
                PreferenceMgr.getInstance(this@ChatActivity, PreferenceMgr.PrefName.Etc).setMap(chatDetailData.acr_seq.toString(), map)
                groupchat_notice_view.visibility = View.VISIBLE
                groupchat_notice_rl.visibility = View.GONE

            }
        }
    }


    /**
     * Builds a fresh OkHttp client with 10-second read, write and connect timeouts and a
     * StompClient carrying the user's au_seq and the stored JWT token. The URL must be set before
     * connect, and the connection events go to OpenConnectionConsumer.
     */
    private fun openConnection() {
        val client = OkHttpClient.Builder()
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS)
                .build()
        stomp = StompClient(client, 5000, user.au_seq, PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).getString(PreferUserInfo.JWT_TOKEN))
        stomp.url = WS_URL
        stompConnection = stomp.connect().subscribe(OpenConnectionConsumer())
    }


    /**
     * Going to the background closes the socket and clears the open-room marker, so pushed
     * messages are not consumed while the screen is hidden.
     */
    override fun onPause() {
        super.onPause()
        closeConeection()
        hideProgressBar()
        com.solrario.tutorvi.util.Constants.isUseChatSeq = -1
    }

    /**
     * Marks this room as the one on screen and resets the ChatMessageData service fields to plain
     * chat, which clears any homework context left by a viewer opened from getHomeworkView.
     */
    override fun onResume() {
        super.onResume()
        //현재 채팅방 진입 중
        com.solrario.tutorvi.util.Constants.isUseChatSeq = chatListData.acr_seq
        ChatMessageData.acrm_service = ""
        ChatMessageData.ahs_seq = 0
        ChatMessageData.submit_event = "C"

        val getUseChatSeq = com.solrario.tutorvi.util.Constants.isUseChatSeq
        cancelNotificationCount(getUseChatSeq, chatListData.unconfirmedCount)

        // On first launch the list has not arrived yet, so onGetMessageList opens the connection
        // instead; later resumes reconnect here.
        if (isListReceived) {
            openConnection()
        }
    }

    /**
     * Dismisses a transcoding dialog that may still be showing and releases the transformer.
     */
    override fun onDestroy() {
        super.onDestroy()
        mProgressbar?.dismiss()
        mediaTransformer.release()
        com.solrario.tutorvi.util.Constants.isUseChatSeq = -1
        closeConeection()
    }



    /**
     * Runs on first entry and again after a member update. It copies the room fields into
     * chatListData and the shared ChatMessageData and, unless isUpdate is set, builds the adapter
     * and requests the message list.
     */
    override fun onEnterChatroom(result: ChatEnterData) {
        chatDetailData = result
        // Group rooms get the member drawer and the menu icon; setDrawer reads chatDetailData, so
        // the assignment above has to come first.
        if (result.acr_property =="G") {
            setDrawer()
            chat_storagebox.setImageDrawable(getDrawable(R.drawable.menu))
        }
        else {
            chat_storagebox.setImageDrawable(getDrawable(R.drawable.storage))
        }
        setNoticeLayout()
        setChatroomUnReadMessageCount(result.acr_seq)
        chatListData.acu_seq = result.acu_seq
        // auq_name from this result names the queue joined in OpenConnectionConsumer, so it has to
        // be set before the socket opens.
        chatListData.auq_name = result.auq_name
        chatListData.acr_property = result.acr_property
        chatListData.acu_profile_url = result.acu_profile_url
        // Provisional title, replaced below by the group name or by the joined member names.
        header_title.text = getString(R.string.chat_title, result.acu_name)
        ChatMessageData.acu_seq = result.acu_seq
        ChatMessageData.submit_acu_seq = result.acu_seq
        ChatMessageData.ac_seq = result.ac_seq
        ChatMessageData.acr_seq = result.acr_seq
        ChatMessageData.au_seq = result.au_seq
        ChatMessageData.acr_type = chatListData.acr_type
        ChatMessageData.acu_profile_url = chatListData.acu_profile_url

        if (result.acr_property =="G") {
            chatListData.acu_name = result.ac_name
            header_title.text = result.ac_name
        }
        else {
            // Non-group rooms need chatroomuser_list, and the !! throws on null. The names of
            // members whose acu_name differs from the user's au_name are joined with no separator,
            // so members "A", "B" and the user give "AB".
            chatListData.acu_name = result.chatroomuser_list!!.fold("") { acc, data -> if(data.acu_name!= user.au_name) acc + data.acu_name else acc }
            header_title.text = getString(R.string.chat_title, chatListData.acu_name)

        }

        ChatMessageData.acu_name = chatListData.acu_name
        Log.d("submit_acu_seq", result.acu_seq.toString())

        // A re-entry after a member update only refreshes data and titles. The flag is consumed
        // here so a later entry rebuilds normally.
        if (isUpdate) {
            isUpdate = false
        } else {
            val layoutManager = LinearLayoutManager(this)
            recycler.layoutManager = layoutManager

            // The adapter gets the room's identity values fixed at creation, and its callbacks
            // send notice creation and homework opening back through the presenter.
            chatAdapter = ChatAdapter(this, result.acu_profile_url ?: "", result.au_seq, chatListData.acr_type, result.ac_seq, result.acu_seq, result.acr_property, result.ac_name, object : ChatAdapter.callbackListener {
                override fun createChatNotice(data: ChatData) {
                    presenter.createGroupChatNotice(data.acr_seq, data.acu_seq, data.acrm_message)
                }
                // Keeps the tapped item for onHomeworkSubmitInfo and marks ChatMessageData as
                // service "SC" with this ahs_seq before asking for the submission details.
                override fun getHomeworkView(data: ChatData) {
                    selectChatData = data
                    ChatMessageData.acrm_service = "SC"
                    ChatMessageData.ahs_seq = data.ahs_seq
                    ChatMessageData.submit_au_seq = user.au_seq
                    ChatMessageData.acr_seq = chatListData.acr_seq
                    presenter.getHomeworkSubmitInfo(data.ahs_seq)
                }
            })

            recycler.adapter = chatAdapter
            // When the list gets shorter, for example because the keyboard opens, it scrolls by
            // the lost height to keep the same bottom messages in view; a drop from bottom 1800 to
            // 1200 scrolls by 600.
            recycler.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                if (bottom < oldBottom) {
                    recycler.scrollBy(0, oldBottom - bottom)
                }
            }

            // Every insertion smooth-scrolls toward the end, which covers messages added by
            // onSendMessage and by the socket.
            chatAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    layoutManager.smoothScrollToPosition(recycler, null, chatAdapter.itemCount)
                }
            })
            // Requested only on first build; its callback opens the socket.
            presenter.getMessageList(chatListData.acr_seq, result.acu_seq)
        }
    }



    override fun onErrorEnterChatRoom(errorCode: Int, errorMsg: String) {
        DLog.e("$errorCode $errorMsg")
        Toast.makeText(this, getString(R.string.chat_fail_load_room), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Adds the sent message once, stamped with the local time gap, then scrolls to the end and
     * closes the attachment popup.
     */
    override fun onSendMessage(result: ChatSendData) {
        hideProgressBar()
        //stomp 실시간 통신으로 채팅을 받을 시, 채팅 송신후 add list 동작에 add에 대한 중복 체크
        if (!needComsumeArrayList.contains(result.acrm_seq)) {
            needComsumeArrayList.add(result.acrm_seq)
            chatAdapter.addData(ChatData(result.acrm_seq, result.acr_seq, result.acrm_attach_seq, result.acrm_attach_url, result.acrm_message, result.acrm_message_type, result.acu_seq, result.au_seq, Utils.getTimeGap(System.currentTimeMillis()), acrm_service = result.acrm_service, ah_seq = result.ah_seq, ah_title = result.ah_title, ahs_seq = result.ahs_seq))
            recycler.scrollToPosition( chatAdapter.itemCount - 1 )
        }
        hideOption()
        // Photo, video and attachment sends are tracked; text ("T") sends are not.
        when(result.acrm_message_type) {
            "P"->Event.trackingEvent(Event.EVENT_CHAT, Event.EVENT_ROOM, Event.EVENT_FEEDBACK, Event.EVENT_IMAGE)
            "V"->Event.trackingEvent(Event.EVENT_CHAT, Event.EVENT_ROOM, Event.EVENT_FEEDBACK, Event.EVENT_VIDEO)
            "A"->Event.trackingEvent(Event.EVENT_CHAT, Event.EVENT_ROOM, Event.EVENT_FEEDBACK, Event.EVENT_FILE)
        }
        // Removes the transcoded temporary file once its upload has returned; errors while
        // deleting are ignored.
        try {

            if (outputPath.isNotEmpty()) {
                FileUtils.deleteFile(outputPath)
                outputPath=""
            }
        } catch (e: Exception) {

        }
    }
    /**
     * Any send failure shows the server message, and confirming it closes the room; the transcoded
     * file is deleted here too.
     */
    override fun onErrorSendMessage(errorCode: Int, errorMsg: String) {
        DLog.e("$errorCode $errorMsg")
        hideProgressBar()
        CommonDialog(this@ChatActivity).showConfirmDialog("", errorMsg, getString(R.string.common_confirm), object: CommonDialog.DialogCallbackListener{
            override fun onSelectYes() {
                finish()
            }
            override fun onSelectNo() {

            }
        })
        try {

            if (outputPath.isNotEmpty()) {
                FileUtils.deleteFile(outputPath)
                outputPath=""
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Fills the adapter, records that the list arrived so onResume may reconnect, opens the
     * socket, and then handles a pending share URI.
     */
    override fun onGetMessageList(result: ArrayList<ChatData>) {
        chatAdapter.setData(result)
        isListReceived = true

        //enter 성공시 , 메세지 받아오면, 커넥션 열기
        openConnection()
        //채팅 내용을 바로 받은 후, recyclerView 가장 아래로 내려주기
        recycler.scrollToPosition( chatAdapter.itemCount - 1 )

        // If any file permission is missing, the request is made and the share is not processed in
        // this call.
        shareUri?.let {
            for (permission in ESSENTIAL_PERMISSIONS_FILE) {
                if (ContextCompat.checkSelfPermission(this, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    requestEssentialPermission(ESSENTIAL_PERMISSIONS_FILE)
                    return
                }
            }
            // A share counts as video if Utils.isVideo accepts it or its URI string contains
            // "/video"; anything else is treated as an image.
            if (Utils.isVideo(it.toString()) || it.toString().contains("/video")) {
                Event.trackingEvent(Event.EVENT_SHARE, Event.EVENT_ATTACH, Event.EVENT_VIDEO)
                currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO
                val size = FileUtils.getFileSize(this, it)
                // Size bands in bytes: 314572800 (300 MiB) and above is refused, below 104857600
                // (100 MiB) is uploaded as is, and anything between is transcoded first. A 150 MiB
                // clip takes the compressData path.
                if (size < 314572800) {
                    if (size < 104857600) {
                        presenter.sendMessage(chatListData.acu_seq, chatListData.ac_seq, chatListData.acr_seq, "", getMessageTypeFromContentType(currentContentType), chatListData.au_seq, chatListData.acr_type, "V", null, it)
                        Toast.makeText(this, R.string.record_upload, Toast.LENGTH_SHORT).show()
                    } else {
                        compressData(it)
                    }
                }else {
                    Toast.makeText(this, getString(R.string.attach_limit_msg), Toast.LENGTH_SHORT).show()
                }
            } else {
                Event.trackingEvent(Event.EVENT_SHARE, Event.EVENT_ATTACH, Event.EVENT_IMAGE)
                currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE
                // Images go to ContentEditActivity, which does the sending from there.
                startActivity(ContentEditActivity.getIntent(this, chatListData, it.toString()))
            }
        }
    }

    override fun onErrorGetMessageList(errorCode: Int, errorMsg: String) {
        DLog.e("$errorCode $errorMsg")
        Toast.makeText(this, getString(R.string.chat_fail_load_room), Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onDeleteChatRoom(result: String) {
        finish()
    }

    override fun onErrorDeleteChatRoom(errorCode: Int, errorMsg: String) {
        Toast.makeText(this@ChatActivity, errorMsg, Toast.LENGTH_SHORT).show()
    }

    private fun performFileSearch(type : Int) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // 112: 사진, 111: 동영상, 113: pdf
        when (type) {
            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE -> {
                intent.type = "*/*"
                val mimeTypes = arrayOf("image/jpeg", "image/png", "image/tiff")
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)

            }
            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO ->{
                intent.type = "video/*"
            }
            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE-> {
                intent.type = "application/pdf"

            }
        }
        // Passes the same 300 MiB limit that onActivityResult checks, as a hint to the picker; the
        // size is checked again when the result comes back.
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 314572800)

        startActivityForResult(intent, READ_REQUEST_CODE)
    }

    /**
     * Shows the attachment panel at the keyboard's height, or at 310 dp when no keyboard height
     * was measured.
     */
    private fun openOption() {


        var height = keyboardHeight
        if (keyboardHeight <= 0) height = Utils.dp2px(310)

        // With no keyboard on screen, the input frame is lifted by the panel height so the panel
        // does not cover it; hideOption undoes this.
        if (!isKeybordOn) {
            val params = chat_edit_frame.layoutParams as ConstraintLayout.LayoutParams
            params.bottomMargin = height
            chat_edit_frame.layoutParams = params
        }

        val view = LayoutInflater.from(this).inflate(R.layout.popup_chat_option, root, false)
        // The popup is not focusable, so the back key still reaches onBackPressed, which closes
        // it.
        popup = PopupWindow(view, ConstraintLayout.LayoutParams.MATCH_PARENT, height, false)

        val contentView = popup.contentView

        contentView.findViewById<ImageView>(R.id.option_feedback).setOnClickListener(OpenOptionClickListener())
        // Each entry clears SelectedContentData.selected first so an earlier selection does not
        // carry into the new pick.
        contentView.findViewById<ImageView>(R.id.option_picture).setOnClickListener {
            SelectedContentData.selected.clear()
            currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE
            startActivityForResult(SelectContentActivity.getIntent(this, chatListData, true, false), CALLBACK_SELECT_IMAGE)
        }

        popup.contentView.findViewById<ImageView>(R.id.option_movie).setOnClickListener {
            SelectedContentData.selected.clear()
            currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO
            // The video selector's choice is read from SelectedContentData.uploaded in the
            // CALLBACK_SELECT_VIDEO branch.
            startActivityForResult(SelectContentActivity.getIntent(this, chatListData, true, true), CALLBACK_SELECT_VIDEO)
        }

        popup.contentView.findViewById<ImageView>(R.id.option_file).setOnClickListener {
            SelectedContentData.selected.clear()
            // currentContentType is set right after the picker launch; the result is delivered
            // later, so the value is in place when onActivityResult reads it.
            performFileSearch(com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE)
            currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE
        }
        popup.contentView.findViewById<ImageView>(R.id.option_camera).setOnClickListener {
            SelectedContentData.selected.clear()
            showCameraDialog()
        }

        // Anchored to the bottom of the root; the selected states style the button and the input
        // frame while the panel is open.
        popup.showAtLocation(root, Gravity.BOTTOM, 0, 0)
        message_option.isSelected = true
        chat_edit_frame.isSelected = true
        isOptionOn = true
    }


    /**
     * Keeps the capture URI across recreation, paired with the restore in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(CAPTURE_URI, captureURI)
    }

    /**
     * Routes returned media by request code and currentContentType. Picked images go to the
     * editor, videos are uploaded or transcoded by size, PDFs are sent or opened for feedback, and
     * a member update re-enters the room. isPdfFeedback is cleared at the end so it covers one
     * pick.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The picked URI must be present; without it nothing is sent.
            resultData?.data?.also { uri ->
                if (null != resultData) {
                    resultData.let {
                        if (it.data != null) {
                            DLog.i("READ_REQUEST_CODE Uri: " + Uri.parse(uri.toString()))
                            val size = FileUtils.getFileSize(this, uri)
                            // Same 300 MiB ceiling as the share flow; larger files only get the
                            // limit toast.
                            if (size < 314572800) {
                                when (currentContentType) {
                                    com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE -> {
                                        startActivity(ContentEditActivity.getIntent(this, chatListData, uri.toString()))
                                    }
                                    com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO -> {
                                        if (size < 104857600) {
                                            presenter.sendMessage(chatListData.acu_seq, chatListData.ac_seq, chatListData.acr_seq, "", getMessageTypeFromContentType(currentContentType), chatListData.au_seq, chatListData.acr_type, "V", null, uri)
                                            Toast.makeText(this, R.string.record_upload, Toast.LENGTH_SHORT).show()
                                        } else {
                                            compressData(uri)
                                        }
                                    }
                                    else -> {
                                        // A PDF chosen from the feedback option goes to
                                        // RecordActivity through pdfFeedback; a PDF from the file
                                        // option is uploaded as attachment type "A".
                                        if (isPdfFeedback) {
                                            pdfFeedback(it.data!!)
                                        }
                                        else {
                                            presenter.sendMessage(chatListData.acu_seq, chatListData.ac_seq, chatListData.acr_seq, "", getMessageTypeFromContentType(currentContentType), chatListData.au_seq, chatListData.acr_type, "A", null, it.data)
                                            Toast.makeText(this, R.string.record_upload, Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            }else {
                                Toast.makeText(this, getString(R.string.attach_limit_msg), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }else if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK) {


            // The camera result carries no URI here, so the one saved in captureURI before launch
            // is used.
            val uri = captureURI
            if (uri != null) {

                DLog.i("REQUEST_IMAGE_CAPTURE Uri: " + Uri.parse(uri.toString()))

                val size = FileUtils.getFileSize(this, Uri.parse(uri.toString()))
                if (size < 314572800) {
                    when (currentContentType) {
                        com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE -> {
                            // An image result is used only if the capture file was created;
                            // returning here also skips the isPdfFeedback reset and the super call
                            // below.
                            if (imageFile == null) {
                                Log.e("LOG>>", "After taking a picture, imageFile null. ....")
                                return
                            }

                            if (resultCode != Activity.RESULT_OK) return
                            startActivity(ContentEditActivity.getIntent(this, chatListData, uri.toString()))
                        }
                        com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO -> {
                            // Recorded videos follow the same 100 MiB split as picked ones.
                            if (size < 104857600) {
                                presenter.sendMessage(chatListData.acu_seq, chatListData.ac_seq, chatListData.acr_seq, "", getMessageTypeFromContentType(currentContentType), chatListData.au_seq, chatListData.acr_type, "V", null, Uri.parse(uri.toString()))
                                Toast.makeText(this, R.string.record_upload, Toast.LENGTH_SHORT).show()
                            } else {
                                compressData(Uri.parse(uri.toString()))
                            }

                        }
                        else -> {
                            if (isPdfFeedback) {
                                pdfFeedback(Uri.parse(uri.toString()))
                            }
                            else {
                                presenter.sendMessage(chatListData.acu_seq, chatListData.ac_seq, chatListData.acr_seq, "", getMessageTypeFromContentType(currentContentType), chatListData.au_seq, chatListData.acr_type, "A", null, uri)
                                Toast.makeText(this, R.string.record_upload, Toast.LENGTH_SHORT).show()


                                resultData?.data?.also { data ->
                                    DLog.i("REQUEST_IMAGE_CAPTURE Uri: " + Uri.parse(data.toString()))
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.homework_fail_file), Toast.LENGTH_SHORT).show()
                }

            } else {
                Toast.makeText(this, getString(R.string.attach_limit_msg), Toast.LENGTH_SHORT).show()
            }



        } else if (requestCode == EXTRA_IS_UPDATE) {
            // Member changes re-enter the room with isUpdate set, so onEnterChatroom refreshes
            // titles and drawer data without rebuilding the adapter.
            if (resultCode == Activity.RESULT_OK) {
                isUpdate = true
                presenter.enterChatroom(chatListData.acr_seq , chatListData.acr_type, user.au_seq)
            }

        } else if (requestCode == CALLBACK_SELECT_VIDEO) {
            // Expects at least one item in SelectedContentData.uploaded on RESULT_OK. Only the
            // first item is sent, as is under 100 MiB and transcoded otherwise.
            if (resultCode == Activity.RESULT_OK) {
                val lineItem = SelectedContentData.uploaded[0]
                if (lineItem.size < 104857600) {
                    presenter.sendMessage(chatListData.acu_seq, chatListData.ac_seq, chatListData.acr_seq, "", getMessageTypeFromContentType(currentContentType), chatListData.au_seq, chatListData.acr_type, "V", null, lineItem.uri)
                    Toast.makeText(this, R.string.record_upload, Toast.LENGTH_SHORT).show()
                }else {
                    compressData(lineItem.uri)
                }
            }
        }
        // Runs after every handled result except the early return above.
        isPdfFeedback = false
        super.onActivityResult(requestCode, resultCode, resultData)
    }

    // pdf 피드백 진행
    fun pdfFeedback(uri : Uri) {

        // Wraps the PDF as the single selected LineItem, named by the URI's last path segment and
        // with the URI string as its path, then opens RecordActivity with it in
        // SelectedContentData.selected.
        val filename = uri.toString().substringAfterLast("/")
        var date = Utils.secToDate(System.currentTimeMillis() * 1000, "yyyy년 MM월")
        val pathHdd = uri.toString()

        val item = LineItem(false, -1, 0 , filename, "0", date, uri, null, com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE, pathHdd)

        SelectedContentData.selected.clear()
        SelectedContentData.selected.add(item)
        val intent = RecordActivity.getIntent(this)
        startActivity(intent)
    }

    /**
     * Offers photo or video capture. Permissions are checked when an item is chosen; a missing one
     * starts the request and drops this choice, so the user picks again after granting.
     */
    private fun showCameraDialog(){
        androidx.appcompat.app.AlertDialog.Builder(this).apply {
            setItems(
                    arrayOf<CharSequence>(getString(R.string.content_picture),
                            getString(R.string.content_movie))) { _, which ->

                for (permission in ESSENTIAL_PERMISSION_CAMERA) {
                    if (ContextCompat.checkSelfPermission(this@ChatActivity, permission) !=
                            PackageManager.PERMISSION_GRANTED) {
                        requestEssentialPermission(ESSENTIAL_PERMISSION_CAMERA)
                        return@setItems
                    }
                }
                if (which == 0) {
                    currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE
                    dispatchTakeCaptureIntent(currentContentType)
                }
                else {
                    currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO
                    dispatchTakeVideoIntent(currentContentType)
                }
            }
        }.create().show()
    }

    private fun dispatchTakeCaptureIntent(type : Int) {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takeCaptureIntent ->
            takeCaptureIntent.resolveActivity(packageManager)?.also {
                try {
                    imageFile = FileUtils.createImageFile(this)
                    val uri = if (Build.VERSION.SDK_INT >= 24) FileProvider.getUriForFile(this, "com.solrario.tutorvi.provider", imageFile!!) else Uri.fromFile(imageFile!!)
                    captureURI = uri

                    takeCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    startActivityForResult(takeCaptureIntent, REQUEST_CAPTURE)

                } catch (ex: IOException) {
                    imageFile = null
                    Log.e("LOG>>", "IOException while creating file : $ex")
                } catch (ex: Exception) {
                    imageFile = null
                    Log.e("LOG>>", "Exception while creating file : $ex")
                }
            }
        }
    }


    /**
     * Creates an .mp4 capture file and launches the recorder only if the file exists; an
     * IOException yields null and nothing is started.
     */
    private fun dispatchTakeVideoIntent(type : Int) {
        Intent(MediaStore.ACTION_VIDEO_CAPTURE).also { takeVideoIntent ->
            takeVideoIntent.resolveActivity(packageManager)?.also {
                val videoFile: File? = try {
                    createCaptureFile(type)
                } catch (ex: IOException) {
                    null
                }
                // Continue only if the File was successfully created
                videoFile?.also {
                    captureURI = FileProvider.getUriForFile(this, "$packageName.provider", it)
                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureURI)
                    startActivityForResult(takeVideoIntent, REQUEST_CAPTURE)
                }
            }
        }
    }

    /**
     * The name is a timestamp prefix plus an underscore, and createTempFile appends its own unique
     * part. The suffix is ".jpg" only for CONTENT_TYPE_IMAGE and ".mp4" otherwise.
     */
    @Throws(IOException::class)
    private fun createCaptureFile(type: Int): File {
        // Create a capture file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File = FileUtils.getCaptureFile()
        return File.createTempFile(
                timeStamp + "_", if (type == com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE) ".jpg" else ".mp4",  /* suffix */
                storageDir /* directory */
        ).apply {
            currentPhotoPath = absolutePath
        }
    }

    /**
     * Reads a text URI line by line and joins the lines with no separators, so "a\nb" becomes
     * "ab"; a null stream gives an empty string.
     */
    @Throws(IOException::class)
    private fun readInputStreamFromUri(uri: Uri) : String {
        val stringBuilder = StringBuilder()
        contentResolver.openInputStream(uri)?.use { inputStream ->
            BufferedReader(InputStreamReader(inputStream)).use { reader ->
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
     * Closes the attachment panel and clears its selected states. The margin reset is skipped
     * while the keyboard is on because openOption adds the margin only when the keyboard is off.
     */
    fun hideOption() {
        if (!isKeybordOn) {
            val params = chat_edit_frame.layoutParams as ConstraintLayout.LayoutParams
            params.bottomMargin = 0
            chat_edit_frame.layoutParams = params
        }

        if (::popup.isInitialized) {
            if (popup.isShowing) {
                popup.dismiss()
            }

        }

        message_option.isSelected = false
        chat_edit_frame.isSelected = false
        isOptionOn = false
    }

    /**
     * The first back press closes the attachment panel; only a later press leaves the room,
     * clearing the open-room marker.
     */
    override fun onBackPressed() {
        if (isOptionOn) {
            hideOption()
        } else {
            com.solrario.tutorvi.util.Constants.isUseChatSeq = -1
            Event.trackingEvent(Event.EVENT_CHAT, Event.EVENT_ROOM, Event.EVENT_CLOSE)
            super.onBackPressed()
        }
    }

    /**
     * Whether to explain before asking depends on the camera permission's rationale flag,
     * whichever array is passed; otherwise the given permissions are requested under
     * REQUEST_PERMISSIONS.
     */
    private fun requestEssentialPermission(permission : Array<String>) {
        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            showPermissionDialog()
        } else {
            requestPermissions(
                    permission,
                    REQUEST_PERMISSIONS
            )
        }
    }

    /**
     * Points the user to this app's system settings page; tapping outside does not dismiss the
     * dialog.
     */
    private fun showPermissionDialog() {
        if (::alertDialog.isInitialized) {
            if (alertDialog.isShowing) return
        }
        alertDialog = AlertDialog.Builder(this).setMessage(R.string.permission_selectcontent)
                .setPositiveButton(R.string.common_setting) { _,_ ->
                    // Show permission setting
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri = Uri.parse("package:" + packageName)
                    intent.data = uri
                    startActivityForResult(intent, REQUEST_PERMISSIONS)
                    alertDialog.dismiss()
                }.setNegativeButton(R.string.common_cancel) { _, _ ->
                    alertDialog.dismiss()
                }.create()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    /**
     * Any denial reopens the explanation dialog. A full grant does nothing more, so the user
     * repeats the action.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSIONS) {
            for (item in grantResults) {
                if (item != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDialog()
                    return
                }
            }
        }
    }

    /**
     * Maps a content type to the message type sent to the server; anything else falls back to text
     * "T".
     */
    private fun getMessageTypeFromContentType(contentType: Int) : String {
        return when(contentType) {
            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO-> "V"
            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_IMAGE-> "P"
            com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE-> "A"
            else->"T"
        }
    }

    /**
     * Asks for confirmation before leaving; the leave mode "T" or "S" follows isChatMatser.
     */
    fun leaveChatDialog(isChatMatser: Boolean){
        val dialog = CommonDialog(this)
        val title = getString(R.string.groupchat_leave_title)
        val msg = getString(R.string.groupchat_leave_msg) + " \n " + if (isChatMatser) getString(R.string.groupchat_leave_sp) else ""
        val cancel = getString(R.string.common_cancel)
        val leave = getString(R.string.common_leave)

        dialog.showYesNoDialog(title, msg, cancel, leave, object: CommonDialog.DialogCallbackListener{

            override fun onSelectYes() {
                presenter.leaveGroupChat(chatDetailData.acr_seq, chatDetailData.acu_seq, if (isChatMatser) "T" else "S")
            }
            override fun onSelectNo() {

            }
        })
    }

    /**
     * Group-room drawer: opening and closing both hide the soft keyboard, the toolbar indicator is
     * turned off, and the member list and count come from chatDetailData.
     */
    private fun setDrawer(){
        val toggle1: ActionBarDrawerToggle =
            object : ActionBarDrawerToggle(
                    this, drawer_layout, activity_main_toolbar, R.string.chat_share_content, R.string.chat_share_content
            ) {
                override fun onDrawerClosed(drawerView: View) {
                    super.onDrawerClosed(drawerView)
                    try {
                        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        inputManager.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                    } catch (e: Exception) {
                        e.stackTrace
                    }
                }


                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)
                    try {
                        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                    } catch (e: Exception) {
                        e.stackTrace
                    }
                }
            }


        // The toggle is added as a listener so its keyboard hooks run; syncState applies the
        // disabled indicator.
        drawer_layout.addDrawerListener(toggle1)
        toggle1.isDrawerIndicatorEnabled = false
        toggle1.setHomeAsUpIndicator(null)
        toggle1.syncState()

        chat_mb_rv.layoutManager = LinearLayoutManager(this)
        chat_mb_rv.adapter = ChatMemberAdapter(this)
        (chat_mb_rv.adapter as ChatMemberAdapter).setData(chatDetailData.chatroomuser_list)
        // The count uses chatroomuser_list?.size, so a null list passes null into the format.
        chat_member_count_tv.text = getString(R.string.groupchat_member)+"  "+getString(R.string.class_count_member, chatDetailData.chatroomuser_list?.size)
        // These drawer items get their listener only here, so they respond only in group rooms.
        navi_storage_layout.setOnClickListener(clickListener)
        chat_left_layout.setOnClickListener(clickListener)
        groupchat_add_mem_tv.setOnClickListener(clickListener)
    }

    /**
     * Full-screen transcoding dialog shown by compressData; onDestroy dismisses it.
     */
    var mProgressbar : AppCompatDialog? = null
    /**
     * Set by getHomeworkView and cleared in every onHomeworkSubmitInfo and error path.
     */
    private var selectChatData : ChatData? = null //파일 열람 선택시 해당되는 ChatData
    var selectMessageType = "M"

    /**
     * Transcodes a video into a new mp4 in the feedback file directory while a progress dialog is
     * shown, then uploads the result; the back key cancels the running request.
     */
    fun compressData(file : Uri) {

        mProgressbar = AppCompatDialog(this)
        mProgressbar?.setContentView(R.layout.layout_encoding_dialog)
        mProgressbar?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        mProgressbar?.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mProgressbar?.show()
        // The key listener returns true for every key, so the dialog consumes all keys, and only
        // back does anything.
        mProgressbar?.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                mProgressbar?.dismiss()
                mediaTransformer.cancel(transformationState.requestId)
            }
            true
        }

        updateSourceMedia(sourceMedia, file)

        // The output file is named by the current timestamp, and its path is stored in outputPath
        // so the send callbacks can delete it later. The local file declared here shadows the
        // parameter, which has already been passed to updateSourceMedia.
        var name = Utils.convertTimeStampToDateTimeSec(System.currentTimeMillis()) + "_attach.mp4"
        var path = FileUtils.getFeedbackFilePath(name)
        var file = File(path)
        outputPath = file.path
        targetMedia.targetFile = file
        // Target tracks are taken from the source, so the output keeps the same track layout.
        targetMedia.tracks = sourceMedia.tracks

        // State is reset before a new run so progress and statistics from an earlier run are not
        // reused.
        transformationState.state = 0
        transformationState.stats = null

        val me = this

        transformationPresenter.startTransformation(sourceMedia, targetMedia, transformationState,
                object : MediaTransformationListener(me, transformationState.requestId, transformationState) {

                    override fun onStarted(id: String) {
                        super.onStarted(id)
                        Log.d("trans", "start")
                    }
                    override fun onProgress(id: String, progress: Float) {
                        super.onProgress(id, progress)
                        Log.d("trans", "$progress")

                        // progress is treated as a fraction: 0.42 shows 42 on the bar and "42%" in
                        // the text.
                        mProgressbar?.findViewById<ProgressBar>(R.id.encoding_pb)?.progress = (progress*100).toInt()
                        mProgressbar?.findViewById<TextView>(R.id.encoding_progress_tv)?.text = "${(progress*100).toInt()}%"


                    }

                    override fun onCompleted(id: String, trackTransformationInfos: MutableList<TrackTransformationInfo>?) {
                        super.onCompleted(id, trackTransformationInfos)
                        Log.d("trans", "finish")
                        mProgressbar?.dismiss()
                        // Uploads the transcoded file as a video; the file is deleted when the
                        // send returns.
                        presenter.sendMessage(chatListData.acu_seq, chatListData.ac_seq, chatListData.acr_seq, "", getMessageTypeFromContentType(currentContentType), chatListData.au_seq, chatListData.acr_type, "V", File(outputPath))
                        Toast.makeText(this@ChatActivity, R.string.record_upload, Toast.LENGTH_SHORT).show()
                    }

                    // Cancellation only closes the dialog, and nothing is sent.
                    override fun onCancelled(id: String, trackTransformationInfos: MutableList<TrackTransformationInfo>?) {
                        mProgressbar?.dismiss()
                        super.onCancelled(id, trackTransformationInfos)
                    }

                    override fun onError(id: String, cause: Throwable?, trackTransformationInfos:MutableList<TrackTransformationInfo>?) {
                        super.onError(id, cause, trackTransformationInfos)
                        mProgressbar?.dismiss()
                        Toast.makeText(this@ChatActivity, "", Toast.LENGTH_SHORT).show()
                        Log.d("trans", "error")
                    }

                }

        )
    }

    /**
     * A null result means the submission is gone: the selection and the ChatMessageData service
     * fields are reset and a deleted notice is shown. Type "F" opens FeedbackViewerActivity with
     * the tapped item updated to the submission's attachment; other types open PreviewActivity
     * with a content type derived from the attachment type.
     */
    override fun onHomeworkSubmitInfo(result: homeworkSubmitData?) {
        if (result != null) {
            result.submit_attach_url?.substringAfterLast('/')
            if (result.submit_attach_type == "F") {
                // selectChatData must have been set by getHomeworkView and its ah_title must be
                // non-null, or the !! throws.
                selectChatData!!.acrm_attach_url = result.submit_attach_url
                selectChatData!!.acrm_attach_seq = result.submit_attach_seq
                startActivity(
                        FeedbackViewerActivity.getIntent(
                                this,
                                selectChatData!!,
                                selectChatData!!.ah_title!!,
                                chatListData.acr_type,
                                chatListData.ac_seq,
                                chatListData.acu_seq,
                                chatListData.acr_type == "T",
                                chatListData.acr_type == "S"
                        )
                )
            } else {
                val contentType =
                        com.solrario.tutorvi.util.Constants.getContentTypeFromMessageType(
                                result.submit_attach_type
                        );
                startActivity(
                        PreviewActivity.getIntent(
                                this,
                                result.submit_attach_url ?: "",
                                contentType,
                                "",
                                chatListData.acr_type == "T",
                                chatListData.acr_type == "S"
                        )
                )
            }
            // The "SC" values set in getHomeworkView stay until onResume resets them, which
            // happens when the opened viewer returns here.
            selectChatData = null;

        } else {
            selectChatData = null;
            ChatMessageData.acrm_service = ""
            ChatMessageData.ahs_seq = 0
            Toast.makeText(this, getString(R.string.homework_deleted_msg), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Failure clears the homework context so the next send is plain chat.
     */
    override fun onErrorHomeworkSubmitInfo(errorCode: Int, errorMsg: String) {
        selectChatData = null
        ChatMessageData.acrm_service = ""
        ChatMessageData.ahs_seq = 0
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * After a notice is created the server returns the room data, which replaces chatDetailData so
     * the banner shows the new text.
     */
    override fun onCreateChatNoticeCallback(result: ChatEnterData) {
        chatDetailData = result
        setNoticeLayout()
    }

    /**
     * Notice display state is stored per room under acr_seq as a map from notice text to OPEN,
     * FOLD or NEVER. A notice text not yet in the map, or an empty map, starts as OPEN: room 12
     * with notice "Quiz" first gives {"Quiz": OPEN}, and a later new notice text starts OPEN
     * again. NEVER hides the area, OPEN shows the one-line banner and FOLD shows only the icon. A
     * null or empty notice hides the area.
     */
    fun setNoticeLayout(){
        if (!chatDetailData.acr_notice.isNullOrEmpty()){
            var getMap = PreferenceMgr.getInstance(this@ChatActivity, PreferenceMgr.PrefName.Etc).getMap(chatDetailData.acr_seq.toString())
            if (getMap.size == 0) {
                val map = ArrayMap<String, String>()
                map[chatDetailData.acr_notice] = "GROUP_CHAT_NOTICE_OPEN"
                PreferenceMgr.getInstance(this@ChatActivity, PreferenceMgr.PrefName.Etc).setMap(chatDetailData.acr_seq.toString(), map)
                // Re-read after writing so the checks below see the stored state.
                getMap = PreferenceMgr.getInstance(this@ChatActivity, PreferenceMgr.PrefName.Etc).getMap(chatDetailData.acr_seq.toString())
            }else  if (!getMap.containsKey(chatDetailData.acr_notice)) {
                val map = ArrayMap<String, String>()
                map[chatDetailData.acr_notice] = "GROUP_CHAT_NOTICE_OPEN"
                PreferenceMgr.getInstance(this@ChatActivity, PreferenceMgr.PrefName.Etc).setMap(chatDetailData.acr_seq.toString(), map)
                getMap = PreferenceMgr.getInstance(this@ChatActivity, PreferenceMgr.PrefName.Etc).getMap(chatDetailData.acr_seq.toString())
            }
            if (getMap.get(chatDetailData.acr_notice) == "GROUP_CHAT_NOTICE_NEVER") {
                groupchat_notice_rl.visibility = View.GONE
            } else{

                if (getMap.get(chatDetailData.acr_notice) == "GROUP_CHAT_NOTICE_OPEN"){
                    groupchat_notice_bottom_ll.visibility = View.GONE
                    chat_notice_iv.visibility = View.GONE
                    groupchat_notice_view.visibility = View.VISIBLE
                }
                else if(getMap.get(chatDetailData.acr_notice) == "GROUP_CHAT_NOTICE_FOLD"){
                    chat_notice_iv.visibility = View.VISIBLE
                    groupchat_notice_view.visibility = View.GONE
                }

                // Listeners are attached on every call, and the same clickListener handles all
                // four controls.
                groupchat_notice_rl.visibility = View.VISIBLE
                groupchat_notice_msg_tv.text = chatDetailData.acr_notice
                groupchat_notice_msg_tv.maxLines = 1
                groupchat_notice_msg_tv.ellipsize = TextUtils.TruncateAt.END
                groupchat_notice_user_tv.text = getString(R.string.groupchat_notice_write,chatDetailData.acr_notice_name)
                groupchat_arrow_iv.setOnClickListener(clickListener)
                chat_notice_never_use_tv.setOnClickListener (clickListener)
                chat_notice_open_tv.setOnClickListener(clickListener)
                chat_notice_iv.setOnClickListener(clickListener)

            }
        }else{
            groupchat_notice_rl.visibility = View.GONE
        }
    }

    override fun onErrorCreateChatNoticeCallback(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Decides how a picked or captured URI is sent in onActivityResult and compressData; each
     * option and dialog branch sets it before launching its picker.
     */
    private var currentContentType: Int = ContentsType.AI_LEARNING.type
    /**
     * Set by onGetMessageList; onResume reconnects only when it is true.
     */
    private var isListReceived = false
    /**
     * True only between choosing PDF in the feedback dialog and the next onActivityResult.
     */
    var isPdfFeedback = false
    private var shareUri : Uri? = null
    /**
     * Handles connection events. On OPENED it joins the user's queue and turns each frame into an
     * adapter update or a notice change; on ERROR it logs and may close the room; on CLOSED it
     * only logs.
     */
    @SuppressLint("CheckResult")
    private inner class OpenConnectionConsumer : Consumer<StompEvent> {
        override fun accept(event: StompEvent) {
            when (event.type) {
                StompEvent.Type.OPENED -> {
                    // Joins "/amq/queue/" plus auq_name, which onEnterChatroom set from the enter
                    // result before the socket could open.
                    topic = this@ChatActivity.stomp
                        .join("/amq/queue/" + chatListData.auq_name)
                        .subscribe (
                            Consumer<String> { msg ->
                                Log.d("dd", msg)
                                // The JSON body follows the first blank line of the STOMP frame
                                // and is parsed with Gson into ChatQueueData.
                                val dataMessage = msg.substringAfter("\n\n")
                                val chatQueueData = Gson().fromJson(dataMessage,ChatQueueData::class.java)
                                val contents = chatQueueData.CONTENTS.toString()
                                val homeworkTitle = chatQueueData.HOMEWORK_TITLE.orEmpty()
                                val submitEvent = chatQueueData.SUBMIT_EVENT.orEmpty()
                                // A missing MESSAGE_ID becomes 0; a non-numeric value makes toInt
                                // throw.
                                val messageId = if (chatQueueData.MESSAGE_ID.isNullOrEmpty()) 0 else chatQueueData.MESSAGE_ID.toInt()
                                // STOMP frame headers, one per line before the blank line
                                val parms = msg.substringBefore("\n\n").split('\n')
                                val header = ArrayMap<String, String>()
                                for (str in parms) {
                                    // Each header line is split at its first colon only, so
                                    // "destination:/amq/queue/x" gives key "destination" and value
                                    // "/amq/queue/x"; lines without a colon are dropped.
                                    val sh = str.split(':', limit = 2)
                                    if (sh.size == 2) {
                                        header.put(sh[0], sh[1])
                                    }
                                }

                                // Duplicate check shared with onSendMessage; id 0 always passes.
                                if (messageId == 0 || !needComsumeArrayList.contains(messageId)) {
                                    needComsumeArrayList.add(messageId)
                                    // SENDER_ID must be present and numeric, while the other ids
                                    // default to 0 when missing or empty.
                                    val senderId = chatQueueData.SENDER_ID.toInt()
                                    val messageType = chatQueueData.MESSAGE_TYPE
                                    val serviceType = chatQueueData.MESSAGE_SERVICE
                                    val username = chatQueueData.USER_NAME
                                    val userRealName = chatQueueData.USER_REAL_NAME
                                    val commentId = if(chatQueueData.COMMENT_ID.isNullOrEmpty()) 0 else chatQueueData.COMMENT_ID!!.toInt()
                                    val attachId = if(chatQueueData.ATTACH_ID.isNullOrEmpty()) 0 else chatQueueData.ATTACH_ID!!.toInt()
                                    val userId = if(chatQueueData.USER_ID.isNullOrEmpty()) 0 else chatQueueData.USER_ID!!.toInt()
                                    val ahId = if(chatQueueData.AH_ID.isNullOrEmpty()) 0 else chatQueueData.AH_ID!!.toInt()
                                    val ahsId = if(chatQueueData.AHS_ID.isNullOrEmpty()) 0 else chatQueueData.AHS_ID!!.toInt()
                                    val delYn = chatQueueData.DEL_YN.orEmpty()
                                    val deletedChatId = if(chatQueueData.DEL_MESSAGE_ID.isNullOrEmpty()) 0 else chatQueueData.DEL_MESSAGE_ID!!.toInt()

                                    // Adapter and view changes are posted to the main thread,
                                    // because this consumer is called from the socket
                                    // subscription.
                                    this@ChatActivity.runOnUiThread {
                                        when {
                                            // A non-empty MESSAGE_SERVICE means a chat message,
                                            // and only the empty string means a notice change; a
                                            // null service also counts as a message, since null !=
                                            // "".
                                            serviceType != "" -> {
                                                // 채팅 삭제시 채팅 내역 대체
                                                if(deletedChatId > 0) {
                                                    // When DEL_MESSAGE_ID is set, changeData replaces
                                                    // the deleted message's entry with this frame's
                                                    // contents, and the frame is then also added below
                                                    // as a new item.
                                                    chatAdapter.changeData(
                                                        ChatData(
                                                            deletedChatId, chatListData.acr_seq, attachId,"",
                                                            contents, messageType, senderId,
                                                            userId, Utils.getTimeGap(System.currentTimeMillis()), attachId, "", "", "",
                                                            commentId, userRealName!!, username!!, serviceType, ahId, homeworkTitle, ahsId, "", submitEvent
                                                        )
                                                    )
                                                }

                                                // The new item uses contents both as the attachment
                                                // URL and as the message text; USER_REAL_NAME and
                                                // USER_NAME must be non-null.
                                                chatAdapter.addData(
                                                    ChatData(
                                                        messageId, chatListData.acr_seq, attachId,contents,
                                                        contents, messageType, senderId,
                                                        userId, Utils.getTimeGap(System.currentTimeMillis()), attachId, "", contents, "",
                                                        commentId, userRealName!!, username!!, serviceType, ahId, homeworkTitle, ahsId, delYn, submitEvent
                                                    )
                                                )

                                                findViewById<RecyclerView>(R.id.recycler).scrollToPosition(chatAdapter.itemCount - 1)
                                            }
                                            else -> {
                                                // tempData is the same object as chatDetailData, so
                                                // the new notice text and writer update the room
                                                // data that setNoticeLayout reads.
                                                val tempData = chatDetailData
                                                tempData.acr_notice = contents
                                                tempData.acr_notice_name = userRealName!!

                                                setNoticeLayout()
                                            }
                                        }
                                    }
                                }
                            },
                            Consumer<Throwable> {
                                // Subscription errors are only printed; no reconnect is attempted
                                // here.
                                it.printStackTrace()
                            }
                        )
                }
                // Error events print any exception, and only when event.n is above 5 does the room
                // show a toast and close.
                StompEvent.Type.ERROR -> {
                    if (event.exception != null) {
                        event.exception?.printStackTrace()
                    }

                    DLog.i("STOMP ERROR")
                    if(event.n > 5){
                        Toast.makeText(this@ChatActivity, getString(R.string.chat_fail_load_room), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
                StompEvent.Type.CLOSED -> DLog.i("STOMP CLOSED")
                else -> {
                }
            }
        }
    }
    /**
     * Feedback option: closes the panel and asks for PDF or photo and video. PDF opens a content
     * picker with isPdfFeedback set, so onActivityResult hands the file to pdfFeedback; photo and
     * video open SelectContentActivity for the room without waiting for a result.
     */
    private inner class OpenOptionClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            SelectedContentData.selected.clear()
            trackingEvent(EVENT_CHAT, EVENT_ROOM, EVENT_FEEDBACK,
                EVENT_ATTACH)

            hideOption()
            val dialog = CommonDialog(this@ChatActivity)
            val itemList = arrayOf("PDF", getString(R.string.content_picture)+" , "+getString(R.string.content_movie))

            dialog.showListDialog(itemList, object : CommonDialog.DialogListCallbackListener {
                override fun onSelect(t: Int) {
                    when(t) {
                        0 -> {
                            currentContentType = com.solrario.tutorvi.util.Constants.CONTENT_TYPE_FILE
                            isPdfFeedback = true
                            val intent = Intent(Intent.ACTION_GET_CONTENT)
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            intent.type = "application/pdf"
                            startActivityForResult(intent, READ_REQUEST_CODE)
                        }
                        1 -> {
                            startActivity(SelectContentActivity.getIntent(this@ChatActivity, chatListData.acr_seq))
                        }
                    }
                }
            })
        }
    }
}
