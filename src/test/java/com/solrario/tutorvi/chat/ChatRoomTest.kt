package com.solrario.tutorvi.chat

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.homework.noFile
import com.solrario.tutorvi.homework.postHomework
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.network.NifHomework
import com.solrario.tutorvi.signIn
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Reading a room and sending to it, live over STOMP. */
@RunWith(RobolectricTestRunner::class)
class ChatRoomTest {

    @After
    fun close() {
        closeRooms()
        RxJavaPlugins.reset()
    }

    private fun shown(room: ChatActivity) = texts(room.findViewById(R.id.recycler))

    @Test
    fun roomShowsHistoryAndLiveMessages() {
        val cr = classWithStudent()
        asUser(cr.tutor, cr.student) { sendText(cr.room.acr_seq, "before you came") }

        val controller = openRoom(cr.room)
        val room = controller.get()
        idleUntil { "before you came" in shown(room) }

        asUser(cr.tutor, cr.student) { sendText(cr.room.acr_seq, "live from tutor") }
        idleUntil { "live from tutor" in shown(room) }

        // In the background the room's socket is closed; what comes meanwhile shows on return.
        controller.pause()
        settle()
        asUser(cr.tutor, cr.student) { sendText(cr.room.acr_seq, "while you were away") }
        controller.resume()
        idleUntil { "while you were away" in shown(room) }
    }

    @Test
    fun editedHomeworkCardIsReplacedInTheOpenRoom() {
        val cr = classWithStudent()
        val hw = asUser(cr.tutor, cr.student) { postHomework(cr, "Essay") }
        val room = openRoom(cr.room).get()
        // The card is the room's first message, so the day's header row carries the same data.
        idleUntil { "Essay" in shown(room) }
        asUser(cr.tutor, cr.student) {
            NifHomework().api().modifyHomework(hw.ah_seq, hw.ah_type, cr.classSeq, "Essay v2", hw.ah_contents, null, noFile(),
                null, "U", "typo", true).execute()
        }
        // The room scrolls to the new card; a tall list shows the old one too, now edited.
        val list = room.findViewById<RecyclerView>(R.id.recycler)
        idleUntil {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            "Essay" !in texts(list) && texts(list).count { it == "Essay v2" } == 2
        }
    }

    @Test
    fun sentTextReachesTheOtherMembersOpenRoom() {
        val cr = classWithStudent()
        signIn(cr.tutor)
        val tutorRoom = openRoom(roomOf(cr.tutor, cr.room.acr_seq)).get()
        signIn(cr.student)
        val room = openRoom(cr.room).get()

        // An empty message is not sent.
        room.findViewById<View>(R.id.message_send).performClick()
        settle()
        assertEquals(null, ShadowDialog.getLatestDialog())
        assertTrue(messages(cr.room.acr_seq).isEmpty())

        // Only exactly "" is held back: blanks are sent like any text.
        for (text in listOf(" ", "hello tutor")) {
            room.findViewById<EditText>(R.id.message_edit).setText(text)
            room.findViewById<View>(R.id.message_send).performClick()
            idleUntil { text in shown(tutorRoom) && text in shown(room) }
        }
        assertEquals("", room.findViewById<EditText>(R.id.message_edit).text.toString())
        assertEquals(listOf(" ", "hello tutor"), messages(cr.room.acr_seq).map { it.acrm_message })
        assertEquals(1, shown(room).count { it == "hello tutor" })
    }

    @Test
    fun roomClosesAfterRepeatedSocketErrors() {
        val cr = classWithStudent()
        val controller = openRoom(cr.room)
        // The client waits 5 s between attempts; this clock lets the test move it on.
        val clock = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { clock }

        // The session runs out while the room is in the background: every reconnect is refused.
        controller.pause()
        signIn(cr.student.copy(jwtToken = "expired"))
        controller.resume()
        idleUntil(30) { clock.advanceTimeBy(5, TimeUnit.SECONDS); controller.get().isFinishing }
        assertEquals(controller.get().getString(R.string.chat_fail_load_room), ShadowToast.getTextOfLatestToast())
    }
}
