/*
 * Declares the profile contract: the Connection updates name, email and an optional profile file,
 * or fetches user info, and its View receives UserData or an error code and message.
 */
package com.solrario.tutorvi.userspace.contract

import com.solrario.tutorvi.network.data.UserData

import java.io.File

interface UserSpaceContract {

    interface Connection {
        var view: View
        /**
         * profileFile is nullable, so the type lets an update be requested without a file.
         */
        fun userUpdate(auSeq: Int, auName: String, auEmail: String, profileFile: File?)
        fun userInfo(auSeq: Int)
    }

    interface View {
        fun onUserUpdate(result: UserData)
        fun onErrorUserUpdate(errorCode: Int, errorMsg: String)
        fun onUserInfo(result: UserData)
        fun onErrorUserInfo(errorCode: Int, errorMsg: String)
    }

    /**
     * The two callbacks match the View's method pairs one-to-one.
     */
    interface userInfoCallback {
        fun onUserInfo(result: UserData)
        fun onErrorUserInfo(errorCode: Int, errorMsg: String)
    }

    interface userUpdateCallback {
        fun onUserUpdate(result: UserData)
        fun onErrorUserUpdate(errorCode: Int, errorMsg: String)
    }
}
