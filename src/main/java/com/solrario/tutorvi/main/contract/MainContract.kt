/*
 * Defines how the main screen and its presenter talk: the view starts a request through a
 * Connection method, and the result comes back through the matching pair of View methods, one for
 * success and one for error. Each of the smaller callback interfaces carries one such pair, so a
 * model can report to the presenter without knowing about the View. Every error method receives a
 * numeric code and a message, which the presenter may check before passing them on.
 */
package com.solrario.tutorvi.main.contract

import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.MainPersonalData
import com.solrario.tutorvi.network.data.NoticeData
import com.solrario.tutorvi.network.data.homeworkSubmitData

import java.util.ArrayList

interface MainContract {
    /**
     * Implemented by the presenter; view must be set before any request is made, because every
     * result is delivered through it.
     */
    interface Connection {
        var view: View
        fun getChatList(auSeq: Int, auType: String)
        fun getSpNoticeList(categoryCd: String)
        fun deleteChatRoom(acrSeq: Int, acrType: String, auSeq: Int, acuSeq: Int)
        fun deleteClass(acSeq: Int)
        fun getPersonalChatList(isStudent: Boolean)
        fun getPersonalHomeworkList(isStudent: Boolean, param: String)
        fun deleteHomework(ahSeq: Int, acSeq: Int)
        fun getHomeworkSubmitInfo(ahsSeq: Int)
        fun getInviteTeacherClass(acType: String)
    }

    /**
     * Each Connection request has a success method and an error method here; onHomeworkSubmitInfo
     * is the only success method that accepts null.
     */
    interface View {
        fun onGetChatList(result: ArrayList<ChatListData>)
        fun onErrorGetChatList(errorCode: Int, errorMsg: String)
        fun onDeleteChatRoom(result: String)
        fun onErrorDeleteChatRoom(errorCode: Int, errorMsg: String)
        fun onDeleteClass(result: String)
        fun onErrorDeleteClass(errorCode: Int, errorMsg: String)
        fun onGetSpNoticeList(result: ArrayList<NoticeData>)
        fun onErrorSpNoticeList(errorCode: Int, errorMsg: String)
        fun onPersonalChatList(result: MainPersonalData)
        fun onErrorPersonalChatList(errorCode: Int, errorMsg: String)
        fun onPersonalHomeworkList(result: MainPersonalData)
        fun onErrorPersonalHomeworkList(errorCode: Int, errorMsg: String)
        fun onDeleteHomework(result: String)
        fun onErrorDeleteHomework(errorCode: Int, errorMsg: String)
        fun onHomeworkSubmitInfo(result: homeworkSubmitData?)
        fun onErrorHomeworkSubmitInfo(errorCode: Int, errorMsg: String)
        fun onInviteTeacherClass(result: ArrayList<ClassGroupData>)
        fun onErrorInviteTeacherClass(errorCode: Int, errorMsg: String)

    }

    /**
     * These callbacks have the same signatures as their View counterparts, so a presenter can
     * forward each call unchanged.
     */
    interface ChatCallback {
        fun onGetChatList(result: ArrayList<ChatListData>)
        fun onErrorGetChatList(errorCode: Int, errorMsg: String)
    }

    interface DeleteChatRoomCallBack {
        fun onDeleteChatRoom(result: String)
        fun onErrorDeleteChatRoom(errorCode: Int, errorMsg: String)
    }

    interface PersonalChatListCallBack {
        fun onPersonalChatList(result: MainPersonalData)
        fun onErrorPersonalChatList(errorCode: Int, errorMsg: String)
    }

    interface PersonalHomeworkListCallBack {
        fun onPersonalHomeworkList(result: MainPersonalData)
        fun onErrorPersonalHomeworkList(errorCode: Int, errorMsg: String)
    }

    interface InviteTeacherClassCallBack {
        fun onInviteTeacherClass(result: ArrayList<ClassGroupData>)
        fun onErrorInviteTeacherClass(errorCode: Int, errorMsg: String)
    }

}
