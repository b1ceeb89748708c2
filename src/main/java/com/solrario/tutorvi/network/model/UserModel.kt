/*
 * Wraps each user-account request to the server (login, two kinds of registration, profile lookup
 * and update, email check, install-path codes, social account linking, logout and withdrawal) in a
 * method that checks connectivity, enqueues a Retrofit call on a fresh NifUser().api() object and
 * turns the outcome into one call on the caller's contract callback. Every reply goes through the
 * same decision chain: Utils.networkResultCheck on the status code, then decoded body versus error
 * body parsed into CommonErr with Gson, and for some calls the success flag. Results arrive
 * asynchronously. When offline, only a Toast is shown and no callback runs.
 */
package com.solrario.tutorvi.network.model

import android.widget.Toast
import androidx.collection.ArrayMap
import com.google.gson.Gson
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.login.contract.LoginContract
import com.solrario.tutorvi.network.NifUser
import com.solrario.tutorvi.network.core.NifCallback
import com.solrario.tutorvi.network.core.ProgressRequestBody
import com.solrario.tutorvi.network.data.CommonErr
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.InstallPathCodeData
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.register.contract.CheckEmailContract
import com.solrario.tutorvi.register.contract.RegisterContract
import com.solrario.tutorvi.userspace.contract.UserDropOutContract
import com.solrario.tutorvi.userspace.contract.UserLoginConnectContract
import com.solrario.tutorvi.userspace.contract.UserSpaceContract
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils
import java.io.File
import java.util.ArrayList
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response

/**
 * Holds no fields, so one instance can be shared. Each method builds its own client and anonymous
 * NifCallback, and the methods do not depend on being called in any order.
 */
class UserModel {

    /**
     * Login request that sends auType, userId and the push token, with Constants.ANDROID as the
     * platform argument, in that order. The caller hears back through onGetUserLogin or
     * onErrorLogin after enqueue has returned, never from inside this method.
     */
    fun onUserLogin(auType: String, userId: String, auPushToken:String, callback : LoginContract.LoginCallback){
        // Connectivity is checked before any request is built. If it fails, the else branch only
        // shows a Toast and the callback is never invoked, so a caller waiting for onErrorLogin to
        // end a loading state will keep waiting.
        if (Utils.isConnectNetwork()) {
            // A new API object is obtained for every request rather than kept in a field.
            NifUser().api()
                .userLogin(
                    auType,
                    userId,
                    auPushToken,
                    Constants.ANDROID
                )
            .enqueue(object : NifCallback<CommonRes<UserData>> {
                    // Receives every HTTP reply, error statuses included. Retrofit sends only
                    // transport or conversion problems to onFailure, so all status-based routing
                    // happens here.
                    override fun onResponse(call: Call<CommonRes<UserData>>?, response: Response<CommonRes<UserData>>?) {
                        // The NifCallback default behaviour runs first for every reply, before any
                        // of the routing below.
                        super.onResponse(call, response)
                        // response is nullable in the signature and asserted non-null here. Codes
                        // the check rejects skip all body handling: for example, if 500 is
                        // rejected, onErrorLogin receives 500 and the HTTP reason phrase from
                        // message().
                        if (Utils.networkResultCheck(response!!.code())) {
                            // Retrofit leaves body() null for non-2xx statuses and for 204 or 205
                            // replies. This branch therefore covers accepted codes that produced
                            // no decoded body.
                            if (response.body() == null){
                                // With neither a body nor an error body there is nothing to read,
                                // so a generic INTERNAL_SERVER_ERROR with an empty message is
                                // reported.
                                if (response.errorBody() == null) {
                                    callback.onErrorLogin(Constants.INTERNAL_SERVER_ERROR, "")
                                } else {
                                    // The raw error payload is decoded as a CommonErr. Its
                                    // errorCode and errorMessage are passed on unchanged, so the
                                    // caller sees the server's own code here rather than the HTTP
                                    // status.
                                    val err: CommonErr = Gson().fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                    callback.onErrorLogin(err.errorCode, err.errorMessage)
                                }
                            } else {
                                // A decoded body must also carry success equal to
                                // Constants.SUCCESS. Any other value is reported as
                                // INTERNAL_SERVER_ERROR with an empty message, and the data that
                                // came with it is dropped.
                                if (response.body()!!.success == Constants.SUCCESS) {
                                    // Only this path hands the UserData payload to the caller.
                                    // data is passed exactly as decoded, with no null check.
                                    callback.onGetUserLogin(response.body()!!.data)
                                } else {
                                    callback.onErrorLogin(Constants.INTERNAL_SERVER_ERROR, "")
                                }
                            }
                        } else {
                            callback.onErrorLogin(response.code(), response.message())
                        }
                    }

                    // Runs when no usable HTTP reply was obtained, for example a timeout, a
                    // refused connection or a body that could not be converted.
                    override fun onFailure(call: Call<CommonRes<UserData>>?, t: Throwable?) {
                        super.onFailure(call, t)
                        // The message is the throwable's toString(), its class name followed by
                        // its message. If t is null, Kotlin's nullable toString gives the text
                        // null instead of throwing.
                        callback.onErrorLogin(Constants.INTERNAL_SERVER_ERROR, t.toString())
                        t?.printStackTrace()
                    }

                })
        } else {
            // The offline message uses the application-wide context instead of any screen's
            // context.
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Registration without a social provider. It sends the identity, push token, display name,
     * email, a reason code with its free-text companion and the platform constant. Replies are
     * routed the same way as login, to onGetUserCreate or onErrorCreate.
     */
    fun onUserCreate(
        auType: String, userId: String, pushToken:String, userName:String, auEmail: String, auReasonCd:String, auReasonEtc : String, callback: RegisterContract.CreateCallback){
        if (Utils.isConnectNetwork()) {
            NifUser().api()
                .userCreate(
                    auType,
                    userId,
                    pushToken,
                    userName,
                    auEmail,
                    auReasonCd,
                    auReasonEtc,
                    Constants.ANDROID
                )
                .enqueue(object : NifCallback<CommonRes<UserData>> {
                    override fun onResponse(call: Call<CommonRes<UserData>>?, response: Response<CommonRes<UserData>>?) {
                        super.onResponse(call, response)
                        // Four error outcomes are possible, as for login: a rejected status, an
                        // empty reply, a decoded CommonErr, or a body whose success flag is not
                        // Constants.SUCCESS.
                        if (Utils.networkResultCheck(response!!.code())) {
                            if (response.body() == null){
                                if (response.errorBody() == null) {
                                    callback.onErrorCreate(Constants.INTERNAL_SERVER_ERROR, "")
                                } else {
                                    val err: CommonErr = Gson().fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                    callback.onErrorCreate(err.errorCode, err.errorMessage)
                                }
                            } else {
                                if (response.body()!!.success == Constants.SUCCESS) {
                                    callback.onGetUserCreate(response.body()!!.data)
                                } else {
                                    callback.onErrorCreate(Constants.INTERNAL_SERVER_ERROR, "")
                                }
                            }
                        } else {
                            callback.onErrorCreate(response.code(), response.message())
                        }
                    }

                    override fun onFailure(call: Call<CommonRes<UserData>>?, t: Throwable?) {
                        super.onFailure(call, t)
                        callback.onErrorCreate(Constants.INTERNAL_SERVER_ERROR, t.toString())
                        t?.printStackTrace()
                    }

                })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Overload that adds the social provider name and the provider-side id in front of the other
     * fields. Kotlin chooses it by arity: nine strings plus the callback, against seven for the
     * overload above. Both report to the same CreateCallback methods, so the callback cannot tell
     * which request produced a result.
     */
    fun onUserCreate(
        ausProvider: String,ausProviderId: String, auType: String, userId: String, pushToken:String, userName:String, auEmail: String, auReasonCd:String, auReasonEtc : String, callback: RegisterContract.CreateCallback){
        if (Utils.isConnectNetwork()) {
            NifUser().api()
                .userCreate(
                    ausProvider, ausProviderId,
                    auType,
                    userId,
                    pushToken,
                    userName,
                    auEmail,
                    auReasonCd,
                    auReasonEtc,
                    Constants.ANDROID
                )
                .enqueue(object : NifCallback<CommonRes<UserData>> {
                    override fun onResponse(call: Call<CommonRes<UserData>>?, response: Response<CommonRes<UserData>>?) {
                        super.onResponse(call, response)
                        // Routing matches the overload above step for step. Only the request
                        // arguments differ.
                        if (Utils.networkResultCheck(response!!.code())) {
                            if (response.body() == null){
                                if (response.errorBody() == null) {
                                    callback.onErrorCreate(Constants.INTERNAL_SERVER_ERROR, "")
                                } else {
                                    val err: CommonErr = Gson().fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                    callback.onErrorCreate(err.errorCode, err.errorMessage)
                                }
                            } else {
                                if (response.body()!!.success == Constants.SUCCESS) {
                                    callback.onGetUserCreate(response.body()!!.data)
                                } else {
                                    callback.onErrorCreate(Constants.INTERNAL_SERVER_ERROR, "")
                                }
                            }
                        } else {
                            callback.onErrorCreate(response.code(), response.message())
                        }
                    }

                    override fun onFailure(call: Call<CommonRes<UserData>>?, t: Throwable?) {
                        super.onFailure(call, t)
                        callback.onErrorCreate(Constants.INTERNAL_SERVER_ERROR, t.toString())
                        t?.printStackTrace()
                    }

                })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Fetches one user's record by the integer key auSeq. Like login and registration, it requires
     * the success flag before handing over the UserData, so a decoded body with another flag value
     * becomes an error.
     */
    fun getUserInfo(auSeq: Int, callback: UserSpaceContract.userInfoCallback) {
        if (Utils.isConnectNetwork()) {
            NifUser().api()
                .getUserInfo(auSeq)
                .enqueue(object : NifCallback<CommonRes<UserData>> {
                    override fun onResponse(call: Call<CommonRes<UserData>>?, response: Response<CommonRes<UserData>>?) {
                        super.onResponse(call, response)
                        if (Utils.networkResultCheck(response!!.code())) {
                            if (response.body() == null){
                                if (response.errorBody() == null) {
                                    callback.onErrorUserInfo(Constants.INTERNAL_SERVER_ERROR, "")
                                } else {
                                    val err: CommonErr = Gson().fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                    callback.onErrorUserInfo(err.errorCode, err.errorMessage)
                                }
                            } else {
                                if (response.body()!!.success == Constants.SUCCESS) {
                                    callback.onUserInfo(response.body()!!.data)
                                } else {
                                    callback.onErrorUserInfo(Constants.INTERNAL_SERVER_ERROR, "")
                                }
                            }
                        } else {
                            callback.onErrorUserInfo(response.code(), response.message())
                        }
                    }

                    override fun onFailure(call: Call<CommonRes<UserData>>?, t: Throwable?) {
                        super.onFailure(call, t)
                        callback.onErrorUserInfo(Constants.INTERNAL_SERVER_ERROR, t.toString())
                        t?.printStackTrace()
                    }
                })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /*이메일 조회를 위한 모델 메서드*/
    fun checkEmail(email : String, callback : CheckEmailContract.CheckCallback){
        // Email lookup is typed on a String payload and does not read the success flag.
        if (Utils.isConnectNetwork()) {
            NifUser().api()
                .checkEmail(email)
                .enqueue(object : NifCallback<CommonRes<String>> {
                    override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                        super.onResponse(call, response)
                        if (Utils.networkResultCheck(response!!.code())) {
                            if (response.body() == null){
                                if (response.errorBody() == null) {
                                    callback.onErrorCheckEmail(Constants.INTERNAL_SERVER_ERROR, "")
                                } else {
                                    val err: CommonErr = Gson().fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                    callback.onErrorCheckEmail(err.errorCode, err.errorMessage)
                                }
                            } else {
                                // A decoded body always lands here, whatever its success value,
                                // with data possibly null. Interpreting that String is left to
                                // onCheckEmail.
                                callback.onCheckEmail(response.body()!!.data)
                            }
                        } else {
                            callback.onErrorCheckEmail(response.code(), response.message())
                        }
                    }

                    override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                        super.onFailure(call, t)
                        callback.onErrorCheckEmail(Constants.INTERNAL_SERVER_ERROR, t.toString())
                        t?.printStackTrace()
                    }
                })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    //설치경로코드 가져오기
    fun getUserInstallPathCode(accGrCd: String, callback: RegisterContract.PathCallback){
        // Loads the install-path code list for the group code accGrCd. The caller must be able to
        // handle the result on either callback method.
        if (Utils.isConnectNetwork()) {
            NifUser().api()
                .getInstallPathCode(accGrCd)
                .enqueue(object : NifCallback<CommonRes<ArrayList<InstallPathCodeData>>> {
                    override fun onResponse(call: Call<CommonRes<ArrayList<InstallPathCodeData>>>?, response: Response<CommonRes<ArrayList<InstallPathCodeData>>>?) {
                        super.onResponse(call, response)
                        if (Utils.networkResultCheck(response!!.code())) {
                            if (response.body() == null){
                                if (response.errorBody() == null) {
                                    callback.onErrorGetInstallPathCode(Constants.INTERNAL_SERVER_ERROR, "")
                                } else {
                                    val err: CommonErr = Gson().fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                    callback.onErrorGetInstallPathCode(err.errorCode, err.errorMessage)
                                }
                            } else {
                                // The whole ArrayList is handed over as decoded, with no success
                                // check. An empty list is therefore delivered as a normal result,
                                // not as an error.
                                callback.onGetInstallPathCode(response.body()!!.data)
                            }
                        } else {
                            callback.onErrorGetInstallPathCode(response.code(), response.message())
                        }
                    }

                    override fun onFailure(call: Call<CommonRes<ArrayList<InstallPathCodeData>>>?, t: Throwable?) {
                        super.onFailure(call, t)
                        callback.onErrorGetInstallPathCode(Constants.INTERNAL_SERVER_ERROR, t.toString())
                        t?.printStackTrace()
                    }

                })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Profile update sent as a multipart request. A non-null profileFile selects the four-argument
     * updateUserInfo, which adds a file part; null selects the three-argument form. The text
     * fields for seq, name and email are sent in both cases.
     */
    fun userUpdate(auSeq: Int, auName: String, auEmail : String, profileFile: File? ,callback: UserSpaceContract.userUpdateCallback) {
        if (Utils.isConnectNetwork()) {
            // Stays null unless a file is given. The branch further down tests this part, not
            // profileFile.
            var file: MultipartBody.Part? = null
            if (profileFile != null) {
                // The file part is named attach_file and uses the file's own name as its filename.
                file = prepareFilePart("attach_file", profileFile)
            }

            // add another part within the multipart request
            val param = ArrayMap<String, RequestBody>()
            param["au_seq"] = createPart(auSeq.toString())
            param["au_name"] = createPart(auName)
            param["au_email"] = createPart(auEmail)

            // These text/plain bodies are the ones passed to the request. auSeq goes as its
            // decimal string, so a sequence of 42 is sent as the text 42, and an empty name or
            // email is sent as an empty part.
            val seq = RequestBody.create(MediaType.parse("text/plain"), auSeq.toString())
            val name = RequestBody.create(MediaType.parse("text/plain"), auName)
            val email = RequestBody.create(MediaType.parse("text/plain"), auEmail)

            // Picks the request variant. Both branches route replies to the same onUserUpdate and
            // onErrorUserUpdate methods.
            if (file != null) {
                NifUser().api()
                    .updateUserInfo(seq , name, email, file)
                    .enqueue(object : NifCallback<CommonRes<UserData>> {
                        override fun onResponse(call: Call<CommonRes<UserData>>?, response: Response<CommonRes<UserData>>?) {
                            super.onResponse(call, response)
                            if (Utils.networkResultCheck(response!!.code())) {
                                if (response.body() == null){
                                    if (response.errorBody() == null) {
                                        callback.onErrorUserUpdate(Constants.INTERNAL_SERVER_ERROR, "")
                                    } else {
                                        val err: CommonErr = Gson().fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                        callback.onErrorUserUpdate(err.errorCode, err.errorMessage)
                                    }
                                } else {
                                    // The update path does not check the success flag. Any decoded
                                    // body is reported as a successful update with its UserData.
                                    callback.onUserUpdate(response.body()!!.data)
                                }
                            } else {
                                callback.onErrorUserUpdate(response.code(), response.message())
                            }
                        }

                        override fun onFailure(call: Call<CommonRes<UserData>>?, t: Throwable?) {
                            super.onFailure(call, t)
                            callback.onErrorUserUpdate(Constants.INTERNAL_SERVER_ERROR, t.toString())
                            t?.printStackTrace()
                        }
                    })
            } else {
                // Without a file, only the three text parts are sent. Error and success routing is
                // identical to the branch above.
                NifUser().api()
                    .updateUserInfo(seq , name, email)
                    .enqueue(object : NifCallback<CommonRes<UserData>> {
                        override fun onResponse(call: Call<CommonRes<UserData>>?, response: Response<CommonRes<UserData>>?) {
                            super.onResponse(call, response)
                            if (Utils.networkResultCheck(response!!.code())) {
                                if (response.body() == null){
                                    if (response.errorBody() == null) {
                                        callback.onErrorUserUpdate(Constants.INTERNAL_SERVER_ERROR, "")
                                    } else {
                                        val err: CommonErr = Gson().fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                        callback.onErrorUserUpdate(err.errorCode, err.errorMessage)
                                    }
                                } else {
                                    callback.onUserUpdate(response.body()!!.data)
                                }
                            } else {
                                callback.onErrorUserUpdate(response.code(), response.message())
                            }
                        }

                        override fun onFailure(call: Call<CommonRes<UserData>>?, t: Throwable?) {
                            super.onFailure(call, t)
                            callback.onErrorUserUpdate(Constants.INTERNAL_SERVER_ERROR, t.toString())
                            t?.printStackTrace()
                        }
                    })
            }

        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Links a social provider account, given by provider name, provider id and email, to user
     * auSeq. The request is tagged with Constants.ANDROID like login and registration.
     */
    fun connectSNS(
        auSeq: Int,
        ausProvider: String,
        ausProviderId: String,
        email: String,
        callback: UserLoginConnectContract.ConnectSnsCallback
    ) {
        if (Utils.isConnectNetwork()) {
            NifUser().api()
                .connectSNS(auSeq, ausProvider,ausProviderId, email, Constants.ANDROID)
                .enqueue(object : NifCallback<CommonRes<UserData>> {
                    override fun onResponse(call: Call<CommonRes<UserData>>?, response: Response<CommonRes<UserData>>?) {
                        super.onResponse(call, response)
                        if (Utils.networkResultCheck(response!!.code())) {
                            if (response.body() == null){
                                if (response.errorBody() == null) {
                                    callback.onErrorConnectSns(Constants.INTERNAL_SERVER_ERROR, "")
                                } else {
                                    val err: CommonErr = Gson().fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                    callback.onErrorConnectSns(err.errorCode, err.errorMessage)
                                }
                            } else {
                                // Any decoded body is reported as connected. success is not
                                // examined, so a refusal signalled only by that flag arrives
                                // through onConnectSns.
                                callback.onConnectSns(response.body()!!.data)
                            }
                        } else {
                            callback.onErrorConnectSns(response.code(), response.message())
                        }
                    }

                    override fun onFailure(call: Call<CommonRes<UserData>>?, t: Throwable?) {
                        super.onFailure(call, t)
                        callback.onErrorConnectSns(Constants.INTERNAL_SERVER_ERROR, t.toString())
                        t?.printStackTrace()
                    }
                })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Logout for auSeq. The reply's String data is passed to onLogOut as decoded, and as with the
     * other String-typed calls the success flag is not consulted.
     */
    fun userLogOut(auSeq: Int, callback: UserLoginConnectContract.LogOutCallback) {
        if (Utils.isConnectNetwork()) {
            NifUser().api()
                .userLogOut(auSeq)
                .enqueue(object : NifCallback<CommonRes<String>> {
                    override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                        super.onResponse(call, response)
                        if (Utils.networkResultCheck(response!!.code())) {
                            if (response.body() == null){
                                if (response.errorBody() == null) {
                                    callback.onErrorLogOut(Constants.INTERNAL_SERVER_ERROR, "")
                                } else {
                                    val err: CommonErr = Gson().fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                    callback.onErrorLogOut(err.errorCode, err.errorMessage)
                                }
                            } else {
                                callback.onLogOut(response.body()!!.data)
                            }
                        } else {
                            callback.onErrorLogOut(response.code(), response.message())
                        }
                    }

                    override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                        super.onFailure(call, t)
                        callback.onErrorLogOut(Constants.INTERNAL_SERVER_ERROR, t.toString())
                        t?.printStackTrace()
                    }
                })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Account withdrawal for auSeq. Routing is the same as logout, but results go to the
     * UserDropOutCallback methods.
     */
    fun userDropOut(auSeq : Int, callback: UserDropOutContract.UserDropOutCallback){
        if (Utils.isConnectNetwork()) {
            NifUser().api()
                .userDropOut(auSeq)
                .enqueue(object : NifCallback<CommonRes<String>> {
                    override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                        super.onResponse(call, response)
                        if (Utils.networkResultCheck(response!!.code())) {
                            if (response.body() == null){
                                if (response.errorBody() == null) {
                                    callback.onErrorDropOutUser(Constants.INTERNAL_SERVER_ERROR, "")
                                } else {
                                    val err: CommonErr = Gson().fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                    callback.onErrorDropOutUser(err.errorCode, err.errorMessage)
                                }
                            } else {
                                // Any decoded body counts as a completed withdrawal. The server's
                                // String data, possibly null, is what the caller receives.
                                callback.onDropOutUser(response.body()!!.data)
                            }
                        } else {
                            callback.onErrorDropOutUser(response.code(), response.message())
                        }
                    }

                    override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                        super.onFailure(call, t)
                        callback.onErrorDropOutUser(Constants.INTERNAL_SERVER_ERROR, t.toString())
                        t?.printStackTrace()
                    }
                })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Wraps the file in a ProgressRequestBody and packs it into a form-data part. partName selects
     * the server field and file.name sets the filename, so a file at /x/avatar.png is sent with
     * the filename avatar.png.
     */
    private fun prepareFilePart(partName: String, file: File): MultipartBody.Part {
        // create RequestBody instance from file
        val requestFile = ProgressRequestBody(file)

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, file.name, requestFile)
    }

    /**
     * Builds a text field body whose content type is MultipartBody.FORM, the multipart/form-data
     * media type, rather than text/plain.
     */
    private fun createPart(descriptionString: String): RequestBody {
        return RequestBody.create(okhttp3.MultipartBody.FORM, descriptionString)
    }

}
