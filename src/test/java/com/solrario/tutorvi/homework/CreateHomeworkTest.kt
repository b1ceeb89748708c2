/*
 * Robolectric tests of the tutor's homework form: creation after a guest links an account, the
 * order in which the form checks its fields, a preview that saves nothing, and editing from a
 * homework's detail screen. Forms are opened either directly or by building the activity the
 * previous screen started. openForm and fill are used in that order, because a class row can only
 * be picked once the class list has loaded. Outcomes are read back through tutorHomework and
 * studentHomework after the form finishes with RESULT_OK. Main screens built along the way are
 * kept in opened and paused after each test.
 */
package com.solrario.tutorvi.homework

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.group.ConnectSnsActivity
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.network.NifUser
import com.solrario.tutorvi.signIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.util.Calendar
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class CreateHomeworkTest {

    /**
     * Controllers of the main screens a test builds, paused after the test.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Pauses every controller in opened, each inside runCatching, so one failure does not keep the
     * rest from pausing.
     */
    @After
    fun closeSockets() = opened.forEach { runCatching { it.pause() } }

    private fun openForm(): CreateHomeworkActivity {
        val a = Robolectric.buildActivity(CreateHomeworkActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.homework_class_tv)
        // The class list is ready when its adapter has two items; a missing adapter counts as
        // zero.
        idleUntil { (rv.adapter?.itemCount ?: 0) == 2 }
        return a
    }

    private fun fill(a: Activity, title: String, content: String) {
        // Picks the class at position 1 of the class list, then fills in the title and content.
        row(a.findViewById(R.id.homework_class_tv), 1).performClick()
        a.findViewById<EditText>(R.id.create_homework_et).setText(title)
        a.findViewById<EditText>(R.id.homework_content_edit).setText(content)
    }

    @Test
    fun guestLinksAccountThenTutorCreatesHomeworkWithPictureAndDeadline() {
        val c = classWithStudent()
        signIn(c.tutor)
        val guestMain = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        tap(guestMain.findViewById(R.id.main_home_btn))
        // As a guest, the tutor's home button leads to the account-linking screen.
        started(guestMain, ConnectSnsActivity::class.java)

        // The account is linked through the API directly instead of through that screen, and the
        // linked user stays signed in for the rest of the test.
        val linked = NifUser().api().connectSNS(c.tutor.au_seq, "G", "g-" + UUID.randomUUID(), "", "AOS").execute().body()!!.data
        signIn(linked)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { opened += it }.get()
        tap(main.findViewById(R.id.main_home_btn))
        val a = Robolectric.buildActivity(CreateHomeworkActivity::class.java, started(main, CreateHomeworkActivity::class.java)).setup().get()
        idleUntil { (a.findViewById<RecyclerView>(R.id.homework_class_tv).adapter?.itemCount ?: 0) == 2 }
        fill(a, "Essay", "Write one page")

        tap(a.findViewById(R.id.homework_picture_view))
        // Chooses item 1 of the picture dialog, then answers the picker that the form starts.
        chooseItem(1)
        answerPicker(a)
        tap(a.findViewById(R.id.deadline_yes_tv))
        tap(a.findViewById(R.id.homework_deadline_view))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Three days ahead of today, so the deadline lies in the future and above the picker's
        // minimum.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 3) }
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        tap(a.findViewById(R.id.create_homework_tv))
        idleUntil { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // Exactly one homework exists, with a picture attached, a deadline set and status "START",
        // and the student sees the same homework.
        val hw = tutorHomework(c).single()
        assertEquals("Essay", hw.ah_title)
        assertTrue(hw.ah_attach_seq > 0)
        assertNotNull(hw.expire_at)
        assertEquals("START", hw.ah_status)
        assertEquals(hw.ah_seq, studentHomework(c).single().ah_seq)
    }

    @Test
    fun createChecksClassTitleContentAndDeadlineInTurn() {
        val c = classWithStudent()
        signIn(c.tutor)
        val a = openForm()
        val send = a.findViewById<View>(R.id.create_homework_tv)
        // Each tap fails at the first unmet check, so the toasts come in a fixed order: class,
        // title, content, then deadline.
        tap(send)
        assertEquals(a.getString(R.string.homework_class_msg), ShadowToast.getTextOfLatestToast())
        // A title made only of spaces counts as no title.
        fill(a, "   ", "")
        tap(send)
        assertEquals(a.getString(R.string.homework_title_msg), ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.create_homework_et).setText("A title well over fifteen")
        // The title field keeps only 15 of the 25 characters typed.
        assertEquals(15, a.findViewById<EditText>(R.id.create_homework_et).text.length)
        tap(send)
        assertEquals(a.getString(R.string.homework_content_msg), ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.homework_content_edit).setText("Read")
        // Saying yes to a deadline without picking a date fails the last check.
        tap(a.findViewById(R.id.deadline_yes_tv))
        tap(send)
        assertEquals(a.getString(R.string.homework_deadline_check_msg), ShadowToast.getTextOfLatestToast())

        // A deadline can't be put in the past: the picker starts at the present moment.
        val before = System.currentTimeMillis() - 60_000
        tap(a.findViewById(R.id.homework_deadline_view))
        assertTrue((ShadowDialog.getLatestDialog() as DatePickerDialog).datePicker.minDate >= before)
        // None of the failed attempts saved a homework.
        assertTrue(tutorHomework(c).isEmpty())
    }

    @Test
    fun previewShowsTheHomeworkAsAStudentWouldWithoutSending() {
        val c = classWithStudent()
        signIn(c.tutor)
        val a = openForm()
        fill(a, "Essay", "Write one page")
        tap(a.findViewById(R.id.homework_preview_tv))

        // Preview starts HomeworkViewActivity; built from that intent, it shows the typed title
        // and content.
        val v = Robolectric.buildActivity(HomeworkViewActivity::class.java, started(a, HomeworkViewActivity::class.java)).setup().get()
        assertEquals("Essay", v.findViewById<TextView>(R.id.center_title_tv).text.toString())
        assertEquals("Write one page", v.findViewById<TextView>(R.id.homework_content_tv).text.toString())
        // The submit button is hidden in preview, and nothing was saved.
        assertEquals(View.GONE, v.findViewById<View>(R.id.submit_homework_tv).visibility)
        assertTrue(tutorHomework(c).isEmpty())
    }

    @Test
    fun tutorEditsHomeworkFromItsDetailWithAReason() {
        val c = classWithStudent()
        // The homework is created through the helper with a deadline two days ahead.
        val hw = postHomework(c, "Essay", expireAt = deadline(days = 2))
        val detail = Robolectric.buildActivity(HomeworkDetailActivity::class.java, HomeworkDetailActivity.getIntent(
            com.solrario.tutorvi.application.GlobalApplication.context, hw)).setup().get()
        // Waits for the detail screen to load the title before tapping edit.
        idleUntil { detail.findViewById<TextView>(R.id.homwowrk_title_tv).text.toString() == "Essay" }
        tap(detail.findViewById(R.id.homework_edit_iv))

        val a = Robolectric.buildActivity(CreateHomeworkActivity::class.java, started(detail, CreateHomeworkActivity::class.java)).setup().get()
        val title = a.findViewById<EditText>(R.id.create_homework_et)
        // The edit form opens filled in with the homework's title.
        assertEquals("Essay", title.text.toString())
        title.setText("Essay v2")
        a.findViewById<EditText>(R.id.modify_reason_et).setText("typo")
        tap(a.findViewById(R.id.homework_resend_push_ll))
        tap(a.findViewById(R.id.create_homework_tv))
        idleUntil { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)

        val edited = tutorHomework(c).single()
        assertEquals("Essay v2", edited.ah_title)
        // The reason is saved in the homework's history entry.
        assertEquals("typo", edited.homeworkHistory!!.ahh_reason)
        // Compares the first ten characters of the deadline strings, so that part of the deadline
        // survives an edit that only changed the title.
        assertEquals(hw.expire_at!!.substring(0, 10), edited.expire_at!!.substring(0, 10))
    }
}
