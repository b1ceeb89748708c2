/*
 * Relays class-group requests from a screen to ClassModel and routes each asynchronous result back
 * to the view. Each request method creates a ClassModel, passes along its arguments and an
 * anonymous callback, and the callback forwards success data to the matching view method. On
 * failure, most callbacks test the error code against a fixed set of values. For those codes they
 * open a logout dialog built from the stored context instead of notifying the view, and other
 * codes reach the view's error method. The view must be assigned before any callback runs.
 */
package com.solrario.tutorvi.group.presenter

import android.content.Context

import com.solrario.tutorvi.group.contract.InviteMemberContract
import com.solrario.tutorvi.group.contract.MyClassContract
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.MemberData
import com.solrario.tutorvi.network.model.ClassModel
import com.solrario.tutorvi.util.view.CommonDialog

import java.util.ArrayList

class MyClassPresenter(context: Context) : MyClassContract.Connection {

    /**
     * Replaced by every request method, so it holds only the model created for the most recent
     * call.
     */
    private var classModel: ClassModel? = null
    /**
     * Read only on the logout branch, where it is handed to CommonDialog.
     */
    var mContext: Context = context
    /**
     * Being lateinit, reading this inside a callback before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var view: MyClassContract.View

    override fun getMyClassList(auSeq: Int) {
        // A fresh model per call means no state carries over from earlier requests through this
        // field.
        classModel = ClassModel()
        classModel?.onGetMyClassList(auSeq, object : MyClassContract.Callback {
            override fun onGetMyClassList(result: ArrayList<ClassGroupData>) {
                view?.onGetMyClassList(result)
            }

            override fun onErrorGetMyClassList(errorCode: Int, errorMsg: String) {
                // Codes 410 through 414, 110, and 701 through 705 take the dialog branch. For
                // example, 412 or 703 opens the dialog, while 409, 415, 700 or 706 go to the view.
                if ((410 <= errorCode && 414 >= errorCode) || errorCode == 110 || (701 <= errorCode && 705 >= errorCode)) {
                    val dialog = CommonDialog(mContext)
                    // The model's message becomes the dialog text, and the view receives no error
                    // callback for these codes.
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view?.onErrorGetMyClassList(errorCode, errorMsg)
                }
            }
        })
    }

    override fun updateClass(acSeq: Int, auSeq: Int, acName: String) {
        classModel = ClassModel()
        classModel?.updateClass(acSeq, auSeq, acName, object : MyClassContract.UpdateClassCallback {
            override fun onUpdateClass(result: ClassGroupData) {
                view?.onUpdateClass(result)
            }

            override fun onErrorUpdateClass(errorCode: Int, errorMsg: String) {
                // Same code set as getMyClassList. A failed rename in this set closes the flow
                // through the logout dialog instead of onErrorUpdateClass.
                if ((410 <= errorCode && 414 >= errorCode) || errorCode == 110 || (701 <= errorCode && 705 >= errorCode)) {
                    val dialog = CommonDialog(mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view?.onErrorUpdateClass(errorCode, errorMsg)
                }
            }
        })
    }

    /**
     * Identifies the member by acuSeq alone, with no class sequence, and returns the updated
     * MemberData to the view.
     */
    override fun expireMemberStatus(acuSeq: Int) {
        classModel = ClassModel()
        classModel?.expireMemberStatus(acuSeq, object : MyClassContract.ExpireStatusCallback {
            override fun onExpireStatus(result: MemberData) {
                view?.onExpireStatus(result)
            }

            override fun onErrorExpireStatus(errorCode: Int, errorMsg: String) {
                if ((410 <= errorCode && 414 >= errorCode) || errorCode == 110 || (701 <= errorCode && 705 >= errorCode)) {
                    val dialog = CommonDialog(mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view?.onErrorExpireStatus(errorCode, errorMsg)
                }
            }
        })
    }

    override fun inviteMember(acSeq: Int, acuName: String) {
        classModel = ClassModel()
        // The callback type comes from InviteMemberContract, yet results still go to this
        // presenter's view.
        classModel?.inviteMember(acSeq, acuName, object : InviteMemberContract.InviteMemberCallback {
            override fun onInviteMember(result: MemberData) {
                view?.onInviteMember(result)
            }

            override fun onErrorInviteMember(errorCode: Int, errorMsg: String) {
                if ((410 <= errorCode && 414 >= errorCode) || errorCode == 110 || (701 <= errorCode && 705 >= errorCode)) {
                    val dialog = CommonDialog(mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view?.onErrorInviteMember(errorCode, errorMsg)
                }
            }
        })
    }

    override fun deleteClass(acSeq: Int) {
        classModel = ClassModel()
        classModel?.deleteClass(acSeq, object : MyClassContract.DeleteClassCallback {
            // The string from the model is passed to the view unchanged.
            override fun onDeleteClass(result: String) {
                view?.onDeleteClass(result)
            }

            override fun onErrorDeleteClass(errorCode: Int, errorMsg: String) {
                if ((410 <= errorCode && 414 >= errorCode) || errorCode == 110 || (701 <= errorCode && 705 >= errorCode)) {
                    val dialog = CommonDialog(mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view?.onErrorDeleteClass(errorCode, errorMsg)
                }
            }
        })
    }

    override fun classInfo(acSeq: Int) {
        classModel = ClassModel()
        // Unlike the other requests, this callback has no logout check.
        classModel?.classInfo(acSeq, object : MyClassContract.ClassInfoCallback {
            override fun onClassInfo(result: ClassGroupData) {
                view?.onClassInfo(result)
            }

            override fun onErrorClassInfo(errorCode: Int, errorMsg: String) {
                // Every classInfo error goes straight to the view, including codes such as 110 or
                // 412 that open the dialog in the other methods.
                view?.onErrorClassInfo(errorCode, errorMsg)
            }
        })
    }

    /**
     * Both sequence numbers are forwarded unchanged to the model's deleteMember.
     */
    override fun deleteMember(acuSeq: Int, acrSeq: Int) {
        classModel = ClassModel()
        classModel?.deleteMember(acuSeq, acrSeq, object : MyClassContract.DeleteCallback {
            override fun onDeleteMember(result: String) {
                view?.onDeleteMember(result)
            }

            override fun onErrorDeleteMember(errorCode: Int, errorMsg: String) {
                if ((410 <= errorCode && 414 >= errorCode) || errorCode == 110 || (701 <= errorCode && 705 >= errorCode)) {
                    val dialog = CommonDialog(mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view?.onErrorDeleteMember(errorCode, errorMsg)
                }
            }
        })
    }

    override fun updateMemberInfo(acuSeq: Int, acuName: String) {
        classModel = ClassModel()
        // The model method here is updateMember, although the presenter and view methods are named
        // updateMemberInfo.
        classModel?.updateMember(acuSeq, acuName, object : MyClassContract.UpdateMemberInfoCallBack {
            override fun onUpdateMemberInfo(result: MemberData) {
                view?.onUpdateMemberInfo(result)
            }

            override fun onErrorUpdateMemberInfo(errorCode: Int, errorMsg: String) {
                // With this check, a rename that fails with code 705 shows the logout dialog,
                // while one that fails with 500 reaches onErrorUpdateMemberInfo.
                if ((410 <= errorCode && 414 >= errorCode) || errorCode == 110 || (701 <= errorCode && 705 >= errorCode)) {
                    val dialog = CommonDialog(mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view?.onErrorUpdateMemberInfo(errorCode, errorMsg)
                }
            }
        })
    }
}
