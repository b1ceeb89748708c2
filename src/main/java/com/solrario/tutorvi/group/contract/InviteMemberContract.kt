/*
 * Declares member management for one class. Connection can invite a member by name, rename one, or
 * remove one, and View has a success method and an error method for each. Only the invite outcome
 * has its own callback interface in this contract.
 */
package com.solrario.tutorvi.group.contract

import com.solrario.tutorvi.network.data.MemberData

interface InviteMemberContract {

    interface View {
        fun onInviteMember(result : MemberData)
        fun onErrorInviteMember(errorCode : Int, errorMsg : String)

        fun onUpdateMemberInfo(result: MemberData)
        fun onErrorUpdateMemberInfo(errorCode : Int, errorMsg : String)

        fun onDeleteMember(result: String)
        fun onErrorDeleteMember(errorCode : Int, errorMsg : String)


    }

    interface Connection {

        var view: View

        fun inviteMember(acSeq : Int, acuName : String)

        fun updateMemberInfo(acuSeq : Int, acuName: String)

        fun deleteMember(acuSeq : Int, acrSeq : Int)

    }

    interface InviteMemberCallback {
        fun onInviteMember(result : MemberData)
        fun onErrorInviteMember(errorCode : Int, errorMsg : String)
    }

}
