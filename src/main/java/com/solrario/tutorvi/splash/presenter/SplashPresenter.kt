/*
 * Connects the splash view to SettingModel. Each request builds a new SettingModel and hands it an
 * anonymous callback, which forwards success data or the error code and message unchanged to view.
 * Because view is lateinit, the caller must assign it before any response arrives; reading it
 * unset throws.
 */
package com.solrario.tutorvi.splash.presenter

import android.content.Context

import com.solrario.tutorvi.network.data.AppVersionData
import com.solrario.tutorvi.network.data.NoticeData
import com.solrario.tutorvi.network.model.SettingModel
import com.solrario.tutorvi.splash.contract.SplashContract

class SplashPresenter (context: Context) : SplashContract.Connection{

    lateinit override var view: SplashContract.View
    var mContext: Context

    init {
        this.mContext = context
    }

    private lateinit var settingModel: SettingModel

    override fun getAppVersion(adOs: String) {
        // A fresh SettingModel replaces the field on every call, so the field only ever holds the
        // model of the latest request, whether version or notices.
        settingModel = SettingModel()
        settingModel.getAppVersion(adOs, object : SplashContract.Callback{
            override fun onGetAppVersion(result: AppVersionData) {
                view.onGetAppVersion(result)
            }

            override fun onErrorAppVersion(errorCode: Int,errorMsg: String) {
                view.onErrorAppVersion(errorCode,errorMsg)
            }
        })
    }

    override fun getSpNoticeList(categpryCd: String) {
        settingModel = SettingModel()
        settingModel.getSpNoticeList(categpryCd, object : SplashContract.SpNoticeListCallback{
            override fun onGetSpNoticeList(result: ArrayList<NoticeData>) {
                view.onGetSpNoticeList(result)
            }

            override fun onErrorSpNoticeList(errorCode: Int,errorMsg: String) {
                view.onErrorSpNoticeList(errorCode,errorMsg)
            }
        })
    }

}
