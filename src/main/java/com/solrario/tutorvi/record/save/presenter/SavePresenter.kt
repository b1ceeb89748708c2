/*
 * Forwards feedback and homework uploads from the save screen to network models and routes each
 * callback back to the view. Feedback goes through one ChatModel kept for the presenter's life,
 * while homework builds a new HomeworkModel on every call. Both error paths use the same rule:
 * codes 410 to 414, 110 and 701 to 705 open a logout dialog built from the stored context instead
 * of reaching the view. The view therefore only sees the other errors.
 */
package com.solrario.tutorvi.record.save.presenter

import android.content.Context
import android.net.Uri
import com.solrario.tutorvi.chat.contract.ChatContract
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatSendData
import com.solrario.tutorvi.chat.model.ChatModel
import com.solrario.tutorvi.network.model.HomeworkModel
import com.solrario.tutorvi.preview.contract.PreviewContract
import com.solrario.tutorvi.record.save.contract.SaveContract
import com.solrario.tutorvi.util.view.CommonDialog
import java.io.File

class SavePresenter(var context: Context, override var view: SaveContract.View) : SaveContract.Connection {

    private val chatModel: ChatModel = ChatModel()

    override fun uploadFeedback(
        acu_seq: Int,
        ac_seq: Int,
        acr_seq: Int,
        acrm_message: String,
        acrm_message_type: String,
        au_seq: Int,
        acr_type: String,
        file: File?,
        uri: Uri?
    ) {

        // The arguments pass straight through, with the fixed literal "F" added after acr_type and
        // the upload callback last.
        chatModel.sendMessage(
            acu_seq,
            ac_seq,
            acr_seq,
            acrm_message,
            acrm_message_type,
            au_seq,
            acr_type,
            "F",
            file,
            uri,
            object : ChatContract.UploadCallback {
                override fun onSendMessage(result: ChatSendData) {
                    view.onUploadFeedback(result)
                }

                override fun onErrorSendMessage(errorCode: Int, errorMsg: String) {
                    // These error codes end the session, so the user is logged out
                    if (errorCode in 410..414 || errorCode == 110 || errorCode in 701..705) {
                        CommonDialog(context).showLogOutDialog(errorMsg)
                    } else {
                        // Any code outside the logout set, such as 409 or 415, is left for the
                        // view to handle.
                        view.onErrorUploadFeedback(errorCode, errorMsg)
                    }
                }
            })
    }

    override fun saveHomework(
        ahsSeq: Int,
        submitAcuSeq: Int,
        submitAttachType: String,
        submitAuSeq: Int,
        submitEvent: String,
        file: File?,
        uri: Uri?
    ) {
        // The fixed false argument goes just before the callback, and file and uri are forwarded
        // even when both are null.
        HomeworkModel().getHomeworkSubmitSave(
            ahsSeq,
            submitAcuSeq,
            submitAttachType,
            submitAuSeq,
            submitEvent,
            file,
            uri,
            false,
            object : PreviewContract.SaveHomeworkCallback {
                override fun onSaveHomework(result: ChatData) {
                    view.onSaveHomework(result)
                }

                // This uses the same split as the feedback path. For example, 701 or 110 shows the
                // logout dialog and the view gets no callback, while 400 or 500 reaches
                // onErrorSaveHomework.
                override fun onErrorSaveHomework(errorCode: Int, errorMsg: String) {
                    // These error codes end the session, so the user is logged out
                    if (errorCode in 410..414 || errorCode == 110 || errorCode in 701..705) {
                        CommonDialog(context).showLogOutDialog(errorMsg)
                    } else {
                        view.onErrorSaveHomework(errorCode, errorMsg)
                    }
                }
            })
    }

}
