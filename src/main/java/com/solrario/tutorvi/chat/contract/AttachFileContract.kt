/*
 * Declares the screen and request sides for loading a chat room's attachments: a Connection holds
 * a View, takes acr_seq, and results come as a list or as an error code with a message.
 */
package com.solrario.tutorvi.chat.contract

import com.solrario.tutorvi.network.data.AttachFileData

interface AttachFileContract {
    interface View {
        fun onGetAttachFile(result : ArrayList<AttachFileData>)
        fun onErrorAttachFile(errorCode: Int, errorMsg: String)

    }

    interface Connection {
        var view: View
        fun getChatAttachList(acr_seq : Int)

    }

    interface getAttachFileCallback {
        fun onGetAttachFile(result : ArrayList<AttachFileData>)
        fun onErrorAttachFile(errorCode: Int, errorMsg: String)

    }
}
