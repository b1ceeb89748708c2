/*
 * Exercises RecordSaveActivity against the backend with a fresh room from classWithStudent and a
 * clip written by recording(). Room state is copied into the ChatMessageData globals with
 * enterRoom before the screen opens, and the homework test overrides two of them afterwards. The
 * tests cover sending as plain feedback (the uploaded bytes match the clip), sending as a homework
 * submission tied to the homework card, a failed upload that re-enables the button, and the exit
 * dialog's leave and retake choices.
 */
package com.solrario.tutorvi.record

import android.app.Activity
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.network.NifHomework
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.record.record.RecordActivity
import com.solrario.tutorvi.record.save.RecordSaveActivity
import com.solrario.tutorvi.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RecordSaveActivityTest {

    /** The save screen for the recording; a moment passes before the first tap (taps closer than 0.6 s are dropped). */
    private fun open(path: String): RecordSaveActivity {
        val screen = Robolectric.buildActivity(RecordSaveActivity::class.java,
            RecordSaveActivity.getIntent(org.robolectric.RuntimeEnvironment.getApplication(), path)).setup().get()
        // Advances the paused main looper's clock by one second instead of sleeping in real time.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        return screen
    }

    @Test
    fun sendsTheRecordingAsFeedback() {
        val room = classWithStudent()
        enterRoom(room)
        val clip = recording()
        val activity = open(clip.path)

        activity.findViewById<ConstraintLayout>(R.id.send_feedbak_layout).performClick()
        // The screen finishing is the signal that the upload has completed.
        idleUntil { activity.isFinishing }

        assertEquals(activity.getString(R.string.record_upload_complete), activity.findViewById<TextView>(R.id.send_feedback).text.toString())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // A fresh room holds exactly one "F" message after the send, so single() also guards
        // against duplicate uploads.
        val sent = messages(room).single { it.acrm_message_type == "F" }
        assertTrue(sent.afr_attach_seq > 0)
        // Downloads the attachment from its URL and compares the byte count with the local clip,
        // so a partial upload fails the test.
        assertEquals(clip.length(), java.net.URL(sent.acrm_attach_url).openStream().use { it.readBytes() }.size.toLong())
    }

    @Test
    fun sendsTheRecordingAsAHomeworkSubmission() {
        val room = classWithStudent()
        signIn(room.tutor)
        val task = pdf(java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "task.pdf"))
        // The tutor creates a homework with a PDF task; the first room message with ahs_seq above
        // 0 is then taken as its card.
        NifHomework().api().createHomework(arrayOf(room.classSeq), "G", "Explain step 2", null, null,
            FileUtils.prepareFilePart("attach_file", task, null, ".pdf")).execute()
        val card = messages(room).first { it.ahs_seq > 0 }
        // enterRoom resets acrm_service to "" and ahs_seq to 0, so the submission values must be
        // set after this call, not before it.
        enterRoom(room)
        // as ChatActivity does on the card's "submit by video"
        ChatMessageData.acrm_service = "SC"
        ChatMessageData.ahs_seq = card.ahs_seq
        ChatMessageData.submit_au_seq = room.student.au_seq
        val activity = open(recording().path)

        activity.findViewById<ConstraintLayout>(R.id.send_feedbak_layout).performClick()
        idleUntil { activity.isFinishing }

        val sent = messages(room).single { it.acrm_message_type == "F" }
        assertEquals("SC", sent.acrm_service)
        assertEquals(card.ahs_seq, sent.ahs_seq)
    }

    @Test
    fun failedUploadLetsTheUserRetry() {
        val room = classWithStudent()
        enterRoom(room)
        // Points the upload at acr_seq 999999 so that the send fails on the server side.
        ChatMessageData.acr_seq = 999999
        val activity = open(recording().path)
        val send = activity.findViewById<ConstraintLayout>(R.id.send_feedbak_layout)

        send.performClick()
        // The button is disabled while the upload runs; it becomes enabled again after the
        // failure, the screen stays open, and a non-empty toast is shown.
        assertFalse(send.isEnabled)
        idleUntil { send.isEnabled }
        assertFalse(activity.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
    }

    @Test
    fun exitDialogLeavesOrRetakes() {
        enterRoom(classWithStudent())
        val clip = recording()
        val leaving = open(clip.path)
        leaving.onBackPressed()
        // Confirming leave deletes the clip and finishes with RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.popup_ok_btn).performClick()
        assertFalse(clip.exists())
        assertTrue(leaving.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(leaving).resultCode)

        val retaking = open(recording().path)
        // The exit icon raises the same dialog; cancel means retake, which starts RecordActivity
        // and finishes this screen.
        retaking.findViewById<android.widget.ImageView>(R.id.exit).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.popup_cancel_btn).performClick()
        assertEquals(RecordActivity::class.java.name, startedActivity(retaking))
        assertTrue(retaking.isFinishing)
    }
}
