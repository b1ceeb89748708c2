/*
 * Robolectric tests of how a user gets into a class: creating one from the main menu, the
 * account-linking gate a guest meets first, joining with an access code, and an invite text whose
 * link reopens the app at code entry. Each flow starts at a main screen built by startMain, takes
 * the next started intent from that screen's shadow and builds the activity by hand, so every
 * screen change is followed step by step. Server state is checked afterwards through the class
 * API, alongside toasts, results and preferences.
 */
package com.solrario.tutorvi.group

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.ChatActivity
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.main.makeClass
import com.solrario.tutorvi.main.rows
import com.solrario.tutorvi.main.row
import com.solrario.tutorvi.main.settle
import com.solrario.tutorvi.main.sharedText
import com.solrario.tutorvi.main.snsUser
import com.solrario.tutorvi.main.startMain
import com.solrario.tutorvi.main.startedAll
import com.solrario.tutorvi.main.tap
import com.solrario.tutorvi.network.NifClass
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.signUp
import com.solrario.tutorvi.tutorial.TutorialActivity
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Creating a class, inviting by link, joining by code, linking a guest account. */
@RunWith(RobolectricTestRunner::class)
class ClassJoinTest {

    /** Taps a main-menu entry and returns the screen it starts for a result (request 1005). */
    private fun fromMenu(main: MainActivity, id: Int): Intent {
        // startedAll reads the main screen's started activities before the tap, so the intent
        // taken afterwards is the one the tap starts.
        startedAll(main)
        tap(main.findViewById(id))
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(1005, started.requestCode)
        return started.intent
    }

    @Test
    fun createClassOpensInvite() {
        val main = startMain(snsUser("Sora"))
        // The intent is built as CreateClassActivity without checking its target; for a guest, the
        // same entry leads to ConnectSnsActivity instead.
        val intent = fromMenu(main, R.id.menu_create_class_view)
        val create = Robolectric.buildActivity(CreateClassActivity::class.java, intent).setup().get()
        create.findViewById<EditText>(R.id.create_class_et).setText("Math 1")
        // A role must be picked before create does anything, as the next test shows.
        tap(create.findViewById(R.id.create_teacher_start_tv))
        tap(create.findViewById(R.id.create_class_tv))
        idleUntil { create.isFinishing }
        // After creating, the screen finishes with RESULT_OK and starts the invite screen; the
        // stored class count and the server list both hold the one new class.
        assertEquals(InviteMemberActivity::class.java.name, shadowOf(create).nextStartedActivity.component!!.className)
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        assertEquals(1, PreferenceMgr.getInstance(create, PreferenceMgr.PrefName.UserInfo).getInt(PreferUserInfo.CLASS_CNT))
        val mine = NifClass().api().getClassList(create.user.au_seq).execute().body()!!.data
        // Compares name and ac_type pairs, so the class is checked for both the typed name and the
        // type the teacher-start choice gives it.
        assertEquals(listOf("Math 1" to "C"), mine.map { it.ac_name to it.ac_type })
    }

    @Test
    fun createClassNeedsNameAndRole() {
        val main = startMain(snsUser("Sora"))
        val create = Robolectric.buildActivity(CreateClassActivity::class.java, fromMenu(main, R.id.menu_create_class_view)).setup().get()
        val name = create.findViewById<EditText>(R.id.create_class_et)
        val button = create.findViewById<TextView>(R.id.create_class_tv)
        // A name of spaces only: the name notice, no class.
        name.setText("   ")
        // A role is chosen here, so the blank name is what stops the create.
        tap(create.findViewById(R.id.create_member_start_tv))
        tap(button)
        assertEquals(create.getString(R.string.class_name_title), ShadowToast.getTextOfLatestToast())
        // A name but no role: nothing happens.
        val other = Robolectric.buildActivity(CreateClassActivity::class.java).setup().get()
        other.findViewById<EditText>(R.id.create_class_et).setText("Art")
        assertFalse(other.findViewById<TextView>(R.id.create_class_tv).isSelected)
        tap(other.findViewById(R.id.create_class_tv))
        settle(1000)
        assertFalse(create.isFinishing || other.isFinishing)
        // Checking the server as well catches a class created without the screen finishing.
        assertEquals(0, NifClass().api().getClassList(create.user.au_seq).execute().body()!!.data.size)
    }

    @Test
    fun guestLinksGoogleAccountBeforeCreatingClass() {
        // A user from signUp is treated as a guest here, so the create entry leads to the linking
        // screen instead.
        val main = startMain(signUp("Guest"))
        val gate = fromMenu(main, R.id.menu_create_class_view)
        assertEquals(ConnectSnsActivity::class.java.name, gate.component!!.className)
        val connect = Robolectric.buildActivity(ConnectSnsActivity::class.java, gate).setup().get()
        connect.findViewById<android.view.View>(R.id.google_btn).performClick()
        val signInScreen = shadowOf(connect).nextStartedActivityForResult
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, signInScreen.intent.action)
        // The Google sign-in result is delivered by hand; nanoTime makes the id unique, so each
        // run links a fresh id.
        shadowOf(connect).receiveResult(signInScreen.intent, Activity.RESULT_OK,
            Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-" + System.nanoTime()).putExtra(GoogleSignIn.EXTRA_EMAIL, "guest@example.com"))
        idleUntil { connect.isFinishing }
        // Once linked, the gate finishes and moves on to class creation, and the signed-in user
        // now has au_type "S" and provider "google".
        assertEquals(CreateClassActivity::class.java.name, shadowOf(connect).nextStartedActivity.component!!.className)
        assertEquals("S", connect.user.au_type)
        assertEquals("google", connect.user.aus_provider)
    }

    @Test
    fun joinClassByCode() {
        val tutor = signUp("Tutor")
        signIn(tutor)
        val group = makeClass(tutor, "Math")
        val main = startMain(signUp("Kim"))
        val intent = fromMenu(main, R.id.menu_assign_class_view)
        val input = Robolectric.buildActivity(InputClassCodeActivity::class.java, intent).setup().get()
        // The code is the one the server assigned to the tutor's class.
        input.findViewById<EditText>(R.id.class_code_et).setText(group.ac_access_code)
        tap(input.findViewById(R.id.enter_class_tv))
        idleUntil { input.isFinishing }
        assertEquals(input.getString(R.string.member_code_msg_confirm), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(input).resultCode)
        // The main screen comes back with the joined room and opens it.
        val home = Robolectric.buildActivity(MainActivity::class.java, shadowOf(input).nextStartedActivity).setup().get()
        val chat = startedAll(home).first { it.component?.className == ChatActivity::class.java.name }
        // The chat screen receives the room as a serializable ChatListData under
        // EXTRA_CHATLISTDATA, and it must be the joined class.
        assertEquals(group.ac_seq, (chat.getSerializableExtra("EXTRA_CHATLISTDATA") as com.solrario.tutorvi.network.data.ChatListData).ac_seq)
    }

    @Test
    fun classCodeBranches() {
        val main = startMain(signUp("Kim"))
        val input = Robolectric.buildActivity(InputClassCodeActivity::class.java, fromMenu(main, R.id.menu_assign_class_view)).setup().get()
        val code = input.findViewById<EditText>(R.id.class_code_et)
        val enter = input.findViewById<TextView>(R.id.enter_class_tv)
        // Before any text is entered, the enter button is not selected.
        assertFalse(enter.isSelected)
        // Toasts are counted from here, so toasts shown earlier do not affect the checks below.
        val toasts = ShadowToast.shownToastCount()
        // Blank input and an unknown prefix send nothing.
        for (text in listOf("   ", "X1234567")) {
            code.setText(text)
            tap(enter)
        }
        settle(1000)
        // Equal counts mean that neither input produced even a message.
        assertEquals(toasts, ShadowToast.shownToastCount())
        // A wrong code: the server's refusal is shown.
        code.setText("CWRONG123")
        tap(enter)
        idleUntil { ShadowToast.shownToastCount() > toasts }
        // The toast shows the server's own text, not a string resource.
        assertEquals("invalid class code", ShadowToast.getTextOfLatestToast())
        assertFalse(input.isFinishing)
        // A tutor code from a guest account: first link an account.
        code.setText("TABCDEFG")
        tap(enter)
        // The guest is sent to account linking for a result, flagged as coming from a class
        // invite.
        val gate = shadowOf(input).nextStartedActivityForResult
        assertEquals(ConnectSnsActivity::class.java.name, gate.intent.component!!.className)
        assertTrue(gate.intent.getBooleanExtra(ConnectSnsActivity.EXTRA_IS_INVITE_CLASS, false))
    }

    @Test
    fun tutorJoinsByTutorCode() {
        val mina = signUp("Mina")
        signIn(mina)
        // The class is made with "T", and its code is entered by a user from snsUser; this
        // combination opens the class's member screen instead of returning to main.
        val group = makeClass(mina, "Piano", "T")
        val main = startMain(snsUser("Tom"))
        val input = Robolectric.buildActivity(InputClassCodeActivity::class.java, fromMenu(main, R.id.menu_assign_class_view)).setup().get()
        input.findViewById<EditText>(R.id.class_code_et).setText(group.ac_access_code)
        tap(input.findViewById(R.id.enter_class_tv))
        idleUntil { input.isFinishing }
        val next = shadowOf(input).nextStartedActivity
        assertEquals(ClassDetailActivity::class.java.name, next.component!!.className)
        val detail = Robolectric.buildActivity(ClassDetailActivity::class.java, next).setup().get()
        val list = detail.findViewById<RecyclerView>(R.id.class_member_rv)
        // The adapter may not be set on the first checks, so it is tested before the rows are
        // read.
        idleUntil { detail.findViewById<RecyclerView>(R.id.class_member_rv).adapter != null && rows(list).any { "Mina" in it } }
    }

    @Test
    fun inviteByLinkReachesCodeEntry() {
        val c = classWithStudent("Math", "Kim")
        val main = startMain(c.tutor)
        // For a tutor who already teaches a class, the create entry opens class management,
        // started normally rather than for a result.
        startedAll(main)
        tap(main.findViewById(R.id.menu_create_class_view))
        val manage = Robolectric.buildActivity(ClassManageActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = manage.findViewById<RecyclerView>(R.id.classes_rv)
        idleUntil { list.adapter != null && rows(list).any { "Math" in it } }
        tap(row(list, "Math").findViewById(R.id.invite_btn_iv))
        // The share may start after the invite tap has returned, so the test waits until an
        // activity is queued.
        idleUntil { shadowOf(manage).peekNextStartedActivity() != null }
        val text = sharedText(shadowOf(manage).nextStartedActivity)
        val group = NifClass().api().getClassList(c.tutor.au_seq).execute().body()!!.data.first()
        // The shared text must hold the class's access code and the word "Tutor"; the text itself
        // serves as the failure message.
        assertTrue(text, text.contains(group.ac_access_code!!) && text.contains("Tutor"))

        // Someone opens the link: the app starts with the code waiting in class-code entry.
        val link = Regex("https://link\\.app\\.example/\\S+").find(text)!!.value
        val friend = startMain(signUp("Lee"), Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val started = startedAll(friend)
        val entry = started.first { it.component?.className == InputClassCodeActivity::class.java.name }
        // A new user with a code waiting gets no tutorial over the code entry.
        assertTrue(started.none { it.component?.className == TutorialActivity::class.java.name })
        val input = Robolectric.buildActivity(InputClassCodeActivity::class.java, entry).setup().get()
        // The entry screen opens with the invited class's code already filled in.
        assertEquals(group.ac_access_code, input.findViewById<EditText>(R.id.class_code_et).text.toString())
    }
}
