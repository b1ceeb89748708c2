/*
 * Robolectric tests of the main screen that go through the app's real network API: each test makes
 * accounts, classes, homework or notices first, opens the main screen through the splash with
 * startMain, then waits with idleUntil until the list shows the expected rows. Taps, swipes and
 * dialog answers go through the shared helpers tap, swipeLeft and confirmDialog, and outcomes are
 * checked both on screen and by asking the server again. Activity launches are read from the
 * shadow's started-activity queue; startedAll empties it before a tap so the next launch read is
 * the tap's own.
 */
package com.solrario.tutorvi.main

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.gson.JsonParser
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.chat.ChatActivity
import com.solrario.tutorvi.chat.messages
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.content.ContentEditActivity
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.network.NifChat
import com.solrario.tutorvi.network.NifClass
import com.solrario.tutorvi.network.NifHomework
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.NoticeData
import com.solrario.tutorvi.popup.PopupActivity
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.signUp
import com.solrario.tutorvi.util.view.SwipeMenuRecyclerView
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Runs on Robolectric, so activities are built in the JVM and the main looper's clock only moves
 * when a helper idles it.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun MainActivity.list() = findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Exact match only: `text in it` compares whole TextView texts, so "Tutor" does not match a
     * row reading "Tutor Kim".
     */
    private fun MainActivity.shows(text: String) = rows(list()).any { text in it }

    @Test
    fun browseRoomsAsStudentThenAsTutor() {
        val c = classWithStudent("Math", "Kim")
        val main = startMain(c.student)
        // A student with no class of their own starts in student mode, seeing the tutor's room.
        idleUntil { main.shows("Tutor") }
        assertTrue(main.findViewById<TextView>(R.id.main_student_filter_tv).isSelected)
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_home_btn).visibility)
        // The student belongs to exactly one class, so the count reads "1".
        assertEquals("1", main.text(R.id.main_chat_count_tv))
        assertEquals(main.getString(R.string.home_tutor), main.text(R.id.main_chat_value_tv))
        // The resume's reload of the same list is let in first.
        settle()
        tap(main.findViewById(R.id.main_tutor_filter_tv))
        // Both conditions are awaited because the count and the rows can update at different times
        // after the filter switch; waiting on the count alone could pass before the old row is
        // gone.
        idleUntil { main.text(R.id.main_chat_count_tv) == "0" && !main.shows("Tutor") }
        assertEquals(main.getString(R.string.home_student), main.text(R.id.main_chat_value_tv))
        // No class of their own: no create-homework or group-chat buttons.
        assertEquals(View.GONE, main.findViewById<View>(R.id.main_home_btn).visibility)
    }

    /**
     * Creates one homework, with a single small text file attached, for class acSeq as the
     * signed-in user; a null expire means no expiry. Asserting success here makes a failed setup
     * stop the test at once instead of timing out later in a wait.
     */
    private fun homework(acSeq: Int, title: String, expire: String?) {
        val file = MultipartBody.Part.createFormData("file", "note.txt", RequestBody.create(MediaType.parse("text/plain"), "note"))
        assertTrue(NifHomework().api().createHomework(arrayOf(acSeq), "G", title, null, expire, file).execute().body()!!.success)
    }

    @Test
    fun browseHomeworkByState() {
        val c = classWithStudent()
        // The homework calls run as the tutor, and both items must exist before startMain so the
        // first list load already includes them.
        signIn(c.tutor)
        homework(c.classSeq, "Open task", null)
        // This one has an expiry and is expected only under the finished tab, while the item
        // without one is expected only under the in-progress tab.
        homework(c.classSeq, "Old task", "20200101000000")
        val main = startMain(c.tutor)
        // The first load must be in before the tab taps, or a late reload could overwrite the
        // tab's list.
        idleUntil { main.shows("Kim") }

        tap(main.findViewById<ConstraintLayout>(R.id.main_homework_ing_layout))
        idleUntil { main.shows("Open task") }
        assertFalse(main.shows("Old task"))
        assertEquals("1", main.text(R.id.main_homework_ing_count_tv))

        tap(main.findViewById<ConstraintLayout>(R.id.main_homework_finish_layout))
        idleUntil { main.shows("Old task") }
        assertFalse(main.shows("Open task"))
        assertEquals("1", main.text(R.id.main_homework_finish_count_tv))
    }

    @Test
    fun pcBannerOpensBrowser() {
        val c = classWithStudent()
        val main = startMain(c.tutor)
        idleUntil { main.shows("Kim") }
        tap(main.findViewById<ConstraintLayout>(R.id.main_homework_ing_layout))
        var banner: View? = null
        // rows() is called on each poll so the list is laid out and the banner's view exists once
        // its row is bound; until then findViewById returns null.
        idleUntil { rows(main.list()); banner = main.list().findViewById<ImageView>(R.id.main_banner_view); banner != null }
        // Empties the launch queue so the intent read after the tap comes from the banner.
        startedAll(main)
        tap(banner!!)
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("http://banner.example", browser.dataString)
    }

    @Test
    fun openRoomFromList() {
        val c = classWithStudent()
        val main = startMain(c.tutor)
        idleUntil { main.shows("Kim") }
        startedAll(main)
        tap(row(main.list(), "Kim"))
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ChatActivity::class.java.name, started.intent.component!!.className)
        // The chat is started for a result with the fixed request code the screen uses.
        assertEquals(1005, started.requestCode)
        // The room travels as a serialized ChatListData and is matched by its acr_seq.
        assertEquals(c.room.acr_seq, (started.intent.getSerializableExtra("EXTRA_CHATLISTDATA") as ChatListData).acr_seq)
    }

    @Test
    fun swipeDeleteRoomOnlyForTutor() {
        val c = classWithStudent()
        // A student who joined the class gets an info dialog only; the room stays.
        val student = startMain(c.student)
        idleUntil { student.shows("Tutor") }
        swipeLeft(student.list(), "Tutor")
        tap(row(student.list(), "Tutor").findViewById(R.id.delete_tv))
        assertTrue(confirmDialog().contains("방을 삭제할 수 없습니다"))
        // The server still lists the student's one room after the student answered the dialog.
        assertEquals(1, NifChat().api().getStudentChatList().execute().body()!!.data.stuChatRoomList.size)

        val main = startMain(c.tutor)
        idleUntil { main.shows("Kim") }
        swipeLeft(main.list(), "Kim")
        tap(row(main.list(), "Kim").findViewById(R.id.delete_tv))
        assertEquals(main.getString(R.string.home_room_msg_delete), confirmDialog())
        idleUntil { !main.shows("Kim") }
        // The server's own list confirms the room was deleted, not just hidden.
        assertEquals(0, NifChat().api().getTutorChatList().execute().body()!!.data.tchChatRoomList.size)
    }

    @Test
    fun inviteTutorToWaitingClass() {
        val me = signUp("Mina")
        signIn(me)
        // Type "T" makes a waiting class that is looking for a tutor; tapping its row leads to the
        // invite instead of a chat.
        val group = makeClass(me, "Piano", "T")
        val main = startMain(me)
        idleUntil { main.shows("Piano") }
        startedAll(main)
        tap(row(main.list(), "Piano"))
        confirmDialog()
        // The share chooser starts asynchronously; peek waits for it without taking it off the
        // queue.
        idleUntil { shadowOf(main).peekNextStartedActivity() != null }
        val text = sharedText(shadowOf(main).nextStartedActivity)
        // The shared text is the assertion message, so a failure prints what was sent.
        assertTrue(text, text.contains(group.ac_access_code.toString()) && text.contains("Mina") && text.contains("Piano"))
        assertTrue(text, text.contains("https://link.app.example/"))
    }

    @Test
    fun swipeDeleteWaitingClass() {
        val c = classWithStudent()
        signIn(c.student)
        makeClass(c.student, "Piano", "T")
        makeClass(c.student, "Violin", "T")
        val main = startMain(c.student)
        idleUntil { main.shows("Piano") && main.shows("Violin") && main.shows("Tutor") }
        // The second of the two waiting rows is deleted; the first and the room below stay as they were.
        val (first, second) = rows(main.list()).flatten().filter { it == "Piano" || it == "Violin" }
        swipeLeft(main.list(), second)
        tap(row(main.list(), second).findViewById(R.id.delete_tv))
        assertEquals(main.getString(R.string.my_class_msg_delete), confirmDialog())
        idleUntil { !main.shows(second) }
        assertTrue(main.shows(first))
        // The chat room row next to the waiting rows shows no invite label.
        assertEquals(View.GONE, row(main.list(), "Tutor").findViewById<View>(R.id.waiting_invite_tv).visibility)
        // Only the first waiting class is still returned for type "T".
        assertEquals(listOf(first), NifClass().api().getInviteTeacherClass("T").execute().body()!!.data.map { it.ac_name })
    }

    /**
     * Base URL of the test server, taken from the tutorvi.server system property.
     */
    private val server = System.getProperty("tutorvi.server")
    private val http = OkHttpClient()

    @Test
    fun popupNoticeShownOnce() {
        // Creates a popup notice through an admin endpoint; the POST sends an empty body because
        // every field is in the query string.
        val response = http.newCall(Request.Builder().url("$server/admin/notice?an_category_cd=201&an_title=Exam&an_contents=Exams+next+week")
            .post(RequestBody.create(null, ByteArray(0))).build()).execute()
        // The notice's an_seq is read from data.an_seq in the JSON reply and used both to check
        // the popup and to delete the notice afterwards.
        val seq = JsonParser.parseString(response.body()!!.string()).asJsonObject["data"].asJsonObject["an_seq"].asInt
        // The finally block deletes the notice even when an assertion fails, so it does not stay
        // on the server after this test.
        try {
            // A freshly signed-up user has never seen this notice.
            val main = startMain(signUp("Jin"))
            var popup: Intent? = null
            // Each poll drains the launch queue and looks for a PopupActivity among the intents
            // taken.
            idleUntil { popup = startedAll(main).firstOrNull { it.component?.className == PopupActivity::class.java.name }; popup != null }
            assertEquals(seq, (popup!!.getSerializableExtra(PopupActivity.EXTRA_NOTICE_DATA) as NoticeData).an_seq)

            // The next visit to the main screen does not show it again.
            val again = Robolectric.buildActivity(MainActivity::class.java, MainActivity.getIntent(main)).setup().get()
            // 1500 ms gives the second screen time to run its notice check before the queue is
            // inspected.
            settle(1500)
            assertTrue(startedAll(again).none { it.component?.className == PopupActivity::class.java.name })
        } finally {
            http.newCall(Request.Builder().url("$server/admin/notice/$seq").delete().build()).execute().close()
        }
    }

    @Test
    fun serverUpdateReachesList() {
        val c = classWithStudent("Math", "Kim")
        val main = startMain(c.tutor)
        idleUntil { main.shows("Kim") }
        // Four seconds let the screen's queue subscription be made before the join; a push sent
        // earlier could be missed.
        settle(4000)
        // Another student joins the class: the server pushes the new room to the tutor's queue.
        joinAnotherStudent(c, "Lee")
        idleUntil { main.shows("Lee") }
        // The push adds Lee's room without replacing the rows already shown.
        assertTrue(main.shows("Kim"))
    }

    @Test
    fun shareImageIntoRoom() {
        val c = classWithStudent("Math", "Kim")
        val png = File(GlobalApplication.context.cacheDir, "photo.png")
        // An 8×8 PNG gives the share a real image file to hand over.
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val share = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(png))
        // The share intent goes to the splash, as if the app were opened from another app's share
        // sheet.
        val main = startMain(c.student, share)

        // first{} throws if the main screen never forwarded the share to the room picker.
        val pick = startedAll(main).first { it.component?.className == ShareContentActivity::class.java.name }
        val picker = Robolectric.buildActivity(ShareContentActivity::class.java, pick).setup().get()
        val list = picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.share_chat_rc)
        idleUntil { rows(list).any { "Tutor" in it } }
        val confirm = picker.findViewById<com.solrario.tutorvi.util.view.NavigationBarView>(R.id.navibar).rightBtnImageView
        // No room chosen yet: confirm does nothing.
        tap(confirm)
        // With no room selected, confirm starts nothing.
        assertNull(shadowOf(picker).nextStartedActivity)
        tap(row(list, "Tutor"))
        tap(confirm)
        val chat = shadowOf(picker).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(c.room.acr_seq, (chat.getSerializableExtra("EXTRA_CHATLISTDATA") as ChatListData).acr_seq)
        val shared = chat.extras!!.get("EXTRA_SHARE_URI") as Uri
        // The URI in EXTRA_SHARE_URI must still open and return bytes.
        assertTrue(picker.contentResolver.openInputStream(shared)!!.use { it.readBytes() }.isNotEmpty())

        // The room takes the share once its messages are in: an image goes to the editor.
        shadowOf(GlobalApplication.context as android.app.Application).grantPermissions(
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val room = Robolectric.buildActivity(ChatActivity::class.java, chat).setup().get()
        var edit: Intent? = null
        idleUntil { edit = startedAll(room).firstOrNull { it.component?.className == ContentEditActivity::class.java.name }; edit != null }
        // Sent undrawn, the shared picture itself reaches the room.
        val editor = Robolectric.buildActivity(ContentEditActivity::class.java, edit).setup().get()
        tap(editor.findViewById(R.id.attach_send_iv))
        // The editor finishes once the send is done.
        idleUntil { editor.isFinishing }
        // Success is checked on the server: the room's messages must come to include one of type
        // "P".
        idleUntil { messages(c.room.acr_seq).any { it.acrm_message_type == "P" } }
    }
}
