/*
 * Declares the contract between a save screen and its presenter: the Connection side sends
 * feedback and homework uploads, and the View side gets back each upload's result or an error code
 * with its message.
 */
package com.solrario.tutorvi.record.save.contract

import android.net.Uri
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatSendData
import java.io.File

interface SaveContract {

    interface View {

        fun onUploadFeedback(result: ChatSendData)
        fun onErrorUploadFeedback(errorCode: Int, errorMsg: String)

        fun onSaveHomework(result: ChatData)
        fun onErrorSaveHomework(errorCode: Int, errorMsg: String)
    }

    interface Connection {
        var view: View

        /**
         * Both file and uri default to null, so a caller may leave out either attachment or both.
         */
        fun uploadFeedback(acu_seq: Int,
                           ac_seq: Int,
                           acr_seq: Int,
                           acrm_message: String,
                           acrm_message_type: String,
                           au_seq: Int,
                           acr_type: String,
                           file: File? = null,
                           uri: Uri? = null
        )

        fun saveHomework(
            ahsSeq: Int,
            submitAcuSeq: Int,
            submitAttachType: String,
            submitAuSeq: Int,
            submitEvent: String,
            file: File? = null,
            uri: Uri? = null
        )
    }
}
