/*
 * Checks how MyFirebaseMessagingService turns a chat push into a notification. tutorWrites sends a
 * real message as the tutor and keeps the student's chat-list row. deliver puts that row, as JSON,
 * into service_data of a receive intent and runs the service on it. Notifications are looked up
 * with the room's acr_seq as tag and id 0, so each room has its own. The tests cover text and
 * badge, suppression while that room's ChatActivity is resumed, a push with no room data, and
 * where a tap leads depending on whether the app's process is in front.
 */
package com.solrario.tutorvi.fcm

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.gson.Gson
import com.solrario.tutorvi.chat.ChatActivity
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.network.NifChat
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.splash.SplashActivity
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the current shadow of the system NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Set before every test; eachRoomsNotificationKeepsItsOwnRoom swaps in a second room's copy
     * between pushes.
     */
    private lateinit var row: ChatListData

    /** The tutor writes to the student; the student's room row is what the server pushes (service_data). */
    @Before
    fun tutorWrites() {
        val room = classWithStudent(studentName = "Seo")
        signIn(room.tutor)
        // The tutor's own row supplies the ids the send call needs; each value is turned into a
        // string and passed through FileUtils.createPart.
        val tutorRow = NifChat().api().getChatList(room.tutor.au_seq, "T").execute().body()!!.data.first { it.acr_seq == room.room.acr_seq }
        NifChat().api().sendMessage(mapOf("acu_seq" to tutorRow.acu_seq, "ac_seq" to tutorRow.ac_seq, "acr_seq" to tutorRow.acr_seq,
            "acrm_message" to "Homework is up", "acrm_message_type" to "T", "au_seq" to room.tutor.au_seq, "acr_type" to "T",
            "acrm_service" to "T").mapValues { FileUtils.createPart(it.value.toString()) }, null).execute()
        signIn(room.student)
        // Read after the send, the student's row carries the new message and an unconfirmed count
        // of 1, the values the push will show.
        row = NifChat().api().getChatList(room.student.au_seq, "S").execute().body()!!.data.first { it.acr_seq == room.room.acr_seq }
    }

    /** Hands the push to the service as FCM does. */
    private fun deliver() {
        val intent = Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("from", "1044")
            .putExtra("service_data", Gson().toJson(row))
        // create() then startCommand(0, 1) runs the service once for this intent, as the system
        // would for one delivery.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Null when the service posted nothing for this room.
     */
    private fun shown(): Notification? = notifications.getNotification(row.acr_seq.toString(), 0)

    @Test
    fun newMessagePushIsShownWithBadge() {
        deliver()
        val notification = shown()!!
        assertEquals(row.title, notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Homework is up", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The pushed count is 1, and the badge stored under BADGE in the PushToken preferences
        // matches it.
        assertEquals(1, row.unconfirmedTotalCount)
        assertEquals(1, PreferenceMgr.getInstance(app, PreferenceMgr.PrefName.PushToken).getInt("BADGE"))
    }

    @Test
    fun pushForTheOpenRoomIsSuppressed() {
        // setup() leaves this room resumed, so a push for it posts nothing; once paused, the same
        // push is shown.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, ChatActivity.getIntent(app, row)).setup()
        deliver()
        assertNull(shown())
        chat.pause()
        deliver()
        assertNotNull(shown())
    }

    @Test
    fun pushWithoutRoomDataWhileRecordingShowsNothing() {
        // isUseChatSeq is global; the finally puts back -1 so later tests do not see 0. With 0 and
        // no service_data, nothing is posted.
        Constants.isUseChatSeq = 0
        try {
            Robolectric.buildService(MyFirebaseMessagingService::class.java,
                Intent(FirebaseMessagingService.ACTION_RECEIVE).putExtra("from", "1044")).create().startCommand(0, 1)
            assertEquals(0, notifications.allNotifications.size)
        } finally {
            Constants.isUseChatSeq = -1
        }
    }

    @Test
    fun tappingTheNotificationOpensTheChat() {
        // App in front: the notification opens the main screen, which opens the room.
        deliver()
        // savedIntent is the intent wrapped in the notification's PendingIntent, which is what a
        // tap would fire.
        val toMain = shadowOf(shown()!!.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, toMain.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, toMain).setup().get()
        assertEquals(row.acr_seq, chatOpenedBy(main).acr_seq)

        // App in the background: through the splash screen, which logs in and passes the push on.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName)).apply {
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }))
        deliver()
        val toSplash = shadowOf(shown()!!.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, toSplash.component?.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, toSplash).setup().get()
        // Started activities are recorded app-wide: the first main screen's tutorial may come first.
        var next: Intent? = null
        idleUntil { next = shadowOf(splash).nextStartedActivity; next?.component?.className == MainActivity::class.java.name }
        val main2 = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(row.acr_seq, chatOpenedBy(main2).acr_seq)
    }

    @Test
    fun eachRoomsNotificationKeepsItsOwnRoom() {
        val first = row
        deliver()
        // A JSON round trip gives an independent copy, so setting acr_seq to first's plus one (for
        // example 41 after 40) leaves first untouched.
        row = Gson().fromJson(Gson().toJson(first), ChatListData::class.java).apply { acr_seq = first.acr_seq + 1 }
        deliver()
        // After the second room's push, the first room's notification must still carry the first
        // row, not the latest one.
        val tapped = shadowOf(notifications.getNotification(first.acr_seq.toString(), 0).contentIntent).savedIntent
        assertEquals(first.acr_seq, (tapped.getSerializableExtra(Constants.EXTRA_PUSH_DATA) as ChatListData).acr_seq)
    }

    /**
     * Returns the room carried under EXTRA_CHATLISTDATA by the ChatActivity start that main
     * recorded, failing if the next start is another screen.
     */
    private fun chatOpenedBy(main: MainActivity): ChatListData {
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, intent.component?.className)
        return intent.getSerializableExtra("EXTRA_CHATLISTDATA") as ChatListData
    }
}
