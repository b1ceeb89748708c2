/*
 * Presenter for login and logout that calls UserModel and passes results to LoginContract.View.
 * Each call builds a new UserModel and replaces the shared userModel field. Both error callbacks
 * send error codes 410–414, 110 and 701–705 to the logout dialog, and only other codes reach the
 * view. The view must be set before a callback runs.
 */
package com.solrario.tutorvi.login.presenter

import android.content.Context

import com.solrario.tutorvi.login.contract.LoginContract
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.network.model.UserModel
import com.solrario.tutorvi.userspace.contract.UserLoginConnectContract
import com.solrario.tutorvi.util.view.CommonDialog

class LoginPresenter(context: Context): LoginContract.Connection {
    /**
     * Overwritten by each call, so it holds only the model from the most recent login or logout
     * request.
     */
    private lateinit var userModel: UserModel
    override lateinit var view: LoginContract.View
    var mContext = context

    /**
     * @see onGetUserLogin : 로그인 성공시 응답
     * @see onErrorLogin : 로그인 실패시 응답 에러코드 및 메세지
     * */
    override fun getUserLogin(auType:String, userId:String, auPushToken:String) {
        userModel = UserModel()
        // The push token is sent with the login so the model can pass it along with the user type
        // and ID.
        userModel.onUserLogin(auType, userId,auPushToken, object :LoginContract.LoginCallback {

            override fun onGetUserLogin(result: UserData) {
                view.getUserLogin(result)
            }

            override fun onErrorLogin(errorCode: Int, errorMsg: String) {
                // For example, code 703 shows the logout dialog and view.onErrorLogin is not
                // called, while 401 falls outside every listed range and goes to the view.
                when(errorCode){
                    in 410..414,
                    110,
                    in 701..705
                      ->{
                    CommonDialog(mContext).showLogOutDialog(errorMsg)
                    }
                    else-> {
                       view.onErrorLogin(errorCode, errorMsg)
                    }
                }
            }
        })
    }

    /**
     * 서버와 사용자 로그아웃 확인 요청
     * @param auSeq: user Seq
     * @see onLogOut: 로그아웃 성공시 응답
     */
    override fun userLogOut(auSeq: Int) {
        userModel = UserModel()
        // The logout result uses a callback interface from UserLoginConnectContract, not
        // LoginContract, but it still reports to this presenter's view.
        userModel.userLogOut(auSeq, object : UserLoginConnectContract.LogOutCallback{
            override fun onLogOut(result: String) {
                view.onLogOut(result)
            }

            override fun onErrorLogOut(errorCode: Int, errorMsg: String) {
                // Uses the same session-code split as login, so a session error during logout
                // shows only the dialog.
                when(errorCode){
                    in 410..414,
                    110,
                    in 701..705
                    ->{
                        CommonDialog(mContext).showLogOutDialog(errorMsg)
                    }
                    else -> {
                        view.onErrorLogOut(errorCode, errorMsg)
                    }
                }
            }
        })
    }
}
