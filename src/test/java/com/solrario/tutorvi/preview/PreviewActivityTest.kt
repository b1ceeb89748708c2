/*
 * Robolectric tests of the full-screen preview: each builds PreviewActivity from one of its
 * getIntent factories with an attachment URL or path and a numeric content type, then checks which
 * view shows the content, the player's state and control timing, downloads into the public
 * Downloads folder, and the hand-off to RecordActivity for feedback. Attachments are first put on
 * the server with the record package's tutorSends and tutorFeedback, and the URLs in the messages
 * they return feed the preview intents. Two tests sign in as the student before opening the
 * preview; recording feedback also depends on the static ChatMessageData.acrm_service and
 * SelectedContentData.selected.
 */
package com.solrario.tutorvi.preview

import android.Manifest
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.feedback.openViewer
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.record.pdf
import com.solrario.tutorvi.record.record.RecordActivity
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.record.tutorFeedback
import com.solrario.tutorvi.record.tutorSends
import com.solrario.tutorvi.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Runs on Robolectric, so the looper's clock moves only when the test idles it, which lets the
 * five-second control timer be tested exactly.
 */
@RunWith(RobolectricTestRunner::class)
class PreviewActivityTest {

    /**
     * A getter, so each use returns the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The title handed to the screen is the URL's last path segment; feedback mode is off unless
     * asked for.
     */
    private fun preview(url: String, type: Int, feedback: Boolean = false) = Robolectric.buildActivity(PreviewActivity::class.java,
        PreviewActivity.getIntent(app, url, type, url.substringAfterLast("/"), feedback)).setup().get()

    @Test
    fun showsAnImageAVideoOrAPdfFullScreen() {
        val room = classWithStudent()
        val video = tutorFeedback(room)
        val sheet = tutorSends(room, pdf(File(app.cacheDir, "sheet.pdf")), "A")

        // A 10-byte local file with type 112 must show in the image view, with the web view
        // hidden.
        val image = preview(File(app.cacheDir, "board.png").apply { writeBytes(ByteArray(10)) }.path, 112)
        assertEquals(View.VISIBLE, image.findViewById<View>(R.id.image_content).visibility)
        assertEquals(View.GONE, image.findViewById<View>(R.id.webview).visibility)

        val movie = preview(video.acrm_attach_url!!, 111)
        assertEquals(View.VISIBLE, movie.findViewById<View>(R.id.playerView).visibility)
        val player = movie.findViewById<PlayerView>(R.id.playerView).player as SimpleExoPlayer
        // The player loads the attachment straight from its server URL.
        assertEquals(video.acrm_attach_url, player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertTrue(player.playWhenReady)
        // start_pause is selected while playback is on.
        assertTrue(movie.findViewById<View>(R.id.start_pause).isSelected)
        // the controls hide themselves after five seconds and come back on a tap
        val header = movie.findViewById<View>(R.id.header)
        // Six seconds is past the five-second hide, so the header is gone.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(View.GONE, header.visibility)
        val root = movie.findViewById<View>(R.id.root)
        // mid-screen, away from the header and the controls that the first tap shows
        val x = root.width / 2f
        val y = root.height / 2f
        // A down and an up at the same point 50 ms apart; fixed event times are enough because
        // only the pair matters.
        val tapRoot = {
            root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            root.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        }
        tapRoot()
        assertEquals(View.VISIBLE, header.visibility)
        // A second tap restarts the 5 s: the first tap's hide no longer cuts it short.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        tapRoot()
        // Worked timing: the first tap at 0 s would hide at 5 s, the second tap at 3 s moves the
        // hide to 8 s; at 6 s the header must still show.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, header.visibility)

        val document = preview(sheet.acrm_attach_url!!, 113)
        // PDFs load in the web view through the embedded Google Docs viewer, with the file URL
        // encoded as a parameter.
        assertEquals("https://drive.google.com/viewerng/viewer?embedded=true&url=${Uri.encode(sheet.acrm_attach_url)}",
            shadowOf(document.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun downloadsTheAttachmentToTheDevice() {
        val room = classWithStudent()
        val video = tutorFeedback(room)
        // The download runs as the student.
        signIn(room.student)
        val screen = preview(video.acrm_attach_url!!, 111)

        screen.findViewById<TextView>(R.id.prev_download_tv).performClick()
        // The download ends with a toast; waiting for that exact text means the file has been
        // written.
        idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.attach_file_download) }

        val name = video.acrm_attach_url!!.substringAfterLast("/")
        val saved = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "TutorVi/$name")
        // The saved file must be as long as the bytes fetched directly from the attachment URL,
        // i.e. downloaded whole.
        assertEquals(java.net.URL(video.acrm_attach_url).openStream().use { it.readBytes().size }.toLong(), saved.length())
    }

    @Test
    fun galleryPagesWithinItsListAndDownloadsByAttachment() {
        val room = classWithStudent()
        val pictures = listOf("first.jpg", "second.jpg").map { name ->
            val sent = tutorSends(room, File(app.cacheDir, name).apply { writeText(name) }, "P")
            LineItem(false, -1, 0, name, "0", "", android.net.Uri.parse(sent.acrm_attach_url), null, 112, sent.acrm_attach_url,
                attach_seq = sent.acrm_attach_seq)
        }
        signIn(room.student)
        val screen = Robolectric.buildActivity(PreviewActivity::class.java,
            PreviewActivity.getIntent(app, 112, 0, ArrayList(pictures))).setup().get()

        // paging stops at either end of the list
        screen.findViewById<View>(R.id.prev_content_prev_iv).performClick()
        screen.findViewById<View>(R.id.prev_content_next_iv).performClick()
        screen.findViewById<View>(R.id.prev_content_next_iv).performClick()

        screen.findViewById<TextView>(R.id.prev_download_tv).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.attach_file_download) }
        val saved = File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "TutorVi/second.jpg")
        assertEquals("second.jpg", saved.readText())
    }

    @Test
    fun recordFeedbackOnAPreviewedItem() {
        // RecordActivity needs camera, audio and storage permissions, so they are granted before
        // it is built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val room = classWithStudent()
        val sheet = tutorSends(room, pdf(File(app.cacheDir, "sheet.pdf")), "A")
        val screen = preview(sheet.acrm_attach_url!!, 113, feedback = true)
        // As a tap on a submission card leaves it: the feedback recorded here must not go as a submission.
        ChatMessageData.acrm_service = "SC"

        screen.findViewById<View>(R.id.feedback).performClick()
        var next: android.content.Intent? = null
        idleUntil { next = shadowOf(screen).nextStartedActivity; next != null }

        assertEquals(RecordActivity::class.java.name, next!!.component!!.className)
        // Opening feedback changed the leftover "SC" to "F".
        assertEquals("F", ChatMessageData.acrm_service)
        // Exactly one item is handed over through SelectedContentData: the PDF as type 113, with a
        // local file that exists.
        val item = SelectedContentData.selected.single()
        assertEquals(113, item.type)
        assertTrue(File(item.path!!).exists())
        val recorder = Robolectric.buildActivity(RecordActivity::class.java, next).setup().get()
        // Runs the posted work so the recorder has rendered the PDF and set its page counter.
        ShadowLooper.idleMainLooper()
        // trim() lets the counter's padding pass; the recorder is expected on the first of two
        // pages.
        assertEquals("1 / 2", recorder.findViewById<TextView>(R.id.pdf_page_num).text.toString().trim())

        // from the feedback viewer: the video is fetched and recorded on as feedback
        val video = tutorFeedback(room)
        val viewer = openViewer(room, video, feedback = true)
        viewer.findViewById<LinearLayout>(R.id.feedback_feedback_view).performClick()
        idleUntil { viewer.isFinishing }
        // The feedback viewer hands off to the same RecordActivity, this time with the video as
        // type 111.
        assertEquals(RecordActivity::class.java.name, shadowOf(viewer).nextStartedActivity.component!!.className)
        assertEquals("F", ChatMessageData.acrm_service)
        assertEquals(111, SelectedContentData.selected.single().type)
    }
}
