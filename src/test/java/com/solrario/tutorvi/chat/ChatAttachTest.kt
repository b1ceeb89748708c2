/*
 * Drives a room's ChatActivity through its attach options under Robolectric. Each test builds a
 * class with a student, opens the student's room, picks an option, then stands in for the gallery
 * picker, document picker, camera or video transcoder and checks the toast shown and the count of
 * each message type the room holds. Media files come from TestMedia, registered in device() for
 * the media and documents authorities; large files are made sparse so size limits can be reached
 * without writing their data. Rooms are closed after every test.
 */
package com.solrario.tutorvi.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.linkedin.android.litr.MediaTransformer
import com.linkedin.android.litr.TransformationListener
import com.linkedin.android.litr.TransformationOptions
import com.solrario.tutorvi.R
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.common.UploadService
import com.solrario.tutorvi.common.compress.data.TransformationPresenter
import com.solrario.tutorvi.content.ContentEditActivity
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.record.view.DrawingView
import com.solrario.tutorvi.record.select.SelectContentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile

/** Photos, videos, PDFs and camera captures sent into a room. */
@RunWith(RobolectricTestRunner::class)
class ChatAttachTest {
    /**
     * A getter, so each use reads the application of the test now running rather than one kept
     * from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Its authority is registered in device() as a second home of TestMedia, so documents handed
     * back by the file picker resolve there.
     */
    private val docs = Uri.parse("content://com.android.externalstorage.documents/document")

    /** Stands in for LiTr's transform, which needs the device's MediaCodec: records what the app asks for. */
    class RecordingTransformer(context: Context) : MediaTransformer(context) {
        // Both stay null until the app calls transform; the video test reads them to learn which
        // file went to compression and where the output goes.
        var source: Uri? = null
        var target: String? = null
        // The listener is never called, so the transformation reports neither progress nor
        // completion.
        override fun transform(requestId: String, inputUri: Uri, outputFilePath: String, targetVideoFormat: MediaFormat?,
                               targetAudioFormat: MediaFormat?, listener: TransformationListener, options: TransformationOptions?) {
            source = inputUri
            target = outputFilePath
        }
    }

    @After
    fun close() = closeRooms()

    @Before
    fun device() {
        // Empties TestMedia's items so media added by an earlier test does not show up in this
        // test's picker.
        TestMedia.items.clear()
        // FileProvider keeps each authority's roots across tests; this test's files live elsewhere.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Registers TestMedia under MediaStore's authority, so the gallery's queries for images
        // and videos reach it.
        Robolectric.setupContentProvider(TestMedia::class.java, "media")
        Robolectric.setupContentProvider(TestMedia::class.java, docs.authority)
        // Granted up front so the room opens the pickers and the camera without stopping at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // Adds an activity that resolves both capture intents, so the package manager reports a
        // camera app for photos and for videos.
        for (action in listOf(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE)) {
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action), ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" }
            })
        }
    }

    /**
     * setLength gives the file its full size without writing any data, so 150 MiB or 300 MiB files
     * can be made quickly; the tests delete them at the end.
     */
    private fun sparse(name: String, size: Long) = File(app.cacheDir, name).also { RandomAccessFile(it, "rw").use { f -> f.setLength(size) } }

    /**
     * hideOption runs before each tap on message_option because several tests call option more
     * than once in the same room.
     */
    private fun option(room: ChatActivity, id: Int) {
        room.hideOption()
        tap(room.findViewById(R.id.message_option))
        room.popup.contentView.findViewById<View>(id).performClick()
    }

    /**
     * Counts the room's messages whose type matches, such as "P", "V" or "A", as the tests use
     * them.
     */
    private fun sent(acrSeq: Int, type: String) = messages(acrSeq).count { it.acrm_message_type == type }

    /** Opens the room's gallery picker, picks the given cells and sends; returns the picker and the request it answers. */
    private fun pick(room: ChatActivity, optionId: Int, cells: Int, vararg picks: Int): Pair<SelectContentActivity, Intent> {
        option(room, optionId)
        // The same intent is handed back to receiveResult later, so the room can match the answer
        // to the request it made.
        val started = shadowOf(room).nextStartedActivityForResult.intent
        val select = Robolectric.buildActivity(SelectContentActivity::class.java, started).setup().get()
        val grid = { viewsWithId(select.findViewById(R.id.frame), R.id.content) }
        // The grid fills asynchronously; this waits until it holds the expected number of cells
        // before any click.
        idleUntil { grid().size == cells }
        // Settles after each click so each selection is handled before the next.
        for (i in picks) grid()[i].performClick().also { settle(100) }
        return select to started
    }

    @Test
    fun galleryPhotosAreSentSevenAtMost() {
        val cr = classWithStudent()
        val room = openRoom(cr.room).get()
        // Eight photos, one more than the picker accepts.
        repeat(8) { TestMedia.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jpeg("p$it.jpg"), "image/jpeg") }

        // All eight cells are clicked, but the picker keeps seven and shows the record_add_alert2
        // toast for the eighth.
        val (select, started) = pick(room, R.id.option_picture, 8, 0, 1, 2, 3, 4, 5, 6, 7)
        assertEquals(7, select.getSelected().size)
        assertEquals(select.getString(R.string.record_add_alert2), ShadowToast.getTextOfLatestToast())
        tap(select.findViewById(R.id.select_item_send_tv))
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)

        // Sending from the picker starts UploadService; Robolectric only records started services,
        // so the test creates it and runs startCommand itself.
        val upload = shadowOf(app).nextStartedService
        Robolectric.buildService(UploadService::class.java, upload).create().startCommand(0, 1)
        // Waits until SelectedContentData.uploaded is empty before the room gets the picker's
        // result.
        idleUntil(30) { SelectedContentData.uploaded.isEmpty() }
        shadowOf(room).receiveResult(started, Activity.RESULT_OK, null)
        // Seven "P" messages, one per kept photo; the eighth was never sent.
        assertEquals(7, sent(cr.room.acr_seq, "P"))
        // They reach the open room live: 7 photo rows under one date row.
        idleUntil { room.chatAdapter.itemCount == 8 }
    }

    @Test
    fun videoIsSentAndFrom100MiBCompressedFirst() {
        val cr = classWithStudent()
        val room = openRoom(cr.room).get()
        // A 4096-byte clip, far below the compression threshold.
        TestMedia.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }, "video/mp4")
        // 150 shl 20 is 157,286,400 bytes, above the 100 MiB (104,857,600 byte) limit this test is
        // named for.
        val big = TestMedia.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, sparse("long.mp4", 150L shl 20), "video/mp4")

        // Cell 0 is the small clip; it is sent as-is and appears as one "V" message.
        var (select, started) = pick(room, R.id.option_movie, 2, 0)
        tap(select.findViewById(R.id.select_item_send_tv))
        shadowOf(room).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals(room.getString(R.string.record_upload), ShadowToast.getTextOfLatestToast())
        idleUntil { sent(cr.room.acr_seq, "V") == 1 }

        val litr = RecordingTransformer(room)
        // Swaps in the recording transformer so the second, large video's compression request can
        // be inspected instead of run.
        room.transformationPresenter = TransformationPresenter(room, litr)
        // Cell 1 is long.mp4, as the check on litr.source confirms.
        pick(room, R.id.option_movie, 2, 1).let { select = it.first; started = it.second }
        tap(select.findViewById(R.id.select_item_send_tv))
        shadowOf(room).receiveResult(started, Activity.RESULT_OK, null)
        assertEquals(big, litr.source)
        // The compressed output path is expected to end in _attach.mp4.
        assertTrue(litr.target!!.endsWith("_attach.mp4"))
        File(app.cacheDir, "long.mp4").delete()
    }

    @Test
    fun pdfIsSentUnder300MiB() {
        val cr = classWithStudent()
        val room = openRoom(cr.room).get()
        // notes.pdf should upload with the record_upload toast; huge.pdf at 300 shl 20 =
        // 314,572,800 bytes should be refused with attach_limit_msg.
        for ((file, toast) in listOf(pdf("notes.pdf") to R.string.record_upload, sparse("huge.pdf", 300L shl 20) to R.string.attach_limit_msg)) {
            option(room, R.id.option_file)
            val picker = shadowOf(room).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            assertEquals("application/pdf", picker.type)
            shadowOf(room).receiveResult(picker, Activity.RESULT_OK, Intent().setData(TestMedia.add(docs, file, "application/pdf")))
            assertEquals(room.getString(toast), ShadowToast.getTextOfLatestToast())
            // Both passes wait for a single "A" message; on the second pass it is still the one
            // from notes.pdf.
            idleUntil { sent(cr.room.acr_seq, "A") == 1 }
        }
        settle()
        // After settling, still one "A" message, so the 300 MiB file never added one.
        assertEquals(1, sent(cr.room.acr_seq, "A"))
        File(app.cacheDir, "huge.pdf").delete()
    }

    /** Takes a photo (0) or video (1) with the camera app, which writes into the app's file. */
    private fun capture(room: ChatActivity, which: Int, write: (OutputStream) -> Unit) {
        option(room, R.id.option_camera)
        // The camera option shows a list dialog; item 0 takes a photo and item 1 a video.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(which, null, list), which, which.toLong())
        val camera = shadowOf(room).nextStartedActivityForResult.intent
        // Writes the content where the app asked through EXTRA_OUTPUT, as a camera app would,
        // before delivering the result.
        room.contentResolver.openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use(write)
        shadowOf(room).receiveResult(camera, Activity.RESULT_OK, null)
    }

    private fun editor(room: ChatActivity): ContentEditActivity {
        // A captured photo starts ContentEditActivity rather than being sent at once.
        val intent = shadowOf(room).nextStartedActivity
        assertEquals(ContentEditActivity::class.java.name, intent.component?.className)
        val edit = Robolectric.buildActivity(ContentEditActivity::class.java, intent).setup().get()
        // Waits until the editor has loaded the captured image into its preview.
        idleUntil { edit.findViewById<ImageView>(R.id.prev_img_iv).drawable != null }
        return edit
    }

    @Test
    fun cameraVideoIsSentAndPhotoGoesThroughTheEditor() {
        val cr = classWithStudent()
        val room = openRoom(cr.room).get()
        // A captured video needs no editor and goes straight out as a "V" message.
        capture(room, 1) { it.write(ByteArray(4096) { i -> i.toByte() }) }
        idleUntil { sent(cr.room.acr_seq, "V") == 1 }

        capture(room, 0) { jpeg("shot.jpg").inputStream().copyTo(it) }
        val edit = editor(room)
        tap(edit.findViewById(R.id.attach_send_iv))
        // Sending finishes the editor; the "P" count is checked only after that.
        idleUntil { edit.isFinishing }
        assertEquals(1, sent(cr.room.acr_seq, "P"))
    }

    @Test
    fun drawingIsMergedIntoThePhotoBeforeSending() {
        val cr = classWithStudent()
        val room = openRoom(cr.room).get()
        capture(room, 0) { jpeg("shot.jpg").inputStream().copyTo(it) }
        val edit = editor(room)

        val pad = edit.findViewById<DrawingView>(R.id.edit_draw)
        // A diagonal stroke from (10, 10) through (40, 40) to (80, 80), ending with an up event.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_UP to 80f)) {
            // Arguments are down time, event time, action, x, y and meta state.
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0))
        }
        assertTrue(pad.isDraw())
        tap(edit.findViewById(R.id.attach_send_iv))
        idleUntil { edit.isFinishing }
        assertTrue(edit.isDraw)
        // Because something was drawn, the editor produces a merged _edit.jpg instead of sending
        // the captured photo unchanged.
        assertTrue(edit.path!!.endsWith("_edit.jpg"))
        // The merged file is expected to be gone from disk once it has been sent.
        assertEquals(false, File(Uri.parse(edit.path).path!!).exists())
        assertEquals(1, sent(cr.room.acr_seq, "P"))
    }
}
