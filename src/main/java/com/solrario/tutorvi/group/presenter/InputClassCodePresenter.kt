/*
 * Presents joining a class by access code: joinClass passes all five arguments unchanged to a new
 * ClassModel and forwards the resulting ChatListData to the view. Error codes 410–414, 110 and
 * 701–705 open a logout dialog on mContext instead, and any other code goes to onErrorJoinClass.
 */
package com.solrario.tutorvi.group.presenter

import android.content.Context

import com.solrario.tutorvi.group.contract.InputClassCodeContract
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.model.ClassModel
import com.solrario.tutorvi.util.view.CommonDialog

class InputClassCodePresenter(context: Context): InputClassCodeContract.Connection {

    override lateinit var view: InputClassCodeContract.View
    private var classModel: ClassModel? = null
    var mContext : Context = context

    override fun joinClass(auSeq: Int, auType: String, acuAccessCode: String, classType: String, token: String) {
        classModel = ClassModel()
        // The model's method is named onJoinClass, like the callback, but it issues the request
        // itself.
        classModel!!.onJoinClass(auSeq, auType, acuAccessCode, classType, token, object : InputClassCodeContract.EnterClassCallback {
            override fun onJoinClass(result: ChatListData) {
                view.onJoinClass(result)
            }

            override fun onErrorJoinClass(errorCode: Int, errorMsg: String) {
                if (errorCode in 410..414 ||
                    errorCode == 110 || errorCode in 701..705
                ) {

                    val dialog = CommonDialog(this@InputClassCodePresenter.mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorJoinClass(errorCode, errorMsg)
                }
            }
        })

    }

}
