/*
 * Checks where taps in a room lead: the storage box previews the room's photo, a homework card
 * opens the homework, a photo bubble's button opens its preview, and the tutor's submission card
 * opens the submitted file. Messages are created through the backend API before the room opens,
 * and each assertion reads the intent that the tap started. The tall screen qualifier gives the
 * lists room to lay out all of their rows.
 */
package com.solrario.tutorvi.chat

import android.Manifest
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.homework.HomeworkViewActivity
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.network.NifHomework
import com.solrario.tutorvi.preview.PreviewActivity
import com.solrario.tutorvi.signIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The room's storage box, homework and submission cards, and the taps on attachment bubbles. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ChatLinksTest {

    @After
    fun close() = closeRooms()

    /**
     * Rows carry views for every kind of message; only the shown ones belong to the message a row
     * actually displays.
     */
    private fun shownViews(root: View, id: Int) = viewsWithId(root, id).filter { it.isShown }

    @Test
    fun storageBoxListsTheRoomsPhotosAndPreviewsThem() {
        // Granted so the storage box can open without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val cr = classWithStudent()
        asUser(cr.tutor, cr.student) {
            // A photo and a PDF are sent to the room before any screen opens.
            sendText(cr.room.acr_seq, "", "P", jpeg("board.jpg"))
            sendText(cr.room.acr_seq, "", "A", pdf("notes.pdf"))
        }
        val room = openRoom(cr.room).get()
        tap(room.findViewById(R.id.chat_storagebox))
        val box = Robolectric.buildActivity(AttachFileListActivity::class.java, shadowOf(room).nextStartedActivity).setup().get()
        val grid = { viewsWithId(box.findViewById(R.id.frame), R.id.recycler).first() as RecyclerView }
        // The grid lives in a fragment that attaches later, so this waits for both the fragment
        // and its two rows.
        idleUntil { box.supportFragmentManager.findFragmentById(R.id.frame) != null && grid().childCount == 2 }

        // Row 0 is the month header, row 1 the one photo (the PDF belongs to the file tab).
        grid().getChildAt(1).performClick()
        val preview = shadowOf(box).nextStartedActivityForResult
        assertEquals(PreviewActivity::class.java.name, preview.intent.component?.className)
        // The preview must be started for a result with this request code.
        assertEquals(1007, preview.requestCode)
    }

    @Test
    fun cardsAndAttachmentsOpenTheirViewers() {
        val cr = classWithStudent()
        asUser(cr.tutor, cr.student) {
            sendText(cr.room.acr_seq, "", "P", jpeg("board.jpg"))
            // Creates homework for this class with a PDF attached, which puts a homework card into
            // the room.
            NifHomework().api(isUpload = true).createHomework(arrayOf(cr.classSeq), "G", "Chapter 1", null, null, filePart(pdf("task.pdf"))).execute()
        }
        // The photo's URL and the homework's sequence are read from the room's messages so the
        // started intents can be matched against them.
        val photoUrl = messages(cr.room.acr_seq).first { it.acrm_message_type == "P" }.acrm_attach_url
        val ahsSeq = messages(cr.room.acr_seq).first { it.acrm_service == "HC" }.ahs_seq

        // The student's homework card opens the homework; the photo's button opens the photo.
        val room = openRoom(cr.room).get()
        val list = room.findViewById<RecyclerView>(R.id.recycler)
        // The photo's row is the one without a homework card.
        val photoRow = { (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
            viewsWithId(row, R.id.homework_view).any { !it.isShown } && shownViews(row, R.id.chat_attach_check).isNotEmpty() } }
        // Waits until the list shows exactly one homework card and the photo row.
        idleUntil { shownViews(list, R.id.chat_homework_content_tv).size == 1 && photoRow() != null }
        tap(shownViews(list, R.id.chat_homework_content_tv)[0])
        val homework = shadowOf(room).nextStartedActivity
        assertEquals(HomeworkViewActivity::class.java.name, homework.component?.className)
        // The extra's key is not fixed here; any extra holding the homework's ahsSeq passes.
        assertTrue(homework.extras!!.keySet().any { homework.extras!!.get(it) == ahsSeq })
        tap(shownViews(photoRow()!!, R.id.chat_attach_check)[0])
        val photo = shadowOf(room).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, photo.component?.className)
        assertEquals(photoUrl, photo.getStringExtra("EXTRA_URL"))

        // The student hands in; the tutor's submission card opens the submitted file.
        NifHomework().api(isUpload = true).getHomeworkSubmitSave(ahsSeq, 0, "P", cr.student.au_seq, "C", filePart(jpeg("answer.jpg"))).execute()
        // Switches to the tutor before opening the same room from the tutor's side.
        signIn(cr.tutor)
        val tutorRoom = openRoom(roomOf(cr.tutor, cr.room.acr_seq)).get()
        val tutorList = tutorRoom.findViewById<RecyclerView>(R.id.recycler)
        // The tutor sees two cards: the homework and the submission.
        idleUntil { shownViews(tutorList, R.id.chat_homework_content_tv).size == 2 }
        // The last card is the submission.
        tap(shownViews(tutorList, R.id.chat_homework_content_tv).last())
        var submitted: android.content.Intent? = null
        // The viewer starts asynchronously, so this polls for the started intent and keeps it.
        idleUntil { shadowOf(tutorRoom).nextStartedActivity?.also { submitted = it } != null }
        assertEquals(PreviewActivity::class.java.name, submitted!!.component?.className)
        assertEquals(messages(cr.room.acr_seq).first { it.acrm_service == "SC" }.acrm_attach_url, submitted!!.getStringExtra("EXTRA_URL"))
        // The homework_deleted_msg toast must not appear, so the submission was found.
        assertNotEquals(tutorRoom.getString(R.string.homework_deleted_msg), ShadowToast.getTextOfLatestToast())
    }
}
