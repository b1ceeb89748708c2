/*
 * Checks through UserModel whether an email can be used, and passes the answer to the contract
 * view. A request counter lets only the answer to the newest check through. Error codes 410–414,
 * 110 and 701–705 open a logout dialog on the stored context, and all other codes go to the view.
 * view must be assigned before checkEmail runs.
 */
package com.solrario.tutorvi.register.presenter

import android.content.Context

import com.solrario.tutorvi.network.model.UserModel
import com.solrario.tutorvi.register.contract.CheckEmailContract
import com.solrario.tutorvi.util.view.CommonDialog

class CheckEmailPresenter(context: Context) : CheckEmailContract.Connection {

    var mContext: Context = context

    private lateinit var userModel: UserModel
    override lateinit var view: CheckEmailContract.View

    // Counts the requests, so only the answer to the latest one reaches the view.
    private var latestRequest = 0

    override fun checkEmail(email: String) {
        // Example: calls 1 and 2 are made, and answer 1 comes back after call 2. Its request is 1
        // but latestRequest is 2, so it is dropped. The error callback below does not check this
        // number.
        val request = ++latestRequest
        userModel = UserModel()
        userModel.checkEmail(email, object : CheckEmailContract.CheckCallback {
            override fun onCheckEmail(result: String) {
                if (request == latestRequest) view.onCheckEmail(result)
            }

            override fun onErrorCheckEmail(errorCode: Int, errorMsg: String) {
                // Session/auth related error codes force a logout dialog
                if ((410..414).contains(errorCode) ||
                    errorCode == 110 ||
                    (701..705).contains(errorCode)) {
                    val dialog = CommonDialog(mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorCheckEmail(errorCode, errorMsg)
                }
            }
        })
    }
}
