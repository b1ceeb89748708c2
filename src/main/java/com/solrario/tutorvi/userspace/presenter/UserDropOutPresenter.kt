/*
 * Asks a new UserModel to drop out a user and routes its callback: a success goes straight to the
 * View, and an error either opens a logout dialog or reaches the View, depending on its code.
 */
package com.solrario.tutorvi.userspace.presenter

import android.content.Context

import com.solrario.tutorvi.network.model.UserModel
import com.solrario.tutorvi.userspace.contract.UserDropOutContract
import com.solrario.tutorvi.util.view.CommonDialog

class UserDropOutPresenter(context: Context) : UserDropOutContract.Connection {

    /**
     * lateinit: reading it before it is assigned throws UninitializedPropertyAccessException, so
     * it must be set before a callback runs.
     */
    override lateinit var view: UserDropOutContract.View
    private lateinit var userModel: UserModel
    var mContext: Context

    init {

        mContext = context
    }

    override fun dropOutUser(auSeq: Int) {

        userModel = UserModel()
        userModel.userDropOut(auSeq, object : UserDropOutContract.UserDropOutCallback {

            override fun onDropOutUser(result: String) {

                view.onDropOutUser(result)
            }

            override fun onErrorDropOutUser(errorCode: Int, errorMsg: String) {

                // These error codes end the session with a logout dialog
                if (( errorCode >= 410 && errorCode <= 414 ) || errorCode == 110 || ( errorCode >= 701 && errorCode <= 705 )) {

                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                } else {

                    view.onErrorDropOutUser(errorCode, errorMsg)
                }
            }
        })
    }
}
