/*
 * Declares the contract for the homework list screen. Connection requests a class's homework list
 * or a deletion, and each outcome reaches View as a success method or as an error method carrying
 * a code and message.
 */
package com.solrario.tutorvi.homework.contract

import com.solrario.tutorvi.network.data.QuizListData
import com.solrario.tutorvi.network.data.homeworkData

import java.util.ArrayList

interface HomeworkListContract {

    interface Connection {
        var view: View
        fun getHomeworkList(acSeq: Int)
        fun deleteHomework(ahSeq: Int, acSeq: Int)
        fun getClassList(isStudent: Boolean)
    }

    interface View{
        fun onHomeworkList(result: ArrayList<homeworkData>)
        fun onErrorHomeworkList(errorCode: Int, errorMsg: String)
        fun onDeleteHomework(result: String)
        fun onErrorDeleteHomework(errorCode: Int, errorMsg: String)
    }

    interface HomeworkListCallback{
        fun onHomeworkList(result: ArrayList<homeworkData>)
        fun onErrorHomeworkList(errorCode: Int, errorMsg: String)
    }

    /**
     * HomeworkDetailPresenter also uses this interface for deletes, so changing it affects both
     * screens.
     */
    interface DeleteHomeworkCallback{
        fun onDeleteHomework(result: String)
        fun onErrorDeleteHomework(errorCode: Int, errorMsg: String)
    }

    interface TotalQuizListCallback{
        fun onGetTotalQuizList(result: ArrayList<QuizListData>)
        fun onErrorGetTotalQuizList(errorCode: Int, errorMsg: String)
    }
}
