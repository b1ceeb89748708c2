package com.solrario.tutorvi.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.network.core.ProgressRequestBody
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Files of the app: captures and edited images (capture folder), recordings and transcoded videos
 * (TutorVi folder), previews (cache) and user downloads (Download/TutorVi), and multipart parts.
 */
object FileUtils {

    private val appDir: File
        get() = GlobalApplication.context.getExternalFilesDir(null) ?: GlobalApplication.context.filesDir

    private fun folder(parent: File, name: String): File = File(parent, name).apply { mkdirs() }

    fun createPart(value: String): RequestBody = RequestBody.create(MultipartBody.FORM, value)

    /**
     * The file part: a file takes priority over a uri. The name is the file's name, else the last
     * segment of the uri path with ':' as '_', else partName; suffix is added when it has no '.'.
     */
    fun prepareFilePart(partName: String, file: File?, uri: Uri?, suffix: String): MultipartBody.Part {
        var fileName = file?.name ?: uri?.path?.substringAfterLast("/")?.replace(":", "_") ?: partName
        DLog.i("fileName=$fileName")
        if (!fileName.contains(".")) fileName += suffix
        return MultipartBody.Part.createFormData(partName, encodeHeadInfo(fileName), ProgressRequestBody(file, uri))
    }

    fun getSuffixFromContentType(type: String): String = when (type) {
        "V" -> ".mp4"
        "P" -> ".jpg"
        "A" -> ".pdf"
        else -> ""
    }

    /** Header values take printable ASCII only; anything else becomes \uXXXX. */
    private fun encodeHeadInfo(headInfo: String): String {
        val buff = StringBuilder()
        for (c in headInfo) {
            if (c.code in 0x20..0x7e) buff.append(c) else buff.append(String.format("\\u%04x", c.code))
        }
        return buff.toString()
    }

    /** Size in bytes, 0 when unknown. */
    fun getFileSize(context: Context, uri: Uri): Long {
        try {
            if (uri.scheme == null || uri.scheme == "file") return File(uri.path ?: return 0L).length()
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) return c.getLong(0)
            }
            return context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
        } catch (e: Exception) {
            e.printStackTrace()
            return 0L
        }
    }

    fun deleteFile(path: String) {
        val file = File(path)
        if (file.exists()) file.delete()
    }

    /** Deletes a temporary image that getCapturePath or saveImage named fileName. */
    fun removeMediaFile(fileName: String) {
        deleteFile(getCapturePath(fileName))
    }

    /** Saves bitmap as a JPEG in the capture folder and returns its file Uri. */
    @Throws(IOException::class)
    fun saveImage(context: Context, bitmap: Bitmap, fileName: String): Uri {
        val file = File(getCapturePath(fileName))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return Uri.fromFile(file)
    }

    fun getCapturePath(fileName: String): String = File(getCaptureFile(), fileName).absolutePath

    /** The capture folder (shared through the FileProvider). */
    fun getCaptureFile(): File = folder(appDir, "capture")

    fun createImageFile(context: Context): File? = try {
        File.createTempFile(SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + "_", ".jpg", getCaptureFile())
    } catch (e: IOException) {
        e.printStackTrace()
        null
    }

    /** Recordings and transcoded videos. */
    fun getFeedbackFilePath(fileName: String): String = File(folder(appDir, Constants.FORDER_NAME), fileName).absolutePath

    /** A download the user asked for: Download/TutorVi, or the app's own Download folder if that can't be made. */
    fun getDownloadFileFolder(fileName: String): String {
        var dir = folder(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Constants.FORDER_NAME)
        if (!dir.isDirectory) dir = folder(appDir, Environment.DIRECTORY_DOWNLOADS)
        return File(dir, fileName).absolutePath
    }

    /** A file fetched only to be previewed. */
    fun getDownloadFilePath(fileName: String): String =
        File(folder(GlobalApplication.context.cacheDir, "download"), fileName).absolutePath

    /** A file path for uri: its MediaStore path when readable, otherwise a copy in the cache. */
    fun getRealPathFromURI(context: Context, uri: Uri): String? {
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0) && File(c.getString(0)).canRead()) return c.getString(0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return try {
            val name = uri.lastPathSegment?.substringAfterLast("/")?.replace(":", "_") ?: "shared"
            val file = File(folder(context.cacheDir, "share"), name)
            context.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(file).use { input.copyTo(it) } } ?: return null
            file.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    fun getBitmapFromUri(context: Context, uri: Uri): Bitmap? = try {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
