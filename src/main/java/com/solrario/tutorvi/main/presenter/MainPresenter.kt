/*
 * Turns main-screen requests into model calls and forwards each model callback to the view. Each
 * method creates a new model and an anonymous callback, so several requests can be pending at
 * once, and results arrive in whatever order the models report them. For the chat list, chat room
 * deletion and class deletion, error codes 410 to 414, 110 and 701 to 705 open a logout dialog
 * through the stored context. Every other request passes its errors straight to the view.
 */
package com.solrario.tutorvi.main.presenter

import android.content.Context

import com.solrario.tutorvi.chat.contract.ChatContract
import com.solrario.tutorvi.group.contract.MyClassContract
import com.solrario.tutorvi.homework.contract.HomeworkListContract
import com.solrario.tutorvi.main.contract.MainContract
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.MainPersonalData
import com.solrario.tutorvi.network.data.NoticeData
import com.solrario.tutorvi.network.data.homeworkSubmitData
import com.solrario.tutorvi.network.model.ChatModel
import com.solrario.tutorvi.network.model.ClassModel
import com.solrario.tutorvi.network.model.HomeworkModel
import com.solrario.tutorvi.network.model.SettingModel
import com.solrario.tutorvi.splash.contract.SplashContract
import com.solrario.tutorvi.util.view.CommonDialog

import java.util.ArrayList

class MainPresenter(context: Context) : MainContract.Connection {
    /**
     * Must be assigned before the first request; a callback that reaches an unset lateinit view
     * throws UninitializedPropertyAccessException.
     */
    override lateinit var view: MainContract.View
    /**
     * Used only to construct CommonDialog when an error code calls for logout.
     */
    var mContext: Context = context

    // chat 목록 가져오기 모델
    private lateinit var chatModel: ChatModel

    /**
     * Replaces chatModel with a new instance on every call; an earlier request keeps its own
     * callback, which still reports to this presenter's view.
     */
    override fun  getChatList(auSeq: Int, auType: String) {
        chatModel = ChatModel()

        chatModel.getChatList(auSeq, auType, object: MainContract.ChatCallback {
            override fun onGetChatList(result: ArrayList<ChatListData>) {
                view.onGetChatList(result)
            }

            override fun onErrorGetChatList(errorCode: Int, errorMsg: String){
                // Because && binds tighter than ||, this reads as 410..414, or 110, or 701..705.
                // So 412 and 703 open the logout dialog, while 415 and 706 do not.
                if(410 <= errorCode && 414 >= errorCode || errorCode==110 || 701 <= errorCode && 705 >= errorCode) {
                    // 로그아웃
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                    // On a logout code the view is still told about the error after the dialog is
                    // shown, so both branches end in the same view call.
                    view.onErrorGetChatList(errorCode, errorMsg)
                }else{
                    view.onErrorGetChatList(errorCode, errorMsg)
                }
            }
        })
    }

    override fun deleteChatRoom(acrSeq: Int, acrType: String, auSeq: Int, acuSeq: Int) {
        chatModel = ChatModel()
        chatModel.deleteChatRoom(acrSeq, acrType, auSeq, acuSeq, object : MainContract.DeleteChatRoomCallBack {
            override fun onDeleteChatRoom(result: String) {
                view.onDeleteChatRoom(result)
            }

            override fun onErrorDeleteChatRoom(errorCode: Int, errorMsg: String) {
                // Uses the same code ranges as getChatList, but here a logout code only shows the
                // dialog and the view's error method is not called.
                if (410 <= errorCode && 414 >= errorCode || errorCode == 110 || 701 <= errorCode && 705 >= errorCode) {
                    // 로그아웃
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                } else {
                    view.onErrorDeleteChatRoom(errorCode, errorMsg)
                }
            }
        })
    }

    /**
     * Uses the class-group contract's delete callback and forwards its results to this view.
     */
    override fun deleteClass(acSeq: Int) {
        ClassModel().deleteClass(acSeq, object : MyClassContract.DeleteClassCallback {
            override fun onDeleteClass(result: String) {
                view.onDeleteClass(result)
            }

            override fun onErrorDeleteClass(errorCode: Int, errorMsg: String) {
                // As in deleteChatRoom, logout codes show only the dialog, and all other codes
                // reach the view.
                if (410 <= errorCode && 414 >= errorCode || errorCode == 110 || 701 <= errorCode && 705 >= errorCode) {
                    // 로그아웃
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                } else {
                    view.onErrorDeleteClass(errorCode, errorMsg)
                }
            }
        })
    }

    /**
     * Notice list errors are forwarded without checking for logout codes.
     */
    override fun getSpNoticeList(categpryCd: String) {
        SettingModel().getSpNoticeList(categpryCd, object : SplashContract.SpNoticeListCallback {
            override fun onGetSpNoticeList(result: java.util.ArrayList<NoticeData>) {
                view.onGetSpNoticeList(result)
            }

            override fun onErrorSpNoticeList(errorCode: Int, errorMsg: String) {
                view.onErrorSpNoticeList(errorCode, errorMsg)
            }
        })
    }

    /**
     * isStudent is passed to the model unchanged, and errors go to the view whatever their code.
     */
    override fun getPersonalChatList(isStudent: Boolean){
        ChatModel().getPersonalChatList(isStudent, object : MainContract.PersonalChatListCallBack{
            override fun onPersonalChatList(result: MainPersonalData) {
                view.onPersonalChatList(result)
            }

            override fun onErrorPersonalChatList(errorCode: Int, errorMsg: String) {
                view.onErrorPersonalChatList(errorCode, errorMsg)
            }
        })
    }

    override fun getPersonalHomeworkList(isStudent: Boolean, param: String){
        HomeworkModel().getPersonalHomeworkList(isStudent, param, object : MainContract.PersonalHomeworkListCallBack{
            override fun onPersonalHomeworkList(result: MainPersonalData) {
                view.onPersonalHomeworkList(result)
            }

            override fun onErrorPersonalHomeworkList(errorCode: Int, errorMsg: String) {
                view.onErrorPersonalHomeworkList(errorCode, errorMsg)
            }
        })
    }

    /**
     * Deletion errors are forwarded as they are, without the logout check used for class and chat
     * room deletion.
     */
    override fun deleteHomework(ahSeq: Int, acSeq: Int) {
        HomeworkModel().deleteHomework(ahSeq, acSeq, object : HomeworkListContract.DeleteHomeworkCallback {
            override fun onDeleteHomework(result: String) {
                view.onDeleteHomework(result)
            }

            override fun onErrorDeleteHomework(errorCode: Int, errorMsg: String) {
                view.onErrorDeleteHomework(errorCode, errorMsg)
            }
        })
    }

    override fun getHomeworkSubmitInfo(ahsSeq: Int) {
        HomeworkModel().getHomeworkSubmitInfo(ahsSeq, object : ChatContract.getHomeworkSubmitInfoCallback {
            // A null result is passed to the view as it is, so the view has to handle it.
            override fun onHomeworkSubmitInfo(result: homeworkSubmitData?) {
                view.onHomeworkSubmitInfo(result)
            }

            override fun onErrorHomeworkSubmitInfo(errorCode: Int, errorMsg: String) {
                view.onErrorHomeworkSubmitInfo(errorCode, errorMsg)
            }
        })
    }

    /**
     * Errors are forwarded without the logout check.
     */
    override fun getInviteTeacherClass(acrType: String) {
        ClassModel().getInviteTeacherClass(acrType, object : MainContract.InviteTeacherClassCallBack{
            override fun onInviteTeacherClass(result: java.util.ArrayList<ClassGroupData>) {
                view.onInviteTeacherClass(result)
            }

            override fun onErrorInviteTeacherClass(errorCode: Int, errorMsg: String) {
                view.onErrorInviteTeacherClass(errorCode, errorMsg)
            }
        })
    }
}
