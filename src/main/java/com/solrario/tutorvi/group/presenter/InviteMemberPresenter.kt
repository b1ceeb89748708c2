/*
 * Presents member management for one class. Inviting by name, renaming and removing members each
 * create a new ClassModel and forward the result to the view. Invite uses this contract's
 * callback, while update and delete reuse MyClassContract's callbacks, whose signatures match this
 * View's methods. Every request splits errors the same way: codes 410–414, 110 and 701–705 show a
 * logout dialog built on mContext, and other codes reach the view's error method.
 */
package com.solrario.tutorvi.group.presenter

import android.content.Context

import com.solrario.tutorvi.group.contract.InviteMemberContract
import com.solrario.tutorvi.group.contract.MyClassContract
import com.solrario.tutorvi.network.data.MemberData
import com.solrario.tutorvi.network.model.ClassModel
import com.solrario.tutorvi.util.view.CommonDialog

class InviteMemberPresenter(context: Context): InviteMemberContract.Connection {

    override lateinit var view: InviteMemberContract.View
    /**
     * Each request overwrites this, and back-to-back requests each keep their own anonymous
     * callback object.
     */
    private var classModel: ClassModel? = null
    var mContext : Context = context

    override fun inviteMember(acSeq: Int, acuName: String) {
        classModel = ClassModel()
        classModel!!.inviteMember(acSeq, acuName, object : InviteMemberContract.InviteMemberCallback {
            override fun onInviteMember(result: MemberData) {
                view.onInviteMember(result)
            }

            override fun onErrorInviteMember(errorCode: Int, errorMsg: String) {
                // For example, 413 opens the dialog and the view never learns the invite failed,
                // while 404 goes to onErrorInviteMember.
                if (errorCode in 410..414 ||
                    errorCode == 110 || errorCode in 701..705
                ) {
                    val dialog = CommonDialog(this@InviteMemberPresenter.mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorInviteMember(errorCode, errorMsg)
                }
            }

        })
    }

    override fun deleteMember(acuSeq: Int, acrSeq: Int) {
        classModel = ClassModel()
        // Both the member number and acrSeq are passed through unchanged, and success yields only
        // a String.
        classModel!!.deleteMember(acuSeq, acrSeq, object : MyClassContract.DeleteCallback {
            override fun onDeleteMember(result: String) {
                view.onDeleteMember(result)
            }

            override fun onErrorDeleteMember(errorCode: Int, errorMsg: String) {
                if (errorCode in 410..414 ||
                    errorCode == 110 || errorCode in 701..705
                ) {
                    val dialog = CommonDialog(this@InviteMemberPresenter.mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorDeleteMember(errorCode, errorMsg)
                }
            }
        })
    }

    override fun updateMemberInfo(acuSeq: Int, acuName: String) {
        classModel = ClassModel()
        // The model method is updateMember, while the contract calls it updateMemberInfo, and
        // success returns the updated MemberData.
        classModel!!.updateMember(acuSeq, acuName, object : MyClassContract.UpdateMemberInfoCallBack {

            override fun onUpdateMemberInfo(result: MemberData) {
                view.onUpdateMemberInfo(result)
            }

            override fun onErrorUpdateMemberInfo(errorCode: Int, errorMsg: String) {
                if (errorCode in 410..414 ||
                    errorCode == 110 || errorCode in 701..705
                ) {
                    val dialog = CommonDialog(this@InviteMemberPresenter.mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorUpdateMemberInfo(errorCode, errorMsg)
                }
            }

        })
    }

}
