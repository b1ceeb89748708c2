/*
 * A foreground service that uploads the queued items in SelectedContentData.uploaded as chat
 * messages, one request at a time. onStartCommand keeps the newest upload intent and calls
 * sendMessage only when nothing is in flight. sendMessage builds multipart fields from that
 * intent's extras and attaches the first item's uri as a file when it has one. On success the
 * callback removes that item and sends the next one with the newest intent, stopping when the
 * queue is empty. Any error shows a toast and stops the service, and the unsent items stay queued.
 */
package com.solrario.tutorvi.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.ArrayMap
import android.widget.Toast
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.chat.data.ChatSendData
import com.solrario.tutorvi.network.NifChat
import com.solrario.tutorvi.network.data.CommonErr
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.Utils
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.text.startsWith
import kotlin.text.substringAfterLast

class UploadService : Service() {

    /**
     * True from just before the call is enqueued until its callback runs, so a start command that
     * arrives meanwhile does not start a second concurrent send.
     */
    private var uploading = false
    /**
     * Newest ACTION_UPLOAD intent, which supplies the fields for every later item sent after a
     * success.
     */
    private var latestIntent: Intent? = null

    override fun onCreate() {
        super.onCreate()

        // The NotificationChannel class only exists from API 26, and older versions post without a
        // channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        // A bare notification in this service's channel is enough to go foreground before any
        // upload starts.
        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .build()

        startForeground(SERVICE_ID, notification)
    }

    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.app_title),
            NotificationManager.IMPORTANCE_DEFAULT
        )

        val manager = getSystemService(NotificationManager::class.java) as NotificationManager
        manager.createNotificationChannel(serviceChannel)
    }

    override fun onStartCommand (intent: Intent?, flags: Int, startId: Int): Int {

        // The system passes a null intent when it recreates a sticky service, so there is nothing
        // to send.
        if(intent == null) {
            return Service.START_NOT_STICKY
        }

        when(intent.action) {
            ACTION_STOP -> {
                // true also removes the foreground notification.
                stopForeground(true)
                stopSelf()
                return START_NOT_STICKY
            }
                // When a send is in flight, only latestIntent changes, and the callback picks it
                // up. START_STICKY asks the system to recreate the service if it is killed.
                ACTION_UPLOAD -> {
                latestIntent = intent
                if (!uploading) {
                    sendMessage(intent)
                }
                return START_STICKY
            }
            else ->
                throw IllegalArgumentException("Unexpected action received: ${intent.action}")
        }
    }

    /**
     * Every extra is required, and a missing one throws at its !!. The newest request's intent is
     * used for the queued items, so all items share these fields. An empty queue stops the service.
     */
    fun sendMessage(intent: Intent) {
        if(SelectedContentData.uploaded.size == 0) {
            stopForeground(true)
            stopSelf()
            return
        }

        // Each field becomes its own RequestBody part, keyed by the server's field name.
        val body = ArrayMap<String, RequestBody>()
        var part: MultipartBody.Part? = null

        body["acu_seq"] = FileUtils.createPart(intent.getStringExtra(UploadService.EXTRA_ACU_SEQ)!!)
        body["ac_seq"] = FileUtils.createPart(intent.getStringExtra(UploadService.EXTRA_AC_SEQ)!!)
        body["acr_seq"] = FileUtils.createPart(intent.getStringExtra(UploadService.EXTRA_ACR_SEQ)!!)
        body["acrm_message"] = FileUtils.createPart(intent.getStringExtra(UploadService.EXTRA_ACRM_MESSAGE)!!)
        body["acrm_message_type"] = FileUtils.createPart(intent.getStringExtra(UploadService.EXTRA_ACRM_TYPE)!!)
        body["au_seq"] = FileUtils.createPart(intent.getStringExtra(UploadService.EXTRA_AU_SEQ)!!)
        body["acr_type"] = FileUtils.createPart(intent.getStringExtra(UploadService.EXTRA_ACR_TYPE)!!)
        body["acrm_service"] = FileUtils.createPart(intent.getStringExtra(UploadService.EXTRA_ACRM_SERVICE)!!)

        // Only the first item decides: a non-null uri means a file upload, and the flag also
        // selects which NifChat api is used.
        val isImage = SelectedContentData.uploaded[0].uri != null
        val nifChat = NifChat().api(isImage, false)

        if (isImage) {
            // The file suffix comes from the message-type extra, not from the uri.
            part = FileUtils.prepareFilePart(
                "attach_file",
                null,
                SelectedContentData.uploaded[0].uri,
                FileUtils.getSuffixFromContentType(intent.getStringExtra(UploadService.EXTRA_ACRM_TYPE)!!)
            )
        }

        // The item is captured now so the callback removes exactly this item even if the queue
        // changes meanwhile.
        val sent = SelectedContentData.uploaded[0]
        uploading = true
        nifChat.sendMessage(body, part).enqueue(object: Callback<CommonRes<ChatSendData>> {
            override fun onResponse(
                call: Call<CommonRes<ChatSendData>>?,
                response: Response<CommonRes<ChatSendData>>?
            ) {
                // Cleared first so that every exit path below leaves the flag false.
                uploading = false

                // response!! throws if Retrofit passes null, and a status code rejected by
                // networkResultCheck stops with the HTTP message.
                if ( !Utils.networkResultCheck(response!!.code())) {
                    onErrorStop(response.message())
                    return
                }

                // Without a body, the error body is parsed as CommonErr JSON for its message, and
                // with neither body the toast is empty.
                if(response.body() == null) {
                    if (response.errorBody() == null) {
                        onErrorStop("")
                    } else {
                        val gson = Gson()
                        val errorModel = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                        onErrorStop(errorModel.errorMessage)
                    }

                    return
                }

                // Any success value other than Constants.SUCCESS stops the service.
                if (response.body()!!.success == Constants.SUCCESS) {

                    // Drawn images are temporary files, so remove them once uploaded
                    if (sent.isDraw) {
                        val scheme = sent.uri.toString()
                        if (scheme.startsWith("content://")) {
                            GlobalApplication.context.contentResolver.delete(
                                sent.uri!!, null, null
                            )
                        } else {
                            FileUtils.removeMediaFile(sent.uri.toString().substringAfterLast("/"))
                        }
                    }

                    // The sent item is removed (a newer request may have replaced the queue), and
                    // the next upload uses the newest request, one request in flight at a time.
                    SelectedContentData.uploaded.remove(sent)
                    if(SelectedContentData.uploaded.size>0) {
                        // Falls back to this call's own intent if no newer one was stored.
                        sendMessage(latestIntent ?: intent)
                    } else {
                        stopForeground(true)
                        stopSelf()
                    }
                } else {
                    onErrorStop(response.message())
                }
            }

            // A network failure or an exception in building or reading the call lands here. The
            // toast shows the throwable's text, or "null" if none is given.
            override fun onFailure(call: Call<CommonRes<ChatSendData>>?, t: Throwable?) {
                uploading = false
                onErrorStop(t.toString())
                t?.printStackTrace()
            }
        })
    }

    /**
     * Shared by every failure path; the toast uses the application context, and nothing is removed
     * from the queue.
     */
    fun onErrorStop(message: String) {
        Toast.makeText(GlobalApplication.context, message, Toast.LENGTH_SHORT).show()
        stopForeground(true)
        stopSelf()
        return
    }

    /**
     * Binding is not supported; the service is used only through start commands.
     */
    override fun onBind (intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    companion object {
        /**
         * Notification id passed to startForeground, which must not be 0.
         */
        private const val SERVICE_ID = 123

        const val ACTION_UPLOAD = "UploadService:Upload"
        const val ACTION_STOP = "UploadService:Stop"
        const val ACTION_FINISH = "UploadService:Finish"

        const val EXTRA_ACU_SEQ = "UploadService:Extra:acu_seq"
        const val EXTRA_AC_SEQ = "UploadService:Extra:ac_seq"
        const val EXTRA_ACR_SEQ = "UploadService:Extra:acr_seq"
        const val EXTRA_ACRM_MESSAGE = "UploadService:Extra:acrm_message"
        const val EXTRA_ACRM_TYPE = "UploadService:Extra:acrm_type"
        const val EXTRA_AU_SEQ = "UploadService:Extra:au_seq"
        const val EXTRA_ACR_TYPE = "UploadService:Extra:acr_type"
        const val EXTRA_ACRM_SERVICE = "UploadService:Extra:acrm_service"

        private const val NOTIFICATION_CHANNEL_ID = "TutorVi Upload"
    }
}
