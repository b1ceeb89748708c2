/*
 * Implements the notice Connection by creating a fresh SettingModel for each request and relaying
 * its callback. Successful lists go straight to the view. Certain error codes show a logout dialog
 * instead of reaching the view.
 */
package com.solrario.tutorvi.setting.presenter

import android.content.Context
import com.solrario.tutorvi.network.data.NoticeData
import com.solrario.tutorvi.network.model.SettingModel
import com.solrario.tutorvi.setting.contract.SettingNoticeContract
import com.solrario.tutorvi.util.view.CommonDialog
import java.util.ArrayList

class SettingNoticePresenter(context: Context) : SettingNoticeContract.Connection {
    /**
     * Must be set before a callback fires, or Kotlin throws UninitializedPropertyAccessException.
     */
    override lateinit var view: SettingNoticeContract.View
    private lateinit var settingModel: SettingModel
    var mContext: Context = context

    override fun getNoticeList() {
        settingModel = SettingModel()
        settingModel.getNoticeList(object: SettingNoticeContract.Callback {
            override fun onGetNoticeList(result: ArrayList<NoticeData>) {
                view.onGetNoticeList(result)
            }

            override fun onErrorGetNoticeList(errorCode: Int, errorMsg: String) {
                // For example, 412, 110 or 703 shows the logout dialog and the view is not told,
                // while 500 or 415 goes to the view.
                if ((errorCode in 410..414) || (errorCode == 110) || (errorCode in 701..705)) {
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                } else {
                    view.onErrorGetNoticeList(errorCode, errorMsg)
                }
            }

        })

    }

}
