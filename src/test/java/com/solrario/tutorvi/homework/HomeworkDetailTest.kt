/*
 * Robolectric tests of the tutor's homework screens, run against the app's API. Each test builds a
 * class with one student, posts homework through the shared helpers, then opens
 * HomeworkDetailActivity directly or reaches it through the class and list screens. Activities
 * started by a screen are not launched for the test: it reads the started intent with started()
 * and builds the next activity from that intent. Loaded data arrives asynchronously, so each check
 * on it first waits with idleUntil. Controllers for screens left open go into opened so that
 * closeSockets can pause them.
 */
package com.solrario.tutorvi.homework

import android.app.Activity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.solrario.tutorvi.ClassRoom
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.chat.CreateGroupChatActivity
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.group.ClassDetailActivity
import com.solrario.tutorvi.homework.adapter.HomeworkListAdapter
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.network.NifClass
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.preview.PreviewActivity
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.util.view.NavigationBarView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeworkDetailTest {

    /** Screens that hold a queue socket; paused after each test, which closes it. */
    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * Each pause runs inside runCatching, so one screen that fails to pause still lets the others
     * be paused and does not replace the test's own outcome.
     */
    @After
    fun closeSockets() = opened.forEach { runCatching { it.pause() } }

    /**
     * Signs in as the class's tutor first, since the detail screen loads its data as whoever is
     * signed in.
     */
    private fun openDetail(c: ClassRoom, hw: homeworkData): HomeworkDetailActivity {
        signIn(c.tutor)
        val a = Robolectric.buildActivity(HomeworkDetailActivity::class.java,
            HomeworkDetailActivity.getIntent(GlobalApplication.context, hw)).setup().get()
        // The title matching the homework's ah_title is taken as the sign that the detail request
        // has answered and been bound.
        idleUntil { a.findViewById<TextView>(R.id.homwowrk_title_tv).text.toString() == hw.ah_title }
        return a
    }

    @Test
    fun tutorOpensClassHomeworkListAndARowsDetail() {
        val c = classWithStudent()
        postHomework(c, "Essay")
        // ClassDetailActivity's intent takes a row of the tutor's class list rather than a
        // ClassRoom, so the row whose ac_seq matches the class is fetched. first throws if the
        // class is missing.
        val group = NifClass().api().getClassList(c.tutor.au_seq).execute().body()!!.data.first { it.ac_seq == c.classSeq }
        val classDetail = Robolectric.buildActivity(ClassDetailActivity::class.java,
            ClassDetailActivity.getIntent(GlobalApplication.context, group)).setup().also { opened += it }.get()
        tap(classDetail.findViewById(R.id.class_homework_view))

        // HomeworkListActivity is built from the intent the class screen started, so it gets the
        // same extras the app passed.
        val list = Robolectric.buildActivity(HomeworkListActivity::class.java, started(classDetail, HomeworkListActivity::class.java)).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.homework_list_rv)
        // Waits for exactly one row, the single homework posted above.
        idleUntil { (rv.adapter as HomeworkListAdapter).itemData.size == 1 }
        assertEquals("Essay", row(rv, 0).findViewById<TextView>(R.id.homwowrk_title_tv).text.toString())
        // With one student and no submission the counter reads 0/1. After submitAsStudent the
        // detail screen shows 1/1.
        assertEquals("0/1", row(rv, 0).findViewById<TextView>(R.id.homwowrk_percent_tv).text.toString())
        tap(row(rv, 0))
        // The test asks only that the row tap starts a HomeworkDetailActivity.
        started(list, HomeworkDetailActivity::class.java)
    }

    @Test
    fun tutorSeesWhoSubmittedAndOpensTheSubmission() {
        val c = classWithStudent()
        val hw = postHomework(c, "Essay")
        submitAsStudent(c, hw.ah_seq)
        val a = openDetail(c, hw)
        assertEquals("1/1", a.findViewById<TextView>(R.id.homwowrk_percent_tv).text.toString())
        assertEquals(a.getString(R.string.homework_ing), a.findViewById<TextView>(R.id.homework_status_tv).text.toString())

        // Takes the first fragment that has a view as the page holding the submitted-student list.
        val submitted = a.supportFragmentManager.fragments.first { it.view != null }.requireView().findViewById<RecyclerView>(R.id.submit_stu_rv)
        val student = row(submitted, 0)
        assertEquals("Kim", student.findViewById<TextView>(R.id.user_name_tv).text.toString())
        // The icon on the student's row opens that submission in PreviewActivity, with its file
        // URL as EXTRA_URL.
        tap(student.findViewById(R.id.submit_homework_detail_iv))
        val preview = started(a, PreviewActivity::class.java)
        assertTrue(preview.getStringExtra("EXTRA_URL")!!.isNotEmpty())
    }

    @Test
    fun submissionTabsSurviveTheScreenBeingRecreated() {
        val c = classWithStudent()
        val hw = postHomework(c, "Essay")
        submitAsStudent(c, hw.ah_seq)
        // openDetail is not used here because the test needs the controller itself in order to
        // recreate the activity.
        signIn(c.tutor)
        val controller = Robolectric.buildActivity(HomeworkDetailActivity::class.java,
            HomeworkDetailActivity.getIntent(GlobalApplication.context, hw)).setup()
        idleUntil { controller.get().findViewById<TextView>(R.id.homwowrk_title_tv).text.toString() == "Essay" }
        // recreate() destroys the activity and builds a new instance, so the wait for the title
        // runs again on that new instance.
        val a = controller.recreate().get()
        idleUntil { a.findViewById<TextView>(R.id.homwowrk_title_tv).text.toString() == "Essay" }
        val submitted = a.supportFragmentManager.fragments.first { it.view != null }.requireView().findViewById<RecyclerView>(R.id.submit_stu_rv)
        assertEquals("Kim", row(submitted, 0).findViewById<TextView>(R.id.user_name_tv).text.toString())
    }

    @Test
    fun tutorDeletesHomeworkAfterConfirming() {
        val c = classWithStudent()
        val a = openDetail(c, postHomework(c, "Essay"))
        tap(a.findViewById(R.id.homework_delete_iv))
        // The delete icon only opens a confirmation popup, and nothing is deleted until its OK
        // button is clicked.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.popup_ok_btn).performClick()
        idleUntil { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // Both lists are checked, so deleting the homework must remove the student's row as well
        // as the tutor's.
        assertTrue(tutorHomework(c).isEmpty())
        assertTrue(studentHomework(c).isEmpty())
    }

    @Test
    fun tutorResendsHomeworkToAChosenStudent() {
        val c = classWithStudent()
        val a = openDetail(c, postHomework(c, "Essay"))
        tap(a.findViewById(R.id.forward_hw_tv))

        val pick = Robolectric.buildActivity(CreateGroupChatActivity::class.java, started(a, CreateGroupChatActivity::class.java)).setup().get()
        val send = pick.findViewById<NavigationBarView>(R.id.navibar).rightBtnImageView
        // Position 1 of the member list is the row tapped as the student to receive the homework.
        val student = row(pick.findViewById(R.id.member_recycler), 1)
        // The send button starts unselected and must turn selected once a member is chosen.
        assertFalse(send.isSelected)
        tap(student.findViewById(R.id.right_rl))
        assertTrue(send.isSelected)
        tap(send)
        idleUntil { pick.isFinishing }
        assertEquals(pick.getString(R.string.record_upload_complete), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(pick).resultCode)
    }

    @Test
    fun endedHomeworkCanNoLongerBeResentFromDetailOrList() {
        val c = classWithStudent()
        // A deadline one day in the past makes the homework already ended when it is opened.
        val a = openDetail(c, postHomework(c, "Old", expireAt = deadline(days = -1)))
        assertEquals(a.getString(R.string.homework_compelete), a.findViewById<TextView>(R.id.homework_status_tv).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.forward_hw_tv).visibility)
        assertEquals(1, a.findViewById<ViewPager2>(R.id.view_pager).currentItem) // nobody submitted

        // Main on its finished-homework tab, where the ended homework must be listed.
        val main = openMain(R.id.main_homework_finish_layout).also { opened += it }.get()
        tap(firstRow(main, "Old").findViewById(R.id.homework_more_iv))
        // The row's more icon opens a popup window, and its content view is searched for menu item
        // ids.
        val items = menuItems(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)
        assertTrue(R.id.menu_edit in items)
        assertFalse(R.id.menu_resend in items)
    }

    /** The item ids an open popup menu lists. */
    private fun menuItems(v: View): List<Int> = when (v) {
        is ListView -> (0 until v.adapter.count).map { (v.adapter.getItem(it) as MenuItem).itemId }
        is ViewGroup -> (0 until v.childCount).flatMap { menuItems(v.getChildAt(it)) }
        else -> emptyList()
    }
}
