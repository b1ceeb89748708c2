/*
 * Backs a feedback viewer: it loads the replies for one attachment, submits homework, and
 * downloads a file to local storage. Every network call reports through a callback. Successes are
 * forwarded to the view, and error codes 410–414, 110 and 701–705 open a logout dialog instead of
 * reaching the view. A downloaded body is copied to a file on a newly started thread, so
 * onDownloadComplete, and the onErrorDownload calls made by writeToFile, run on that worker
 * thread. cancelDownload only hands off to the same PreviewModel that started the download.
 */
package com.solrario.tutorvi.preview.presenter

import android.content.Context
import android.net.Uri

import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.network.data.FeedbackReplyData
import com.solrario.tutorvi.network.model.FeedbackModel
import com.solrario.tutorvi.network.model.HomeworkModel
import com.solrario.tutorvi.preview.contract.FeedbackViewerContract
import com.solrario.tutorvi.preview.contract.PreviewContract
import com.solrario.tutorvi.preview.model.PreviewModel
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.view.CommonDialog

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayList

import kotlin.concurrent.thread

import okhttp3.ResponseBody

class FeedBackViewerPresenter (var context: Context,
                               override var view: FeedbackViewerContract.View)
    : FeedbackViewerContract.Connection{

    private val feedbackModel = FeedbackModel()
    /**
     * Kept for the presenter's lifetime so that cancelDownload reaches the model that started the
     * download.
     */
    private val previewModel = PreviewModel()

    override fun getReplyList(afrAttachSeq: Int) {
        feedbackModel.getReplyList(afrAttachSeq,  object : FeedbackViewerContract.getFeedbackCallback{
            override fun onGetFeedBackList(result: ArrayList<FeedbackReplyData>) {
                view.onGetFeedBackList(result)
            }

            override fun onErrorGetFeedBackList(errorCode: Int, errorMsg: String) {
                if (errorCode in 410..414
                        || errorCode == 110
                        || errorCode in 701..705)
                    CommonDialog(context).showLogOutDialog(errorMsg)
                else view.onErrorGetFeedBackList(errorCode, errorMsg)
            }
        })
    }
    override fun saveHomework(
            ahsSeq: Int,
            submitAcuSeq: Int,
            submitAttachType: String,
            submitAuSeq: Int,
            submitEvent: String,
            uri: Uri?
    ){
        // A new HomeworkModel is built for every call, and the null and true arguments are the
        // same for every submission made from this presenter.
        HomeworkModel().getHomeworkSubmitSave(
                ahsSeq,
                submitAcuSeq,
                submitAttachType,
                submitAuSeq,
                submitEvent, null, uri, true,
                object : PreviewContract.SaveHomeworkCallback{
                    override fun onSaveHomework(result: ChatData) {
                        view.onSaveHomework(result)
                    }
                    override fun onErrorSaveHomework(errorCode: Int, errorMsg: String) {
                        if (errorCode in 410..414
                                || errorCode == 110
                                || errorCode in 701..705)
                            CommonDialog(context).showLogOutDialog(errorMsg)
                        else view.onErrorSaveHomework(errorCode, errorMsg)
                    }
                }
        )
    }

    /**
     * isDownlaodUse only chooses which FileUtils location receives the file, and it is passed
     * through to writeToFile.
     */
    override fun downloadPreview(fileUrl: String, isDownlaodUse: Boolean) {
        previewModel.downloadPreviw(fileUrl, object : PreviewContract.DownloadCallback {

            override fun onDownloadPreview(responseBody: ResponseBody) {
                // The copy runs on its own thread, so the callback's thread is not held for the
                // whole transfer.
                thread(start = true) {
                    // 파일에 데이터 기록
                    writeToFile(fileUrl, responseBody, isDownlaodUse)
                }
            }

            override fun onErrorDownloadPreview(errorCode: Int, errorMsg: String) {
                if (errorCode in 410..414 || errorCode == 110 || errorCode in 701..705)
                    CommonDialog(context).showLogOutDialog(errorMsg)
                else view.onErrorDownload(errorCode, errorMsg)

            }
        })
    }

    override fun cancelDownload() {
        previewModel.cancelDownload()
    }

    private fun writeToFile(fileUrl: String, body: ResponseBody, isDownlaodUse: Boolean = false) {
        try {
            val data = ByteArray(4096)
            val input = BufferedInputStream(body.byteStream(), 8192)

            val outputFile = File(if(isDownlaodUse) FileUtils.getDownloadFileFolder(fileUrl.substringAfterLast("/"))
                    else FileUtils.getDownloadFilePath(fileUrl.substringAfterLast("/")))
            // If the file cannot be opened, input is closed here because the finally below does
            // not yet apply, and the exception is rethrown to the outer catch.
            val output = try {
                FileOutputStream(outputFile)
            } catch (e: IOException) {
                input.close()
                throw e
            }
            try {
                // A read can return fewer than 4096 bytes, so only the first count bytes of data
                // are written. A return of -1 marks the end of the stream.
                while (true) {
                    val count = input.read(data)
                    if (count == -1) break
                    output.write(data, 0, count)
                }

                // The flush runs before the path is handed to the view.
                output.flush()

                // 다운로드 완료 인터페이스 지정
                view.onDownloadComplete(outputFile.absolutePath)
            } catch (e: IOException) {
                // If copying fails, onDownloadComplete is skipped, the partly written file is
                // removed and the view gets an error.
                e.printStackTrace()
                outputFile.delete()
                // -1 marks a local I/O failure rather than a server error code, and a null message
                // is sent as an empty string.
                view.onErrorDownload(-1, e.message ?: "")
            } finally {
                // This runs whether or not the copy succeeded, and it closes output before input.
                output.close()
                input.close()
            }

        } catch (e: IOException) {
            e.printStackTrace()
            // This reports failures that reach the outer catch, such as the open failure rethrown
            // above, with the same -1 code.
            view.onErrorDownload(-1, e.message ?: "")
        }
    }
}
