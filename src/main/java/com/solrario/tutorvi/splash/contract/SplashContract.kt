/*
 * Defines the splash screen's contract. The view asks for data through Connection, and the model
 * answers through Callback or SpNoticeListCallback. Each success or error is then relayed to the
 * matching View method.
 */
package com.solrario.tutorvi.splash.contract

import com.solrario.tutorvi.network.data.AppVersionData
import com.solrario.tutorvi.network.data.NoticeData

interface SplashContract {

    interface View{
        fun onGetAppVersion (result: AppVersionData)
        fun onErrorAppVersion(errorCode: Int,errorMsg: String)

        fun onGetSpNoticeList (result: ArrayList<NoticeData>)
        fun onErrorSpNoticeList(errorCode: Int,errorMsg: String)
    }

    /**
     * Results arrive through view, so an implementation needs view assigned before a response
     * comes back.
     */
    interface Connection{
        var view: View

        fun getAppVersion(adOs: String)
        fun getSpNoticeList(categoryCd: String)
    }

    interface Callback{
        fun onGetAppVersion(result: AppVersionData)
        fun onErrorAppVersion(errorCode: Int,errorMsg: String)
    }

    interface SpNoticeListCallback {
        fun onGetSpNoticeList(result: ArrayList<NoticeData>)
        fun onErrorSpNoticeList(errorCode: Int,errorMsg: String)
    }
}
