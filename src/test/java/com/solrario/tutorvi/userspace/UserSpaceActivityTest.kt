/*
 * Robolectric tests of the user space screens against the backend. They cover the profile shown
 * from the server, photo upload through gallery or camera and crop, name and email changes,
 * logout, account deletion, and the forced logout when the server ends a session. stored reads the
 * user kept in preferences and serverUser asks the server through NifUser, so most tests compare
 * screen, preferences and server. tap, dialogMessage and confirmDialog come from UserSpaceSupport
 * in this package; tap first advances the main looper 700 ms, so back-to-back taps are not lost to
 * the double-click guard.
 */
package com.solrario.tutorvi.userspace

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.solrario.tutorvi.R
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.login.LoginActivity
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.network.NifUser
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.signUp
import com.solrario.tutorvi.splash.SplashActivity
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserSpaceActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * nanoTime makes the address differ between runs, and the lee, other and choi prefixes keep
     * the addresses within a test apart, so the server's email check meets no earlier account.
     */
    private val mail = "${System.nanoTime()}@mail.example"

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun stored() = PreferenceMgr.getInstance(app, PreferenceMgr.PrefName.UserInfo).userData
    /**
     * Asks the server afresh on every call, so a poll through it sees the latest record.
     */
    private fun serverUser(me: UserData) = NifUser().api().getUserInfo(me.au_seq).execute().body()!!.data

    /** The user space screen once the server's profile has arrived. */
    private fun openSpace(me: UserData): UserSpaceActivity {
        val space = Robolectric.buildActivity(UserSpaceActivity::class.java).setup().get()
        // Polls the server on each check until the shown name equals its record.
        idleUntil { text(space, R.id.user_name_tv) == serverUser(me).au_name }
        return space
    }

    private fun <T : Activity> next(from: Activity, screen: Class<T>): T {
        // Removes the intent from the queue, so each started screen can be taken only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component?.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    @Test
    fun profileFromMainMenuShowsTheServersUser() {
        val me = signUp("Lee", "lee$mail")
        // Name and email are blanked locally, so the values checked below can only come from the
        // server.
        signIn(me.copy(au_name = "", au_email = ""))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(main.findViewById(R.id.menu_user_space_view))
        val space = next(main, UserSpaceActivity::class.java)
        idleUntil { text(space, R.id.user_name_tv) == "Lee" }
        assertEquals("lee$mail", text(space, R.id.email_tv))
        assertEquals(space.getString(R.string.my_guest), text(space, R.id.login_connect_tv))
        assertEquals(View.GONE, space.findViewById<View>(R.id.sns_ic_iv).visibility)
        // No photo yet: the hint balloon is up.
        assertEquals(View.VISIBLE, space.findViewById<View>(R.id.balloon_pop_tv).visibility)
        // The server's name is also written back to preferences.
        assertEquals("Lee", stored().au_name)
    }

    @Test
    fun photoFromGalleryOrCameraIsCroppedUploadedAndShown() {
        val me = signUp("Photo")
        signIn(me)
        // Storage and camera permissions are granted up front, so no permission prompt stands in
        // either path.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val crop = ComponentName("com.android.camera", "com.android.camera.CropImage")
        shadowOf(app.packageManager).addActivityIfNotPresent(crop)
        shadowOf(app.packageManager).addIntentFilterForActivity(crop, IntentFilter("com.android.camera.action.CROP").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("image/*")
        })
        // Widths 400, 500 and 300 make the picked, captured and cropped PNGs differ, so the byte
        // comparison of the upload can only match the cropped file.
        fun writeImage(uri: Uri, width: Int) = app.contentResolver.openOutputStream(uri)!!.use {
            Bitmap.createBitmap(width, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        fun choose(space: Activity, item: Int): Intent {
            tap(space.findViewById(R.id.user_profile_view))
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
            return shadowOf(space).nextStartedActivity
        }
        fun cropStarted(space: Activity): Intent {
            val cropIntent = shadowOf(space).nextStartedActivity
            assertEquals(crop, cropIntent.component)
            assertEquals(1, cropIntent.getIntExtra("aspectX", 0))
            return cropIntent
        }
        val space = openSpace(me)

        // Gallery: the picked image goes to the crop screen.
        val pick = choose(space, 0)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        // Uses the app's FileProvider authority, the package name plus ".provider", on a file in
        // the cache directory.
        val picked = FileProvider.getUriForFile(app, app.packageName + ".provider", File(app.cacheDir, "picked.png"))
        writeImage(picked, 400)
        shadowOf(space).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        cropStarted(space)

        // Camera: the photo written to EXTRA_OUTPUT goes to the crop screen, whose answer is uploaded.
        val capture = choose(space, 1)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The test writes the photo into the URI the app passed as EXTRA_OUTPUT, so the capture
        // result carries no data.
        writeImage(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!, 500)
        shadowOf(space).receiveResult(capture, Activity.RESULT_OK, null)
        val cropIntent = cropStarted(space)
        val cropped = cropIntent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        writeImage(cropped, 300)
        // An empty result intent means the app must read the crop from the EXTRA_OUTPUT URI it
        // chose.
        shadowOf(space).receiveResult(cropIntent, Activity.RESULT_OK, Intent())

        // The test waits for the stored URL, then checks it against the server's and downloads the
        // file behind it.
        idleUntil { stored().au_profile_url.isNotEmpty() }
        val url = serverUser(me).au_profile_url
        assertEquals(url, stored().au_profile_url)
        val uploaded = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body()!!.bytes()
        assertArrayEquals(app.contentResolver.openInputStream(cropped)!!.use { it.readBytes() }, uploaded)
        // With a photo set, the hint balloon is hidden.
        assertEquals(View.GONE, space.findViewById<View>(R.id.balloon_pop_tv).visibility)
    }

    @Test
    fun nameChangeIsSavedAndShown() {
        val me = signUp("Park")
        signIn(me)
        val space = openSpace(me)
        tap(space.findViewById(R.id.user_name_edit_iv))
        val input = ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.popup_input_et)
        assertEquals("Park", input.text.toString())
        input.setText("Park Jimin")
        // DONE on the editor submits the new name; no button is pressed.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idleUntil { text(space, R.id.user_name_tv) == "Park Jimin" }
        assertEquals("Park Jimin", serverUser(me).au_name)
        assertEquals("Park Jimin", stored().au_name)
    }

    @Test
    fun emailChangeNeedsAValidFreeCheckedAddress() {
        val other = signUp("Other", "other$mail")
        val me = signUp("Choi")
        signIn(me)
        val space = openSpace(me)
        tap(space.findViewById(R.id.user_email_view))
        val screen = next(space, UserEmailUpdateActivity::class.java)
        val email = screen.findViewById<EditText>(R.id.register_email_et)
        val check = screen.findViewById<View>(R.id.register_email_check_tv)
        val save = screen.findViewById<View>(R.id.save_tv)
        fun toastIs(id: Int) = ShadowToast.getTextOfLatestToast() == screen.getString(id)

        email.setText("not-an-email")
        tap(check)
        // Asserted at once, with no wait, unlike the server-backed checks below.
        assertTrue(toastIs(R.string.account_email_msg_valid))

        email.setText(other.au_email)
        tap(check)
        idleUntil { toastIs(R.string.account_email_msg_overlap) }
        // Saving after a failed check gives the account_email_msg_check toast.
        tap(save)
        assertTrue(toastIs(R.string.account_email_msg_check))

        email.setText("choi$mail")
        tap(check)
        idleUntil { toastIs(R.string.account_email_msg_confirm) }
        tap(save)
        // A passing check lets save go through, and the screen finishes once the server has stored
        // the address.
        idleUntil { screen.isFinishing }
        assertEquals("choi$mail", serverUser(me).au_email)
        assertEquals("choi$mail", stored().au_email)
    }

    @Test
    fun logoutClearsBadgeAndUserAndReturnsToLogin() {
        val me = signUp("Jung")
        signIn(me)
        val badge = PreferenceMgr.getInstance(app, PreferenceMgr.PrefName.PushToken)
        // A badge count of 3 and a posted notification give logout something to clear.
        badge.setInt("BADGE", 3)
        val notifications = app.getSystemService(NotificationManager::class.java)
        notifications.notify("9", 0, NotificationCompat.Builder(app, "chat").setSmallIcon(R.drawable.android_48_x_48_bl).build())

        val space = openSpace(me)
        tap(space.findViewById(R.id.user_use_lgoin_view))
        val connect = next(space, UserLoginConnectActivity::class.java)
        tap(connect.findViewById(R.id.loginout_tv))
        // dialogMessage reads the CommonDialog's text, not an AlertDialog's.
        assertEquals(connect.getString(R.string.my_account_msg_logout), dialogMessage())
        confirmDialog()
        // peek leaves the intent in the queue for the nextStartedActivity read on the next line.
        idleUntil { shadowOf(connect).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(connect).nextStartedActivity.component?.className)
        assertEquals(0, stored().au_seq)
        assertEquals(0, badge.getInt("BADGE"))
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
        // The server has ended that session.
        signIn(me)
        assertTrue(NifUser().api().getUserInfo(me.au_seq).execute().errorBody()!!.string().contains("\"errorCode\":704"))
    }

    @Test
    fun deletedAccountCanNoLongerLogIn() {
        val me = signUp("Kang")
        signIn(me)
        // The connect screen is built directly here, not reached through the user space screen.
        val connect = Robolectric.buildActivity(UserLoginConnectActivity::class.java).setup().get()
        tap(connect.findViewById(R.id.dropout_tv))
        val dropOut = next(connect, UserDropOutActivity::class.java)
        tap(dropOut.findViewById(R.id.dropout_yes_tv))
        confirmDialog()
        idleUntil { shadowOf(dropOut).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(dropOut).nextStartedActivity.component?.className)
        assertEquals(dropOut.getString(R.string.my_delete_msg_intro), ShadowToast.getTextOfLatestToast())
        assertEquals(0, stored().au_seq)
        val login = NifUser().api().userLogin(me.au_type, me.au_device_key, me.au_push_token, "AOS").execute()
        // Logging in again with the deleted account's device key is refused by the server.
        assertTrue(login.errorBody()!!.string().contains("\"errorCode\":106"))
    }

    @Test
    fun sessionEndedByTheServerForcesLogout() {
        // 110: the same account has logged in again on another device.
        val me = signUp("Yoon")
        signIn(me)
        NifUser().api().userLogin(me.au_type, me.au_device_key, "other-device", "AOS").execute()
        // 410: an account deleted elsewhere.
        val gone = signUp("Han")
        signIn(gone)
        // Drops the account through the API, outside the app.
        NifUser().api().userDropOut(gone.au_seq).execute()

        for ((user, message) in listOf(me to "logged in on another device", gone to "account deleted")) {
            signIn(user)
            // Loading the user space makes a server request with the ended session, and the dialog
            // text tells the two cases apart.
            Robolectric.buildActivity(UserSpaceActivity::class.java).setup()
            idleUntil { dialogMessage() == message }
            confirmDialog()
            assertEquals(0, stored().au_seq)
            // SplashActivity is started from the application, not an activity, so the
            // application's queue is read.
            assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
    }
}
