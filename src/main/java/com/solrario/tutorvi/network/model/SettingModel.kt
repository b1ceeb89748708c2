/*
 * Wraps five asynchronous settings-related server requests and turns each outcome into calls on a
 * contract callback. Each method first checks connectivity. Without a connection it only shows a
 * short toast. With one, it enqueues a call on a freshly built NifSetting API. The response is
 * then sorted into one success path and several error paths: a status code rejected by
 * Utils.networkResultCheck, an accepted code with no body (using a JSON error body parsed into
 * CommonErr when present), a CommonRes envelope whose success flag does not equal
 * Constants.SUCCESS, or a transport failure. The class holds no state, so its methods can be
 * called in any order or concurrently.
 */
package com.solrario.tutorvi.network.model

import android.widget.Toast
import com.google.gson.Gson
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.chat.contract.PopupContract
import com.solrario.tutorvi.network.NifSetting
import com.solrario.tutorvi.network.core.NifCallback
import com.solrario.tutorvi.network.data.AppVersionData
import com.solrario.tutorvi.network.data.CommonErr
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.NoticeData
import com.solrario.tutorvi.setting.contract.SettingNoticeContract
import com.solrario.tutorvi.splash.contract.SplashContract
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import java.util.Locale

/**
 * Stateless; every request builds its own NifSetting and Gson instances.
 */
class SettingModel {

    /**
     * Delivers the notice list through onGetNoticeList or a code and message through
     * onErrorGetNoticeList, once per enqueued call.
     */
    fun getNoticeList(callback: SettingNoticeContract.Callback) {
        if (Utils.isConnectNetwork()) {
            NifSetting().api().getNoticeList().enqueue(object : NifCallback<CommonRes<ArrayList<NoticeData>>> {
                override fun onResponse(call: Call<CommonRes<ArrayList<NoticeData>>>?, response: Response<CommonRes<ArrayList<NoticeData>>>?) {
                    super.onResponse(call, response)
                    // Only status codes accepted by Utils.networkResultCheck go on to body
                    // handling. Any other code is reported straight from the HTTP response.
                    if (Utils.networkResultCheck(response!!.code())) {
                        // An accepted code with no parsed body falls back to the error body. If
                        // that is also absent, the generic INTERNAL_SERVER_ERROR code is reported
                        // with an empty message.
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorGetNoticeList(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                // The error body is read as JSON into CommonErr, and its errorCode
                                // and errorMessage are forwarded unchanged.
                                val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorGetNoticeList(err.errorCode, err.errorMessage)
                            }
                        } else {
                            // Data reaches the caller only when the envelope's success flag equals
                            // Constants.SUCCESS. Any other flag is reported as
                            // INTERNAL_SERVER_ERROR with an empty message, and the server's own
                            // flag is dropped.
                            if (response.body()!!.success == Constants.SUCCESS)
                                callback.onGetNoticeList(response.body()!!.data)
                            else
                                callback.onErrorGetNoticeList(Constants.INTERNAL_SERVER_ERROR, "")
                        }
                    } else {
                        // Forwards the HTTP status code and reason phrase from the response
                        // itself.
                        callback.onErrorGetNoticeList(response.code(), response.message())
                    }
                }

                // Reached for transport-level failures where no HTTP response exists.
                override fun onFailure(call: Call<CommonRes<ArrayList<NoticeData>>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    // Calling toString on a null Throwable in Kotlin yields the text "null", so a
                    // message string is always passed.
                    callback.onErrorGetNoticeList(Constants.INTERNAL_SERVER_ERROR, t.toString())
                    t?.printStackTrace()
                }
            })
        } else {
            // Offline path: the toast uses the application context, and the callback is not
            // invoked, so a caller waiting on it receives nothing.
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Same flow and error mapping as getNoticeList, but CategoryCd is passed to the request and
     * results go to the splash notice callback.
     */
    fun getSpNoticeList(CategoryCd : String,callback: SplashContract.SpNoticeListCallback) {
        if (Utils.isConnectNetwork()) {
            NifSetting().api().getSpNoticeList(CategoryCd).enqueue(object : NifCallback<CommonRes<ArrayList<NoticeData>>> {
                override fun onResponse(call: Call<CommonRes<ArrayList<NoticeData>>>?, response: Response<CommonRes<ArrayList<NoticeData>>>?) {
                    super.onResponse(call, response)
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorSpNoticeList(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorSpNoticeList(err.errorCode, err.errorMessage)
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS)
                                callback.onGetSpNoticeList(response.body()!!.data)
                            else
                                callback.onErrorSpNoticeList(Constants.INTERNAL_SERVER_ERROR, "")
                        }
                    } else {
                        callback.onErrorSpNoticeList(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<CommonRes<ArrayList<NoticeData>>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorSpNoticeList(Constants.INTERNAL_SERVER_ERROR, t.toString())
                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fetches the service agreement as a raw ResponseBody. Because the result has no CommonRes
     * envelope, there is no success-flag check.
     */
    fun getAgreementService(callback: PopupContract.agreementCallback) {
        if (Utils.isConnectNetwork()) {
            //언어설정
            val language: String
            // Only Korean is sent as-is; every other locale falls back to English. For example, a
            // default locale of "ko" sends "ko", while "ja" or "de" sends "en".
            if (Locale.getDefault().language.toString() == "ko") {
                language = Locale.getDefault().language.toString()
            } else {
                language = "en"
            }


            NifSetting().api().getService(language).enqueue(object : NifCallback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    super.onResponse(call, response)
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorCallback(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorCallback(err.errorCode, err.errorMessage)
                            }
                        } else {
                            // The body is handed over unread. OkHttp's ResponseBody is
                            // stream-backed, so the receiver must read or close it.
                            callback.onCallback(response.body()!!)
                        }
                    } else {
                        // A code rejected by the check is reported with the response's own code
                        // and message, the same as for the notice requests.
                        callback.onErrorCallback(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    super.onFailure(call, t)
                    // Transport failures map to INTERNAL_SERVER_ERROR with the throwable's text,
                    // mirroring the other requests.
                    callback.onErrorCallback(Constants.INTERNAL_SERVER_ERROR, t.toString())
                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Identical to getAgreementService, including the Korean-or-English language choice, but it
     * calls the privacy endpoint getPrivate.
     */
    fun getAgreementPrivate(callback: PopupContract.agreementCallback) {
        if (Utils.isConnectNetwork()) {
            //언어설정
            val language: String
            // Example: "ko" is sent as "ko"; "fr" is sent as "en".
            if (Locale.getDefault().language.toString() == "ko") {
                language = Locale.getDefault().language.toString()
            } else {
                language = "en"
            }

            NifSetting().api().getPrivate(language).enqueue(object : NifCallback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                    super.onResponse(call, response)
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorCallback(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorCallback(err.errorCode, err.errorMessage)
                            }
                        } else {
                            // The raw body goes to the same onCallback used for the service
                            // agreement, so the callback cannot tell which document it received.
                            callback.onCallback(response.body()!!)
                        }
                    } else {
                        callback.onErrorCallback(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorCallback(Constants.INTERNAL_SERVER_ERROR, t.toString())
                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Requests version data for the platform string adOs and reports it through the splash
     * callback's app-version methods.
     */
    fun getAppVersion(adOs : String,callback: SplashContract.Callback) {
        if (Utils.isConnectNetwork()) {
            NifSetting().api().getVersion(adOs).enqueue(object : NifCallback<CommonRes<AppVersionData>> {
                override fun onResponse(call: Call<CommonRes<AppVersionData>>?, response: Response<CommonRes<AppVersionData>>?) {
                    super.onResponse(call, response)
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorAppVersion(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorAppVersion(err.errorCode, err.errorMessage)
                            }
                        } else {
                            // As with the notices, a non-matching success flag becomes
                            // INTERNAL_SERVER_ERROR with an empty message, and the data is
                            // discarded.
                            if (response.body()!!.success == Constants.SUCCESS)
                                callback.onGetAppVersion(response.body()!!.data)
                            else
                                callback.onErrorAppVersion(Constants.INTERNAL_SERVER_ERROR, "")
                        }
                    } else {
                        // Non-accepted status codes pass through with their HTTP code and reason
                        // phrase.
                        callback.onErrorAppVersion(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<CommonRes<AppVersionData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorAppVersion(Constants.INTERNAL_SERVER_ERROR, t.toString())
                    t?.printStackTrace()
                }
            })
        } else {
            // Without a connection no version result or error is delivered; only the toast
            // appears.
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }
}
