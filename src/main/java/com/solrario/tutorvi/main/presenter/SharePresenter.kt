/*
 * Fetches the chat list through a new ChatModel on each call and forwards either the list or the
 * error to the view. For error codes 410 to 414, 110 or 701 to 705 it shows a logout dialog first.
 */
package com.solrario.tutorvi.main.presenter

import android.content.Context

import com.solrario.tutorvi.main.contract.MainContract
import com.solrario.tutorvi.main.contract.ShareContract
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.model.ChatModel
import com.solrario.tutorvi.util.view.CommonDialog

import java.util.ArrayList

class SharePresenter(context: Context) : ShareContract.Connection {
    /**
     * Must be set before getChatList is called, because the callback writes to it.
     */
    override lateinit var view: ShareContract.View
    var mContext: Context = context

    // chat 목록 가져오기 모델
    private lateinit var chatModel: ChatModel

    override fun  getChatList(auSeq: Int, auType: String) {
        chatModel = ChatModel()

        // ChatModel에서 받아온 결과 Presenter-> View로 전달
        chatModel.getChatList(auSeq, auType, object: MainContract.ChatCallback {
            override fun onGetChatList(result: ArrayList<ChatListData>) {
                view.onGetChatList(result)
            }

            override fun onErrorGetChatList(errorCode: Int, errorMsg: String){
                // Example: 110 opens the dialog and then reports to the view, while 500 goes
                // straight to the view.
                if(410 <= errorCode && 414 >= errorCode || errorCode==110 || 701 <= errorCode && 705 >= errorCode) {
                    // 로그아웃
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                    view.onErrorGetChatList(errorCode, errorMsg)
                }else{
                    view.onErrorGetChatList(errorCode, errorMsg)
                }
            }
        })
    }

}
