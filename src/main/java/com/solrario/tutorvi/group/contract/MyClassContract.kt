/*
 * Declares the contract for the class-list screen, which combines listing a user's classes with
 * the class, member and expiry operations also found in the detail and invite contracts.
 * Connection has eight requests, and View has a success/error pair for each. Results come back as
 * MemberData, ClassGroupData, a list of ClassGroupData or a String. Separate callback interfaces
 * carry each pair from the model. The presenters shown reuse DeleteCallback, DeleteClassCallback,
 * UpdateClassCallback, ClassInfoCallback and UpdateMemberInfoCallBack from here instead of their
 * own contracts' copies.
 */
package com.solrario.tutorvi.group.contract

import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.MemberData

import java.util.ArrayList

interface MyClassContract {

    interface View {
        fun onErrorGetMyClassList(errorCode : Int, errorMsg : String)
        fun onGetMyClassList(result : ArrayList<ClassGroupData>)

        fun onClassInfo(result : ClassGroupData)
        fun onErrorClassInfo(errorCode : Int, errorMsg : String)

        fun onInviteMember(result : MemberData)
        fun onErrorInviteMember(errorCode : Int, errorMsg : String)

        fun onUpdateMemberInfo(result: MemberData)
        fun onErrorUpdateMemberInfo(errorCode : Int, errorMsg : String)

        fun onDeleteMember(result: String)
        fun onErrorDeleteMember(errorCode : Int, errorMsg : String)

        fun onDeleteClass(result: String)
        fun onErrorDeleteClass(errorCode : Int, errorMsg : String)

        fun onUpdateClass(result: ClassGroupData)
        fun onErrorUpdateClass(errorCode : Int, errorMsg : String)

        fun onExpireStatus(result: MemberData)
        fun onErrorExpireStatus(errorCode: Int, errorMsg: String)

    }

    interface Connection {

        var view: View

        fun getMyClassList(auSeq : Int)

        fun classInfo(acSeq : Int)

        fun inviteMember(acSeq : Int, acuName : String)

        fun updateMemberInfo(acuSeq : Int, acuName: String)

        fun deleteMember(acuSeq : Int, acrSeq : Int)

        fun updateClass(acSeq : Int, auSeq : Int, acName : String)

        fun deleteClass(acSeq : Int)

        /**
         * The result comes back as MemberData through onExpireStatus, whereas deleteMember reports
         * success only as a String.
         */
        fun expireMemberStatus(acuSeq : Int)

    }

    interface Callback {
        fun onGetMyClassList(result : ArrayList<ClassGroupData>)
        fun onErrorGetMyClassList(errorCode : Int, errorMsg : String)
    }

    interface ClassInfoCallback {
        fun onClassInfo(result : ClassGroupData)
        fun onErrorClassInfo(errorCode : Int, errorMsg : String)
    }

    interface UpdateMemberInfoCallBack {
        fun onUpdateMemberInfo(result : MemberData)
        fun onErrorUpdateMemberInfo(errorCode : Int, errorMsg : String)
    }

    interface DeleteCallback {
        fun onDeleteMember(result : String)
        fun onErrorDeleteMember(errorCode : Int, errorMsg : String)
    }

    interface DeleteClassCallback {
        fun onDeleteClass(result : String)
        fun onErrorDeleteClass(errorCode : Int, errorMsg : String)
    }

    interface UpdateClassCallback {
        fun onUpdateClass(result: ClassGroupData)
        fun onErrorUpdateClass(errorCode : Int, errorMsg : String)
    }

    interface ExpireStatusCallback {
        fun onExpireStatus(result: MemberData)
        fun onErrorExpireStatus(errorCode: Int, errorMsg: String)
    }

}
