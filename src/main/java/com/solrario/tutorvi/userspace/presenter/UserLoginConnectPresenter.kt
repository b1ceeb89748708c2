/*
 * Handles SNS connection and logout for an account sequence by giving each request a new UserModel
 * and an anonymous callback. Successes pass unchanged to the View. Errors pass through one shared
 * code filter: codes 110, 410–414 and 701–705 open a logout dialog on mContext instead of
 * notifying the View, and any other code is forwarded. The view must be assigned before any
 * callback fires.
 */
package com.solrario.tutorvi.userspace.presenter

import android.content.Context

import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.network.model.UserModel
import com.solrario.tutorvi.userspace.contract.UserLoginConnectContract
import com.solrario.tutorvi.util.view.CommonDialog

class UserLoginConnectPresenter (context: Context) : UserLoginConnectContract.Connection {

    /**
     * lateinit: reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var view: UserLoginConnectContract.View
    private lateinit var userModel: UserModel
    var mContext: Context

    init {

        mContext = context
    }

    override fun userLogOut(auSeq: Int) {

        // Each request builds a new UserModel and overwrites this field, so the field holds only
        // the latest request's model.
        userModel = UserModel()
        userModel.userLogOut(auSeq, object : UserLoginConnectContract.LogOutCallback {

            override fun onLogOut(result: String) {

                view.onLogOut(result)
            }

            override fun onErrorLogOut(errorCode: Int, errorMsg: String) {

                // These error codes end the session with a logout dialog
                if (( errorCode >= 410 && errorCode <= 414) || errorCode == 110 || (errorCode >= 701 && errorCode <= 705)) {

                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                } else {

                    view.onErrorLogOut(errorCode, errorMsg)
                }
            }
        })
    }

    override fun connectSns(auSeq: Int, ausProvider: String, ausProviderUid: String, email: String) {

        userModel = UserModel()
        userModel.connectSNS(auSeq, ausProvider, ausProviderUid, email, object : UserLoginConnectContract.ConnectSnsCallback {

            override fun onConnectSns(result: UserData) {

                view.onConnectSns(result)
            }

            override fun onErrorConnectSns(errorCode: Int, errorMsg: String) {

                // These error codes end the session with a logout dialog
                if (( errorCode >= 410 && errorCode <= 414) || errorCode == 110 || (errorCode >= 701 && errorCode <= 705)) {

                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                } else {

                    view.onErrorConnectSns(errorCode, errorMsg)
                }
            }
        })
    }

}
