/*
 * Declares the SNS-connect and logout contract: the Connection starts either request for an
 * account sequence, and its View receives UserData or a result string, or an error code and
 * message.
 */
package com.solrario.tutorvi.userspace.contract

import com.solrario.tutorvi.network.data.UserData

interface UserLoginConnectContract {

    interface Connection {
        var view: View
        fun connectSns(auSeq: Int, ausProvider: String, ausProviderUid: String, email: String)
        fun userLogOut(auSeq: Int)
    }

    interface View {
        fun onConnectSns(result: UserData)
        fun onErrorConnectSns(errorCode: Int, errorMsg: String)
        fun onLogOut(result: String)
        fun onErrorLogOut(errorCode: Int, errorMsg: String)
    }

    /**
     * Each request has its own callback type, so connect and logout results come back through
     * separate objects whose methods match the View's.
     */
    interface ConnectSnsCallback {
        fun onConnectSns(result: UserData)
        fun onErrorConnectSns(errorCode: Int, errorMsg: String)
    }

    interface LogOutCallback {
        fun onLogOut(result: String)
        fun onErrorLogOut(errorCode: Int, errorMsg: String)
    }
}
