/*
 * Pairs a Connection, which sends a chat message and holds the View it reports to, with a View
 * that gets the result or an error code and message. file and uri default to null, so a text-only
 * send can leave them out.
 */
package com.solrario.tutorvi.content.contract

import android.net.Uri

import com.solrario.tutorvi.chat.data.ChatSendData

import java.io.File

interface ContentEditContract {

    interface Connection {
        var view: View

        fun sendMessage(  acu_seq :Int,
                          ac_seq: Int,
                          acr_seq: Int,
                          acrm_message:String,
                          acrm_message_type : String,
                          au_seq :Int,
                          acr_type:String,
                          acrmService:String,
                          file: File? = null,
                          uri: Uri? = null)
    }

    interface View {
        fun onSendMessage(result: ChatSendData)
        fun onErrorSendMessage(errorCode: Int, errorMsg: String)
    }
}
