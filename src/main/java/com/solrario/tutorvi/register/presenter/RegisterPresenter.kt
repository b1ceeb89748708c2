/*
 * Forwards registration requests to UserModel and sends their answers to the contract view. Two
 * overloads create a user, one with provider fields and one without, and a third fetches
 * install-path codes for a group code. Each call builds a new UserModel and passes it an anonymous
 * callback. Success goes straight to the view. Error codes 410–414, 110 and 701–705 show a logout
 * dialog on the stored context, and all other codes go to the view. view is lateinit and must be
 * set before any call.
 */
package com.solrario.tutorvi.register.presenter

import android.content.Context

import com.solrario.tutorvi.network.data.InstallPathCodeData
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.network.model.UserModel
import com.solrario.tutorvi.register.contract.RegisterContract
import com.solrario.tutorvi.util.view.CommonDialog

import java.util.ArrayList

class RegisterPresenter(context: Context) : RegisterContract.Connection {

    var mContext: Context = context

    override lateinit var view: RegisterContract.View
    private lateinit var userModel: UserModel

    /**
     * Creates a user without provider fields. The arguments go to UserModel.onUserCreate in the
     * same order.
     */
    override fun getUserCreate(
        auType: String,
        userId: String,
        pushToken: String,
        userName: String,
        auEmail: String,
        auReasonCd: String,
        auReasonEtc: String
    ) {
        userModel = UserModel()
        userModel.onUserCreate(auType, userId, pushToken, userName, auEmail, auReasonCd, auReasonEtc, object : RegisterContract.CreateCallback {
            override fun onGetUserCreate(result: UserData) {
                view.getUserCreate(result)
            }

            override fun onErrorCreate(errorCode: Int, errorMsg: String) {
                // Session/auth related error codes force a logout dialog
                if ((410..414).contains(errorCode) ||
                    errorCode == 110 ||
                    (701..705).contains(errorCode)) {
                    val dialog = CommonDialog(mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorCreate(errorCode, errorMsg)
                }
            }
        })
    }

    /**
     * Same as the overload above, but ausProvider and ausProviderId are passed first. Both
     * overloads report to view.getUserCreate and view.onErrorCreate.
     */
    override fun getUserCreate(
        ausProvider: String,
        ausProviderId: String,
        auType: String,
        userId: String,
        pushToken: String,
        userName: String,
        auEmail: String,
        auReasonCd: String,
        auReasonEtc: String
    ) {
        userModel = UserModel()
        userModel.onUserCreate(ausProvider, ausProviderId, auType, userId, pushToken, userName, auEmail, auReasonCd, auReasonEtc, object : RegisterContract.CreateCallback {
            override fun onGetUserCreate(result: UserData) {
                view.getUserCreate(result)
            }

            override fun onErrorCreate(errorCode: Int, errorMsg: String) {
                // Same logout check as in the other callbacks. For example, 412 or 703 opens the
                // dialog and the view is not told, while 409 or 706 goes to view.onErrorCreate.
                if ((410..414).contains(errorCode) ||
                    errorCode == 110 ||
                    (701..705).contains(errorCode)) {
                    val dialog = CommonDialog(mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorCreate(errorCode, errorMsg)
                }
            }
        })
    }

    /**
     * Loads the install-path code list for accGrCd and passes the whole list to the view
     * unchanged.
     */
    override fun getInstallPathCode(accGrCd: String) {
        userModel = UserModel()
        userModel.getUserInstallPathCode(accGrCd, object : RegisterContract.PathCallback {
            override fun onGetInstallPathCode(result: ArrayList<InstallPathCodeData>) {
                view.onGetInstallPathCode(result)
            }

            override fun onErrorGetInstallPathCode(errorCode: Int, errorMsg: String) {
                if ((410..414).contains(errorCode) ||
                    errorCode == 110 ||
                    (701..705).contains(errorCode)) {
                    val dialog = CommonDialog(mContext)
                    dialog.showLogOutDialog(errorMsg)
                } else {
                    view.onErrorGetInstallPathCode(errorCode, errorMsg)
                }
            }
        })
    }
}
