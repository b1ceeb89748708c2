package com.solrario.tutorvi.userspace

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.solrario.tutorvi.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A user's tap: the clock moves past the app's double-click guard (OnSingleClickListener) first. */
fun tap(view: View) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    view.performClick()
}

/** The message of the CommonDialog on screen (popup_yes_no). */
fun dialogMessage(): String? = ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.popup_message_tv)?.text?.toString()

/** Taps the CommonDialog's confirm button. */
fun confirmDialog() = tap(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.popup_ok_btn))
