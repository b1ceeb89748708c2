/*
 * Wraps a local File or a content Uri as an OkHttp request body that copies its bytes into the
 * request while broadcasting upload progress. writeTo uses the File when one is given, and
 * otherwise opens the Uri through the app-wide ContentResolver. It works out a total from the
 * source size, then streams the data in DEFAULT_BUFFER_SIZE chunks. As it goes, it sends local
 * broadcasts carrying a percentage under the Constants.UPLOAD_PROGRESS action and extra. getSize
 * separately reads a Uri's size from its OpenableColumns metadata as a string.
 */
package com.solrario.tutorvi.network.core

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.solrario.tutorvi.application.Constants
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.util.FileUtils

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

import kotlin.io.use

import okhttp3.MediaType
import okhttp3.RequestBody

import okio.BufferedSink

/**
 * 데이터 업로드(전송) 진행률을 알리는 RequestBody
 */
class ProgressRequestBody(
    private val mFile: File? = null,
    private val mUri: Uri? = null
) : RequestBody() {

    override fun contentType(): MediaType? {
        // Every body of this class reports multipart/form-data as its type, whatever the source
        // holds.
        return MediaType.parse("multipart/form-data")
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        var fileLength: Long = -1L
        var inputStream: InputStream? = null
        // The total is twice the source size, so one full pass reaches about 50 percent. For
        // example, a 1000-byte file gives a total of 2000, and after 500 bytes the progress is 25.
        fileLength = if (mFile != null) {
            inputStream = FileInputStream(mFile)
            mFile.length() * 2
        } else if (mUri != null) {
            // Only the descriptor's statSize is needed. use closes the descriptor afterwards, and
            // a null descriptor leaves the size at -1.
            val parcelFileDescriptor =
                GlobalApplication.context.contentResolver.openFileDescriptor(mUri, "r")
            val size = parcelFileDescriptor?.use { it.statSize } ?: -1L
            // A size of zero or less becomes -1, which makes the copy below get skipped.
            val a = if (size > 0) {
                size * 2
            } else {
                -1L
            }
            Log.d(
                "test ",
                " a : $a /  b: ${FileUtils.getFileSize(GlobalApplication.context, mUri)}"
            )
            inputStream = GlobalApplication.context.contentResolver.openInputStream(mUri)
            a
        } else {
            -1L
        }
        DLog.i("upload fileLength=$fileLength")
        // Copying happens only with an open stream and a positive total. Otherwise nothing is
        // written to the sink, and any stream that was opened is just closed.
        if (inputStream != null && fileLength > 0) {
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            var uploaded: Long = 0
            var read: Int
            var p_loadingProgress = 0
            try {
                while (inputStream.read(buffer).also { read = it } != -1) {
                    // Progress is computed before the current chunk is counted. A broadcast goes
                    // out only when progress rises by at least 2 points: from 10 it fires at 12,
                    // but not at 11.
                    val progress = (100 * uploaded / fileLength).toInt()
                    if (progress > p_loadingProgress + 1) {
                        p_loadingProgress = progress
                        val intent = Intent(Constants.UPLOAD_PROGRESS)
                        intent.putExtra(Constants.UPLOAD_PROGRESS, p_loadingProgress)
                        LocalBroadcastManager.getInstance(GlobalApplication.context)
                            .sendBroadcast(intent)
                        DLog.i("upload progress=$p_loadingProgress")
                    }
                    uploaded += read
                    sink.write(buffer, 0, read)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                throw e
            } finally {
                inputStream.close()
            }
        } else {
            inputStream?.close()
        }
    }

    /**
     * Returns the SIZE column of the Uri's first row as text. It returns "-1" when there is no
     * cursor, no row, or a null size, and use closes the cursor.
     */
    fun getSize(uri: Uri): String {
        val c =
            GlobalApplication.context.contentResolver.query(uri, null, null, null, null, null)
        c?.use { cursor ->
            if (cursor.moveToFirst()) {
                val displayName =
                    cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                val size = if (!cursor.isNull(sizeIndex)) {
                    cursor.getString(sizeIndex)
                } else {
                    "-1"
                }
                return size
            }
        }
        return "-1"
    }
}
