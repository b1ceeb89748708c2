/*
 * Serves a fixed set of image rows under MediaStore's authority so the app's gallery queries land
 * here. install stores the row count in the companion and registers the provider under
 * MediaStore.AUTHORITY; query then answers any projection with count rows. laidOut and lists help
 * tests find lists and lay them out.
 */
package com.solrario.tutorvi.record

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric

/** The device's gallery: MediaStore images 1..count, all from one month, as the image tab reads them. */
class Gallery : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val cursor = MatrixCursor(projection)
        // One row per id from 1 to count; a count of 0 gives an empty cursor.
        for (id in 1..count) cursor.addRow(projection!!.map {
            when (it) {
                MediaStore.Images.Media._ID -> id.toString()
                MediaStore.Images.Media.DISPLAY_NAME -> "img$id.jpg"
                // Dates fall as ids rise: id 1 gives 1_699_999_999 and id 3 gives 1_699_999_997,
                // so a newest-first sort puts img1 first.
                MediaStore.Images.Media.DATE_MODIFIED -> 1_700_000_000L - id
                MediaStore.Images.Media.DATA -> "/sdcard/DCIM/img$id.jpg"
                else -> 0
            }
        }.toTypedArray())
        return cursor
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Static and kept between tests; set it through install before the app queries.
         */
        var count = 0
        fun install(images: Int) {
            count = images
            Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        }
    }
}

/** Lays a list out at a phone's size so its rows exist. */
fun laidOut(list: RecyclerView): RecyclerView {
    // A fixed 1080×1920 exact size makes the list create and bind its rows without a window.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return list
}

/** Every list under view. */
fun lists(view: View): List<RecyclerView> = when (view) {
    is RecyclerView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { lists(view.getChildAt(it)) }
    else -> emptyList()
}
