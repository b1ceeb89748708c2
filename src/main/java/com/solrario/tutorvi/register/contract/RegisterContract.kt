/*
 * Declares the registration contract: a Connection bound to a View either creates a user or
 * fetches install path codes for an accGrCd. Success and failure reach the View as UserData, a
 * list of InstallPathCodeData, or an error code with a message. CreateCallback and PathCallback
 * carry the same results, one per request type.
 */
package com.solrario.tutorvi.register.contract

import com.solrario.tutorvi.network.data.InstallPathCodeData
import com.solrario.tutorvi.network.data.UserData

import java.util.ArrayList

interface RegisterContract {

    interface View {
        /**
         * The success method shares its name with the Connection request, while CreateCallback
         * names the same result onGetUserCreate.
         */
        fun getUserCreate(result: UserData)

        fun onErrorCreate(errorCode: Int, errorMsg: String)

        fun onGetInstallPathCode(result: ArrayList<InstallPathCodeData>)

        fun onErrorGetInstallPathCode(errCode: Int, errorMsg: String)
    }

    /**
     * getUserCreate has two overloads; the shorter one omits ausProvider and ausProviderId.
     */
    interface Connection {
        var view: RegisterContract.View

        // 회원가입
        fun getUserCreate(ausProvider:String,
                          ausProviderId:String,
                          auType:String,
                          userId:String,
                          pushToken:String,
                          userName: String,
                          auEmail:String,
                          auReasonCd:String,
                          auReasonEtc:String)

        // 회원가입
        fun getUserCreate(auType:String,
                          userId:String,
                          pushToken:String,
                          userName: String,
                          auEmail:String,
                          auReasonCd:String,
                          auReasonEtc:String)

        // 설치 경로 코드 조회
        fun getInstallPathCode(accGrCd:String)
    }

    interface CreateCallback {
        fun onGetUserCreate(result: UserData)

        fun onErrorCreate(errorCode: Int, errorMsg: String)
    }

    interface PathCallback {
        fun onGetInstallPathCode(result: ArrayList<InstallPathCodeData>)

        fun onErrorGetInstallPathCode(errorCode: Int, errorMsg: String)
    }
}
