/*
 * Declares the contract for a class-detail screen. Connection issues five requests: load class
 * info, remove a member, delete the class, delete a chat room, and update the class name. View
 * receives exactly one success method and one error method per request. Errors arrive as an
 * integer code plus a message, and successes as a ClassGroupData or a String. The four callback
 * interfaces repeat the matching View pairs for the model layer.
 */
package com.solrario.tutorvi.group.contract

import com.solrario.tutorvi.network.data.ClassGroupData

interface ClassDetailContract {

    interface View {
        fun onClassInfo(result : ClassGroupData)
        fun onErrorClassInfo(errorCode : Int, errorMsg : String)

        fun onDeleteMember(result : String)
        fun onErrorDeleteMember(errorCode : Int, errorMsg : String)

        fun onDeleteClass(result : String)
        fun onErrorDeleteClass(errorCode : Int, errorMsg : String)

        fun onDeleteChatRoom(result : String)
        fun onErrorDeleteChatRoom(errorCode : Int, errorMsg : String)

        fun onUpdateClass(result: ClassGroupData)
        fun onErrorUpdateClass(errorCode : Int, errorMsg : String)
    }

    interface Connection {

        /**
         * The presenters shown declare this lateinit, so it must be assigned before any request
         * completes.
         */
        var view: View

        fun classInfo(acSeq : Int)

        fun deleteMember(acuSeq : Int, acrSeq: Int)

        fun deleteChatRoom(acrSeq : Int, acrType : String, auSeq : Int, acuSeq : Int)

        fun updateClass(acSeq : Int, auSeq : Int, acName : String)

        fun deleteClass(acSeq : Int)

    }

    interface DeleteCallback {
        fun onDeleteMember(result : String)
        fun onErrorDeleteMember(errorCode : Int, errorMsg : String)
    }

    interface DeleteClassCallback {
        fun onDeleteClass(result : String)
        fun onErrorDeleteClass(errorCode : Int, errorMsg : String)
    }

    interface DeleteChatRoomCallBack {
        fun onDeleteChatRoom(result : String)
        fun onErrorDeleteChatRoom(errorCode : Int, errorMsg : String)
    }

    interface UpdateClassCallback {
        fun onUpdateClass(result: ClassGroupData)
        fun onErrorUpdateClass(errorCode : Int, errorMsg : String)
    }


}
