package com.solrario.tutorvi

import android.app.Activity
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

/** Runs the main looper, its clock moving on, until the condition holds; Retrofit and STOMP answer on it. */
fun idleUntil(seconds: Int = 15, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met within ${seconds}s")
        Thread.sleep(20)
    }
}

/** The class of the activity the app started last, or null. */
fun startedActivity(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

/** Registers a new device account on the backend through the app's own API, as RegisterActivity does. */
fun signUp(name: String, email: String = ""): com.solrario.tutorvi.network.data.UserData {
    val key = java.util.UUID.randomUUID().toString()
    val response = com.solrario.tutorvi.network.NifUser().api()
        .userCreate("D", key, "token-$key", name, email, "101", "", "AOS").execute()
    return response.body()!!.data
}

/** Stores the account as the app's login does, so the next start logs it in. */
fun signIn(user: com.solrario.tutorvi.network.data.UserData) {
    val context = com.solrario.tutorvi.application.GlobalApplication.context
    com.solrario.tutorvi.util.prefers.PreferenceMgr.getInstance(context, com.solrario.tutorvi.util.prefers.PreferenceMgr.PrefName.UserInfo).userData = user
}

/** A tutor's class with one invited student who has joined by the invite's code; the student's room. */
class ClassRoom(
    val tutor: com.solrario.tutorvi.network.data.UserData,
    val student: com.solrario.tutorvi.network.data.UserData,
    val classSeq: Int,
    val room: com.solrario.tutorvi.network.data.ChatListData
)

fun classWithStudent(className: String = "Math", studentName: String = "Kim"): ClassRoom {
    val tutor = signUp("Tutor")
    val student = signUp(studentName)
    signIn(tutor)
    val api = com.solrario.tutorvi.network.NifClass().api()
    val group = api.classCreate(className, tutor.au_seq).execute().body()!!.data
    val member = api.inviteMember(group.ac_seq, studentName).execute().body()!!.data
    signIn(student)
    val room = api.joinMember(student.au_seq, "S", member.acu_access_code).execute().body()!!.data
    return ClassRoom(tutor, student, group.ac_seq, room)
}
