/*
 * Drives the group-chat screens under Robolectric against the app's backend. createGroup goes
 * through CreateGroupChatActivity and opens the room that screen starts. Each test then acts
 * through the room's drawer, dialogs and notice bar, and checks the result with hasRoom, which
 * reads a user's chat list from the server. Which account acts depends on the login saved by
 * signIn, so tests switch it before each open or API call. Rooms opened through startRoom are
 * collected, and close pauses them after every test so their sockets do not carry over into the
 * next one.
 */
package com.solrario.tutorvi.chat

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.network.NifChat
import com.solrario.tutorvi.network.data.UserData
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Group chats and their notices. */
@RunWith(RobolectricTestRunner::class)
class GroupChatTest {

    /**
     * JUnit runs this after each test, including failing ones, so open rooms never outlive the
     * test that opened them.
     */
    @After
    fun close() = closeRooms()

    /** The saved user (a tutor) creates a group chat with every student of the class, as Main's chat button does. */
    private fun createGroup(name: String): ChatActivity {
        // setup() takes the screen through create, start and resume, so its member list starts
        // loading at once.
        val create = Robolectric.buildActivity(CreateGroupChatActivity::class.java,
            CreateGroupChatActivity.getIntent(GlobalApplication.context)).setup().get()
        val list = create.findViewById<RecyclerView>(R.id.member_recycler)
        // The list fills asynchronously; tapping index 0 before a header view is bound would
        // throw, so the test waits for at least one.
        idleUntil { viewsWithId(list, R.id.select_person_header_right_view).isNotEmpty() }
        val confirm = create.findViewById<NavigationBarView>(R.id.navibar).rightBtnImageView
        tap(viewsWithId(list, R.id.select_person_header_right_view)[0])
        // The confirm button turns selected only when both a selection and a name exist: after the
        // tap alone it stays off, and entering the name turns it on.
        assertFalse(confirm.isSelected)
        create.findViewById<EditText>(R.id.input_chatroom_name_et).setText(name)
        assertTrue(confirm.isSelected)
        tap(confirm)
        idleUntil { create.isFinishing }
        // Robolectric records started activities instead of launching them, so the room the
        // creation screen asked for is started here from its recorded intent.
        val next = shadowOf(create).nextStartedActivityForResult.intent
        return startRoom(next).get()
    }

    /**
     * True if acrSeq is in user's chat list as the server returns it to user; back's login is
     * saved again afterwards.
     */
    private fun hasRoom(user: UserData, acrSeq: Int, back: UserData) = asUser(user, back) {
        NifChat().api().getChatList(user.au_seq, user.au_type).execute().body()!!.data.any { it.acr_seq == acrSeq }
    }

    private fun openDrawer(room: ChatActivity) {
        // tap waits past the double-tap guard first, so consecutive taps in a test are not
        // swallowed.
        tap(room.findViewById(R.id.chat_storagebox))
        // Nothing draws under Robolectric, so the drawer's slide is moved on here as drawing would.
        val drawer = room.findViewById<DrawerLayout>(R.id.drawer_layout)
        idleUntil(3) { drawer.computeScroll(); drawer.isDrawerOpen(GravityCompat.END) }
    }

    @Test
    fun tutorCreatesGroupChat() {
        val cr = classWithStudent()
        signIn(cr.tutor)
        val room = createGroup("Study")
        assertEquals("Study", room.findViewById<TextView>(R.id.header_title).text.toString())
        // The student never acted, so finding the room in the student's own list shows the server
        // added them at creation.
        assertTrue(hasRoom(cr.student, room.chatListData.acr_seq, cr.tutor))
    }

    @Test
    fun tutorAddsMembers() {
        val cr = classWithStudent()
        signIn(cr.tutor)
        val room = createGroup("Study")
        val acrSeq = room.chatListData.acr_seq
        // Lee joins the class only after the group exists, so Lee is not yet a member and is the
        // one the add-member picker offers.
        val lee = addStudent(cr, "Lee", cr.tutor)

        openDrawer(room)
        tap(room.findViewById(R.id.groupchat_add_mem_tv))
        // The drawer's add button starts CreateGroupChatActivity for a result; as in createGroup,
        // the test builds that screen from the recorded intent.
        val started = shadowOf(room).nextStartedActivityForResult
        val add = Robolectric.buildActivity(CreateGroupChatActivity::class.java, started.intent).setup().get()
        val list = add.findViewById<RecyclerView>(R.id.member_recycler)
        idleUntil { viewsWithId(list, R.id.select_person_header_right_view).isNotEmpty() }
        tap(viewsWithId(list, R.id.select_person_header_right_view)[0])
        tap(add.findViewById<NavigationBarView>(R.id.navibar).rightBtnImageView)
        idleUntil { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)

        // Results are not routed back automatically under Robolectric, so the room receives it by
        // hand; its member list then grows to 3: tutor, student and Lee.
        shadowOf(room).receiveResult(started.intent, Activity.RESULT_OK, null)
        idleUntil { room.chatDetailData.chatroomuser_list?.size == 3 }
        assertTrue(hasRoom(lee, acrSeq, cr.tutor))
    }

    @Test
    fun memberLeavesAndOwnerLeavingClosesTheGroup() {
        val cr = classWithStudent()
        signIn(cr.tutor)
        val acrSeq = createGroup("Study").chatListData.acr_seq
        val lee = addStudent(cr, "Lee", cr.tutor)
        // Lee is added through the API instead of the drawer; asUser(tutor, tutor) leaves the
        // tutor's login saved, giving a group of three.
        asUser(cr.tutor, cr.tutor) { NifChat().api().addGroupChatMember(arrayOf(lee.au_seq), 0, acrSeq).execute() }

        // A member leaves: the plain question, and the room is left.
        signIn(cr.student)
        val room = openRoom(roomOf(cr.student, acrSeq)).get()
        openDrawer(room)
        tap(room.findViewById(R.id.chat_left_layout))
        val question = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.popup_message_tv).text.toString()
        assertFalse(question.contains(room.getString(R.string.groupchat_leave_sp)))
        confirmDialog()
        idleUntil { room.isFinishing }
        // Leaving removes only the student: Lee, read with the student's login restored
        // afterwards, still has the room.
        assertFalse(hasRoom(cr.student, acrSeq, cr.student))
        assertTrue(hasRoom(lee, acrSeq, cr.student))

        // The owner leaves: warned first, and the group is gone for everyone.
        signIn(cr.tutor)
        val own = openRoom(roomOf(cr.tutor, acrSeq)).get()
        openDrawer(own)
        tap(own.findViewById(R.id.chat_left_layout))
        val warning = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.popup_message_tv).text.toString()
        assertTrue(warning.contains(own.getString(R.string.groupchat_leave_sp)))
        confirmDialog()
        idleUntil { own.isFinishing }
        // Lee's list is checked, not only the tutor's, to show the owner's leaving removed the
        // group for the remaining members too.
        assertFalse(hasRoom(lee, acrSeq, cr.tutor))
    }

    @Test
    fun noticeIsPinnedFoldedAndHidden() {
        val cr = classWithStudent()
        signIn(cr.tutor)
        val acrSeq = createGroup("Study").chatListData.acr_seq
        // Both rooms stay open at once; the student's is kept only to watch for the notice
        // arriving over its socket.
        signIn(cr.student)
        val member = openRoom(roomOf(cr.student, acrSeq)).get()
        signIn(cr.tutor)
        val room = openRoom(roomOf(cr.tutor, acrSeq)).get()
        // Sent through the API as the tutor, so it reaches the tutor's open room over the socket,
        // which is what the wait checks.
        sendText(acrSeq, "Exam on Friday")
        val list = room.findViewById<RecyclerView>(R.id.recycler)
        idleUntil { "Exam on Friday" in texts(list) }

        // Picks the bound row whose texts include the message; first throws if no such row is
        // currently a child of the list.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { "Exam on Friday" in texts(it) }
        // The long press raises a yes/no dialog, and confirming it makes this message the room's
        // notice.
        row.performLongClick()
        confirmDialog()
        val notice = room.findViewById<TextView>(R.id.groupchat_notice_msg_tv)
        idleUntil { notice.text.toString() == "Exam on Friday" }
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.groupchat_notice_rl).visibility)
        // The other member's open room gets the notice live.
        idleUntil { member.findViewById<TextView>(R.id.groupchat_notice_msg_tv).text.toString() == "Exam on Friday" }
        assertEquals(View.VISIBLE, member.findViewById<View>(R.id.groupchat_notice_rl).visibility)

        // The notice bar has three states checked in order: open, folded down to the
        // chat_notice_iv icon, reopened from that icon, and finally hidden altogether.
        tap(room.findViewById(R.id.chat_notice_open_tv))
        assertEquals(View.GONE, room.findViewById<View>(R.id.groupchat_notice_view).visibility)
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.chat_notice_iv).visibility)
        tap(room.findViewById(R.id.chat_notice_iv))
        assertEquals(View.VISIBLE, room.findViewById<View>(R.id.groupchat_notice_view).visibility)
        tap(room.findViewById(R.id.chat_notice_never_use_tv))
        assertEquals(View.GONE, room.findViewById<View>(R.id.groupchat_notice_rl).visibility)
    }
}
