/*
 * Declares the contract for the feedback viewer. Its Connection downloads a preview, loads the
 * feedback and reply list for an attachment and submits homework. Each of these operations reports
 * back to the View as a success or error pair.
 */
package com.solrario.tutorvi.preview.contract

import android.net.Uri

import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.network.data.FeedbackReplyData

class FeedbackViewerContract{

    interface Connection{
        var view:View
        /**
         * isDownLoadUse defaults to false, so callers may pass only the URL. Overriding
         * implementations inherit this default and cannot declare their own.
         */
        fun downloadPreview(fileUrl:String, isDownLoadUse:Boolean = false)
        fun getReplyList(afr_attach_seq:Int)

        fun cancelDownload()
        /**
         * uri is nullable, so a submission can be made without any file reference.
         */
        fun saveHomework(ahsSeq:Int, submitAcuSeq:Int, submitAttachType:String, submitAuSeq:Int, submitEvent:String, uri:Uri?)


    }

    interface View{
        //이미지 다운로드 콜백
        fun onDownloadComplete(filePath: String)
        fun onErrorDownload(errorCode: Int, errorMsg: String)
        //피드백, 피드백답글 리스트 콜백
        fun onGetFeedBackList(result: ArrayList<FeedbackReplyData>)
        fun onErrorGetFeedBackList(errorCode: Int, errorMsg: String)

        //숙제제출 콜백
        fun onSaveHomework(result: ChatData)
        fun onErrorSaveHomework(errorCode: Int, errorMsg: String)



    }

    interface getFeedbackCallback {
        fun onGetFeedBackList(result: ArrayList<FeedbackReplyData>)
        fun onErrorGetFeedBackList(errorCode: Int, errorMsg: String)

    }
}
