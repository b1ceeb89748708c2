/*
 * Declares joining a class by access code: the outcome of joinClass reaches the View as a
 * ChatListData or as an error code with a message, and EnterClassCallback carries the same pair
 * from the model.
 */
package com.solrario.tutorvi.group.contract

import com.solrario.tutorvi.network.data.ChatListData

interface InputClassCodeContract {

    interface View {
        fun onJoinClass(result : ChatListData)
        fun onErrorJoinClass(errorCode : Int, errorMsg : String)
    }

    interface Connection {

        var view: View

        fun joinClass(auSeq : Int, auType : String, acuAccessCode : String, classType : String, token : String)

    }

    interface EnterClassCallback {
        fun onJoinClass(result : ChatListData)
        fun onErrorJoinClass(errorCode : Int, errorMsg : String)
    }

}
