/*
 * Opens SelectContentActivity over a gallery of nine images set up by Gallery.install(9) and
 * drives two lists: the grid backed by ImageAdapter and the strip of picks backed by
 * SelectedContentAdapter. Grid row n holds imgN.jpg, since row 0 is the month header. The first
 * test checks pick order, drag reordering through SimpleItemTouchHelperCallback.onMove, removal by
 * tapping again, and that the strip's order is copied into SelectedContentData.selected on next.
 * The second test checks that next is refused when nothing is picked and that an eighth pick is
 * refused.
 */
package com.solrario.tutorvi.record

import android.Manifest
import android.widget.ImageView
import android.widget.TextView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.record.record.RecordActivity
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.select.SelectContentActivity
import com.solrario.tutorvi.record.select.SimpleItemTouchHelperCallback
import com.solrario.tutorvi.record.select.adapter.ImageAdapter
import com.solrario.tutorvi.record.select.adapter.SelectedContentAdapter
import com.solrario.tutorvi.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SelectContentActivityTest {

    private lateinit var screen: SelectContentActivity

    @Before
    fun open() {
        Gallery.install(9)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        screen = Robolectric.buildActivity(SelectContentActivity::class.java, SelectContentActivity.getIntent(RuntimeEnvironment.getApplication(), 1)).setup().get()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Both lists are found again on every use, so view holders for the latest adapter positions
     * can be looked up after each change.
     */
    private val grid get() = laidOut(lists(screen.window.decorView).first { it.adapter is ImageAdapter })
    private val strip get() = laidOut(lists(screen.window.decorView).first { it.adapter is SelectedContentAdapter })

    /** Taps the image in the grid's row (row 0 is the month header). */
    private fun tap(row: Int) {
        grid.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<ImageView>(R.id.content).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reads the activity's current picks by display name, in strip order.
     */
    private fun names() = screen.getSelected().map { it.displayname }

    @Test
    fun pickedContentGoesToTheRecorderInTheStripsOrder() {
        tap(1); tap(2); tap(3)
        assertEquals(listOf("img1.jpg", "img2.jpg", "img3.jpg"), names())

        // the user drags the third thumbnail to the front of the strip
        val callback = SimpleItemTouchHelperCallback(strip.adapter as SelectedContentAdapter)
        // Dragging the holder at position 2 onto position 0 turns [img1, img2, img3] into [img3,
        // img1, img2].
        callback.onMove(strip, strip.findViewHolderForAdapterPosition(2)!!, strip.findViewHolderForAdapterPosition(0)!!)
        assertEquals(listOf("img3.jpg", "img1.jpg", "img2.jpg"), names())
        // tapping an image again takes it out
        tap(1)
        assertEquals(listOf("img3.jpg", "img2.jpg"), names())

        screen.findViewById<TextView>(R.id.next).performClick()

        assertEquals(RecordActivity::class.java.name, startedActivity(screen))
        // The shared list the recorder reads from holds the strip order at the moment next was
        // tapped.
        assertEquals(listOf("img3.jpg", "img2.jpg"), SelectedContentData.selected.map { it.displayname })
    }

    @Test
    fun nothingOrMoreThanSevenIsRefused() {
        // Tapping next with nothing picked shows the alert3 toast and starts no activity.
        screen.findViewById<TextView>(R.id.next).performClick()
        assertEquals(screen.getString(R.string.record_add_alert3), ShadowToast.getTextOfLatestToast())
        assertNull(startedActivity(screen))

        // Eight taps: the first seven are kept, and the eighth only raises the alert2 toast, so
        // the count label reads 7 of 7.
        for (row in 1..8) tap(row)
        assertEquals(screen.getString(R.string.record_add_alert2), ShadowToast.getTextOfLatestToast())
        assertEquals((1..7).map { "img$it.jpg" }, names())
        assertEquals(screen.getString(R.string.record_select_count, 7, 7), screen.findViewById<TextView>(R.id.selected_num).text.toString())
    }
}
