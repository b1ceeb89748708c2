/*
 * Declares the contract for getAgreementPrivate and getAgreementService. Both report a raw
 * ResponseBody through the same onCallback, so the screen must track which request it started.
 */
package com.solrario.tutorvi.chat.contract

import okhttp3.ResponseBody

interface PopupContract {
    interface View {
        fun onCallback(result : ResponseBody)
        fun onErrorCallback(errorCode: Int, errorMsg: String)
    }

    interface Connection {
        var view: View
        fun getAgreementPrivate()
        fun getAgreementService()
    }

    interface agreementCallback {
        fun onCallback(result : ResponseBody)
        fun onErrorCallback(errorCode: Int, errorMsg: String)
    }
}
