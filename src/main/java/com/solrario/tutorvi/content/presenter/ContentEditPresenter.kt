/*
 * Sends a chat message through ChatModel and routes the callback to the contract View. The caller
 * must assign view before a send completes; otherwise a callback reads the lateinit field and
 * throws. Error codes that call for logout are handled here with a dialog and are not passed on.
 * mContext is only used to build that dialog.
 */
package com.solrario.tutorvi.content.presenter

import android.content.Context
import android.net.Uri

import com.solrario.tutorvi.chat.contract.ChatContract
import com.solrario.tutorvi.chat.data.ChatSendData
import com.solrario.tutorvi.chat.model.ChatModel
import com.solrario.tutorvi.content.contract.ContentEditContract
import com.solrario.tutorvi.util.view.CommonDialog

import java.io.File

class ContentEditPresenter(context: Context) : ContentEditContract.Connection {
    override lateinit var view: ContentEditContract.View
    private val chatModel = ChatModel()

    /**
     * Public and mutable; the dialog uses whatever context this holds when the error arrives, not
     * the one passed to the constructor.
     */
    var mContext: Context = context

    override fun sendMessage(acu_seq: Int, ac_seq: Int, acr_seq: Int,
                             acrm_message: String,
                             acrm_message_type: String,
                             au_seq: Int,
                             acr_type: String,
                             acrmService: String,
                             file: File?, uri: Uri?) {
        // All arguments pass to ChatModel unchanged; the result comes back only through this
        // anonymous callback, which forwards to the current view.
        chatModel.sendMessage(acu_seq, ac_seq, acr_seq, acrm_message, acrm_message_type, au_seq, acr_type, acrmService, file, uri, object: ChatContract.UploadCallback {
            override fun onSendMessage(result: ChatSendData) {
                view.onSendMessage(result)
            }

            override fun onErrorSendMessage(errorCode: Int, errorMsg: String) {
                // Codes 410–414, 110 and 701–705 open the logout dialog and never reach the view.
                // Every other code goes to view.onErrorSendMessage.
                if (errorCode in 410..414 || errorCode == 110 || errorCode in 701..705) {
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                } else {
                    view.onErrorSendMessage(errorCode, errorMsg)
                }
            }
        })
    }
}
