package com.solrario.tutorvi.common

import android.app.NotificationManager
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaScannerConnection
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.google.gson.Gson
import com.solrario.tutorvi.application.DEV_URL_WEBSOCKET
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.application.PRO_URL_WEBSOCKET
import com.solrario.tutorvi.common.compress.data.SourceMedia
import com.solrario.tutorvi.common.db.DatabaseHelper
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.stomp.Event
import com.solrario.tutorvi.util.stomp.StompClient
import io.reactivex.disposables.Disposable
import me.leolin.shortcutbadger.ShortcutBadger
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Superclass of every activity. Chat-room updates for setListener come as ChatListData JSON on
 * the user's own STOMP queue /amq/queue/auq_<au_seq> while the activity is resumed; each is also
 * stored in the local DB. (getUser() can't be declared here: Context has a getUser() of its own
 * on the android-all class path.)
 */
open class BaseActivity : AppCompatActivity() {

    interface QueueCallbackListener {
        fun newMessage(data: ChatListData)
    }

    /** The signed-in user, read fresh from the UserInfo preferences. */
    val user: UserData
        @JvmName("getSignedInUser") get() = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).userData

    /** The local chat-room cache, created on first use. */
    var dbHelper: DatabaseHelper? = null

    private val db: DatabaseHelper
        get() = dbHelper ?: DatabaseHelper(this).also { dbHelper = it }

    private var queueListener: QueueCallbackListener? = null
    private var queueConnection: Disposable? = null
    private var queueTopic: Disposable? = null

    fun setListener(listener: QueueCallbackListener) {
        queueListener = listener
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) openQueue()
    }

    override fun onResume() {
        super.onResume()
        if (queueListener != null) openQueue()
    }

    override fun onPause() {
        super.onPause()
        closeQueue()
    }

    private fun openQueue() {
        closeQueue()
        val me = user
        if (me.au_seq == 0) return
        val client = OkHttpClient.Builder()
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()
        val stomp = StompClient(client, 5000, me.au_seq, me.jwtToken)
        stomp.url = (if (GlobalApplication.isTest()) DEV_URL_WEBSOCKET else PRO_URL_WEBSOCKET) + "/stomp/websocket"
        queueConnection = stomp.connect().subscribe({ event ->
            if (event.type == Event.Type.OPENED) {
                queueTopic?.dispose()
                queueTopic = stomp.join("/amq/queue/auq_" + me.au_seq).subscribe({ onQueueFrame(it) }, { it.printStackTrace() })
            }
        }, { it.printStackTrace() })
    }

    private fun closeQueue() {
        queueTopic?.dispose()
        queueConnection?.dispose()
        queueTopic = null
        queueConnection = null
    }

    /** A MESSAGE frame: headers, a blank line, then the room as ChatListData JSON. */
    private fun onQueueFrame(frame: String) {
        val data = try {
            Gson().fromJson(frame.substringAfter("\n\n").trim('\u0000', ' ', '\n'), ChatListData::class.java)
        } catch (e: RuntimeException) {
            e.printStackTrace()
            null
        } ?: return
        runOnUiThread {
            if (data.acr_seq > 0) {
                if (data.use_yn == "Y") db.addChatRoomList(data) else db.deleteChatRoom(data)
            }
            queueListener?.newMessage(data)
        }
    }

    fun updateAllChatList(list: ArrayList<ChatListData>) = db.setDBChatList(list)

    fun deleteChatRoom(item: ChatListData) = db.deleteChatRoom(item)

    fun setChatroomUnReadMessageCount(acrSeq: Int) = db.setChatroomUnReadCount(acrSeq)

    fun getClassChatList(acSeq: Int, sortByName: Boolean = false): ArrayList<ChatListData> =
        db.getClassChatRoom(acSeq, sortByName)

    /** Wipes the local cache before a new login is stored. */
    fun deleteDB() {
        dbHelper?.close()
        dbHelper = null
        DatabaseHelper(this).dropAllTable()
    }

    /** On logout: no badge, no stored badge count, no notifications. */
    fun logoutBadge() {
        ShortcutBadger.removeCount(this)
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.PushToken).setInt(BADGE, 0)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    /**
     * Cancels the push of room acrSeq (posted with tag acr_seq, id 0; -1 = no particular room) and
     * lowers the badge by count.
     */
    fun cancelNotificationCount(acrSeq: Int, count: Int) {
        if (acrSeq > 0) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(acrSeq.toString(), 0)
        }
        val prefs = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.PushToken)
        val badge = maxOf(0, prefs.getInt(BADGE) - count)
        prefs.setInt(BADGE, badge)
        ShortcutBadger.applyCount(this, badge)
    }

    /** Dismisses the loading indicator that retrofit(isProgress = true) shows; safe when none is showing. */
    fun hideProgressBar() {
        val dialog = ProgressDialog.getInstance()
        try {
            dialog.fragmentManager?.executePendingTransactions()
            if (dialog.isAdded) dialog.dismissAllowingStateLoss()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
    }

    /** Makes a saved download visible in the gallery. */
    fun galleryAddPic(path: String) {
        MediaScannerConnection.scanFile(this, arrayOf(path), null, null)
    }

    fun closeKeyboard() {
        val view = currentFocus ?: return
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /** Fills sourceMedia from uri: size in bytes, duration in seconds, one MediaFormat per track. */
    fun updateSourceMedia(sourceMedia: SourceMedia, uri: Uri) {
        sourceMedia.uri = uri
        sourceMedia.size = FileUtils.getFileSize(this, uri)
        sourceMedia.tracks = ArrayList()
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(this, uri, null)
            var durationUs = 0L
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                sourceMedia.tracks.add(format)
                if (format.containsKey(MediaFormat.KEY_DURATION)) durationUs = maxOf(durationUs, format.getLong(MediaFormat.KEY_DURATION))
            }
            sourceMedia.duration = durationUs / 1_000_000f
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            extractor.release()
        }
    }

    private companion object {
        const val BADGE = "BADGE"
    }
}
