/*
 * Declares the drop-out contract: the Connection takes an account sequence and reports results to
 * its View, whose methods a model-side callback mirrors.
 */
package com.solrario.tutorvi.userspace.contract

interface UserDropOutContract {

    interface Connection {
        var view: View
        fun dropOutUser(auSeq: Int)
    }

    interface View {
        fun onDropOutUser(result: String)
        fun onErrorDropOutUser(errorCode: Int, errorMsg: String)
    }

    interface UserDropOutCallback {
        fun onDropOutUser(result: String)
        fun onErrorDropOutUser(errorCode: Int, errorMsg: String)
    }
}
