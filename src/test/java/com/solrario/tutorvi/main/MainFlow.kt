package com.solrario.tutorvi.main

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.ClassRoom
import com.solrario.tutorvi.R
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.network.NifClass
import com.solrario.tutorvi.network.NifUser
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.signUp
import com.solrario.tutorvi.splash.SplashActivity
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.view.SwipeItemLayout
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/** A Google-linked account, registered through the app's own API. */
fun snsUser(name: String): UserData {
    val uid = UUID.randomUUID().toString()
    return NifUser().api().userCreate(Constants.GOOGLE, uid, Constants.TYPE_SNS, uid, "token-$uid", name, "", "101", "", "AOS")
        .execute().body()!!.data
}

/** A class made by the signed-in user through the app's API: "C" (I teach) or "T" (I look for a tutor). */
fun makeClass(user: UserData, name: String, type: String = "C") =
    NifClass().api().classGroupCreate(name, user.au_seq, type).execute().body()!!.data

/** The app's start for a saved user: the splash logs in and opens the main screen, built here. */
fun startMain(user: UserData, splashIntent: Intent? = null): MainActivity {
    signIn(user)
    val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
    var next: Intent? = null
    idleUntil { next = shadowOf(splash).nextStartedActivity; next != null }
    assertEquals(MainActivity::class.java.name, next!!.component!!.className)
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
}

/** Moves the clock past the app's double-tap guard (OnSingleClickListener), then taps. */
fun tap(view: View) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    view.performClick()
}

/** The rows a list shows, laid out, each as the texts of its visible TextViews. */
fun rows(list: RecyclerView): List<List<String>> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { texts(list.getChildAt(it)) }
}

fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> listOf()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> listOf()
}

/** The laid-out row that shows the text. */
fun row(list: RecyclerView, text: String): View {
    val i = rows(list).indexOfFirst { text in it }
    return list.getChildAt(i) ?: throw AssertionError("no row shows $text: ${rows(list)}")
}

/** A finger drag from right to left across the row showing text, as a user opens its swipe menu. */
fun swipeLeft(list: RecyclerView, text: String) {
    // Queued pushes that arrive on subscribing redraw the list and close an open menu: let them in first.
    settle()
    val row = row(list, text)
    val y = row.top + row.height / 2f
    val t = SystemClock.uptimeMillis()
    fun send(action: Int, x: Float) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0).also {
        list.dispatchTouchEvent(it); it.recycle()
    }
    send(MotionEvent.ACTION_DOWN, 1000f)
    for (x in 900 downTo 100 step 100) send(MotionEvent.ACTION_MOVE, x.toFloat())
    send(MotionEvent.ACTION_UP, 100f)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    if (!(row as SwipeItemLayout).isOpen) throw AssertionError("swipe menu did not open")
}

/** Answers the app's latest CommonDialog (popup_yes_no) with its right-hand button; returns its message. */
fun confirmDialog(): String {
    val dialog: Dialog = ShadowDialog.getLatestDialog()
    val msg = dialog.findViewById<TextView>(R.id.popup_message_tv).text.toString()
    dialog.findViewById<TextView>(R.id.popup_ok_btn).performClick()
    return msg
}

/** Every activity the app has started from this one so far, in order. */
fun startedAll(from: Activity): List<Intent> = generateSequence { shadowOf(from).nextStartedActivity }.toList()

/** The text the app hands to the share sheet (an ACTION_SEND inside a chooser). */
fun sharedText(chooser: Intent): String {
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    return send.getStringExtra(Intent.EXTRA_TEXT)!!
}

/** Lets the screen's requests and queue pushes in flight arrive (and its STOMP subscription be made). */
fun settle(millis: Long = 2500) {
    val end = System.currentTimeMillis() + millis
    idleUntil { System.currentTimeMillis() > end }
}

/** Another student joins the class by an invite's code, through the app's API; the tutor stays signed in. */
fun joinAnotherStudent(c: ClassRoom, name: String) {
    val api = NifClass().api()
    val student = signUp(name)
    val member = api.inviteMember(c.classSeq, name).execute().body()!!.data
    signIn(student)
    api.joinMember(student.au_seq, "S", member.acu_access_code).execute()
    signIn(c.tutor)
}
