/*
 * Drives the homework create/edit screen. Each public method makes a fresh HomeworkModel, starts
 * one request and hands it an anonymous callback that forwards the outcome to view. Session-ending
 * error codes first open the logout dialog on mContext and are then forwarded as well, so the
 * screen sees every error. The screen must assign view before any result arrives.
 */
package com.solrario.tutorvi.homework.presenter

import android.content.Context
import android.net.Uri

import com.solrario.tutorvi.homework.contract.CreateHomeworkContract
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.model.HomeworkModel
import com.solrario.tutorvi.util.view.CommonDialog

import java.io.File
import java.util.ArrayList

class CreateHomeworkPresenter(context: Context): CreateHomeworkContract.Connection {

    /**
     * Replaced on every call, so it holds only the latest request's model; earlier callbacks still
     * reach view because they refer back to this presenter.
     */
    private lateinit var homeworkModel: HomeworkModel
    var mContext: Context = context
    /**
     * lateinit: if a callback runs before the screen assigns this, reading it throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var view: CreateHomeworkContract.View

    override fun getClassList() {
        homeworkModel = HomeworkModel()
        homeworkModel.getHomeworkClassList(false, object: CreateHomeworkContract.ClassListCallback{
            override fun onClassList(result: ArrayList<ClassGroupData>) {
                view.onClassList(result)
            }

            override fun onErrorClassList(errorCode: Int, errorMsg: String) {
                // These error codes end the session, so the logout dialog is shown
                if((410..414).contains(errorCode) || errorCode == 110 ||
                    (701..705).contains(errorCode)){
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                    view.onErrorClassList(errorCode, errorMsg)
                }else
                view.onErrorClassList(errorCode, errorMsg)
            }

        })
    }

    override fun createHomework(acSeq: Array<Int>, ahType: String, ahTitle: String, ahContents: String?, expireAt: String?, file: File?, uri: Uri?) {
        homeworkModel = HomeworkModel()
        homeworkModel.createHomework(acSeq, ahType, ahTitle, ahContents, expireAt, file, uri, object :
            CreateHomeworkContract.CreateHomeworkCallBack{
            override fun onCreateHomework(result: String) {
                view.onCreateHomework(result)
            }

            override fun onErrorCreateHomework(errorCode: Int, errorMsg: String) {
                // Uses the same code set as getClassList: 110, 410 to 414 and 701 to 705.
                if((410..414).contains(errorCode) || errorCode == 110 ||
                    (701..705).contains(errorCode)){
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                    view.onErrorCreateHomework(errorCode, errorMsg)
                }else
                    view.onErrorCreateHomework(errorCode, errorMsg)
            }
        })
    }
    override fun modifyHomework(ahSeq: Int, ahType: String, acSeq: Int, ahTitle: String, ahContents: String?, expireAt: String?, file: File?, uri: Uri?, ahAttachSeq: Int?, ahhReason: String?, ahReceiveYn: Boolean) {
        homeworkModel = HomeworkModel()
        // The result arrives through the create callback type, so the screen cannot tell an edit
        // result from a create result by the method called.
        homeworkModel.modifyHomework(ahSeq, ahType, acSeq, ahTitle, ahContents, expireAt, file, uri, ahAttachSeq, ahhReason, ahReceiveYn, object :
            CreateHomeworkContract.CreateHomeworkCallBack{
            override fun onCreateHomework(result: String) {
                view.onCreateHomework(result)
            }

            override fun onErrorCreateHomework(errorCode: Int, errorMsg: String) {
                if((410..414).contains(errorCode) || errorCode == 110 ||
                    (701..705).contains(errorCode)){
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                    view.onErrorCreateHomework(errorCode,errorMsg)
                }else
                    view.onErrorCreateHomework(errorCode,errorMsg)
            }
        })
    }
}
