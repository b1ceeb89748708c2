/*
 * Drives RecordActivity under Robolectric with its content put into the shared
 * SelectedContentData.selected list before each build, then checks drawing, paging through a
 * two-page PDF, the start and stop hand-off to RecordService and the move to RecordSaveActivity.
 * The order matters in the recording test: the first rec_btn tap asks for consent through an
 * activity result, the faked result starts the service, and only once the button is selected and
 * enabled again does a second tap stop it and open the save screen. The second test opens the
 * screen twice to show that tool and camera choices survive a reopen.
 */
package com.solrario.tutorvi.record

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.RecordService
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.record.record.RecordActivity
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.record.view.DrawingView
import com.solrario.tutorvi.record.save.RecordSaveActivity
import com.solrario.tutorvi.record.select.data.LineItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordActivityTest {

    /**
     * A getter, so each use fetches the application Robolectric set up for the current test rather
     * than holding one across tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grant() {
        // The @Before runs ahead of every @Test, so the activity is always built with camera,
        // audio and storage permissions already granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun item(file: File, type: Int) =
        LineItem(false, -1, 0, file.name, "0", "", Uri.parse("file://${file.path}"), null, type, file.path)

    private fun open(vararg items: LineItem): RecordActivity {
        // The list is shared and outlives a single activity, so it is cleared first; without this
        // the second open in toolChoicesAreKeptForTheNextRecording would see the first open's item
        // too.
        SelectedContentData.selected.clear()
        SelectedContentData.selected.addAll(items)
        val screen = Robolectric.buildActivity(RecordActivity::class.java, RecordActivity.getIntent(app)).setup().get()
        // Runs work posted to the main looper during setup, so content loading and layout have
        // finished before the test reads any views.
        ShadowLooper.idleMainLooper()
        return screen
    }

    private fun RecordActivity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Sends one finger gesture: down at (100,100), then five moves 20 ms apart stepping +40/+30 px
     * (the fifth lands at (300,250)), then up at that same point 200 ms after the start.
     */
    private fun stroke(view: View) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        for (i in 1..5) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, 100f + 40 * i, 100f + 30 * i, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 300f, 250f, 0))
    }

    @Test
    fun recordsADrawnLessonThroughRecordService() {
        // The image only has to exist at the path given to item(); its bytes are not checked.
        val image = File(app.cacheDir, "board.png").apply { writeBytes(ByteArray(10)) }
        val sheet = pdf(File(app.cacheDir, "sheet.pdf"))
        // Content order follows argument order: the image is shown first and the PDF second, so
        // one content_next tap reaches the PDF.
        val screen = open(item(image, 112), item(sheet, 113))
        val draw = screen.findViewById<DrawingView>(R.id.draw)

        // Picks the curve tool before the stroke, so the gesture is drawn with a known tool.
        screen.click(R.id.default_curve)
        stroke(draw)
        assertTrue(draw.isDraw())
        // the next page starts with a clean board; the PDF is laid out by Pdfium
        screen.click(R.id.content_next)
        assertFalse(draw.isDraw())
        // The page label is trimmed because only the "current / total" text is compared; page 1 of
        // 2 here.
        assertEquals("1 / 2", screen.findViewById<TextView>(R.id.pdf_page_num).text.toString().trim())
        val page = screen.findViewById<View>(R.id.image_content).layoutParams
        // Page 1 of the fixture is upright, so the content view's layout params must be taller
        // than they are wide.
        assertTrue(page.height > page.width)
        screen.click(R.id.pdf_next)
        assertEquals("2 / 2", screen.findViewById<TextView>(R.id.pdf_page_num).text.toString().trim())
        // Each page keeps its own proportions.
        assertTrue(screen.findViewById<View>(R.id.image_content).layoutParams.let { it.height < it.width })

        // The first tap does not start the service directly; it starts an activity for result,
        // which the shadow hands back below.
        screen.click(R.id.rec_btn)
        val consent = shadowOf(screen).nextStartedActivityForResult
        // The result carries an Intent whose action is "consent", so the check on the service
        // extra further down can show that this exact Intent was passed through.
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, Intent("consent"))
        val start = shadowOf(app).nextStartedService
        assertEquals("RecordService:Start", start.action)
        assertEquals(RecordService::class.java.name, start.component!!.className)
        assertEquals("consent", (start.getParcelableExtra<Intent>("RecordService:Extra:ResultData"))!!.action)
        val file = start.getStringExtra("RecordService:Extra:FileName")!!
        // The generated name ends with the same "_feedback.mp4" suffix that the recording()
        // fixture uses.
        assertTrue(file.endsWith("_feedback.mp4"))
        // The close button is hidden once recording has started.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rec_close_iv).visibility)

        val rec = screen.findViewById<ImageView>(R.id.rec_btn)
        // The stop tap is sent only after the button is both selected and enabled again; the
        // visible timer is checked only after that point.
        idleUntil { rec.isSelected && rec.isEnabled }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rec_time_view).visibility)
        screen.click(R.id.rec_btn)

        // Stopping sends the Stop action to the service, and the save screen then receives the
        // same file name that was given to the service at start.
        assertEquals("RecordService:Stop", shadowOf(app).nextStartedService.action)
        val save = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(RecordSaveActivity::class.java.name, save.component!!.className)
        assertEquals(file, save.getStringExtra("EXTRA_FILEPATH"))
    }

    @Test
    fun toolChoicesAreKeptForTheNextRecording() {
        val image = File(app.cacheDir, "board.png").apply { writeBytes(ByteArray(10)) }
        val first = open(item(image, 112))
        // On a first open the defaults are curve, red, the first stroke width, and a visible
        // camera frame.
        assertTrue(first.findViewById<View>(R.id.default_curve).isSelected)
        assertTrue(first.findViewById<View>(R.id.default_red).isSelected)
        assertTrue(first.findViewById<View>(R.id.default_stroke1).isSelected)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.camera_frame).visibility)

        first.click(R.id.default_stroke3)
        first.click(R.id.default_circle)
        first.click(R.id.default_blue)
        // Setting the switch directly is enough to hide the camera frame, as the check two lines
        // below shows.
        first.findViewById<SwitchCompat>(R.id.camera_onoff_sw).isChecked = false
        // Picking a stroke width closes the stroke settings panel.
        assertEquals(View.GONE, first.findViewById<View>(R.id.setting_draw_stroke_layout).visibility)
        assertEquals(View.GONE, first.findViewById<View>(R.id.camera_frame).visibility)
        // The first screen is finished before the second is built, so the choices are read back by
        // a new instance.
        first.finish()

        val next = open(item(image, 112))
        // Lists every tool, colour and width button and keeps only the selected ones; exactly one
        // from each group must remain, namely the three picked above, in this list's order.
        val selected = listOf(R.id.default_curve, R.id.default_line, R.id.default_circle, R.id.default_square, R.id.default_red,
            R.id.default_yellow, R.id.default_blue, R.id.default_green, R.id.default_stroke1, R.id.default_stroke2, R.id.default_stroke3)
            .filter { next.findViewById<View>(it).isSelected }
        assertEquals(listOf(R.id.default_circle, R.id.default_blue, R.id.default_stroke3), selected)
        assertFalse(next.findViewById<SwitchCompat>(R.id.camera_onoff_sw).isChecked)
        assertEquals(View.GONE, next.findViewById<View>(R.id.camera_frame).visibility)
    }
}
