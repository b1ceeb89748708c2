/*
 * Declares the contract for previewing and downloading attachments and submitting homework. The
 * View receives a local file path after a download. DownloadCallback carries the raw response body
 * instead, and SaveHomeworkCallback carries the saved ChatData.
 */
package com.solrario.tutorvi.preview.contract

import android.net.Uri

import com.solrario.tutorvi.chat.data.ChatData

import java.io.File

import okhttp3.ResponseBody

class PreviewContract {

    interface Connection{
        var view:View
        fun downloadPreview(fileUrl:String, isDownLoadUse:Boolean = false)
        /**
         * PreviewModel.downloadFile identifies the file by attach_seq alone and never uses a URL.
         */
        fun downloadFile(fileUrl:String, attach_seq: Int)
        fun cancelDownload()

        /**
         * attach defaults to null, so callers may pass only the Uri.
         */
        fun saveHomework(ahsSeq:Int, acuSeq:Int, attachType:String, auSeq:Int, event:String, attachUrl:Uri?, attach: File? = null)

    }

    interface View{
        //이미지 다운로드 콜백
        fun onDownloadComplete(filePath: String)
        fun onErrorDownload(errorCode: Int, errorMsg: String)

        //숙제제출 콜백
        fun onSaveHomework(result: ChatData)
        fun onErrorSaveHomework(errorCode: Int, errorMsg: String)

    }
    interface SaveHomeworkCallback {
        fun onSaveHomework(result: ChatData)
        fun onErrorSaveHomework(errorCode: Int, errorMsg: String)
    }

    /**
     * PreviewModel reports both preview and file downloads through this callback, so its
     * implementer cannot tell from the callback alone which kind of download finished.
     */
    interface DownloadCallback {
        fun onDownloadPreview(responseBody: ResponseBody)
        fun onErrorDownloadPreview(errorCode: Int, errorMsg: String)
    }
}
