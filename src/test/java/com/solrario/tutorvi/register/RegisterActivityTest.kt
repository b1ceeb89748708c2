/*
 * Walks RegisterActivity's four ViewPager pages: the install path from the server's list, a name,
 * an email check, and completion. Each open uses a new random device key and token, so every run
 * signs up a new account. The selected state of next_tv shows when the current page may advance.
 * The result is checked in the UserInfo preferences, and a deep-link invite code, when stored,
 * skips the path page and leads to InputClassCodeActivity after sign-up.
 */
package com.solrario.tutorvi.register

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.solrario.tutorvi.R
import com.solrario.tutorvi.group.InputClassCodeActivity
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.register.adapter.ViewPagerAdapter
import com.solrario.tutorvi.signUp
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.prefers.PreferenceMgr.PrefName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: RegisterActivity

    private val pager get() = activity.findViewById<ViewPager>(R.id.swipe_vp)
    private val next get() = activity.findViewById<TextView>(R.id.next_tv)
    /**
     * Reads a page's fragment view through the pager adapter; the view is non-null only after
     * setup and the wait in open().
     */
    private fun page(i: Int) = (pager.adapter as ViewPagerAdapter).getItem(i).view!!
    private fun paths() = page(0).findViewById<RecyclerView>(R.id.path_rc)

    /** RegisterActivity as the terms dialog starts it for a new device account, with the server's install paths shown. */
    private fun open() {
        // The token is derived from the random key, so no two runs share a device account.
        val key = UUID.randomUUID().toString()
        activity = Robolectric.buildActivity(RegisterActivity::class.java,
            RegisterActivity.getIntent(app, Constants.TYPE_DEVICE, key, "token-$key")).setup().get()
        // Waits for the pager adapter and for at least one path row from the server.
        idleUntil { pager.adapter != null && paths().childCount > 0 }
    }

    private fun pickFirstPath() {
        paths().getChildAt(0).findViewById<View>(R.id.item_view).performClick()
        // Choosing a path is what makes next selectable.
        assertTrue(next.isSelected)
        next.performClick()
        idleUntil { pager.currentItem == 1 }
    }

    private fun enterName(name: String) {
        page(1).findViewById<EditText>(R.id.register_name_et).setText(name)
        next.performClick()
        idleUntil { pager.currentItem == 2 }
    }

    private fun checkEmail(email: String, toast: Int) {
        page(2).findViewById<EditText>(R.id.register_email_et).setText(email)
        page(2).findViewById<View>(R.id.register_email_check_tv).performClick()
        // Waits until the latest toast matches the expected text, so each call returns only after
        // the server's reply for that email.
        idleUntil { ShadowToast.getTextOfLatestToast() == activity.getString(toast) }
    }

    private fun complete() {
        next.performClick()
        idleUntil { pager.currentItem == 3 }
    }

    @Test
    fun newAccountRegistersWithPathNameAndEmailThenStarts() {
        open()
        pickFirstPath()
        enterName("Mina")
        val email = "mina-${UUID.randomUUID()}@example.com"
        // The email must pass the check (confirm message) before completion succeeds.
        checkEmail(email, R.string.account_email_msg_confirm)
        complete()
        assertEquals(activity.getString(R.string.account_complete_msg_signup), ShadowToast.getTextOfLatestToast())
        val user = PreferenceMgr.getInstance(app, PrefName.UserInfo).userData
        assertTrue(user.au_seq > 0)
        assertEquals("Mina", user.au_name)
        assertEquals(email, user.au_email)

        // After the completion page, next starts MainActivity, sets RESULT_OK and finishes.
        next.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blankNameAndBadOrUsedEmailAreStopped() {
        val used = "used-${UUID.randomUUID()}@example.com"
        // Registers the email first, so the later check for it reports overlap.
        signUp("Taken", used)
        open()
        pickFirstPath()
        // A name of spaces counts as blank: next stays unselected and the tap keeps the pager on
        // page 1.
        page(1).findViewById<EditText>(R.id.register_name_et).setText("   ")
        assertFalse(next.isSelected)
        next.performClick()
        assertEquals(1, pager.currentItem)
        enterName("Jun")

        checkEmail("not-an-email", R.string.account_email_msg_valid)
        checkEmail(used, R.string.account_email_msg_overlap)
        // After failed checks, next is refused with the check message, the pager stays on page 2,
        // and no user is stored (au_seq is 0).
        next.performClick()
        assertEquals(activity.getString(R.string.account_email_msg_check), ShadowToast.getTextOfLatestToast())
        assertEquals(2, pager.currentItem)
        assertEquals(0, PreferenceMgr.getInstance(app, PrefName.UserInfo).userData.au_seq)

        // With the email field cleared, completion goes through and the account is stored under
        // the name alone.
        page(2).findViewById<EditText>(R.id.register_email_et).setText("")
        complete()
        assertEquals("Jun", PreferenceMgr.getInstance(app, PrefName.UserInfo).userData.au_name)
    }

    @Test
    fun inviteCodeFromADeepLinkPicksTheInvitePathAndOpensClassCodeAfterSignUp() {
        // With a code stored in the Etc preferences, the pager moves to the name page by itself,
        // without a path tap.
        PreferenceMgr.getInstance(app, PrefName.Etc).setString(Constants.EXTRA_DEEP_LINK_CODE, "INV123")
        open()
        idleUntil { pager.currentItem == 1 }
        enterName("Invited")
        complete()
        assertEquals(InputClassCodeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
