/*
 * Robolectric tests of the student side of homework: seeing it on Main's tabs, opening it in
 * HomeworkViewActivity, submitting or resubmitting a picture, and watching homework appear and
 * vanish live. Setup goes through the API, with postHomework and deleteHomework run as the tutor
 * and submitAsStudent as the student. Each helper leaves its user signed in, so the tests sign
 * back in as the student before acting. Results are checked by reading the student's homework row
 * (submit_yn, submit_attach_type, submit_attach_seq) and the service code of the newest message in
 * the class's room.
 */
package com.solrario.tutorvi.homework

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.ClassRoom
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.chat.ChatActivity
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.network.NifChat
import com.solrario.tutorvi.network.NifHomework
import com.solrario.tutorvi.network.NifUser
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StudentHomeworkTest {

    /** Screens that hold a queue socket; paused after each test, which closes it. */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun closeSockets() = opened.forEach { runCatching { it.pause() } }

    /**
     * Signs in twice: first as c.student, so that getUserInfo is called as that student, then with
     * the user record the call returns.
     */
    private fun signInStudent(c: ClassRoom) {
        signIn(c.student)
        // The !! fails the test if getUserInfo answers with no body.
        signIn(NifUser().api().getUserInfo(c.student.au_seq).execute().body()!!.data)
    }

    /** The student's main screen on the "not submitted" or "submitted" tab. */
    private fun studentMain(c: ClassRoom, tab: Int): MainActivity {
        // openMain starts Main as the user saved by the sign-in, so the sign-in has to come first.
        signInStudent(c)
        return openMain(tab).also { opened += it }.get()
    }

    /** The service of the latest message in the student's room (SC submitted, SU resubmitted). */
    private fun lastService(c: ClassRoom) =
        NifChat().api().getMessageList(c.room.acr_seq, 0).execute().body()!!.data.maxByOrNull { it.acrm_seq }!!.acrm_service

    /**
     * Reads the student's own row first to get ahs_seq and acr_seq for the viewer's intent.
     * studentHomework already signs in as the student.
     */
    private fun openViewer(c: ClassRoom, ahSeq: Int): HomeworkViewActivity {
        val s = studentHomework(c).first { it.ah_seq == ahSeq }
        signInStudent(c)
        val v = Robolectric.buildActivity(HomeworkViewActivity::class.java,
            HomeworkViewActivity.getIntent(GlobalApplication.context, s.ahs_seq, s.acr_seq, false)).setup().get()
        // Non-empty content text is taken as the sign that the homework has loaded.
        idleUntil { v.findViewById<TextView>(R.id.homework_content_tv).text.isNotEmpty() }
        return v
    }

    @Test
    fun studentOpensHomeworkFromTheMainList() {
        val c = classWithStudent()
        // With a deadline two days ahead the homework is still open, so it shows on the "not
        // submitted" tab opened below.
        postHomework(c, "Essay", "Write one page", deadline(days = 2))
        val main = studentMain(c, R.id.main_homework_ing_layout)
        tap(firstRow(main, "Essay").findViewById(R.id.homework_submit_detail_tv))

        val v = Robolectric.buildActivity(HomeworkViewActivity::class.java, started(main, HomeworkViewActivity::class.java)).setup().get()
        idleUntil { v.findViewById<TextView>(R.id.homework_content_tv).text.toString() == "Write one page" }
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.submit_homework_tv).visibility)
        assertTrue(v.findViewById<View>(R.id.submit_homework_tv).isSelected)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.message_box_view).visibility)
    }

    @Test
    fun submitIsHiddenForTheTeacherAndForEndedHomework() {
        val c = classWithStudent()
        val hw = postHomework(c, "Essay", "Write one page")
        // postHomework left the tutor signed in, so this detail screen and the viewer it starts
        // are seen as the teacher.
        val detail = Robolectric.buildActivity(HomeworkDetailActivity::class.java,
            HomeworkDetailActivity.getIntent(GlobalApplication.context, hw)).setup().get()
        idleUntil { detail.findViewById<TextView>(R.id.homwowrk_title_tv).text.isNotEmpty() }
        tap(detail.findViewById(R.id.homework_content_view_tv))
        val teacher = Robolectric.buildActivity(HomeworkViewActivity::class.java, started(detail, HomeworkViewActivity::class.java)).setup().get()
        idleUntil { teacher.findViewById<TextView>(R.id.homework_content_tv).text.toString() == "Write one page" }
        assertEquals(View.GONE, teacher.findViewById<View>(R.id.submit_homework_tv).visibility)

        // Past deadline: even viewed as the student, the homework must not offer the submit
        // button.
        val ended = postHomework(c, "Old", "Was due", deadline(days = -1))
        assertEquals(View.GONE, openViewer(c, ended.ah_seq).findViewById<View>(R.id.submit_homework_tv).visibility)
    }

    @Test
    fun studentSubmitsAPicture() {
        val c = classWithStudent()
        val hw = postHomework(c, "Essay", "Write one page", deadline(days = 1))
        val v = openViewer(c, hw.ah_seq)
        ChatMessageData.submit_event = "U" // as an earlier resubmission in this run of the app leaves it
        tap(v.findViewById(R.id.submit_homework_tv))
        // The submit dialog is recognised by containing make_feedback. The last matching dialog is
        // used, so an older one that is still shown is skipped.
        idleUntil { ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.make_feedback) != null } }
        tap(ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.make_feedback) != null }.findViewById(R.id.homework_picture_view))
        // Item 1 of the list dialog is the one answerPicker can serve, because it requires an
        // ACTION_OPEN_DOCUMENT request.
        chooseItem(1)
        answerPicker(v)
        idleUntil { v.isFinishing }
        assertEquals(v.getString(R.string.homework_submit_complete_msg), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(v).resultCode)
        // single() also checks that the class holds only this one homework.
        val s = studentHomework(c).single()
        assertEquals("Y", s.submit_yn)
        assertEquals("P", s.submit_attach_type)
        assertEquals("SC", lastService(c))
    }

    @Test
    fun submitGateRefusesOnceTheDeadlineHasPassed() {
        val c = classWithStudent()
        // The due time is taken before posting, six seconds ahead, to match deadline(seconds = 6).
        // That deadline is formatted only to the second.
        val due = System.currentTimeMillis() + 6000
        val hw = postHomework(c, "Quick", "Due now", deadline(seconds = 6))
        val v = openViewer(c, hw.ah_seq)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.submit_homework_tv).visibility)
        // Sleeps until 1.5 s past the deadline. maxOf keeps the argument from going negative,
        // since Thread.sleep rejects negative values.
        Thread.sleep(maxOf(0, due + 1500 - System.currentTimeMillis()))
        // Clears earlier toasts, so the toast awaited next must come from this tap.
        ShadowToast.reset()
        tap(v.findViewById(R.id.submit_homework_tv))
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // Refusal means no submit dialog is opened and the student's row stays unsubmitted.
        assertTrue(ShadowDialog.getShownDialogs().none { it.findViewById<View>(R.id.make_feedback) != null })
        assertEquals("N", studentHomework(c).single().submit_yn)
    }

    @Test
    fun studentViewsSubmittedHomework() {
        val c = classWithStudent()
        val hw = postHomework(c, "Essay")
        submitAsStudent(c, hw.ah_seq)
        val main = studentMain(c, R.id.main_homework_finish_layout)
        tap(firstRow(main, "Essay").findViewById(R.id.homework_submit_detail_tv))
        val preview = started(main, PreviewActivity::class.java)
        // On the submitted tab the row's detail opens the preview of the student's own attachment
        // rather than the viewer.
        assertEquals(studentHomework(c).single().ahs_attach_url, preview.getStringExtra("EXTRA_URL"))
        assertTrue(preview.getBooleanExtra("EXTRA_IS_HOMEWORK", false))
    }

    @Test
    fun submittedHomeworkDeletedMeanwhileShowsDeletedMessage() {
        val c = classWithStudent()
        val hw = postHomework(c, "Essay")
        submitAsStudent(c, hw.ah_seq)
        val main = studentMain(c, R.id.main_homework_finish_layout)
        // The row view is taken while the homework still exists, so the tap afterwards hits a row
        // whose homework has since been deleted.
        val detail = firstRow(main, "Essay").findViewById<View>(R.id.homework_submit_detail_tv)
        signIn(c.tutor)
        NifHomework().api().deleteHomework(hw.ah_seq, c.classSeq).execute()
        signInStudent(c)
        tap(detail)
        idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.homework_deleted_msg) }
    }

    @Test
    fun studentResubmitsFromTheSubmittedView() {
        val c = classWithStudent()
        val hw = postHomework(c, "Essay")
        submitAsStudent(c, hw.ah_seq)
        // The first submission's attachment seq is kept so the resubmission can be shown to have
        // replaced it.
        val first = studentHomework(c).single().submit_attach_seq
        val main = studentMain(c, R.id.main_homework_finish_layout)
        tap(firstRow(main, "Essay").findViewById(R.id.homework_submit_detail_tv))
        val p = Robolectric.buildActivity(PreviewActivity::class.java, started(main, PreviewActivity::class.java)).setup().get()

        val resubmit = p.findViewById<View>(R.id.resubmit_view)
        assertEquals(View.VISIBLE, resubmit.visibility)
        tap(resubmit)
        // Resubmitting first asks for confirmation, then opens the same picture dialog used for a
        // first submission.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.popup_ok_btn).performClick()
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.homework_picture_view))
        chooseItem(1)
        answerPicker(p)
        idleUntil { p.isFinishing }
        val s = studentHomework(c).single()
        assertEquals("Y", s.submit_yn)
        assertNotEquals(first, s.submit_attach_seq)
        assertEquals("SU", lastService(c))
    }

    @Test
    fun studentSeesNewAndDeletedHomeworkLive() {
        val c = classWithStudent()
        val main = studentMain(c, R.id.main_homework_ing_layout)
        // This adapter is Main's HomeworkListAdapter from main.adapter, not the homework.adapter
        // one used in the tutor list.
        idleUntil { main.findViewById<RecyclerView>(R.id.chat_list_rc).adapter is com.solrario.tutorvi.main.adapter.HomeworkListAdapter }
        settle(2000) // the screen's queue subscription is made off the main thread
        val hw = postHomework(c, "Live")
        // postHomework left the tutor signed in, so the student is restored before the screen's
        // reaction is awaited.
        signInStudent(c)
        firstRow(main, "Live")

        signIn(c.tutor)
        NifHomework().api().deleteHomework(hw.ah_seq, c.classSeq).execute()
        signInStudent(c)
        // No view holder at position 0 means the list has emptied after the deletion.
        idleUntil { firstTitle(main) == null }
    }

    @Test
    fun studentSeesHomeworkCardsComeAndGoLiveInTheRoom() {
        val c = classWithStudent()
        signInStudent(c)
        // ChatActivity's intent takes a row of the user's chat list, so the row for the class's
        // room is fetched with the student's au_seq and au_type.
        val me = NifUser().api().getUserInfo(c.student.au_seq).execute().body()!!.data
        val roomRow = NifChat().api().getChatList(me.au_seq, me.au_type).execute().body()!!.data.first { it.acr_seq == c.room.acr_seq }
        val room = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(GlobalApplication.context, roomRow))
            .setup().also { opened += it }.get()
        // A non-null topic shows the room has joined its queue, and settle gives the subscription
        // time to finish.
        idleUntil { room.topic != null }
        settle(500)
        val list = room.findViewById<RecyclerView>(R.id.recycler)

        val hw = postHomework(c, "Live")
        signInStudent(c)
        // shown() counts only views that are actually displayed, so exactly one homework card must
        // be visible.
        idleUntil { shown(list, R.id.chat_homework_content_tv).size == 1 }

        signIn(c.tutor)
        NifHomework().api().deleteHomework(hw.ah_seq, c.classSeq).execute()
        signInStudent(c)
        // After deletion the card's content must be gone, and some visible homework_tv must show
        // the deleted-homework message in its place.
        idleUntil { shown(list, R.id.chat_homework_content_tv).isEmpty() &&
            shown(list, R.id.homework_tv).any { (it as TextView).text.toString() == room.getString(R.string.homework_deleted_msg) } }
    }
}
