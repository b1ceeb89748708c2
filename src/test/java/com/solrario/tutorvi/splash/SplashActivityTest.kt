/*
 * Robolectric tests that launch SplashActivity and check three things: the screen it opens next,
 * what it stores in preferences, and the dialogs it shows for a notice or a newer version.
 * nextScreen and dialogText read Robolectric's record of started activities and the latest dialog.
 * The notice and version tests change backend state through Operator and undo it in finally, so
 * later tests start from the earlier state.
 */
package com.solrario.tutorvi.splash

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.login.LoginActivity
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.signUp
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.prefers.PreferPushToken
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.prefers.PreferenceMgr.PrefName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start, resume and visible. The default intent
     * carries no action or data, so no link code is involved.
     */
    private fun start(intent: Intent = Intent(app, SplashActivity::class.java)) =
        Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

    private fun nextScreen(activity: SplashActivity): String? {
        var next: String? = null
        // The class name is kept in next because nextStartedActivity removes the intent it
        // returns, so a later read would not see it.
        idleUntil { next = shadowOf(activity).nextStartedActivity?.component?.className; next != null }
        return next
    }

    /**
     * Gives null when no dialog was shown or the latest one has been dismissed.
     */
    private fun dialogText(): String? = (ShadowDialog.getLatestDialog() as AlertDialog?)
        ?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** The dialog's button answers through the main looper. */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstStartKeepsTokenAndLinkCodeAndOpensLogin() {
        val link = Uri.parse("https://link.app.example/?code=INV123")
        // ACTION_VIEW with data, as when a link opens the app; the code query value INV123 is
        // expected under EXTRA_DEEP_LINK_CODE.
        val activity = start(Intent(Intent.ACTION_VIEW, link, app, SplashActivity::class.java))
        assertEquals(LoginActivity::class.java.name, nextScreen(activity))
        assertTrue(PreferenceMgr.getInstance(app, PrefName.PushToken).getString(PreferPushToken.TOKEN).isNotEmpty())
        assertEquals("INV123", PreferenceMgr.getInstance(app, PrefName.Etc).getString(Constants.EXTRA_DEEP_LINK_CODE))
    }

    @Test
    fun linkWithoutACodeStoresNoCode() {
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://link.app.example/?invite=1"), app, SplashActivity::class.java))
        assertEquals(LoginActivity::class.java.name, nextScreen(activity))
        // A missing code reads back as an empty string, not null.
        assertEquals("", PreferenceMgr.getInstance(app, PrefName.Etc).getString(Constants.EXTRA_DEEP_LINK_CODE))
    }

    @Test
    fun savedUserLogsInToMain() {
        val user = signUp("Saved")
        signIn(user)
        val activity = start()
        assertEquals(MainActivity::class.java.name, nextScreen(activity))
        // Going to main finishes the splash screen, unlike the unknown-user case below.
        assertTrue(activity.isFinishing)
        val stored = PreferenceMgr.getInstance(app, PrefName.UserInfo).userData
        assertEquals(user.au_seq, stored.au_seq)
        assertTrue(stored.jwtToken.isNotEmpty())
    }

    @Test
    fun savedUserTheServerDoesNotKnowGetsToastAndLogin() {
        // The copy's device key matches no account, and the toast is expected to carry that
        // refusal's text.
        signIn(signUp("Gone").copy(au_device_key = "unknown-device-key"))
        val activity = start()
        assertEquals(LoginActivity::class.java.name, nextScreen(activity))
        assertEquals("not a registered account", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun emergencyNoticeBlocksStartAndConfirmClosesApp() {
        val seq = Operator.addNotice("202", "Maintenance", "Back at noon")
        // Deleting in finally keeps the notice from reaching other tests' starts even when an
        // assertion fails.
        try {
            val activity = start()
            idleUntil { dialogText() != null }
            assertEquals("Back at noon", dialogText())
            assertNull(shadowOf(activity).nextStartedActivity)
            confirmDialog()
            assertTrue(activity.isFinishing)
            // Confirming closes the app rather than moving on to another screen.
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            Operator.deleteNotice(seq)
        }
    }

    @Test
    fun newerServerVersionOpensUpdateDialogAndGoesNoFurther() {
        signIn(signUp("Old"))
        Operator.setVersion(2)
        try {
            val activity = start()
            idleUntil { dialogText() != null }
            assertEquals(activity.getString(com.solrario.tutorvi.R.string.common_update_appversion), dialogText())
            confirmDialog()
            val market = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, market.action)
            // Confirming opens the store page for this package instead of continuing.
            assertEquals("market://details?id=${app.packageName}", market.dataString)
            // Three seconds of main-looper time pass with no further start and no finish, so the
            // flow stops at the update dialog.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
            assertNull(shadowOf(activity).nextStartedActivity)
            assertFalse(activity.isFinishing)
        } finally {
            // Version 1 is set back even when an assertion fails.
            Operator.setVersion(1)
        }
    }
}
