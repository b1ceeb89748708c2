/*
 * Declares the email duplicate check: a Connection bound to a View takes an email, and the answer
 * returns as a result string or an error code and message, through View or CheckCallback.
 */
package com.solrario.tutorvi.register.contract

interface CheckEmailContract {

    interface View {
        fun onCheckEmail(result: String)

        fun onErrorCheckEmail(errorCode: Int, errorMsg: String)
    }

    interface Connection {
        var view: CheckEmailContract.View

        // 이메일 중복 확인
        fun checkEmail(email: String)
    }

    interface CheckCallback {
        fun onCheckEmail(result: String)

        fun onErrorCheckEmail(errorCode: Int, errorMsg: String)
    }
}
