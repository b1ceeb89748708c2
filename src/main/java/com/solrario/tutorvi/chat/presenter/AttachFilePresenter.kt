/*
 * Relays a chat room's attachment-list request to ChatModel and forwards the model's callback
 * unchanged to the attached AttachFileContract.View: either the list of AttachFileData or an error
 * code with its message.
 */
package com.solrario.tutorvi.chat.presenter

import android.content.Context

import com.solrario.tutorvi.chat.contract.AttachFileContract
import com.solrario.tutorvi.chat.model.ChatModel
import com.solrario.tutorvi.network.data.AttachFileData

import java.util.ArrayList

class AttachFilePresenter (var context:Context, override var  view : AttachFileContract.View): AttachFileContract.Connection{
    private val chatModel = ChatModel()
    lateinit var mContext:Context


    override fun getChatAttachList(acr_seq: Int) {
        chatModel.getChatAttachList(acr_seq,object : AttachFileContract.getAttachFileCallback{
            // The list goes straight through with no filtering, and errors skip the logout check
            // that ChatPresenter applies.
            override fun onGetAttachFile(result: ArrayList<AttachFileData>) {
                view.onGetAttachFile(result)
            }

            override fun onErrorAttachFile(errorCode: Int, errorMsg: String) {
                view.onErrorAttachFile(errorCode,errorMsg)
            }

        })
    }
}
