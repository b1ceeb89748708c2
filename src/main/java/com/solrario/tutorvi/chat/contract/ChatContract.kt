/*
 * Defines the contract between a chat room screen and its request layer. The View has a success
 * and an error method for each of six results: entering a room, homework submit info, the message
 * list, a sent message, notice creation and room deletion. The Connection carries the requests and
 * holds the View. The callback interfaces repeat those pairs one request at a time, and every
 * error method takes an Int code and a String message.
 */
package com.solrario.tutorvi.chat.contract

import android.net.Uri

import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatEnterData
import com.solrario.tutorvi.chat.data.ChatSendData
import com.solrario.tutorvi.network.data.homeworkSubmitData

import java.io.File

interface ChatContract {
    interface View {
        fun onEnterChatroom(result: ChatEnterData)
        fun onErrorEnterChatRoom(errorCode: Int, errorMsg: String)
        /**
         * This is the only success result in View that may be null.
         */
        fun onHomeworkSubmitInfo(result: homeworkSubmitData?)
        fun onErrorHomeworkSubmitInfo(errorCode: Int, errorMsg: String)
        fun onGetMessageList(result: ArrayList<ChatData>)
        fun onErrorGetMessageList(errorCode: Int, errorMsg: String)
        fun onSendMessage(result: ChatSendData)
        fun onErrorSendMessage(errorCode: Int, errorMsg: String)
        fun onCreateChatNoticeCallback(result: ChatEnterData)
        fun onErrorCreateChatNoticeCallback(errorCode: Int, errorMsg: String)
        fun onDeleteChatRoom(result : String)
        fun onErrorDeleteChatRoom(errorCode: Int, errorMsg: String)

    }

    /**
     * sendMessage defaults file and uri to null, so a text-only message can be sent with just the
     * first eight arguments.
     */
    interface Connection {
        var view: View
        /**
         * 챗 방 입장
         */
        fun enterChatroom(acr_seq : Int, acr_type : String, au_seq : Int)

        /**
         * 숙제 제출 정보 가져오기
         */
        fun getHomeworkSubmitInfo(ahsSeq : Int)

        /**
         * 채팅 리스트 가져오기
         */
        fun getMessageList(acr_seq : Int, acu_seq : Int)

        /**
         * 챗 메세지 보내기(파일 포함)
         */
        fun sendMessage(
            acu_seq: Int, ac_seq : Int, acr_seq : Int,
            acrm_message : String, acrm_message_type : String,
            au_seq: Int, acr_type :String,
            acrmService : String, file : File? = null, uri : Uri? = null
        )

        /* 채팅방 공지사항 추가
        */
        fun createGroupChatNotice(acrSeq : Int, acuSeq: Int, acrNotice: String)

        //그룹 채팅방 나가기
        fun leaveGroupChat(acrSeq : Int, acuSeq: Int, acrType : String)
    }

    interface ChatEnterCallback {
        fun onEnterChatroom(result: ChatEnterData)
        fun onErrorEnterChatRoom(errorCode: Int, errorMsg: String)

    }
    interface getHomeworkSubmitInfoCallback {
        fun onHomeworkSubmitInfo(result: homeworkSubmitData?)
        fun onErrorHomeworkSubmitInfo(errorCode: Int, errorMsg: String)

    }
    interface MessageListCallback {
        fun onGetMessageList(result: ArrayList<ChatData>)
        fun onErrorGetMessageList(errorCode: Int, errorMsg: String)

    }


    interface UploadCallback {
        fun onSendMessage(result: ChatSendData)
        fun onErrorSendMessage(errorCode: Int, errorMsg: String)
    }

    //채팅방 개별 공지사항
    interface createChatNoticeCallback {
        fun onCreateChatNoticeCallback(result: ChatEnterData)
        fun onErrorCreateChatNoticeCallback(errorCode: Int, errorMsg: String)
    }

    /**
     * This pair has no matching method in View, so a class that needs these results must implement
     * this callback separately.
     */
    interface CheckHomeworkCallback {
        fun onCheckHomework(result : String)
        fun onErrorCheckHomework(errorCode: Int, errorMsg: String)
    }
}
