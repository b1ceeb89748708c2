/*
 * Declares the contract for posting and deleting replies to feedback. A Connection holds its View,
 * takes send and delete requests, and each outcome comes back to the View as a success or error
 * callback. The standalone callback interfaces repeat these result pairs, one per operation.
 */
package com.solrario.tutorvi.preview.contract

import com.solrario.tutorvi.network.data.FeedbackReplyData

class FeedbackReplyContract {

    interface Connection{
        var view:View
        fun sendReply(parentsAfrSeq:Int, acrSeq:Int, acrType:String, acSeq:Int, acuSeq:Int, afrAttachSeq:Int, afrType:String, afrTime:Int, auSeq:Int, afrContents:String)
        fun deleteReply(afr_seq:Int)

    }

    interface View{
        fun onSendReply(result: FeedbackReplyData)
        fun onErrorSendReply(errorCode: Int, errorMsg: String)

        /**
         * These two signatures match deleteRelpyCallback exactly, so a class that implements both
         * interfaces satisfies both with a single override of each.
         */
        fun ondeleteRelpyCallback(result: String)
        fun onErrordeleteRelpyCallback(errorCode: Int, errorMsg: String)

    }

    interface getFeedbackCallback {
        fun onGetFeedBackList(result: ArrayList<FeedbackReplyData>)
        fun onErrorGetFeedBackList(errorCode: Int, errorMsg: String)

    }

    interface sendFeedbackCallback {
        fun onSendReply(result: FeedbackReplyData)
        fun onErrorSendReply(errorCode: Int, errorMsg: String)

    }
    interface deleteRelpyCallback {
        fun ondeleteRelpyCallback(result: String)
        fun onErrordeleteRelpyCallback(errorCode: Int, errorMsg: String)

    }
}
