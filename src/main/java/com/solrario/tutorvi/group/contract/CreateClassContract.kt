/*
 * Declares class creation: the outcome of createClass reaches the View as the new ClassGroupData
 * or as an error code with a message, and CreateCallback carries the same pair from the model.
 */
package com.solrario.tutorvi.group.contract

import com.solrario.tutorvi.network.data.ClassGroupData

interface CreateClassContract {

    interface View {
        fun onCreateClass(result: ClassGroupData)
        fun onErrorCreateClass(errorCode : Int, errorMsg : String)
    }

    interface Connection {

        var view: View

        fun createClass(className : String, userSeq : Int, classType : String)

    }

    interface CreateCallback {
        fun onCreateClass(result: ClassGroupData)
        fun onErrorCreateClass(errorCode : Int, errorMsg : String)
    }

}
