/*
 * Declares the contract for viewing and submitting one homework. Connection loads homework info,
 * saves a submission with an optional attachment and checks a submission. View receives each
 * outcome as a success method or as an error method with a code and message.
 */
package com.solrario.tutorvi.homework.contract

import android.net.Uri

import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.network.data.homeworkData

import java.io.File

interface HomeworkViewContract {

    interface Connection {
        var view: View
        fun getHomeworkInfo(ahSeq: Int)
        fun getTeacherHomeworkViewInfo(ahSeq: Int)
        /**
         * file and uri are both nullable.
         */
        fun saveHomework(ahsSeq: Int, submitAcuSeq: Int, submitAttachType: String, submitAuSeq: Int, submitEvent: String, file: File?, uri: Uri?)
        fun checkHomeworkSubmit(ahsSeq: Int, submintAcuSeq: Int, submitAcuSeq: Int)
    }

    interface View{
        fun onHomeworkInfo(result: homeworkData)
        fun onErrorHomeworkInfo(errorCode: Int, errorMsg: String)
        /**
         * A saved submission comes back as a ChatData rather than a homework type.
         */
        fun onSaveHomework(result: ChatData)
        fun onErrorSaveHomework(errorCode: Int, errorMsg: String)
        fun onCheckHomework(result: String)
        fun onErrorCheckHomework(errorCode: Int, errorMsg: String)
    }

    interface HomeworkInfoCallback{
        fun onHomeworkInfo(result: homeworkData)
        fun onErrorHomeworkInfo(errorCode: Int, errorMsg: String)
    }
}
