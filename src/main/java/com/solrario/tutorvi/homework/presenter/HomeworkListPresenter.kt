/*
 * Drives the homework list screen. getHomeworkList and deleteHomework each make a fresh
 * HomeworkModel, start one request and forward its success or error to view unchanged. No error
 * code opens a logout dialog here.
 */
package com.solrario.tutorvi.homework.presenter

import android.content.Context

import com.solrario.tutorvi.homework.contract.HomeworkListContract
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.network.model.HomeworkModel

import java.util.ArrayList

class HomeworkListPresenter(context: Context): HomeworkListContract.Connection {

    private lateinit var homeworkModel: HomeworkModel
    /**
     * The screen sets this before calling any request method, since a result arriving earlier
     * would throw on access.
     */
    override lateinit var view: HomeworkListContract.View
    var mContext: Context = context
    override fun getHomeworkList(acSeq: Int) {

        homeworkModel = HomeworkModel()
        homeworkModel.getHomeworkList(acSeq, object : HomeworkListContract.HomeworkListCallback{
            override fun onHomeworkList(result: ArrayList<homeworkData>) {
                view.onHomeworkList(result)
            }

            override fun onErrorHomeworkList(errorCode: Int, errorMsg: String) {
                view.onErrorHomeworkList(errorCode, errorMsg)
            }

        })
    }

    override fun getClassList(isStudent: Boolean) {

    }

    override fun deleteHomework(ahSeq: Int, acSeq: Int) {
        homeworkModel = HomeworkModel()
        // Errors pass through as they are, so a session-ending code here shows no logout dialog
        // unless the screen handles it itself.
        homeworkModel.deleteHomework(ahSeq, acSeq, object : HomeworkListContract.DeleteHomeworkCallback{
            override fun onDeleteHomework(result: String) {
                view.onDeleteHomework(result)
            }

            override fun onErrorDeleteHomework(errorCode: Int, errorMsg: String) {
                view.onErrorDeleteHomework(errorCode,errorMsg)
            }

        })
    }

}
