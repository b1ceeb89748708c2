package com.solrario.tutorvi.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solrario.tutorvi.ClassRoom
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.network.NifClass
import com.solrario.tutorvi.signUp
import org.robolectric.shadows.ShadowDialog
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.network.NifChat
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.signIn
import android.graphics.Bitmap
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.io.File

/** Runs block with user's login saved, then saves back's again. */
fun <T> asUser(user: UserData, back: UserData, block: () -> T): T {
    signIn(user)
    try { return block() } finally { signIn(back) }
}

/** The room as it appears in user's chat list (chatroom.list), as MainActivity gets it. */
fun roomOf(user: UserData, acrSeq: Int): ChatListData =
    NifChat().api().getChatList(user.au_seq, user.au_type).execute().body()!!.data.first { it.acr_seq == acrSeq }

/** Sends a message through the app's API as the saved user, with file as its attachment if given. */
fun sendText(acrSeq: Int, text: String, type: String = "T", file: File? = null) {
    val part = { v: String -> RequestBody.create(MediaType.parse("text/plain"), v) }
    val body = NifChat().api(file != null).sendMessage(mapOf("acr_seq" to part(acrSeq.toString()), "acrm_message" to part(text),
        "acrm_message_type" to part(type), "acrm_service" to part(type)), file?.let { filePart(it) }).execute().body()
    check(body?.success == true)
}

fun filePart(file: File): MultipartBody.Part =
    MultipartBody.Part.createFormData("attach_file", file.name, RequestBody.create(MediaType.parse("application/octet-stream"), file))

/** A small real JPEG in the app's cache. */
fun jpeg(name: String): File = File(GlobalApplication.context.cacheDir, name).apply {
    outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
}

/** A minimal PDF in the app's cache. */
fun pdf(name: String): File = File(GlobalApplication.context.cacheDir, name).apply {
    writeText("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
}

/** Messages of a room on the backend, read as the saved user. */
fun messages(acrSeq: Int) = NifChat().api().getMessageList(acrSeq, 0).execute().body()!!.data

/** Rooms the test opened; closeRooms() pauses them, which closes their sockets before the next test. */
val rooms = mutableListOf<ActivityController<ChatActivity>>()

fun closeRooms() {
    rooms.forEach { runCatching { it.pause() } }
    rooms.clear()
}

/** Starts the room the intent names and waits until its history is shown and the socket has subscribed. */
fun startRoom(intent: Intent): ActivityController<ChatActivity> {
    val controller = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { rooms += it }
    idleUntil { controller.get().topic != null }
    // The SUBSCRIBE frame is on its way; give the backend a moment to register it.
    Thread.sleep(300)
    return controller
}

/** Opens the room as the app does (ChatActivity.getIntent). */
fun openRoom(room: ChatListData) = startRoom(ChatActivity.getIntent(GlobalApplication.context, room))

/** A second student joins cr's class by the tutor's invite code; then back's login is saved. */
fun addStudent(cr: ClassRoom, name: String, back: UserData): UserData {
    val student = signUp(name)
    val api = NifClass().api()
    val member = asUser(cr.tutor, back) { api.inviteMember(cr.classSeq, name).execute().body()!!.data }
    asUser(student, back) { api.joinMember(student.au_seq, "S", member.acu_access_code).execute() }
    return student
}

/** Taps view as a user would, after the app's double-tap guard (600 ms) has passed. */
fun tap(view: View) {
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700))
    check(view.performClick())
}

/** Taps the confirm button of the app's latest yes/no dialog. */
fun confirmDialog() {
    tap(ShadowDialog.getLatestDialog().findViewById<View>(R.id.popup_ok_btn))
}

/** Lets answers that may still be on their way arrive (for asserting that nothing happened). */
fun settle(millis: Long = 1000) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** Every text shown under view. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Views under root with the given id, in layout order. */
fun viewsWithId(root: View, id: Int): List<View> =
    (if (root.id == id) listOf(root) else emptyList()) +
        (if (root is ViewGroup) (0 until root.childCount).flatMap { viewsWithId(root.getChildAt(it), id) } else emptyList())

/**
 * Stands in for the device's media store and document providers: serves the files the test registered,
 * with the columns the app asks for.
 */
class TestMedia : ContentProvider() {
    class Item(val uri: Uri, val file: File, val mime: String, val size: Long = file.length())

    companion object {
        val items = mutableListOf<Item>()

        /** Registers file under collection (e.g. MediaStore.Images.Media.EXTERNAL_CONTENT_URI) and returns its Uri. */
        fun add(collection: Uri, file: File, mime: String): Uri {
            val uri = Uri.withAppendedPath(collection, (items.size + 1).toString())
            items += Item(uri, file, mime)
            return uri
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf("_id", OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns)
        items.filter { it.uri == uri || it.uri.toString().substringBeforeLast('/') == uri.toString() }.forEach { item ->
            cursor.addRow(columns.map { c ->
                when (c) {
                    "_id" -> item.uri.lastPathSegment
                    "_display_name" -> item.file.name
                    "_size" -> item.size
                    "mime_type" -> item.mime
                    "_data" -> item.file.path
                    "date_modified" -> item.file.lastModified() / 1000
                    "width", "height" -> 8
                    else -> 0
                }
            }.toTypedArray())
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(items.first { it.uri == uri }.file, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = items.firstOrNull { it.uri == uri }?.mime
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
