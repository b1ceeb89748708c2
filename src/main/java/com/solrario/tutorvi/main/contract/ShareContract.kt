/*
 * Covers only fetching the chat list: the view starts the request through Connection and gets back
 * either a list or an error code and message.
 */
package com.solrario.tutorvi.main.contract

import com.solrario.tutorvi.network.data.ChatListData

import java.util.ArrayList

interface ShareContract {
    interface Connection{
        var view: View
        fun getChatList(auSeq: Int, auType: String)
    }

    interface View{
        fun onGetChatList(result: ArrayList<ChatListData>)
        fun onErrorGetChatList(errorCode: Int, errorMsg: String)
    }

    // model에서 받아온 결과를 전달하는 callback
    interface ChatCallback{
        fun onGetChatList(result: ArrayList<ChatListData>)
        fun onErrorGetChatList(errorCode: Int, errorMsg: String)
    }
}
