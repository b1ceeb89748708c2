/*
 * Declares the three roles for loading notices: a Connection starts the fetch, a Callback receives
 * the model's result, and a View displays the list or an error.
 */
package com.solrario.tutorvi.setting.contract

import com.solrario.tutorvi.network.data.NoticeData
import java.util.ArrayList

interface SettingNoticeContract {
    interface View {
        fun onGetNoticeList(result: ArrayList<NoticeData>)
        fun onErrorGetNoticeList(errorCode: Int, errorMsg: String)
    }

    interface Connection {
        fun getNoticeList()
        /**
         * Must be assigned before getNoticeList results arrive.
         */
        var view: View
    }

    interface Callback {
        fun onGetNoticeList(result: ArrayList<NoticeData>)
        fun onErrorGetNoticeList(errorCode: Int, errorMsg: String)
    }
}
