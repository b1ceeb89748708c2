/*
 * Drives the homework detail screen. getHomeworkInfo and deleteHomework each make a fresh
 * HomeworkModel, start one request and pass an anonymous callback that forwards the outcome to
 * view. Only the info request sends session-ending codes to the logout dialog, while delete errors
 * go straight to the view.
 */
package com.solrario.tutorvi.homework.presenter

import android.content.Context

import com.solrario.tutorvi.homework.contract.HomeworkDetailContract
import com.solrario.tutorvi.homework.contract.HomeworkListContract
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.network.model.HomeworkModel
import com.solrario.tutorvi.util.view.CommonDialog

class HomeworkDetailPresenter(context: Context): HomeworkDetailContract.Connection {

    private lateinit var homeworkModel: HomeworkModel
    /**
     * The screen must assign this before a request completes, because reading it earlier throws.
     */
    override lateinit var view: HomeworkDetailContract.View
    var mContext: Context = context
    override fun getHomeworkInfo(ahSeq: Int) {
        homeworkModel = HomeworkModel()
        homeworkModel.getHomeworkInfo(ahSeq, object : HomeworkDetailContract.HomeworkInfoCallback{
            override fun onHomeworkInfo(result: homeworkData) {
                view.onHomeworkInfo(result)
            }

            override fun onErrorHomeworkInfo(errorCode: Int, errorMsg: String) {
                // These error codes end the session, so the logout dialog is shown
                if((410..414).contains(errorCode) || errorCode == 110 ||
                    (701..705).contains(errorCode)){
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                    view.onErrorHomeworkInfo(errorCode, errorMsg)
                }else
                    view.onErrorHomeworkInfo(errorCode, errorMsg)
            }

        })

    }

    override fun getQuizInfo(acSeq: Int, epSeq: Int) {

    }
    override fun deleteHomework(ahSeq: Int, acSeq: Int) {
        homeworkModel = HomeworkModel()
        // Uses the list contract's delete callback, whose methods map one-to-one onto this View's
        // delete methods.
        homeworkModel.deleteHomework(ahSeq, acSeq, object :
            HomeworkListContract.DeleteHomeworkCallback{
            override fun onDeleteHomework(result: String) {
                view.onDeleteHomework(result)
            }

            override fun onErrorDeleteHomework(errorCode: Int, errorMsg: String) {
                view.onErrorDeleteHomework(errorCode, errorMsg)
            }

        })
    }
}
