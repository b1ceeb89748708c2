/*
 * Updates a user's profile and loads user info by giving each request a new UserModel and an
 * anonymous callback. A successful UserData goes straight to the View. Error codes 110, 410–414
 * and 701–705 open a logout dialog on mContext and skip the View; every other code goes to the
 * View's matching error method. The view must be set before any callback fires.
 */
package com.solrario.tutorvi.userspace.presenter

import android.content.Context

import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.network.model.UserModel
import com.solrario.tutorvi.userspace.contract.UserSpaceContract
import com.solrario.tutorvi.util.view.CommonDialog

import java.io.File

class UserSpacePresenter(context: Context) : UserSpaceContract.Connection {

    /**
     * lateinit: reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    override lateinit var view: UserSpaceContract.View
    private lateinit var userModel: UserModel
    var mContext: Context

    init {

        mContext = context
    }

    override fun userUpdate(auSeq: Int, auName: String, auEmail: String, profileFile: File?) {

        // Replaces any earlier UserModel, so after userInfo runs, this field holds that request's
        // model instead.
        userModel = UserModel()
        // profileFile is passed through unchanged, including null.
        userModel.userUpdate(auSeq, auName, auEmail, profileFile, object : UserSpaceContract.userUpdateCallback {

            override fun onUserUpdate(result: UserData) {

                view.onUserUpdate(result)
            }

            override fun onErrorUserUpdate(errorCode: Int, errorMsg: String) {

                // These error codes end the session with a logout dialog
                if (( errorCode >= 410 && errorCode <= 414 ) || errorCode == 110 || ( errorCode >= 701 && errorCode <= 705 )) {

                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                } else {

                    view.onErrorUserUpdate(errorCode, errorMsg)
                }
            }
        })
    }

    override fun userInfo(auSeq: Int) {

        userModel = UserModel()
        userModel.getUserInfo(auSeq, object : UserSpaceContract.userInfoCallback {

            override fun onUserInfo(result: UserData) {

                view.onUserInfo(result)
            }

            override fun onErrorUserInfo(errorCode: Int, errorMsg: String) {

                // These error codes end the session with a logout dialog
                if (( errorCode >= 410 && errorCode <= 414 ) || errorCode == 110 || ( errorCode >= 701 && errorCode <= 705 )) {

                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                } else {


                    view.onErrorUserInfo(errorCode, errorMsg)
                }
            }
        })
    }

}
