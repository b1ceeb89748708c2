/*
 * Shows a recorded file and sends it either as homework or as feedback, chosen by
 * ChatMessageData.acrm_service. onCreate loads the thumbnail and profile image and wires the click
 * listeners. The send tap calls the presenter and resets the progress display. Progress broadcasts
 * caught by the local receiver then update the bar. The presenter answers through the
 * SaveContract.View overrides: success shows 100%, clears the shared selection and finishes with
 * RESULT_OK, while failure re-enables sending and shows the message.
 */
package com.solrario.tutorvi.record.save

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.Constants
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.chat.data.ChatSendData
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.preview.PreviewActivity
import com.solrario.tutorvi.record.record.RecordActivity
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.save.contract.SaveContract
import com.solrario.tutorvi.record.save.presenter.SavePresenter
import com.solrario.tutorvi.util.Event
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.view.CircleImageView
import com.solrario.tutorvi.util.view.CommonDialog

import java.io.File

class RecordSaveActivity : BaseActivity(), SaveContract.View {
    /**
     * Built at field initialisation, before onCreate runs; results come back through the View
     * callbacks below.
     */
    private val presenter = SavePresenter(this, this)
    private var isHomework = false

    companion object {
        /**
         * Intent key for the recorded file's path, which is read for the thumbnail, the preview,
         * the upload and the delete on exit.
         */
        private const val EXTRA_FILEPATH = "EXTRA_FILEPATH"
        private const val EXTRA_PREV_VIEW = "EXTRA_PREV_VIEW"

        fun getIntent(context: Context, filePath: String) = Intent(context, RecordSaveActivity::class.java).apply {
            putExtra(EXTRA_FILEPATH, filePath)
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered on every resume so that progress broadcasts sent during an upload reach the
        // views.
        registerReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recordsave)

        // Glide loads the local file as a still thumbnail, with a placeholder shown until it is
        // ready.
        Glide.with(this).load(intent.getStringExtra(EXTRA_FILEPATH))
            .placeholder(R.drawable.bg_box_disable_color)
            .into(findViewById<ImageView>(R.id.playerView))
        Glide.with(this).load(ChatMessageData.acu_profile_url).placeholder(R.drawable.none_img_profile).error(R.drawable.none_img_profile)
            .into(findViewById<CircleImageView>(R.id.profile))

        val videoUrl = "file://${intent.getStringExtra(EXTRA_FILEPATH)}"

        findViewById<ImageView>(R.id.playerView).setOnClickListener {

            startActivity(PreviewActivity.getIntent(this@RecordSaveActivity, videoUrl, com.solrario.tutorvi.util.Constants.CONTENT_TYPE_VIDEO, videoUrl.substringAfterLast("/"), false, false, 0, false))
        }


        // Service codes "SC" and "SU" mean homework; the same test is repeated on click, so the
        // label matches the request only while ChatMessageData is unchanged.
        if (ChatMessageData.acrm_service == "SC" || ChatMessageData.acrm_service == "SU") {
            findViewById<TextView>(R.id.send_feedback).text = getString(R.string.record_save_homework_send, ChatMessageData.acu_name)
        } else {
            findViewById<TextView>(R.id.send_feedback).text = getString(R.string.record_save_send, ChatMessageData.acu_name)
        }

        findViewById<ConstraintLayout>(R.id.send_feedbak_layout).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Disabled before the request so a second tap cannot send twice; only the error
                // callbacks enable it again, and success finishes the activity.
                findViewById<ConstraintLayout>(R.id.send_feedbak_layout).isEnabled = false

                if (ChatMessageData.acrm_service == "SC" || ChatMessageData.acrm_service == "SU") {
                    // If the path extra is missing, the presenter gets File("") rather than null.
                    presenter.saveHomework(ChatMessageData.ahs_seq, ChatMessageData.submit_acu_seq, "F", ChatMessageData.submit_au_seq, ChatMessageData.submit_event, File(intent.getStringExtra(EXTRA_FILEPATH) ?: ""))
                } else {
                    presenter.uploadFeedback(ChatMessageData.acu_seq, ChatMessageData.ac_seq, ChatMessageData.acr_seq, "", "F", ChatMessageData.au_seq, ChatMessageData.acr_type, File(intent.getStringExtra(EXTRA_FILEPATH)
                        ?: ""))

                }

                // The label shows the uploading text, and the percentage restarts at 0 so later
                // broadcasts count up from there.
                findViewById<TextView>(R.id.send_feedback).setText(R.string.record_upload)

                Event.trackingEvent(Event.EVENT_FEEDBACK, Event.EVENT_COMPLETE, Event.EVENT_SEND)

                findViewById<ProgressBar>(R.id.save_progress).progress = 0
                findViewById<TextView>(R.id.save_percent).text = "0%"
            }
        })
        findViewById<ImageView>(R.id.exit).setOnClickListener { showExitDialog() }
        findViewById<ImageView>(R.id.desc_close).setOnClickListener {
            findViewById<RelativeLayout>(R.id.desc_layout).visibility = View.GONE
        }
    }

    /**
     * Forces 100% whatever the last broadcast said, then clears the shared selection and closes.
     */
    override fun onUploadFeedback(result: ChatSendData) {
        findViewById<ProgressBar>(R.id.save_progress).progress = 100
        findViewById<TextView>(R.id.save_percent).text = "100%"
        findViewById<TextView>(R.id.send_feedback).setText(R.string.record_upload_complete)

        // The selection is cleared only on success, so a failed send keeps the chosen content for
        // a retry.
        SelectedContentData.selected.clear()

        movePrevPage()
    }

    override fun onErrorUploadFeedback(errorCode: Int, errorMsg: String) {
        // Re-enabled so the user can retry; the server's message is shown unchanged.
        findViewById<ConstraintLayout>(R.id.send_feedbak_layout).isEnabled = true
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onSaveHomework(result: ChatData) {
        findViewById<ProgressBar>(R.id.save_progress).progress = 100
        findViewById<TextView>(R.id.save_percent).text = "100%"
        findViewById<TextView>(R.id.send_feedback).setText(R.string.record_upload_complete)

        SelectedContentData.selected.clear()

        movePrevPage()
    }

    /**
     * Every exit path reports RESULT_OK, whether the file was sent, deleted or retaken.
     */
    fun movePrevPage() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onErrorSaveHomework(errorCode: Int, errorMsg: String) {
        findViewById<ConstraintLayout>(R.id.send_feedbak_layout).isEnabled = true
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * "Yes" deletes the recording and closes; "No" returns to the recording screen to shoot again.
     */
    private fun showExitDialog() {
        CommonDialog(this).showYesNoDialog(
            "",
            getString(R.string.feedback_close_alert_title),
            getString(R.string.feedback_close_retake),
            getString(R.string.common_move),
            object : CommonDialog.DialogCallbackListener {
                override fun onSelectYes() {
                    FileUtils.deleteFile(intent.getStringExtra(EXTRA_FILEPATH) ?: "")

                    Event.trackingEvent(Event.EVENT_FEEDBACK, Event.EVENT_COMPLETE, Event.EVENT_CLOSE)

                    movePrevPage()
                }

                override fun onSelectNo() {
                    // The result intent is followed by a fresh RecordActivity launch, and this
                    // screen then finishes.
                    setResult(Activity.RESULT_OK, Intent(this@RecordSaveActivity, RecordActivity::class.java))
                    startActivity(RecordActivity.getIntent(this@RecordSaveActivity))
                    finish()
                }
            })
    }

    /**
     * Back goes through the same dialog, so leaving always requires a choice.
     */
    override fun onBackPressed() {
        showExitDialog()
    }

    private fun registerReceiver() {
        // Listens for upload progress only, through the local broadcast manager, so only in-app
        // senders reach it.
        val filter = IntentFilter()
        filter.addAction(Constants.UPLOAD_PROGRESS)
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter)
    }

    private fun unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Constants.UPLOAD_PROGRESS) {
                // The extra key is the action string itself and defaults to 0; a value of 42 shows
                // "42%" and moves the bar to 42.
                val progress = intent.getIntExtra(Constants.UPLOAD_PROGRESS, 0)

                findViewById<TextView>(R.id.save_percent).text = "$progress%"
                findViewById<ProgressBar>(R.id.save_progress).progress = progress
            }
        }
    }
}
