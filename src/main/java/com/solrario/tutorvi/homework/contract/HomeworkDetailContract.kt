/*
 * Declares the contract for the homework detail screen, where View receives homework info, quiz
 * info and delete outcomes. Each outcome is either a success method or an error method carrying a
 * code and message.
 */
package com.solrario.tutorvi.homework.contract

import com.solrario.tutorvi.network.data.ClassQuizData
import com.solrario.tutorvi.network.data.homeworkData

interface HomeworkDetailContract {

    interface Connection {
        var view: View
        fun getHomeworkInfo(ahSeq: Int)
        fun getQuizInfo(acSeq: Int, epSeq:Int)
        fun deleteHomework(ahSeq: Int, acSeq: Int)
    }

    interface View{
        fun onHomeworkInfo(result: homeworkData)
        fun onErrorHomeworkInfo(errorCode: Int, errorMsg: String)
        fun onQuizInfo(result: ClassQuizData)
        fun onErrorQuizInfo(errorCode: Int, errorMsg: String)
        /**
         * Deletion uses HomeworkListContract.DeleteHomeworkCallback, since no delete callback is
         * declared here; its two methods match these View methods.
         */
        fun onDeleteHomework(result: String)
        fun onErrorDeleteHomework(errorCode: Int, errorMsg: String)
    }

    interface HomeworkInfoCallback{
        fun onHomeworkInfo(result: homeworkData)
        fun onErrorHomeworkInfo(errorCode: Int, errorMsg: String)
    }

    interface QuizInfoCallback{
        fun onQuizInfo(result: ClassQuizData)
        fun onErrorQuizInfo(errorCode: Int, errorMsg: String)
    }
}
