/*
 * Presents the class-detail screen. Each request creates a model, passes it an anonymous callback,
 * and forwards the outcome to view. Successful results go straight to the matching View method.
 * For every request except classInfo, the error codes 410–414, 110 and 701–705 open a logout
 * dialog built on mContext instead of reaching the view, and all other codes go to the view's
 * error method. Class operations go through ClassModel with MyClassContract callbacks, while chat
 * room deletion uses ChatModel with MainContract's callback.
 */
package com.solrario.tutorvi.group.presenter

import android.content.Context

import com.solrario.tutorvi.group.contract.ClassDetailContract
import com.solrario.tutorvi.group.contract.MyClassContract
import com.solrario.tutorvi.main.contract.MainContract
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.model.ChatModel
import com.solrario.tutorvi.network.model.ClassModel
import com.solrario.tutorvi.util.view.CommonDialog

class ClassDetailPresenter(context: Context): ClassDetailContract.Connection {

    /**
     * The screen must set this before any request returns, because each callback reads it when it
     * fires.
     */
    override lateinit var view: ClassDetailContract.View
    /**
     * Every request except deleteChatRoom overwrites this with a new ClassModel, which is used
     * only right after it is assigned.
     */
    private var classModel: ClassModel? = null
    /**
     * Used only to build the CommonDialog that is shown for the logout error codes.
     */
    var mContext : Context = context

    override fun deleteClass(acSeq: Int) {
        classModel = ClassModel()
        classModel!!.deleteClass(acSeq, object : MyClassContract.DeleteClassCallback {
            override fun onDeleteClass(result: String) {
                view.onDeleteClass(result)
            }

            override fun onErrorDeleteClass(errorCode: Int, errorMsg: String) {
                // Codes 410–414, 110 and 701–705 open a logout dialog with the error message, and
                // the view hears nothing. For example, 412 or 701 takes this branch, while 415 or
                // 700 goes to view.onErrorDeleteClass.
                if (errorCode in 410..414 ||
                    errorCode == 110 || errorCode in 701..705
                ) {
                    val dialog = CommonDialog(this@ClassDetailPresenter.mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorDeleteClass(errorCode, errorMsg)
                }
            }
        })
    }

    override fun deleteMember(acuSeq: Int, acrSeq: Int) {
        classModel = ClassModel()
        classModel!!.deleteMember(acuSeq, acrSeq, object : MyClassContract.DeleteCallback {
            override fun onDeleteMember(result: String) {
                view.onDeleteMember(result)
            }

            override fun onErrorDeleteMember(errorCode: Int, errorMsg: String) {
                // Uses the same logout-code filter as deleteClass, and all other codes reach
                // onErrorDeleteMember.
                if (errorCode in 410..414 ||
                    errorCode == 110 || errorCode in 701..705
                ) {
                    val dialog = CommonDialog(this@ClassDetailPresenter.mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorDeleteMember(errorCode, errorMsg)
                }
            }
        })
    }

    /**
     * Uses a local ChatModel instead of the classModel field, and the callback type comes from
     * MainContract rather than from this screen's contract.
     */
    override fun deleteChatRoom(acrSeq: Int, acrType: String, auSeq: Int, acuSeq: Int) {
        val chatModel = ChatModel()
        chatModel.deleteChatRoom(acrSeq, acrType, auSeq, acuSeq, object : MainContract.DeleteChatRoomCallBack {
            override fun onDeleteChatRoom(result: String) {
                this@ClassDetailPresenter.view.onDeleteChatRoom(result)
            }

            override fun onErrorDeleteChatRoom(errorCode: Int, errorMsg: String) {
                if (errorCode in 410..414 ||
                    errorCode == 110 || errorCode in 701..705
                ) {
                    val dialog = CommonDialog(this@ClassDetailPresenter.mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    this@ClassDetailPresenter.view.onErrorDeleteChatRoom(errorCode, errorMsg)
                }
            }
        })
    }

    override fun updateClass(acSeq: Int, auSeq: Int, acName: String) {
        classModel = ClassModel()
        classModel!!.updateClass(acSeq, auSeq,acName, object : MyClassContract.UpdateClassCallback {
            override fun onUpdateClass(result: ClassGroupData) {
                view.onUpdateClass(result)
            }

            override fun onErrorUpdateClass(errorCode: Int, errorMsg: String) {
                if (errorCode in 410..414 ||
                    errorCode == 110 || errorCode in 701..705
                ) {
                    val dialog = CommonDialog(this@ClassDetailPresenter.mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorUpdateClass(errorCode, errorMsg)
                }
            }
        })
    }

    override fun classInfo(acSeq: Int) {
        classModel = ClassModel()
        classModel!!.classInfo(acSeq, object : MyClassContract.ClassInfoCallback {
            override fun onClassInfo(result: ClassGroupData) {
                view.onClassInfo(result)
            }

            // No error code is filtered here: even 410–414, 110 or 701–705 reach the view rather
            // than the logout dialog.
            override fun onErrorClassInfo(errorCode: Int, errorMsg: String) {
                view.onErrorClassInfo(errorCode, errorMsg)
            }

        })
    }

}
