/*
 * Declares the contract for choosing class members and creating or updating group chats. Member
 * ids are passed as Array<Int>. View has three success and error pairs, and the Connection holds
 * that View.
 */
package com.solrario.tutorvi.chat.contract

import com.solrario.tutorvi.network.data.ClassGroupData

interface CreateGroupChatContract {
    interface View {
        fun onClassesUserList(result: ArrayList<ClassGroupData>)
        fun onErrorClassesUserList(errorCode: Int, errorMsg: String)

        /**
         * Creating a chat returns a ClassGroupData, while the update below returns only a String.
         */
        fun onCreateGroupChat(result: ClassGroupData)
        fun onErrorCreateGroupChat(errorCode: Int, errorMsg: String)

        fun onUpdateGroupChat(result : String)
        fun onErrorUpdateGroupChat(errorCode: Int, errorMsg: String)
    }

    /**
     * Six requests here share the three result pairs in View; getAddClasseseUserList,
     * getReSendStuList and getReSendHomework have no result method named for them.
     */
    interface Connection {
        var view: View
        /**
         * 개별 채팅 리스트 멤버
         */
        fun getClassesUserList()

        /**
         * 기존 단체 채팅 리스트 멤버
         */
        fun getAddClasseseUserList(acrSeq : Int)
        /**
         * 단체 채팅 방 생성 함수
         */
        fun createGroupChat(auList :Array<Int>, acName : String, acType : String)

        /**
         * 오답리스트 작성완료 재전송 멤버 리스트
         */
        fun getReSendStuList(acSeq : Int, ahSeq : Int)

        /**
         * 오답리스트 재작성 재전송
         */
        fun getReSendHomework(acuList :Array<Int>, acSeq : Int, ahSeq : Int)
        /*
        단체 채팅방 멤버 업데이트 함수
         */
        fun updateGroupChat(auList :Array<Int>, acSeq : Int, acrSeq : Int)
    }

    interface getClassesUserListCallback {
        fun onClassesUserList(result: ArrayList<ClassGroupData>)
        fun onErrorClassesUserList(errorCode: Int, errorMsg: String)
    }
    interface createGroupChatCallback {
        fun onCreateGroupChat(result: ClassGroupData)
        fun onErrorCreateGroupChat(errorCode: Int, errorMsg: String)
    }
    interface updateGroupChatCallback {
        fun onUpdateGroupChat(result : String)
        fun onErrorUpdateGroupChat(errorCode: Int, errorMsg: String)
    }


}
