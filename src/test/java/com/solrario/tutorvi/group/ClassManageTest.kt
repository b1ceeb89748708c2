/*
 * Robolectric tests of a tutor's class management: the list of taught classes, a class's member
 * screen with sorting and chat, rename and delete from its settings menu, removing a member's room
 * by swipe, and live updates pushed from the server. Each test reaches its screen the way a user
 * does, going from the main menu to class management and then to a class row, through the manage
 * and detail helpers. These helpers build every next activity from the intent the previous one
 * started. Results are checked both on screen and through the class and chat APIs.
 */
package com.solrario.tutorvi.group

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.ChatActivity
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.main.confirmDialog
import com.solrario.tutorvi.main.joinAnotherStudent
import com.solrario.tutorvi.main.makeClass
import com.solrario.tutorvi.main.row
import com.solrario.tutorvi.main.rows
import com.solrario.tutorvi.main.startMain
import com.solrario.tutorvi.main.startedAll
import com.solrario.tutorvi.main.swipeLeft
import com.solrario.tutorvi.main.tap
import com.solrario.tutorvi.main.settle
import com.solrario.tutorvi.network.NifChat
import com.solrario.tutorvi.network.NifClass
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.signUp
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.NavigationBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** My classes, a class's members, rename, delete, removing a member's room; live updates. */
@RunWith(RobolectricTestRunner::class)
class ClassManageTest {

    /** The tutor's way in: main menu "class" -> class management. */
    private fun manage(tutor: UserData): ClassManageActivity {
        val main = startMain(tutor)
        // startedAll reads what the main screen started first, so the intent read after the tap is
        // the one the tap starts.
        startedAll(main)
        tap(main.findViewById(R.id.menu_create_class_view))
        return Robolectric.buildActivity(ClassManageActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun ClassManageActivity.list() = findViewById<RecyclerView>(R.id.classes_rv)

    /** Class management -> the class's row -> its member screen. */
    private fun detail(tutor: UserData, name: String = "Math"): ClassDetailActivity {
        val manage = manage(tutor)
        // Waits until the adapter exists and a row holds the class name before tapping that row.
        idleUntil { manage.list().adapter != null && rows(manage.list()).any { name in it } }
        tap(row(manage.list(), name))
        return Robolectric.buildActivity(ClassDetailActivity::class.java, shadowOf(manage).nextStartedActivity).setup().get()
    }

    private fun ClassDetailActivity.list() = findViewById<RecyclerView>(R.id.class_member_rv)
    /**
     * Matches a whole text of a row, since each row is a collection of texts, as the flatten in
     * membersAndOpenChat shows.
     */
    private fun ClassDetailActivity.shows(text: String) = rows(list()).any { text in it }

    /** The settings menu's entry: 0 rename, 1 delete. */
    private fun settings(detail: ClassDetailActivity, item: Int) {
        tap(detail.findViewById<NavigationBarView>(R.id.navibar).rightBtnImageView)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
    }

    @Test
    fun myClassesListed() {
        val c = classWithStudent("Math", "Kim")
        signIn(c.tutor)
        // The class made with "T" is not counted: only one row and a stored count of one remain.
        makeClass(c.tutor, "Wanted", "T")
        val manage = manage(c.tutor)
        idleUntil { manage.list().adapter != null && rows(manage.list()).any { "Math" in it } }
        // Only the classes I teach; one member.
        assertEquals(1, rows(manage.list()).size)
        assertTrue(rows(manage.list())[0].contains(manage.getString(R.string.class_member_count, 1)))
        assertEquals(1, PreferenceMgr.getInstance(manage, PreferenceMgr.PrefName.UserInfo).getInt(PreferUserInfo.CLASS_CNT))
    }

    @Test
    fun membersAndOpenChat() {
        val c = classWithStudent("Math", "Woojin")
        signIn(c.tutor)
        joinAnotherStudent(c, "Jisoo")
        joinAnotherStudent(c, "Bomi")
        val detail = detail(c.tutor)
        // Keeps only the three names, in the order the rows show them, so the asserts check their
        // order.
        val names = { rows(detail.list()).flatten().filter { it in listOf("Woojin", "Jisoo", "Bomi") } }
        idleUntil { names().size == 3 }
        // Unsorted, the members appear in the order they joined.
        assertEquals(listOf("Woojin", "Jisoo", "Bomi"), names())
        tap(detail.findViewById(R.id.class_sort_name))
        // The name sort orders them alphabetically.
        assertEquals(listOf("Bomi", "Jisoo", "Woojin"), names())
        tap(row(detail.list(), "Woojin"))
        val chat = shadowOf(detail).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        val room = chat.getSerializableExtra("EXTRA_CHATLISTDATA") as ChatListData
        assertEquals(c.room.acr_seq, room.acr_seq)
        // Tapping a member opens the chat of that member's room, with acr_type "T".
        assertEquals("T", room.acr_type)
    }

    @Test
    fun renameClass() {
        val c = classWithStudent("Math", "Kim")
        val detail = detail(c.tutor)
        settings(detail, 0)
        val input = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.popup_input_et)
        // The rename input starts with the current name.
        assertEquals("Math", input.text.toString())
        input.setText("Physics")
        // Pressing done on the keyboard submits the rename; the title and the server both take the
        // new name.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        val title = detail.findViewById<TextView>(R.id.center_title_tv)
        idleUntil { title.text.toString() == "Physics" }
        assertEquals("Physics", NifClass().api().getClassInfo(c.classSeq).execute().body()!!.data.ac_name)
    }

    @Test
    fun deleteOnlyClassWithoutMembers() {
        val c = classWithStudent("Math", "Kim")
        // A class with a member is not deleted.
        val busy = detail(c.tutor)
        idleUntil { busy.shows("Kim") }
        settings(busy, 1)
        // While a member is still in the class, delete stops at a toast and asks nothing.
        assertEquals(busy.getString(R.string.class_msg_member_error), ShadowToast.getTextOfLatestToast())

        // An empty class is, after a yes; the tutor's only other class keeps them in class management.
        signIn(busy.user)
        makeClass(c.tutor, "Empty")
        val empty = detail(c.tutor, "Empty")
        settings(empty, 1)
        // confirmDialog returns the message of the confirmation it answers, which is checked here
        // to be the delete prompt.
        assertEquals(empty.getString(R.string.class_msg_delete), confirmDialog())
        idleUntil { empty.isFinishing }
        // Only the empty class is gone from the server.
        assertEquals(listOf("Math"), NifClass().api().getClassList(c.tutor.au_seq).execute().body()!!.data.map { it.ac_name })
    }

    @Test
    fun deleteLastClassReturnsToMain() {
        val tutor = signUp("Tutor")
        signIn(tutor)
        makeClass(tutor, "Solo")
        val detail = detail(tutor, "Solo")
        settings(detail, 1)
        confirmDialog()
        idleUntil { detail.isFinishing }
        // With no class left, the screen finishes into MainActivity and the stored class count
        // drops to 0.
        assertEquals(MainActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
        assertEquals(0, PreferenceMgr.getInstance(detail, PreferenceMgr.PrefName.UserInfo).getInt(PreferUserInfo.CLASS_CNT))
    }

    @Test
    fun swipeRemovesMemberRoom() {
        val c = classWithStudent("Math", "Kim")
        val detail = detail(c.tutor)
        idleUntil { detail.shows("Kim") }
        // The swipe reveals the row's delete button.
        swipeLeft(detail.list(), "Kim")
        tap(row(detail.list(), "Kim").findViewById(R.id.delete_tv))
        assertEquals(detail.getString(R.string.home_list_msg_delete), confirmDialog())
        idleUntil { !detail.shows("Kim") }
        // The row is checked again after settle, so a late refresh that brought it back would fail
        // the test.
        settle()
        assertFalse(detail.shows("Kim"))
        // On the server, the tutor has no chat rooms left.
        assertEquals(0, NifChat().api().getTutorChatList().execute().body()!!.data.tchChatRoomList.size)
        // Leaving the screen and coming back rebuilds the rows without the member.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(detail); callActivityOnResume(detail) }
        assertFalse(detail.shows("Kim"))
    }

    @Test
    fun serverUpdateReachesClassScreen() {
        val c = classWithStudent("Math", "Kim")
        val detail = detail(c.tutor)
        idleUntil { detail.shows("Kim") }
        // The screen is left open for a while first, so the new row comes from an update reaching
        // the open screen, not from its first load.
        settle(4000)
        // A second student joins: the server pushes the new room to the tutor's queue.
        joinAnotherStudent(c, "Lee")
        idleUntil { detail.shows("Lee") }
        // The update adds Lee without dropping Kim or closing the screen.
        assertTrue(detail.shows("Kim"))
        assertFalse(detail.isFinishing)
    }
}
