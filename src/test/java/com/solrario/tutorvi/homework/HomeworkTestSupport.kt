package com.solrario.tutorvi.homework

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.ClassRoom
import com.solrario.tutorvi.R
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.main.adapter.ListAdapter
import com.solrario.tutorvi.network.NifHomework
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.signIn
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/** Taps as a user does: the app's OnSingleClickListener drops a tap within 600 ms of the one before. */
fun tap(view: View) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
    view.performClick()
}

/** Lets real time pass with the main looper running. */
fun settle(millis: Long) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** The next activity of class [cls] started from [from], once started (others started before it are passed over). */
fun started(from: Activity, cls: Class<*>): Intent {
    var found: Intent? = null
    idleUntil {
        while (found == null) {
            val i = shadowOf(from).nextStartedActivity ?: break
            if (i.component?.className == cls.name) found = i
        }
        found != null
    }
    return found!!
}

/** The row view at [position] of a RecyclerView, once it is laid out. */
fun row(rv: RecyclerView, position: Int): View {
    idleUntil { rv.findViewHolderForAdapterPosition(position) != null }
    return rv.findViewHolderForAdapterPosition(position)!!.itemView
}

/** Main as the saved user, on one of its list tabs (main_homework_ing_layout / main_homework_finish_layout). */
fun openMain(tab: Int): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val main = controller.get()
    // The first chat list (asked for twice on start) must be in before a tab is chosen, or it replaces the tab's list.
    idleUntil { main.findViewById<RecyclerView>(R.id.chat_list_rc).adapter is ListAdapter }
    settle(1000)
    tap(main.findViewById(tab))
    return controller
}

/** The title on Main's first homework row, if shown. */
fun firstTitle(main: Activity): String? = main.findViewById<RecyclerView>(R.id.chat_list_rc)
    .findViewHolderForAdapterPosition(0)?.itemView?.findViewById<android.widget.TextView>(R.id.homework_title_tv)?.text?.toString()

/** Main's first homework row, once it shows [title]. */
fun firstRow(main: Activity, title: String): View {
    idleUntil { firstTitle(main) == title }
    return row(main.findViewById(R.id.chat_list_rc), 0)
}

/** Views under root with the given id that are shown. */
fun shown(root: View, id: Int): List<View> =
    (if (root.id == id && root.isShown) listOf(root) else emptyList()) +
        (if (root is android.view.ViewGroup) (0 until root.childCount).flatMap { shown(root.getChildAt(it), id) } else emptyList())

/** Picks item [which] of the latest list dialog (camera / select file). */
fun chooseItem(which: Int) {
    val d = ShadowDialog.getLatestDialog() as AlertDialog
    d.listView.performItemClick(null, which, which.toLong())
}

/** Answers the document picker the activity started with a small file, as the picker would. */
fun answerPicker(activity: Activity, name: String = "page.jpg") {
    val request = shadowOf(activity).nextStartedActivityForResult
    if (request.intent.action != Intent.ACTION_OPEN_DOCUMENT) throw AssertionError("no picker: ${request.intent}")
    val file = File.createTempFile("picked", name).apply { writeBytes(ByteArray(2048) { it.toByte() }) }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** A deadline [days] from now in the app's yyyyMMddHHmmss form (negative: already past). */
fun deadline(days: Int = 0, seconds: Int = 0): String =
    SimpleDateFormat("yyyyMMddHHmmss").format(Date(System.currentTimeMillis() + days * 86_400_000L + seconds * 1000L))

fun noFile() = MultipartBody.Part.createFormData("attach_file", "attach_file", RequestBody.create(null, ByteArray(0)))

/** Homework for the class, made through the app's API as its tutor, who stays signed in. */
fun postHomework(c: ClassRoom, title: String, contents: String = "Read page 10", expireAt: String? = null): homeworkData {
    signIn(c.tutor)
    val ok = NifHomework().api().createHomework(arrayOf(c.classSeq), "T", title, contents, expireAt, noFile()).execute().body()?.data
    if (ok != "true") throw AssertionError("homework.create answered $ok")
    return tutorHomework(c).first { it.ah_title == title }
}

/** The class's homework as its tutor sees it (the tutor stays signed in). */
fun tutorHomework(c: ClassRoom): List<homeworkData> {
    signIn(c.tutor)
    return NifHomework().api().getHomeworkList(c.classSeq).execute().body()!!.data
}

/** The student's own row (with ahs_seq) of every homework of the class; the student stays signed in. */
fun studentHomework(c: ClassRoom): List<homeworkData> {
    signIn(c.student)
    return NifHomework().api().getStuTotalHomeworkList(c.classSeq).execute().body()!!.data
}

/** Submits a picture for the student's row as the app's submit does (the student stays signed in). */
fun submitAsStudent(c: ClassRoom, ahSeq: Int) {
    val s = studentHomework(c).first { it.ah_seq == ahSeq }
    val part = MultipartBody.Part.createFormData("attach_file", "answer.jpg", RequestBody.create(null, ByteArray(512) { 1 }))
    NifHomework().api().getHomeworkSubmitSave(s.ahs_seq, s.acu_seq, "P", s.au_seq, "C", part).execute().body()!!
}
