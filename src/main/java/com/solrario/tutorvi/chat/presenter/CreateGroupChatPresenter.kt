/*
 * Forwards each class-list, group-chat and homework-resend request to a newly created ClassModel
 * or HomeworkModel, along with an anonymous callback. Each callback relays its success or error
 * result to the same method on the view. The view therefore receives results only through the
 * contract's callbacks, and it must be assigned before any of them fires. Three queries report
 * through onClassesUserList, and two updates report through onUpdateGroupChat, so the view cannot
 * tell which of them produced a given result.
 */
package com.solrario.tutorvi.chat.presenter

import android.content.Context

import com.solrario.tutorvi.chat.contract.CreateGroupChatContract
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.model.ClassModel
import com.solrario.tutorvi.network.model.HomeworkModel

import java.util.ArrayList

class CreateGroupChatPresenter(context: Context) : CreateGroupChatContract.Connection {
    /**
     * Must be set before a model callback runs, because reading an unset lateinit throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var view: CreateGroupChatContract.View
    /**
     * Replaced by a fresh ClassModel on every call, so only the model from the most recent request
     * stays referenced.
     */
    private var classModel: ClassModel? = null
    var mContext = context

    // 학급 리스트 조회
    override fun getClassesUserList() {
        classModel = ClassModel()
        // A success gives the whole ArrayList to the view, and a failure passes the model's error
        // code and message through unchanged.
        classModel?.getGroupChatList(object: CreateGroupChatContract.getClassesUserListCallback {
            override fun onClassesUserList(result: ArrayList<ClassGroupData>) {
                view.onClassesUserList(result)
            }

            override fun onErrorClassesUserList(errorCode: Int, errorMsg: String) {
                view.onErrorClassesUserList(errorCode,errorMsg)
            }

        })
    }

    // 학급 초대 학생 리스트 조회
    override fun getAddClasseseUserList(acrSeq : Int) {
        classModel = ClassModel()
        // acrSeq picks the class whose invitable users are listed, and the result arrives through
        // the same view callbacks as getClassesUserList.
        classModel?.getAddClassesUserList(acrSeq, object: CreateGroupChatContract.getClassesUserListCallback {
            override fun onClassesUserList(result: ArrayList<ClassGroupData>) {
                view.onClassesUserList(result)
            }

            override fun onErrorClassesUserList(errorCode: Int, errorMsg: String) {
                view.onErrorClassesUserList(errorCode,errorMsg)
            }

        })
    }

    // 단체 채팅방 개설
    override fun createGroupChat(auList : Array<Int>, acName: String, acType : String) {
        classModel = ClassModel()
        // auList holds the selected user ids, and the created room comes back as a single
        // ClassGroupData.
        classModel?.createGroupChat(auList,acName,acType,object: CreateGroupChatContract.createGroupChatCallback {
            override fun onCreateGroupChat(result: ClassGroupData) {
                view.onCreateGroupChat(result)
            }

            override fun onErrorCreateGroupChat(errorCode: Int, errorMsg: String) {
                view.onErrorCreateGroupChat(errorCode,errorMsg)
            }

        })
    }

    // 단체 채팅방 참여자 수정
    override fun updateGroupChat(auList : Array<Int>, acSeq: Int, acrSeq: Int) {
        classModel = ClassModel()
        // The server's reply is passed to the view as a plain String, without being parsed.
        classModel?.updateGroupChat(auList,acSeq,acrSeq,object: CreateGroupChatContract.updateGroupChatCallback {
            override fun onUpdateGroupChat(result: String) {
                view.onUpdateGroupChat(result)
            }

            override fun onErrorUpdateGroupChat(errorCode: Int, errorMsg: String) {
                view.onErrorUpdateGroupChat(errorCode,errorMsg)
            }

        })
    }

    // 과제 재전송 대상 학생 조회
    override fun getReSendStuList(acSeq: Int, ahSeq: Int) {
        var homeWorkModel = HomeworkModel()
        // This is a homework query, but it reuses the class-list callback, so the view shows the
        // resend targets like any other user list.
        homeWorkModel.getReSendStuList(acSeq,ahSeq,object : CreateGroupChatContract.getClassesUserListCallback {
            override fun onClassesUserList(result: ArrayList<ClassGroupData>) {
                view.onClassesUserList(result)
            }

            override fun onErrorClassesUserList(errorCode: Int, errorMsg: String) {
                view.onErrorClassesUserList(errorCode, errorMsg)
            }

        })
    }

    // 과제 재전송
    override fun getReSendHomework(auList: Array<Int>, acSeq: Int, ahSeq: Int) {
        var homeWorkModel = HomeworkModel()
        // The resend outcome is reported through the group-chat update callbacks, not through a
        // homework-specific one.
        homeWorkModel.reSendHomework(auList,acSeq,ahSeq,object : CreateGroupChatContract.updateGroupChatCallback {
            override fun onUpdateGroupChat(result: String) {
                view.onUpdateGroupChat(result)
            }

            override fun onErrorUpdateGroupChat(errorCode: Int, errorMsg: String) {
                view.onErrorUpdateGroupChat(errorCode,errorMsg)
            }

        })
    }
}
