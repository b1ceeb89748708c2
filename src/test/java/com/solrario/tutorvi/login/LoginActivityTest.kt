/*
 * Robolectric tests of LoginActivity: guest login by device key, Google, Facebook and Kakao
 * sign-in, and a hidden gesture that switches server. A provider's screen is answered by taking
 * the activity's next started-for-result intent and returning a result intent that carries account
 * extras. An account the server already has leads to MainActivity and is stored as the signed-in
 * user. An unknown account first gets a terms dialog, then RegisterActivity, with the provider
 * data kept in the Register preferences. Provider ids are made unique per run from UUIDs or
 * System.nanoTime.
 */
package com.solrario.tutorvi.login

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatDialog
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.kakao.auth.Session
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.DEV_URL
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.application.PRO_URL
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.network.NifUser
import com.solrario.tutorvi.register.RegisterActivity
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.prefers.PreferRegister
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
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /**
     * Polls the next started activity until one appears and returns its class name. Reading it
     * removes it from the shadow's queue.
     */
    private fun opened(activity: Activity): String? {
        var next: String? = null
        idleUntil { next = shadowOf(activity).nextStartedActivity?.component?.className; next != null }
        return next
    }

    /**
     * The user saved under UserInfo, which a successful login is expected to fill.
     */
    private fun storedUser() = PreferenceMgr.getInstance(app, PrefName.UserInfo).userData

    private fun register(key: String) = PreferenceMgr.getInstance(app, PrefName.Register).getString(key)

    /** Waits for the terms dialog of a 106 answer, agrees and confirms; returns the intent it starts. */
    private fun agreeToTerms(activity: LoginActivity): Intent {
        // The safe cast keeps a non-AppCompat dialog from throwing while polling.
        idleUntil { (ShadowDialog.getLatestDialog() as? AppCompatDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AppCompatDialog
        dialog.findViewById<CheckBox>(R.id.agreement_cb)!!.performClick()
        dialog.findViewById<View>(R.id.ok_btn)!!.performClick()
        // Agreeing closes the dialog, after which registration is started for a result.
        assertFalse(dialog.isShowing)
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** Answers the provider screen the app started with the provider's account. */
    private fun providerAnswers(activity: LoginActivity, action: String, account: Intent) {
        // Checks that the app launched the expected provider action before returning the account
        // to it.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(action, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, account)
    }

    @Test
    fun guestLoginWithTheDeviceAccountOpensMain() {
        val key = newDevice()
        // A device-type account, created with the key from newDevice, so the guest button finds an
        // existing user.
        val user = NifUser().api().userCreate("D", key, "token", "Guest", "", "101", "", "AOS").execute().body()!!.data
        val activity = login()
        tap(activity.findViewById(R.id.guest_btn))
        assertEquals(MainActivity::class.java.name, opened(activity))
        assertEquals(user.au_seq, storedUser().au_seq)
        assertEquals(Constants.TYPE_DEVICE, storedUser().au_type)
    }

    @Test
    fun guestWithoutAccountAgreesToTermsAndGoesToRegistration() {
        val key = newDevice()
        val activity = login()
        tap(activity.findViewById(R.id.guest_btn))
        idleUntil { (ShadowDialog.getLatestDialog() as? AppCompatDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AppCompatDialog
        // OK without ticking the agreement box must be refused with a toast while the dialog stays
        // open. agreeToTerms then ticks it and confirms.
        dialog.findViewById<View>(R.id.ok_btn)!!.performClick()
        assertEquals(activity.getString(R.string.agree_msg_check), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        val intent = agreeToTerms(activity)
        assertEquals(RegisterActivity::class.java.name, intent.component!!.className)
        assertEquals(Constants.TYPE_DEVICE, intent.getStringExtra("extra_user_type"))
        // For a guest the registration id is the device key itself.
        assertEquals(key, intent.getStringExtra("extra_user_id"))
    }

    @Test
    fun googleLoginOpensMain() {
        val id = "g-" + UUID.randomUUID()
        val user = signUpSns(Constants.GOOGLE, id, "Gina")
        val activity = login()
        tap(activity.findViewById(R.id.google_btn))
        providerAnswers(activity, GoogleSignIn.ACTION_SIGN_IN, Intent().putExtra(GoogleSignIn.EXTRA_ID, id)
            .putExtra(GoogleSignIn.EXTRA_EMAIL, "gina@example.com").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Gina"))
        assertEquals(MainActivity::class.java.name, opened(activity))
        assertEquals(user.au_seq, storedUser().au_seq)
        // After the login no Google account may remain signed in.
        assertNull(GoogleSignIn.getLastSignedInAccount(activity))
    }

    @Test
    fun googleAccountWithoutANameLogsIn() {
        val id = "g-" + UUID.randomUUID()
        signUpSns(Constants.GOOGLE, id, "Gina")
        val activity = login()
        tap(activity.findViewById(R.id.google_btn))
        providerAnswers(activity, GoogleSignIn.ACTION_SIGN_IN, Intent().putExtra(GoogleSignIn.EXTRA_ID, id)
            .putExtra(GoogleSignIn.EXTRA_EMAIL, "gina@example.com"))
        assertEquals(MainActivity::class.java.name, opened(activity))
    }

    @Test
    fun cancelledGoogleSignInLogsNobodyIn() {
        val activity = login()
        tap(activity.findViewById(R.id.google_btn))
        val started = shadowOf(activity).nextStartedActivityForResult
        // The sign-in start is read from both queues: the for-result record keeps the intent for
        // the reply, and the plain queue gives its action.
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, shadowOf(activity).nextStartedActivity.action)
        // A leftover registration name is planted so the test can see the cancel clear it.
        PreferenceMgr.getInstance(app, PrefName.Register).setString(PreferRegister.AU_NAME, "Left over")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // Gives any late reaction three seconds of main-looper time before checking that nothing
        // happened.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertEquals("", register(PreferRegister.AU_NAME))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun newFacebookAndKakaoAccountsGoToRegistrationWithTheirProviderData() {
        val fbId = "fb-" + UUID.randomUUID()
        val facebook = login()
        tap(facebook.findViewById(R.id.facebook_btn))
        providerAnswers(facebook, LoginManager.ACTION_LOGIN, Intent().putExtra(LoginManager.EXTRA_USER_ID, fbId)
            .putExtra(LoginManager.EXTRA_NAME, "Fabian").putExtra(LoginManager.EXTRA_EMAIL, "fabian@example.com"))
        var intent = agreeToTerms(facebook)
        assertEquals(RegisterActivity::class.java.name, intent.component!!.className)
        assertEquals(Constants.TYPE_SNS, intent.getStringExtra("extra_user_type"))
        assertEquals(fbId, intent.getStringExtra("extra_user_id"))
        assertEquals(Constants.FACEBOOK, register(PreferRegister.SNS_PROVIDER))
        assertEquals("Fabian", register(PreferRegister.AU_NAME))
        assertEquals("fabian@example.com", register(PreferRegister.AU_EMAIL))

        // The Kakao session is closed before and after the Kakao login, so each one begins with no
        // current session.
        Session.getCurrentSession().close()
        // A Long id, which the registration intent and the Register preferences must carry as its
        // decimal string.
        val kakaoId = System.nanoTime()
        val kakao = login()
        tap(kakao.findViewById(R.id.kakao_btn))
        providerAnswers(kakao, Session.ACTION_LOGIN, Intent().putExtra(Session.EXTRA_USER_ID, kakaoId)
            .putExtra(Session.EXTRA_NICKNAME, "Kai").putExtra(Session.EXTRA_EMAIL, "kai@example.com"))
        intent = agreeToTerms(kakao)
        assertEquals(kakaoId.toString(), intent.getStringExtra("extra_user_id"))
        assertEquals(Constants.KAKAO, register(PreferRegister.SNS_PROVIDER))
        assertEquals(kakaoId.toString(), register(PreferRegister.SNS_PROVIDER_ID))
        assertEquals("Kai", register(PreferRegister.AU_NAME))
        Session.getCurrentSession().close()
    }

    @Test
    fun hiddenGestureSwitchesBetweenDevAndProdServer() {
        val key = newDevice()
        NifUser().api().userCreate("D", key, "token", "Dev", "", "101", "", "AOS").execute()
        val activity = login()
        val bottom = activity.findViewById<View>(R.id.bottom_tv)
        val secret = activity.findViewById<View>(R.id.secret_view)
        val logo = activity.findViewById<View>(R.id.logo_tv)
        // The switch needs three bottom clicks, then two secret-view clicks, then a long press on
        // the logo.
        val gesture = { repeat(3) { bottom.performClick() }; repeat(2) { secret.performClick() }; logo.performLongClick() }

        // Without the secret-view clicks the long press changes nothing and shows no toast.
        repeat(3) { bottom.performClick() }
        logo.performLongClick()
        assertFalse(GlobalApplication.isTest)
        assertNull(ShadowToast.getTextOfLatestToast())

        gesture()
        assertEquals("개발 서버입니다", ShadowToast.getTextOfLatestToast())
        assertTrue(GlobalApplication.isTest)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dev_tv).visibility)
        // The dev choice is also persisted as the boolean "test" in the PushToken preferences.
        assertTrue(PreferenceMgr.getInstance(app, PrefName.PushToken).getBoolean("test", false))
        // the tutorvi.server setting points both bases at this machine, so the dev server answers the login
        assertEquals(PRO_URL, DEV_URL)
        // A guest login right after switching must still reach Main.
        tap(activity.findViewById(R.id.guest_btn))
        assertEquals(MainActivity::class.java.name, opened(activity))

        // Repeating the gesture switches back, clears isTest and hides the dev marker.
        gesture()
        assertEquals("운영 서버입니다", ShadowToast.getTextOfLatestToast())
        assertFalse(GlobalApplication.isTest)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dev_tv).visibility)
    }
}
