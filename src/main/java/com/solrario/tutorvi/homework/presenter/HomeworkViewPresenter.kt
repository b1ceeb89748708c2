/*
 * Presenter that loads homework details for a student or a teacher, checks a submission and saves
 * one, passing each result from HomeworkModel to the view. Each request builds a new HomeworkModel
 * and an anonymous callback, so requests share no state except the view and the context. Error
 * codes 410–414, 110 and 701–705 open the logout dialog. For the two detail loads the view also
 * receives those errors; for check and save it receives only the other codes. The view must be
 * assigned before any callback fires.
 */
package com.solrario.tutorvi.homework.presenter

import android.content.Context
import android.net.Uri

import com.solrario.tutorvi.chat.contract.ChatContract
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.homework.contract.HomeworkDetailContract
import com.solrario.tutorvi.homework.contract.HomeworkViewContract
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.network.model.HomeworkModel
import com.solrario.tutorvi.preview.contract.PreviewContract
import com.solrario.tutorvi.util.view.CommonDialog

import java.io.File

/**
 * The context is kept only to build the logout dialog in the error branches.
 */
class HomeworkViewPresenter(context: Context):HomeworkViewContract.Connection{

    /**
     * Replaced by each detail load; checkHomeworkSubmit and saveHomework use their own model
     * instances and leave this field alone.
     */
    private lateinit var homeworkModel: HomeworkModel
    /**
     * Being lateinit, a callback arriving before the view is set throws
     * UninitializedPropertyAccessException instead of being ignored.
     */
    override lateinit var view: HomeworkViewContract.View
    var mContext = context
    /**
     * onHomeworkInfo: 과제 세부 정보
     * onErrorHomeworkInfo: 과제 세부 정보 에러
     * */
    override fun getHomeworkInfo(ahsSeq: Int) {
        // A new model per call, so an earlier request still in flight keeps its own model and
        // callback.
        homeworkModel = HomeworkModel()
        homeworkModel.getHomeworkViewInfo(ahsSeq,object:HomeworkDetailContract.HomeworkInfoCallback{
            override fun onHomeworkInfo(result: homeworkData) {
                view.onHomeworkInfo(result)
            }
            override fun onErrorHomeworkInfo(errorCode: Int, errorMsg: String) {
                // For example, 412 shows the logout dialog and is also passed to the view, while
                // 500 only goes to the view.
                when(errorCode) {
                    in 410..414, 110, in 701..705 -> {
                        CommonDialog(mContext).showLogOutDialog(errorMsg)
                        view.onErrorHomeworkInfo(errorCode,errorMsg)
                    }
                    else -> {
                        view.onErrorHomeworkInfo(errorCode,errorMsg)
                    }
                }
            }
        })
    }

    /**
     * Same flow as getHomeworkInfo, but keyed by ahSeq and using the model's teacher lookup;
     * results arrive through the same callback type and view methods.
     */
    override fun getTeacherHomeworkViewInfo(ahSeq: Int) {
        homeworkModel = HomeworkModel()
        homeworkModel.getTeacherHomeworkViewInfo(ahSeq,object:HomeworkDetailContract.HomeworkInfoCallback{
            override fun onHomeworkInfo(result: homeworkData) {
                view.onHomeworkInfo(result)
            }
            override fun onErrorHomeworkInfo(errorCode: Int, errorMsg: String) {
                when(errorCode) {
                    in 410..414, 110, in 701..705 -> {
                        CommonDialog(mContext).showLogOutDialog(errorMsg)
                        view.onErrorHomeworkInfo(errorCode,errorMsg)
                    }
                    else -> {
                        view.onErrorHomeworkInfo(errorCode,errorMsg)
                    }
                }
            }
        })
    }

    override fun checkHomeworkSubmit(ahsSeq:Int,submitAuSeq:Int,submitAcuSeq:Int) {
        // The model is used inline and not stored, so homeworkModel keeps whatever the last detail
        // load set.
        HomeworkModel().checkHomework(ahsSeq, submitAuSeq, submitAcuSeq, object : ChatContract.CheckHomeworkCallback {

            override fun onCheckHomework(result: String) {
                view.onCheckHomework(result)
            }

            override fun onErrorCheckHomework(errorCode: Int, errorMsg: String) {
                // This range covers 410 to 414; other codes go to the view as ordinary errors.
                when(errorCode){
                    in 410..414,
                            110,
                            in 701..705
                        ->{
                        // The view hears nothing in this branch, so any loading state it shows for
                        // the check is not cleared by this callback.
                        CommonDialog(mContext).showLogOutDialog(errorMsg)                        }
                    else->{
                view.onErrorCheckHomework(errorCode,errorMsg)
                    }
                }
            }

        })

    }

    /**
     * 과제 제출
     */
    override fun saveHomework(
        ahsSeq: Int, submitAcuSeq: Int, submitAttachType: String,
        submitAuSeq: Int, submitEvent: String, file: File?, uri: Uri?
    ) {
        val homeworkModel = HomeworkModel()
        // Both file and uri are nullable and are handed to the model as given; this presenter does
        // not check that either one is present.
        homeworkModel.getHomeworkSubmitSave(
            ahsSeq,
            submitAcuSeq,
            submitAttachType,
            submitAuSeq,
            submitEvent,
            file,
            uri, true, object : PreviewContract.SaveHomeworkCallback{
                override fun onSaveHomework(result: ChatData) {
                    view.onSaveHomework(result)
                }

                override fun onErrorSaveHomework(errorCode: Int, errorMsg: String) {
                    // Same as the check callback: session codes only
                    // show the logout dialog.
                    when(errorCode){
                        in 410..414,
                        110,
                        in 701..705
                            ->{
                            CommonDialog(mContext).showLogOutDialog(errorMsg)                        }
                        else->{
                            view.onErrorSaveHomework(errorCode,errorMsg)
                        }
                    }

                }

            })
    }

}
