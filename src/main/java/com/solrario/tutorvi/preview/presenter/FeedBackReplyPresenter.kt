/*
 * Sends new feedback replies and deletes existing ones through one FeedbackModel, and passes each
 * result back to the view. Each request gives the model an anonymous callback. A success goes
 * straight to the view. Error codes 410–414, 110 and 701–705 open a logout dialog built from
 * context, and the view never hears about them; any other code is forwarded to the view.
 */
package com.solrario.tutorvi.preview.presenter

import android.content.Context

import com.solrario.tutorvi.network.data.FeedbackReplyData
import com.solrario.tutorvi.network.model.FeedbackModel
import com.solrario.tutorvi.preview.contract.FeedbackReplyContract
import com.solrario.tutorvi.util.view.CommonDialog

class FeedBackReplyPresenter(var context: Context,
                             override var view: FeedbackReplyContract.View) : FeedbackReplyContract.Connection {

    /**
     * Created with the presenter and used by both sendReply and deleteReply.
     */
    private val feedbackModel: FeedbackModel = FeedbackModel()

    override fun sendReply(
            parentsAfrSeq: Int,
            acrSeq: Int,
            acrType: String,
            acSeq: Int,
            acuSeq: Int,
            afrAttachSeq: Int,
            afrType: String,
            afrTime: Int,
            auSeq: Int,
            afrContents: String
    ) {
        // All ten values are passed on unchanged and in the same order, and the outcome comes back
        // only through the callback object given last.
        feedbackModel.sendReply(
                parentsAfrSeq,
                acrSeq,
                acrType,
                acSeq,
                acuSeq,
                afrAttachSeq,
                afrType,
                afrTime,
                auSeq,
                afrContents,
                object : FeedbackReplyContract.sendFeedbackCallback {
                    override fun onSendReply(result: FeedbackReplyData) {
                        view.onSendReply(result)
                    }

                    override fun onErrorSendReply(errorCode: Int, errorMsg: String) {
                        // For example, code 412 or 703 shows the logout dialog and
                        // onErrorSendReply is never called, while 400 goes to the view.
                        if (errorCode in 410..414
                                || errorCode == 110
                                || errorCode in 701..705)
                            CommonDialog(context).showLogOutDialog(errorMsg)
                        else view.onErrorSendReply(errorCode, errorMsg)
                    }
                })
    }

    override fun deleteReply(afr_seq: Int) {
        feedbackModel.deleteReply(afr_seq, object : FeedbackReplyContract.deleteRelpyCallback{
            override fun ondeleteRelpyCallback(result: String) {
                view.ondeleteRelpyCallback(result)
            }

            override fun onErrordeleteRelpyCallback(errorCode: Int, errorMsg: String) {
                // This uses the same code ranges as sendReply, so a delete that fails with 110
                // shows the logout dialog instead of calling onErrordeleteRelpyCallback.
                if (errorCode in 410..414
                    || errorCode == 110
                    || errorCode in 701..705)
                    CommonDialog(context).showLogOutDialog(errorMsg)
                else view.onErrordeleteRelpyCallback(errorCode, errorMsg)
            }

        })
    }
}
