/*
 * Presents class creation: createClass hands the name, user number and type to a new ClassModel
 * and forwards the created ClassGroupData to the view. Errors with codes 410–414, 110 or 701–705
 * show a logout dialog on mContext instead, and every other code reaches onErrorCreateClass.
 */
package com.solrario.tutorvi.group.presenter

import android.content.Context

import com.solrario.tutorvi.group.contract.CreateClassContract
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.model.ClassModel
import com.solrario.tutorvi.util.view.CommonDialog

class CreateClassPresenter(context: Context): CreateClassContract.Connection {

    override lateinit var view: CreateClassContract.View
    private var classModel: ClassModel? = null
    var mContext : Context = context

    override fun createClass(className: String, userSeq: Int, classType: String) {
        classModel = ClassModel()
        // The model method is named classCreate rather than createClass, and the callback is this
        // contract's CreateCallback.
        classModel!!.classCreate(className, userSeq, classType, object : CreateClassContract.CreateCallback {

            override fun onCreateClass(result: ClassGroupData) {
                view.onCreateClass(result)
            }

            override fun onErrorCreateClass(errorCode: Int, errorMsg: String) {
                if (errorCode in 410..414 ||
                    errorCode == 110 || errorCode in 701..705
                ) {

                    val dialog = CommonDialog(this@CreateClassPresenter.mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorCreateClass(errorCode, errorMsg)
                }
            }
        })

    }

}
