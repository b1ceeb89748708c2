/*
 * Checks the settings screens against the server named by the tutorvi.server system property,
 * posting and deleting admin data with OkHttp directly. Each test runs as a freshly signed-up
 * user, and the default locale is put back afterwards because the contact test changes it for the
 * whole JVM. openRow opens the settings screen, taps a row, checks which screen was started and
 * builds that screen from the same Intent, so its extras carry over. The tests cover notices, the
 * push switch following the system's notification state, terms and privacy HTML in a WebView, and
 * the contact route by locale.
 */
package com.solrario.tutorvi.setting

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.popup.PopupActivity
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.signUp
import com.solrario.tutorvi.userspace.tap
import com.solrario.tutorvi.util.Constants
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    private val http = OkHttpClient()
    private val server = System.getProperty("tutorvi.server")
    /**
     * JUnit makes a new instance per test, so this holds the default locale from before each test
     * ran.
     */
    private val locale = Locale.getDefault()

    @Before
    fun user() = signIn(signUp("Setter"))

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /** Opens a settings row and builds the screen it starts. */
    private fun <T : android.app.Activity> openRow(row: Int, screen: Class<T>): ActivityController<T> {
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        tap(settings.findViewById<View>(row))
        val next = shadowOf(settings).nextStartedActivity
        assertEquals(screen.name, next.component?.className)
        return Robolectric.buildActivity(screen, next).setup()
    }

    @Test
    fun noticeOpensWithTextAndDate() {
        // Posts a notice through the admin endpoint; its an_seq is taken from the JSON reply with
        // a regex so the finally block can delete it even when an assertion fails.
        val posted = http.newCall(Request.Builder().url("$server/admin/notice").post(RequestBody.create(
            MediaType.parse("application/json"), """{"an_category_cd":"100","an_title":"Server maintenance","an_contents":"Down at https://status.example tonight"}"""
        )).build()).execute().body()!!.string()
        val seq = Regex("\"an_seq\":(\\d+)").find(posted)!!.groupValues[1]
        try {
            val notices = openRow(R.id.setting_notice_view, SettingNoticeActivity::class.java).get()
            val list = notices.findViewById<RecyclerView>(R.id.setting_notice_rv)
            idleUntil { list.adapter != null }
            // The list gets an exact 1080x1920 measure and layout so its rows exist as child views
            // before they are read.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            // Row 0 is the margin; the newest notice comes first.
            val row = list.getChildAt(1)
            assertEquals("Server maintenance", row.findViewById<TextView>(R.id.notice_title_tv).text.toString())
            tap(row)

            val popup = Robolectric.buildActivity(PopupActivity::class.java, shadowOf(notices).nextStartedActivity).setup().get()
            assertEquals("Server maintenance", popup.findViewById<TextView>(R.id.agreement_title_tv).text.toString())
            val content = popup.findViewById<TextView>(R.id.agreement_content_tv)
            assertEquals("Down at https://status.example tonight", content.text.toString())
            // The link in the body must be made clickable as a URL span, not just shown as text.
            assertTrue(content.urls.any { it.url == "https://status.example" })
            // The popup's date must match the date shown on the row.
            assertEquals(row.findViewById<TextView>(R.id.notice_date_tv).text, popup.findViewById<TextView>(R.id.popup_date_tv).text)
        } finally {
            http.newCall(Request.Builder().url("$server/admin/notice/$seq").delete().build()).execute().close()
        }
    }

    @Test
    fun noNoticesShowNoNoticeRows() {
        val notices = Robolectric.buildActivity(SettingNoticeActivity::class.java).setup().get()
        // Feeds an empty list straight into the screen, without the server, so only the margin row
        // can be present.
        notices.onGetNoticeList(arrayListOf())
        val list = notices.findViewById<RecyclerView>(R.id.setting_notice_rv)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Passes when no child view holds a notice title, whatever the number of non-notice rows.
        assertTrue((0 until list.childCount).none { list.getChildAt(it).findViewById<View>(R.id.notice_title_tv) != null })
    }

    @Test
    fun pushSwitchMirrorsSystemSettingAndOpensIt() {
        val screen = openRow(R.id.setting_push_view, SettingPushActivity::class.java)
        val push = screen.get()
        val switch = push.findViewById<SwitchCompat>(R.id.chat_push_switch)
        // No channel yet: counted as blocked.
        assertFalse(switch.isChecked)

        val manager = push.getSystemService(NotificationManager::class.java)
        // The channel id is the app's name string; with it created and notifications enabled,
        // resuming the screen makes it read the state again.
        manager.createNotificationChannel(NotificationChannel(push.getString(R.string.app_name), "chat", NotificationManager.IMPORTANCE_HIGH))
        shadowOf(manager).setNotificationsEnabled(true)
        screen.pause().resume()
        assertTrue(switch.isChecked)

        // A user toggle hands off to the system's notification settings of this app.
        switch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        switch.isChecked = false
        val settings = shadowOf(push).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(push.packageName, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        // The user turns notifications off there; back on the screen the switch follows.
        shadowOf(manager).setNotificationsEnabled(false)
        screen.pause().resume()
        assertFalse(switch.isChecked)
        assertEquals(null, shadowOf(push).nextStartedActivity)
    }

    @Test
    fun termsAndPrivacyLoadIntoWebView() {
        val agreement = Robolectric.buildActivity(SettingActivity::class.java).setup().get().let {
            tap(it.findViewById<View>(R.id.setting_agreement_view))
            Robolectric.buildActivity(SettingAgreementActivity::class.java, shadowOf(it).nextStartedActivity).setup().get()
        }
        // Pairs each row with the suffix of the terms endpoint it loads.
        for ((row, kind) in listOf(R.id.setting_service_view to "service", R.id.setting_privacy_view to "private")) {
            tap(agreement.findViewById<View>(row))
            val popup = Robolectric.buildActivity(PopupActivity::class.java, shadowOf(agreement).nextStartedActivity).setup().get()
            val web = shadowOf(popup.findViewById<WebView>(R.id.agreement_wv))
            idleUntil { web.lastLoadDataWithBaseURL != null }
            // Fetches the same page directly in English and requires the WebView data to be
            // identical.
            val html = http.newCall(Request.Builder().url("$server/app/api/v1/terms.$kind?at_lang=en").build()).execute().body()!!.string()
            assertEquals(html, web.lastLoadDataWithBaseURL.data)
            assertEquals("text/html", web.lastLoadDataWithBaseURL.mimeType)
        }
    }

    @Test
    fun contactGoesToKakaoChannelInKoreanElseToMail() {
        // In the Korean locale the row opens a view Intent built from KAKAO_CONTACT_US_ID.
        Locale.setDefault(Locale.KOREA)
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        tap(settings.findViewById<View>(R.id.setting_request_view))
        val kakao = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, kakao.action)
        assertEquals("https://pf.kakao.com/${Constants.KAKAO_CONTACT_US_ID}/friend", kakao.dataString)

        // In the US locale the same row opens a chooser that wraps a mailto SENDTO Intent; its
        // URL-encoded data, once decoded, contains an "appVersion : " line.
        Locale.setDefault(Locale.US)
        tap(settings.findViewById<View>(R.id.setting_request_view))
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString!!.startsWith("mailto:support@contact.example?subject="))
        assertTrue(android.net.Uri.decode(mail.dataString).contains("appVersion : "))
    }
}
