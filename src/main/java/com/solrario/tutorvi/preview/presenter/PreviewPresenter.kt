/*
 * Runs the preview screen's downloads and homework saving for a PreviewContract view. Downloads go
 * through PreviewModel, and a successful response body is copied to disk on a new background
 * thread by writeToFile, which then reports the saved file's path to the view. Homework saving
 * goes through a new HomeworkModel, and its result is passed straight to the view. In every
 * failure callback, a fixed set of error codes opens a logout dialog instead of reaching the view.
 */
package com.solrario.tutorvi.preview.presenter

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.network.model.HomeworkModel
import com.solrario.tutorvi.preview.contract.PreviewContract
import com.solrario.tutorvi.preview.model.PreviewModel
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.view.CommonDialog
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.concurrent.thread
import okhttp3.ResponseBody

class PreviewPresenter: PreviewContract.Connection{

    var context: Context
    override var view : PreviewContract.View
    /**
     * The same model instance starts both kinds of download and receives cancelDownload, so
     * cancelling acts on the request this presenter started.
     */
    private val previewModel : PreviewModel = PreviewModel()

    constructor(context: Context, view: PreviewContract.View) {
        this.context = context
        this.view = view
    }

    /**
     * isDownlaodUse is handed on to writeToFile, where true saves into the download folder and
     * false into the preview file path.
     */
    override fun downloadPreview(fileUrl: String, isDownlaodUse: Boolean) {
        previewModel.downloadPreviw(fileUrl, object : PreviewContract.DownloadCallback {
            override fun onDownloadPreview(responseBody: ResponseBody) {

                // The body is copied on a new thread, so the stream is not read on the callback's
                // thread.
                thread{
                    writeToFile(fileUrl, responseBody, isDownlaodUse)
                }
            }

            override fun onErrorDownloadPreview(errorCode: Int, errorMsg: String) {
                // 지정된 에러 코드는 로그아웃 다이얼로그 표시
                if( (errorCode >= 410 && errorCode <= 414)
                    || errorCode == 110
                    || (errorCode >= 701
                            && errorCode <= 705)) {
                    CommonDialog(context).showLogOutDialog(errorMsg)
                } else {
                    view.onErrorDownload(errorCode, errorMsg)
                }
            }
        })
    }

    override fun downloadFile(fileUrl: String, attach_seq: Int) {
        // The request is keyed by attach_seq, and fileUrl is only used to name the saved file,
        // which always goes to the download folder.
        previewModel.downloadFile(attach_seq, object : PreviewContract.DownloadCallback {
            override fun onDownloadPreview(responseBody: ResponseBody) {
                thread {
                    writeToFile(fileUrl, responseBody, true)
                }
            }
            override fun onErrorDownloadPreview(errorCode: Int, errorMsg: String) {
                // 지정된 에러 코드는 로그아웃 다이얼로그 표시
                if( (errorCode >= 410 && errorCode <= 414)
                    || errorCode == 110
                    || (errorCode >= 701 && errorCode <= 705)) {
                    CommonDialog(context).showLogOutDialog(errorMsg)
                } else {
                    view.onErrorDownload(errorCode, errorMsg)
                }
            }
        })
    }

    override fun cancelDownload() {
        previewModel.cancelDownload()
    }

    override fun saveHomework(
        ahsSeq: Int,
        acuSeq: Int,
        attachType: String,
        auSeq: Int,
        event: String,
        attachUrl: Uri?,
        attach: File?
    ) {
        // The trailing true is passed through to getHomeworkSubmitSave as given, and a ChatData
        // result is handed to the view unchanged.
        HomeworkModel().getHomeworkSubmitSave(ahsSeq, acuSeq, attachType, auSeq, event,
            attach, attachUrl, true, object: PreviewContract.SaveHomeworkCallback{
                override fun onSaveHomework(result: ChatData) {
                    view.onSaveHomework(result)
                }

                override fun onErrorSaveHomework(errorCode: Int, errorMsg: String) {
                    // 지정된 에러 코드는 로그아웃 다이얼로그 표시
                    if( (errorCode >= 410 && errorCode <= 414)
                        || errorCode == 110
                        || (errorCode >= 701 && errorCode <= 705)) {
                        CommonDialog(context).showLogOutDialog(errorMsg)
                    } else {
                        view.onErrorSaveHomework(errorCode, errorMsg)
                    }
                }
            })
    }

    /**
     * The saved file is named after the text following the last slash in fileUrl; for example,
     * ".../files/a.pdf" becomes "a.pdf".
     */
    fun writeToFile(fileUrl: String, body: ResponseBody, isDownlaodUse: Boolean = false) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            try {
                // Input is buffered 8 KB at a time and copied in 4 KB chunks until read returns -1
                // at the end of the stream.
                val bis = BufferedInputStream(body.byteStream(), 8192)
                val rawBuffer = ByteArray(4096)
                val file : File = if(isDownlaodUse) {
                    File(FileUtils.getDownloadFileFolder(fileUrl.substringAfterLast("/")))
                } else {
                    File(FileUtils.getDownloadFilePath(fileUrl.substringAfterLast("/")))
                }

                val fos = FileOutputStream(file)

                try {
                    while (true) {
                        val readNum = bis.read(rawBuffer)
                        if (readNum == -1) {
                            break
                        }
                        fos.write(rawBuffer, 0, readNum)
                    }
                    fos.flush()
                    // This call runs on the thread that runs writeToFile, after the flush, and
                    // passes the file's absolute path.
                    this.view.onDownloadComplete(file.absolutePath)
                } catch (e: IOException) {
                    // The partly written file is removed, and the error reaches the view on the
                    // main thread.
                    e.printStackTrace()
                    file.delete()
                    Handler(Looper.getMainLooper()).post { this.view.onErrorDownload(-1, e.message ?: "") }
                } finally {
                    // Both streams are closed here whether the copy succeeded or failed.
                    fos.close()
                    bis.close()
                }
            }catch (e: IOException) {
                body.close()
                e.printStackTrace()
                Handler(Looper.getMainLooper()).post { this.view.onErrorDownload(-1, e.message ?: "") }
            }
        }
    }
}
