package com.solrario.tutorvi.login

import android.os.Looper
import android.provider.Settings
import android.view.View
import com.solrario.tutorvi.network.NifUser
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.util.Utils
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** Gives the device a new ANDROID_ID; returns the device key the guest login sends for it. */
fun newDevice(): String {
    val app = RuntimeEnvironment.getApplication()
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().replace("-", "").take(16))
    return Utils.getUniqueId(app)
}

/** Registers an account with a provider id, as a social sign-up does. */
fun signUpSns(provider: String, uid: String, name: String): UserData =
    NifUser().api().userCreate(provider, uid, "S", uid, "token-$uid", name, "", "101", "", "AOS").execute().body()!!.data

/** A user's tap: the clock first moves on past the app's double-click guard. */
fun tap(view: View) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    view.performClick()
}
