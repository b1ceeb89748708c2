/*
 * Wraps the app's homework network calls (plus one class-list call) so that presenters get results
 * through their own contract callbacks instead of raw Retrofit responses. Each public method first
 * checks connectivity and builds a fresh API object from NifHomework or NifClass, choosing upload
 * and progress flags per call. It then enqueues one Retrofit call and sorts the outcome into a
 * success or an error callback using the same decision tree every time. Methods that send an
 * attachment build the multipart part through prepareFilePart. That helper takes its fallback
 * suffix from getSuffixFromContentType and escapes the file name with encodeHeadInfo. No state is
 * shared between calls, so the methods can be called in any order.
 */
package com.solrario.tutorvi.network.model

import android.net.Uri
import android.widget.Toast
import com.google.gson.Gson
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.chat.contract.ChatContract
import com.solrario.tutorvi.chat.contract.CreateGroupChatContract
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.homework.contract.CreateHomeworkContract
import com.solrario.tutorvi.homework.contract.HomeworkDetailContract
import com.solrario.tutorvi.homework.contract.HomeworkListContract
import com.solrario.tutorvi.main.contract.MainContract
import com.solrario.tutorvi.network.NifClass
import com.solrario.tutorvi.network.NifHomework
import com.solrario.tutorvi.network.core.NifCallback
import com.solrario.tutorvi.network.core.ProgressRequestBody
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.CommonErr
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.MainPersonalData
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.network.data.homeworkSubmitData
import com.solrario.tutorvi.preview.contract.PreviewContract
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Response
import java.io.File

/**
 * Declares no fields, so one instance can serve any number of overlapping requests. Every method
 * returns before its request finishes, and its outcome reaches the caller only through the
 * callback passed in.
 */
class HomeworkModel {
    /**
     * Loads the class list, from the tutor endpoint by default or from NifClass's student endpoint
     * when isStudent is true. The outcome arrives as exactly one call to onClassList or
     * onErrorClassList, unless the device is offline.
     */
    fun getHomeworkClassList(isStudent: Boolean, callback: CreateHomeworkContract.ClassListCallback) {
        // When Utils.isConnectNetwork reports no connection, only a Toast is shown and the
        // callback is never invoked. A caller waiting to hide a spinner or retry gets no signal in
        // that case.
        if (Utils.isConnectNetwork()) {
            // The tutor call is built first and replaced for students. Retrofit sends nothing for
            // a Call that is never enqueued, so only the call held in nif at the enqueue line goes
            // out.
            var nif = NifHomework().api().getHomeworkClassList()
                if (isStudent) {
                    nif = NifClass().api().getStuClassList()
                }
                // enqueue runs the request off the calling thread and returns at once, so any code
                // after this method call runs before either override below.
                nif.enqueue(object : NifCallback<CommonRes<ArrayList<ClassGroupData>>> {
                    override fun onResponse(
                        call: Call<CommonRes<ArrayList<ClassGroupData>>>?,
                        response: Response<CommonRes<ArrayList<ClassGroupData>>>?
                    ) {
                        // The NifCallback base handling runs before this class's own branching, in
                        // every override of this file.
                        super.onResponse(call, response)

                        // The status code is judged by Utils.networkResultCheck, not by Retrofit's
                        // own isSuccessful. An accepted code still goes through the body checks
                        // below, and a rejected code skips them and reports the raw HTTP status.
                        if (Utils.networkResultCheck(response!!.code())) {
                            // Retrofit fills body() only for 2xx replies and errorBody() only for
                            // the others. This branch therefore covers an accepted code that
                            // either carried no payload or was not a 2xx code.
                            if (response.body() == null) {
                                if (response.errorBody() == null) {
                                    // No payload at all is reported with INTERNAL_SERVER_ERROR and
                                    // an empty message, the same pair used for an unsuccessful
                                    // body further down.
                                    callback.onErrorClassList(
                                        Constants.INTERNAL_SERVER_ERROR,
                                        ""
                                    )
                                } else {
                                    // The error payload is read as JSON into CommonErr, and its
                                    // errorCode and errorMessage go to the caller unchanged. The
                                    // server's own code replaces the HTTP status here.
                                    val gson = Gson()
                                    val errorBody: CommonErr =
                                        gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                    callback.onErrorClassList(
                                        errorBody.errorCode,
                                        errorBody.errorMessage
                                    )
                                }
                            } else {
                                // A body whose success differs from Constants.SUCCESS is reported
                                // as INTERNAL_SERVER_ERROR with an empty message, in every method
                                // of this class.
                                if (response.body()!!.success == Constants.SUCCESS) {
                                    // The list is handed over exactly as deserialized, with no
                                    // copying, sorting or filtering.
                                    callback.onClassList(response.body()!!.data)
                                } else {
                                    callback.onErrorClassList(Constants.INTERNAL_SERVER_ERROR, "")
                                }
                            }
                        } else {
                            // For a rejected status the caller gets the HTTP code and the reason
                            // phrase from the status line, for example 404 with "Not Found".
                            callback.onErrorClassList(
                                response.code(),
                                response.message()
                            )
                        }
                    }

                    // Reached when no HTTP response exists at all, such as a timeout, a refused
                    // connection or a cancelled call.
                    override fun onFailure(call: Call<CommonRes<ArrayList<ClassGroupData>>>?, t: Throwable?) {
                        super.onFailure(call, t)
                        // The message is the throwable's toString, class name plus message. If t
                        // is null, the Kotlin template yields the text "null".
                        callback.onErrorClassList(
                            Constants.INTERNAL_SERVER_ERROR,
                            "$t"
                        )

                        // The stack trace is printed only after the callback has already been told
                        // about the failure.
                        t?.printStackTrace()
                    }
                })
        } else {
            // Uses the application context, so the Toast can be shown even when no Activity is
            // passed to this class.
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network ,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Loads the personal homework overview into MainPersonalData. param is forwarded unchanged to
     * the tutor endpoint, or to the student endpoint when isStudent is true.
     */
    fun getPersonalHomeworkList(isStudent: Boolean, param: String, callback: MainContract.PersonalHomeworkListCallBack) {
        if (Utils.isConnectNetwork()) {
            // Follows the same build-then-replace pattern as the class list, and only the call
            // left in nif is sent.
            var nif = NifHomework().api().getTutorHomeworkList(param)
                if (isStudent) {
                    nif = NifHomework().api().getStudentHomeworkList(param)
                }
                nif.enqueue(object: NifCallback<CommonRes<MainPersonalData>> {
                    override fun onResponse(
                        call: Call<CommonRes<MainPersonalData>>?,
                        response: Response<CommonRes<MainPersonalData>>?
                    ) {
                        super.onResponse(call, response)

                        // Same three-way split as the class list: an accepted code is checked for
                        // a body, and a rejected code reports the HTTP status and reason.
                        if (Utils.networkResultCheck(response!!.code())) {
                            if (response.body() == null) {
                                if (response.errorBody() == null) {
                                    callback.onErrorPersonalHomeworkList(
                                        Constants.INTERNAL_SERVER_ERROR,
                                        ""
                                    )
                                } else {
                                    // A server error payload goes to onErrorPersonalHomeworkList
                                    // with the server's code and message instead of the HTTP
                                    // status.
                                    val gson = Gson()
                                    val errorBody: CommonErr =
                                        gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                    callback.onErrorPersonalHomeworkList(
                                        errorBody.errorCode,
                                        errorBody.errorMessage
                                    )
                                }
                            } else {
                                if (response.body()!!.success == Constants.SUCCESS) {
                                    // MainPersonalData is passed through as the server sent it.
                                    callback.onPersonalHomeworkList(response.body()!!.data)
                                } else {
                                    callback.onErrorPersonalHomeworkList(Constants.INTERNAL_SERVER_ERROR, "")
                                }
                            }
                        } else {
                            callback.onErrorPersonalHomeworkList(
                                response.code(),
                                response.message()
                            )
                        }
                    }

                    // A transport failure surfaces as INTERNAL_SERVER_ERROR with the throwable
                    // text, just like an HTTP-level failure, so the caller cannot tell them apart
                    // by code alone.
                    override fun onFailure(call: Call<CommonRes<MainPersonalData>>?, t: Throwable?) {
                        super.onFailure(call, t)
                        callback.onErrorPersonalHomeworkList(
                            Constants.INTERNAL_SERVER_ERROR,
                            "$t"
                        )

                        t?.printStackTrace()
                    }
                })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Creates a homework with an optional attachment as a multipart request. ahType is used here
     * only to pick a file-name suffix; it is not sent as its own field. Success delivers the
     * server's String data to onCreateHomework.
     */
    fun createHomework(
        acSeq: Array<Int>,
        ahType: String,
        ahTitle: String,
        ahContents: String?,
        expireAt: String?,
        file: File?,
        uri: Uri?,
        callback: CreateHomeworkContract.CreateHomeworkCallBack
    ) {
        if (Utils.isConnectNetwork()) {
            // The upload flag is set when either a file or a uri is present. The attachment
            // part below is still built and passed when both are null.
            val nif = NifHomework().api(isUpload = uri != null || file != null, isProgress = true)
            // The group type sent to the server is fixed to "G" for every homework created here.
            val homeworkGtype = "G"
            val homeworkTitle = ahTitle

            // Worked example: with ahType "P", no file, and a uri whose path is "/doc/image:42",
            // the part name becomes "image_42.jpg". With a file named "notes.pdf" the name stays
            // "notes.pdf".
            val partFile = prepareFilePart("attach_file", file, uri, getSuffixFromContentType(ahType))

            // acSeq is sent as the whole array, and ahContents and expireAt may be null, all
            // passed to the API method as given.
            nif.createHomework(acSeq, homeworkGtype, homeworkTitle, ahContents, expireAt, partFile).enqueue(object:
                NifCallback<CommonRes<String>> {
                override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                    super.onResponse(call, response)

                    // Same outcome mapping as above, reported through onCreateHomework and
                    // onErrorCreateHomework.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorCreateHomework(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorCreateHomework(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // The String data is forwarded as-is; its meaning is defined by
                                // the server.
                                callback.onCreateHomework(response.body()!!.data)
                            } else {
                                callback.onErrorCreateHomework(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorCreateHomework(
                            response.code(),
                            response.message()
                        )
                    }
                }

                // A failed upload, including one cut off midway, ends here with
                // INTERNAL_SERVER_ERROR and the throwable text.
                override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorCreateHomework(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Fetches the homework list for one class sequence number acSeq, using the plain API object
     * with default flags.
     */
    fun getHomeworkList(
        acSeq: Int,
        callback: HomeworkListContract.HomeworkListCallback
    ) {
        if (Utils.isConnectNetwork()) {
            NifHomework().api().getHomeworkList(acSeq).enqueue(object:
                NifCallback<CommonRes<ArrayList<homeworkData>>> {
                override fun onResponse(
                    call: Call<CommonRes<ArrayList<homeworkData>>>?,
                    response: Response<CommonRes<ArrayList<homeworkData>>>?
                ) {
                    super.onResponse(call, response)

                    // Outcomes go to onHomeworkList and onErrorHomeworkList under the shared
                    // rules: server error payload, empty body, unsuccessful body, rejected status
                    // or transport failure.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorHomeworkList(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorHomeworkList(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // An empty list from the server arrives as an empty ArrayList, not
                                // as an error.
                                callback.onHomeworkList(response.body()!!.data)
                            } else {
                                callback.onErrorHomeworkList(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorHomeworkList(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(call: Call<CommonRes<ArrayList<homeworkData>>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorHomeworkList(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Fetches one homework by ahSeq with the default API flags, so unlike the two view-info
     * methods below it does not ask for progress display.
     */
    fun getHomeworkInfo(
        ahSeq: Int,
        callback: HomeworkDetailContract.HomeworkInfoCallback
    ) {
        if (Utils.isConnectNetwork()) {
            NifHomework().api().getHomeworkInfo(ahSeq).enqueue(object:
                NifCallback<CommonRes<homeworkData>> {
                override fun onResponse(
                    call: Call<CommonRes<homeworkData>>?,
                    response: Response<CommonRes<homeworkData>>?
                ) {
                    super.onResponse(call, response)

                    // Results go to onHomeworkInfo and onErrorHomeworkInfo, the same pair the next
                    // two methods use.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorHomeworkInfo(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorHomeworkInfo(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // homeworkData is passed through unchanged.
                                callback.onHomeworkInfo(response.body()!!.data)
                            } else {
                                callback.onErrorHomeworkInfo(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorHomeworkInfo(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(call: Call<CommonRes<homeworkData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorHomeworkInfo(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Looks up homework data by the submission sequence ahsSeq instead of ahSeq. It reports
     * through the same onHomeworkInfo callback as getHomeworkInfo, so a caller using both must
     * track which request it sent.
     */
    fun getHomeworkViewInfo(
        ahsSeq: Int,
        callback: HomeworkDetailContract.HomeworkInfoCallback
    ) {
        if (Utils.isConnectNetwork()) {
            // Differs from getHomeworkInfo in the endpoint and in requesting progress display
            // through isProgress.
            NifHomework().api(isProgress = true).getHomeworkViewInfo(ahsSeq).enqueue(object:
                NifCallback<CommonRes<homeworkData>> {
                override fun onResponse(
                    call: Call<CommonRes<homeworkData>>?,
                    response: Response<CommonRes<homeworkData>>?
                ) {
                    super.onResponse(call, response)

                    // Same decision tree; an accepted code with a null body and no error body
                    // becomes INTERNAL_SERVER_ERROR with an empty message.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorHomeworkInfo(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorHomeworkInfo(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // homeworkData is delivered exactly as in getHomeworkInfo, so one
                                // callback handler can serve both methods.
                                callback.onHomeworkInfo(response.body()!!.data)
                            } else {
                                callback.onErrorHomeworkInfo(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorHomeworkInfo(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(call: Call<CommonRes<homeworkData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorHomeworkInfo(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Teacher-side view of one homework by ahSeq, again sharing the HomeworkDetailContract
     * callback pair with the two methods above.
     */
    fun getTeacherHomeworkViewInfo(
        ahSeq: Int,
        callback: HomeworkDetailContract.HomeworkInfoCallback
    ) {
        if (Utils.isConnectNetwork()) {
            // Requests progress display, like getHomeworkViewInfo.
            NifHomework().api(isProgress = true).getTeacherHomeworkViewInfo(ahSeq).enqueue(object:
                NifCallback<CommonRes<homeworkData>> {
                override fun onResponse(
                    call: Call<CommonRes<homeworkData>>?,
                    response: Response<CommonRes<homeworkData>>?
                ) {
                    super.onResponse(call, response)

                    // Rejected status codes reach onErrorHomeworkInfo with the HTTP code and
                    // reason, as in the sibling methods.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorHomeworkInfo(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorHomeworkInfo(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                callback.onHomeworkInfo(response.body()!!.data)
                            } else {
                                callback.onErrorHomeworkInfo(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorHomeworkInfo(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(call: Call<CommonRes<homeworkData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorHomeworkInfo(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Sends a check of one submission identified by ahSeq, submitAuSeq and submitAcuSeq, in that
     * argument order. The outcome is reported through ChatContract's CheckHomeworkCallback.
     */
    fun checkHomework(
        ahSeq: Int,
        submitAuSeq: Int,
        submitAcuSeq: Int,
        callback: ChatContract.CheckHomeworkCallback
    ) {
        if (Utils.isConnectNetwork()) {
            NifHomework().api().checkHomeworkSubmit(ahSeq, submitAuSeq, submitAcuSeq).enqueue(object:
                NifCallback<CommonRes<String>> {
                override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                    super.onResponse(call, response)

                    // Outcomes map to onCheckHomework and onErrorCheckHomework under the shared
                    // rules.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorCheckHomework(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorCheckHomework(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // The String data is forwarded without parsing.
                                callback.onCheckHomework(response.body()!!.data)
                            } else {
                                callback.onErrorCheckHomework(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorCheckHomework(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorCheckHomework(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Fetches submission details for ahsSeq into homeworkSubmitData, using the default API flags.
     */
    fun getHomeworkSubmitInfo(
        ahsSeq: Int,
        callback: ChatContract.getHomeworkSubmitInfoCallback
    ) {
        if (Utils.isConnectNetwork()) {
            NifHomework().api().getHomeworkSubmitInfo(ahsSeq).enqueue(object:
                NifCallback<CommonRes<homeworkSubmitData>> {
                override fun onResponse(
                    call: Call<CommonRes<homeworkSubmitData>>?,
                    response: Response<CommonRes<homeworkSubmitData>>?
                ) {
                    super.onResponse(call, response)

                    // Results go to onHomeworkSubmitInfo and onErrorHomeworkSubmitInfo.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorHomeworkSubmitInfo(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorHomeworkSubmitInfo(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // The submission data is handed over as deserialized.
                                callback.onHomeworkSubmitInfo(response.body()!!.data)
                            } else {
                                callback.onErrorHomeworkSubmitInfo(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorHomeworkSubmitInfo(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(call: Call<CommonRes<homeworkSubmitData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorHomeworkSubmitInfo(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Saves a homework submission with an optional attachment and returns the created ChatData.
     * isPorgress defaults to true, but it sits before the required callback, so a caller who
     * relies on the default must pass callback as a named argument.
     */
    fun getHomeworkSubmitSave(
        ahsSeq: Int,
        submitAcuSeq: Int,
        submitAttachType: String,
        submitAuSeq: Int,
        submitEvent: String,
        file: File?,
        uri: Uri?,
        isPorgress: Boolean = true,
        callback: PreviewContract.SaveHomeworkCallback
    ) {
        if (Utils.isConnectNetwork()) {
            val nif = NifHomework().api(isUpload = uri != null, isProgress = isPorgress)
            // submitAttachType does two jobs: it is sent as a field and it picks the fallback
            // suffix. "V" with a uri path ending in "clip:7" therefore yields the part name
            // "clip_7.mp4".
            val partFile = prepareFilePart("attach_file", file, uri, getSuffixFromContentType(submitAttachType))

            // Arguments go to the API in this exact order: ahsSeq, submitAcuSeq, submitAttachType,
            // submitAuSeq, submitEvent, then the file part.
            nif.getHomeworkSubmitSave(ahsSeq, submitAcuSeq, submitAttachType, submitAuSeq, submitEvent, partFile).enqueue(object:
                NifCallback<CommonRes<ChatData>> {
                override fun onResponse(call: Call<CommonRes<ChatData>>?, response: Response<CommonRes<ChatData>>?) {
                    super.onResponse(call, response)

                    // Outcomes map to onSaveHomework and onErrorSaveHomework under the shared
                    // rules.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorSaveHomework(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorSaveHomework(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // The ChatData returned by the server goes straight to the
                                // callback.
                                callback.onSaveHomework(response.body()!!.data)
                            } else {
                                callback.onErrorSaveHomework(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorSaveHomework(
                            response.code(),
                            response.message()
                        )
                    }
                }

                // A transport failure during the upload ends here with the throwable text as the
                // message.
                override fun onFailure(call: Call<CommonRes<ChatData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorSaveHomework(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Deletes homework ahSeq within class acSeq, reporting through HomeworkListContract's delete
     * callback pair.
     */
    fun deleteHomework(ahSeq: Int, acSeq: Int, callback: HomeworkListContract.DeleteHomeworkCallback) {
        if (Utils.isConnectNetwork()) {
            NifHomework().api().deleteHomework(ahSeq, acSeq).enqueue(object:
                NifCallback<CommonRes<String>> {
                override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                    super.onResponse(call, response)

                    // Same mapping: a server error payload gives its own code and message, and an
                    // empty or unsuccessful body gives INTERNAL_SERVER_ERROR with an empty
                    // message.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorDeleteHomework(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorDeleteHomework(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // The String data is forwarded as-is.
                                callback.onDeleteHomework(response.body()!!.data)
                            } else {
                                callback.onErrorDeleteHomework(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorDeleteHomework(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorDeleteHomework(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Updates an existing homework through a multipart request. It reuses CreateHomeworkCallBack,
     * so success and failure show up as onCreateHomework and onErrorCreateHomework, the same as
     * for creation.
     */
    fun modifyHomework(
        ahSeq: Int,
        ahType: String,
        acSeq: Int,
        ahTitle: String,
        ahContents: String?,
        expireAt: String?,
        file: File?,
        uri: Uri?,
        ahAttachSeq: Int?,
        ahhReason: String?,
        ahReceiveYn: Boolean,
        callback: CreateHomeworkContract.CreateHomeworkCallBack
    ) {
        if (Utils.isConnectNetwork()) {
            // The upload flag is set when either file or uri is present, and progress display is
            // always requested.
            val nif = NifHomework().api(isUpload = file != null || uri != null, isProgress = true)
            // Group type "G" is sent here just as in createHomework.
            val homeworkGtype = "G"
            val homeworkTitle = ahTitle

            // The attachment part is built even when both file and uri are null. ahType only
            // chooses the suffix for the name and is not sent as a field.
            val partFile =
                prepareFilePart("attach_file", file, uri, getSuffixFromContentType(ahType))
            // The method value sent with every modification is fixed to "U".
            val ahhMethod = "U"

            // The nullable ahAttachSeq and ahhReason and the Boolean ahReceiveYn are forwarded
            // unchanged, in the argument order shown.
            nif.modifyHomework(
                ahSeq,
                homeworkGtype,
                acSeq,
                homeworkTitle,
                ahContents,
                expireAt,
                partFile,
                ahAttachSeq,
                ahhMethod,
                ahhReason,
                ahReceiveYn
            ).enqueue(object:
                NifCallback<CommonRes<String>> {
                override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                    super.onResponse(call, response)

                    // Outcome mapping matches createHomework exactly, because both use the same
                    // callback methods.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorCreateHomework(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorCreateHomework(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                callback.onCreateHomework(response.body()!!.data)
                            } else {
                                callback.onErrorCreateHomework(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorCreateHomework(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorCreateHomework(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Fetches the student list used for resending homework ahSeq in class acSeq. Results go
     * through CreateGroupChatContract's class-user-list callback.
     */
    fun getReSendStuList(
        acSeq: Int,
        ahSeq: Int,
        callback: CreateGroupChatContract.getClassesUserListCallback
    ) {
        if (Utils.isConnectNetwork()) {
            NifHomework().api().getReSendStuList(acSeq, ahSeq).enqueue(object:
                NifCallback<CommonRes<ClassGroupData>> {
                override fun onResponse(
                    call: Call<CommonRes<ClassGroupData>>?,
                    response: Response<CommonRes<ClassGroupData>>?
                ) {
                    super.onResponse(call, response)

                    // Rejected codes, server error payloads and empty bodies follow the shared
                    // rules via onErrorClassesUserList.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorClassesUserList(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorClassesUserList(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // The server returns a single ClassGroupData, but the callback
                                // takes a list, so it is wrapped into a one-element ArrayList.
                                callback.onClassesUserList(arrayListOf(response.body()!!.data))
                            } else {
                                callback.onErrorClassesUserList(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorClassesUserList(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(call: Call<CommonRes<ClassGroupData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorClassesUserList(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Resends homework ahSeq of class acSeq to the users in acuList. The outcome is reported
     * through the group-chat update callback pair.
     */
    fun reSendHomework(
        acuList: Array<Int>,
        acSeq: Int,
        ahSeq: Int,
        callback: CreateGroupChatContract.updateGroupChatCallback
    ) {
        if (Utils.isConnectNetwork()) {
            NifHomework().api().reSendHomework(acuList, acSeq, ahSeq).enqueue(object:
                NifCallback<CommonRes<String>> {
                override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                    super.onResponse(call, response)

                    // Outcomes map to onUpdateGroupChat and onErrorUpdateGroupChat under the
                    // shared rules.
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorUpdateGroupChat(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()
                                val errorBody: CommonErr =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorUpdateGroupChat(
                                    errorBody.errorCode,
                                    errorBody.errorMessage
                                )
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // The String data is forwarded unchanged.
                                callback.onUpdateGroupChat(response.body()!!.data)
                            } else {
                                callback.onErrorUpdateGroupChat(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }
                    } else {
                        callback.onErrorUpdateGroupChat(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorUpdateGroupChat(
                        Constants.INTERNAL_SERVER_ERROR,
                        "$t"
                    )

                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(
                GlobalApplication.context, R.string.common_msg_network,
                Toast.LENGTH_SHORT
            ).show() //LENGTH_SHORT
        }
    }

    /**
     * Helper for preparing a [MultipartBody.Part] from a file.
     */
    private fun prepareFilePart(partName: String, file: File?, uri: Uri?, suffix: String): MultipartBody.Part {
        // Both file and uri go into the body, while the name below prefers file whenever it is
        // non-null.
        val fileBody = ProgressRequestBody(file, uri)
        var fileName: String?
        if(file != null) {
            // A File's own name is used as is, extension included, for example "scan.png".
            fileName = file.name
        } else {
            if(uri != null) {
                // Takes the last path segment of the uri. A path with no "/" is used whole, and a
                // null path falls back to partName.
                val tmpName : String? = uri.path?.substringAfterLast("/")
                if(tmpName != null) {
                    // Colons are replaced with underscores, so "image:42" becomes "image_42".
                    fileName = tmpName.replace(":", "_")
                } else fileName = partName
            } else fileName = partName
        }
        // Logs the name before any suffix is added or any escaping is done.
        DLog.i("fileName="+fileName)
        // A suffix is added only when the name has no dot at all. "report" with ".pdf" becomes
        // "report.pdf", while "v1.final" stays unchanged. With both file and uri null, the name is
        // "attach_file" plus the suffix, for example "attach_file.jpg".
        if(fileName?.contains(".") == false) fileName = fileName + suffix
        // The name is escaped before it enters the Content-Disposition header. At this point
        // fileName is always non-null, because every branch above assigns it.
        return MultipartBody.Part.createFormData(partName, encodeHeadInfo(fileName!!), fileBody)
    }

    /**
     * Wraps a plain string as a form-data request body with the multipart/form-data media type.
     */
    private fun createPart(descriptionString: String): RequestBody {
        return RequestBody.create(
            MultipartBody.FORM, descriptionString)
    }

    /**
     * Maps a one-letter type to a file-name suffix: "V" gives ".mp4", "P" gives ".jpg" and "A"
     * gives ".pdf". "T" and any other value, including an empty string, give no suffix, so the
     * name is left as computed.
     */
    private fun getSuffixFromContentType(contentType: String) : String {
        val suffix = when (contentType) {
            "V" -> ".mp4"
            "P" -> ".jpg"
            "A" -> ".pdf"
            "T" -> ""
            else -> ""
        }

        return suffix
    }

    /**
     * HTTP header에는 한글 또는 특수문자 전송이 불가능하기 때문에
     * 출력 가능한 ASCII 이외의 문자를 \uXXXX 형태로 바꿔 줍니다.
     */
    private fun encodeHeadInfo(headInfo: String): String {
        // Builds the escaped name one UTF-16 char at a time.
        val buff = StringBuffer()
        for (i in 0 until headInfo.length) {
            // Only chars from 0x20 (space) to 0x7E (~) are copied as they are. Control chars such
            // as tab (0x09) and everything from 0x7F up are escaped.
            if (headInfo[i].toInt() > 0x1f && headInfo[i].toInt() < 0x7f) {
                buff.append(headInfo[i])
            } else {
                val escapedChar = String.format("\\u%04x", headInfo[i].toInt())
                buff.append(escapedChar)
            }
        }
        // An empty name returns an empty string.
        return buff.toString()
    }
}
