package com.solrario.tutorvi.login.contract

import com.solrario.tutorvi.network.data.UserData

/**
 * Connection is implemented by the presenter; View receives its results.
 */
interface LoginContract {

    interface Connection {
        var view: View
        fun getUserLogin(auType:String, userId :String, auPushToken:String)
        fun userLogOut(auSeq: Int)
    }
    interface View{
        fun getUserLogin(result:UserData)
        fun onErrorLogin(errorCode: Int, errorMsg: String)
        fun onLogOut(result:String)
        fun onErrorLogOut(errorCode: Int, errorMsg: String)
    }

    /**
     * Callback the model uses to hand login results back to the presenter.
     */
    interface LoginCallback{
        fun onGetUserLogin(result: UserData)
        fun onErrorLogin(errorCode: Int, errorMsg: String)
    }
}
