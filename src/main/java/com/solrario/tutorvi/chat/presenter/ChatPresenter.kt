/*
 * Mediates between a chat screen's view and the models: each method calls ChatModel or
 * HomeworkModel with an anonymous callback that hands the result to the view. Entering a room,
 * loading messages, sending a message and fetching homework submission info share one error rule:
 * codes 410 to 414, 110 and 701 to 705 open a logout dialog built from the constructor's context
 * instead of reaching the view. Creating a notice and leaving a group chat forward every error to
 * the view. The presenter keeps no state of its own between calls beyond its single chatModel.
 */
package com.solrario.tutorvi.chat.presenter

import android.content.Context
import android.net.Uri

import com.solrario.tutorvi.chat.contract.ChatContract
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatEnterData
import com.solrario.tutorvi.chat.data.ChatSendData
import com.solrario.tutorvi.chat.model.ChatModel
import com.solrario.tutorvi.main.contract.MainContract
import com.solrario.tutorvi.network.data.homeworkSubmitData
import com.solrario.tutorvi.network.model.HomeworkModel
import com.solrario.tutorvi.util.view.CommonDialog

import java.io.File
import java.util.ArrayList

class ChatPresenter(var context:Context, override var view : ChatContract.View):ChatContract.Connection {
    private val chatModel = ChatModel()
    lateinit var mContext:Context

    override fun enterChatroom(acr_seq: Int, acr_type: String, au_seq: Int) {
        chatModel.enterChatroom(acr_seq,acr_type,au_seq,object : ChatContract.ChatEnterCallback{
            override fun onEnterChatroom(result: ChatEnterData) {
                view.onEnterChatroom(result)
            }

            // Auth/session error codes force a logout dialog
            override fun onErrorEnterChatRoom(errorCode: Int, errorMsg: String) {
                // && binds tighter than ||, so this is three inclusive ranges: 410 to 414, exactly
                // 110, and 701 to 705. For example, 414 and 701 match, while 415 and 700 go to the
                // view.
                if( errorCode >=410 && errorCode <=414
                    || errorCode == 110
                    || errorCode >=701 && errorCode <=705) {
                    // Matched codes stop here, so the view gets no onErrorEnterChatRoom call for
                    // them.
                    CommonDialog(context).showLogOutDialog(errorMsg)

                }else {
                    view.onErrorEnterChatRoom(errorCode, errorMsg)
                }
            }

        })
    }

    override fun getMessageList(acr_seq: Int, acu_seq: Int) {
        chatModel.getMessageList(acr_seq,acu_seq, object : ChatContract.MessageListCallback{
            override fun onGetMessageList(result: ArrayList<ChatData>) {
                view.onGetMessageList(result)
            }

            override fun onErrorGetMessageList(errorCode: Int, errorMsg: String) {
                // Same code ranges as in enterChatroom; for example, 110 shows the logout dialog,
                // while 111 reaches view.onErrorGetMessageList.
                if( errorCode >=410 && errorCode <=414
                    || errorCode == 110
                    || errorCode >=701 && errorCode <=705) {
                    CommonDialog(context).showLogOutDialog(errorMsg)

                }else {
                    view.onErrorGetMessageList(errorCode, errorMsg)
                }
            }

        })
    }
    override fun sendMessage(acu_seq: Int, ac_seq: Int, acr_seq: Int, acrm_message: String, acrm_message_type: String,
                             au_seq: Int, acr_type: String, acrmService: String, file: File?, uri: Uri?) {
        // file and uri are both nullable and passed through unchanged, with no check here on
        // which, if either, is set for the given acrm_message_type.
        chatModel.sendMessage(acu_seq,ac_seq,acr_seq,acrm_message,acrm_message_type,au_seq,acr_type,acrmService,file,uri,object :ChatContract.UploadCallback{
            // The ChatSendData from the model reaches the view as is, including the default
            // ah_seq, ah_title and ahs_seq values if they were left unset.
            override fun onSendMessage(result: ChatSendData) {
                view.onSendMessage(result)
            }

            override fun onErrorSendMessage(errorCode: Int, errorMsg: String) {
                if( errorCode >=410 && errorCode <=414
                    || errorCode == 110
                    || errorCode >=701 && errorCode <=705) {
                    CommonDialog(context).showLogOutDialog(errorMsg)

                }else {
                    view.onErrorSendMessage(errorCode, errorMsg)
                }
            }


        })
    }

    override fun getHomeworkSubmitInfo(ahsSeq: Int) {
        // A fresh HomeworkModel is built on each call, while chatModel is created once per
        // presenter.
        val hwModel =  HomeworkModel()
        hwModel.getHomeworkSubmitInfo(ahsSeq,object :ChatContract.getHomeworkSubmitInfoCallback{
            // The result is nullable and passed on unchecked, so the view receives any null as it
            // is.
            override fun onHomeworkSubmitInfo(result: homeworkSubmitData?) {
                view.onHomeworkSubmitInfo(result)
            }

            override fun onErrorHomeworkSubmitInfo(errorCode: Int, errorMsg: String) {
                if( errorCode >=410 && errorCode <=414
                    || errorCode == 110
                    || errorCode >=701 && errorCode <=705) {
                    CommonDialog(context).showLogOutDialog(errorMsg)

                }else {
                    view.onErrorHomeworkSubmitInfo(errorCode, errorMsg)
                }
            }

        })
    }

    override fun createGroupChatNotice(acrSeq: Int, acuSeq: Int, acrNotice: String) {
        chatModel.createGroupChatNotice(acrSeq,acuSeq,acrNotice,object : ChatContract.createChatNoticeCallback{
            override fun onCreateChatNoticeCallback(result: ChatEnterData) {
                view.onCreateChatNoticeCallback(result)
            }

            override fun onErrorCreateChatNoticeCallback(errorCode: Int, errorMsg: String) {
                // No logout check here: any code, including 410 to 414, reaches the view.
                view.onErrorCreateChatNoticeCallback(errorCode,errorMsg)
            }


        })
    }

    override fun leaveGroupChat(acrSeq: Int, acuSeq: Int, acrType: String) {
        // The callback type comes from MainContract, but its results are routed to this
        // presenter's ChatContract view.
        chatModel.leaveGroupChat(acrSeq,acuSeq,acrType,object : MainContract.DeleteChatRoomCallBack{
            override fun onDeleteChatRoom(result: String) {
                view.onDeleteChatRoom(result)
            }

            override fun onErrorDeleteChatRoom(errorCode: Int, errorMsg: String) {
                view.onErrorDeleteChatRoom(errorCode,errorMsg)
            }


        })
    }
}
