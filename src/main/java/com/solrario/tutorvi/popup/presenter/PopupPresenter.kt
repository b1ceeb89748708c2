/*
 * Fetches the private and service agreement documents through SettingModel and passes each
 * response body to the attached view. Both requests share one error rule: a fixed set of error
 * codes opens a logout dialog built on the stored context, and every other error goes to the view.
 */
package com.solrario.tutorvi.popup.presenter

import android.content.Context

import com.solrario.tutorvi.chat.contract.PopupContract
import com.solrario.tutorvi.network.model.SettingModel
import com.solrario.tutorvi.util.view.CommonDialog

import okhttp3.ResponseBody

class PopupPresenter(context: Context) : PopupContract.Connection {

    private val settingModel = SettingModel()
    /**
     * Must be assigned before either request's callback runs, because both the success and the
     * error paths read it.
     */
    override lateinit var view: PopupContract.View
    var mContext: Context = context

    override fun getAgreementPrivate() {
        settingModel.getAgreementPrivate(object : PopupContract.agreementCallback {
            override fun onCallback(result: ResponseBody) {
                view.onCallback(result)
            }

            override fun onErrorCallback(errorCode: Int, errorMsg: String) {
                // Codes 410 to 414, 110 and 701 to 705 skip the view; for example, 412 shows the
                // logout dialog while 500 reaches view.onErrorCallback.
                if (errorCode in 410..414 || errorCode == 110 || errorCode in 701..705) {
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                } else {
                    view.onErrorCallback(errorCode, errorMsg)
                }
            }
        })
    }

    override fun getAgreementService() {
        settingModel.getAgreementService(object : PopupContract.agreementCallback {
            override fun onCallback(result: ResponseBody) {
                view.onCallback(result)
            }

            override fun onErrorCallback(errorCode: Int, errorMsg: String) {
                if (errorCode in 410..414 || errorCode == 110 || errorCode in 701..705) {
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                } else {
                    view.onErrorCallback(errorCode, errorMsg)
                }
            }
        })
    }
}
