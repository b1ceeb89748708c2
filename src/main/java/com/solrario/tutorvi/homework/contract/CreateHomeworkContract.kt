/*
 * Declares the contract between the homework create/edit screen and its presenter. The screen
 * implements View and is assigned as the Connection's view. Each Connection request reports back
 * through one of the two callback interfaces, whose methods the presenter forwards to the View
 * methods of the same name.
 */
package com.solrario.tutorvi.homework.contract

import android.net.Uri

import com.solrario.tutorvi.network.data.ClassGroupData

import java.io.File
import java.util.ArrayList

interface CreateHomeworkContract {

    interface Connection {
        var view: View
        fun getClassList()
        fun createHomework(acSeq: Array<Int>, ahType: String, ahTitle: String, ahContents: String?, expireAt: String?, file: File?, uri: Uri?)
        /**
         * Editing has no View methods of its own, so its result and errors arrive through
         * onCreateHomework and onErrorCreateHomework.
         */
        fun modifyHomework(ahSeq: Int, ahType: String, acSeq: Int, ahTitle: String, ahContents: String?, expireAt: String?, file: File?, uri: Uri?, ahAttachSeq: Int?, ahhReason: String?, ahReceiveYn: Boolean)
    }

    interface View{
        fun onClassList(result: ArrayList<ClassGroupData>)
        fun onErrorClassList(errorCode: Int, errorMsg: String)
        fun onCreateHomework(result: String)
        fun onErrorCreateHomework(errorCode: Int, errorMsg: String)
    }

    interface ClassListCallback {
        fun onClassList(result: ArrayList<ClassGroupData>)
        fun onErrorClassList(errorCode: Int, errorMsg: String)
    }
    interface CreateHomeworkCallBack{
        fun onCreateHomework(result: String)
        fun onErrorCreateHomework(errorCode: Int, errorMsg: String)
    }

}
