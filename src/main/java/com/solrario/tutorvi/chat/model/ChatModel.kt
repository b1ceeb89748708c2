/*
 * Issues the chat server's REST requests (entering a room, loading messages, sending a message
 * with an optional attachment, posting a group notice, leaving a group room and listing
 * attachments) and reports each outcome to a callback supplied by the caller. Every method builds
 * a call through NifChat().api(...), enqueues it asynchronously and returns at once, so results
 * arrive later through the callback and never as a return value. Every response handler follows
 * the same ladder. First, Utils.networkResultCheck tests the HTTP code. Then an empty body is
 * turned into a CommonErr parsed from the error body, and a body whose success flag equals
 * Constants.SUCCESS yields its data; anything else yields the HTTP code and message. Transport
 * failures are reported as Constants.INTERNAL_SERVER_ERROR with the throwable's text.
 */
package com.solrario.tutorvi.chat.model

import android.net.Uri
import android.util.ArrayMap
import android.widget.Toast
import com.google.gson.Gson
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.chat.contract.AttachFileContract
import com.solrario.tutorvi.chat.contract.ChatContract
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatEnterData
import com.solrario.tutorvi.chat.data.ChatSendData
import com.solrario.tutorvi.main.contract.MainContract
import com.solrario.tutorvi.network.NifChat
import com.solrario.tutorvi.network.core.NifCallback
import com.solrario.tutorvi.network.data.AttachFileData
import com.solrario.tutorvi.network.data.CommonErr
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.FileUtils
import com.solrario.tutorvi.util.Utils
import java.io.File
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps no per-room state: every identifier arrives as a parameter, and only uploadCall outlives a
 * single call.
 */
class ChatModel {
    /**
     * Set by each sendMessage call and overwritten by the next, so it refers only to the latest
     * upload; because it is lateinit, reading it before the first sendMessage throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var uploadCall: Call<CommonRes<ChatSendData>>

    /**
     * Asks the server to enter a room and delivers ChatEnterData to onEnterChatroom; unlike the
     * other success paths, this one also requires non-null data, so a success flag with no payload
     * goes to onErrorEnterChatRoom.
     */
    fun enterChatroom(acr_seq: Int, acr_type: String, au_seq: Int, callback: ChatContract.ChatEnterCallback) {

        val call = NifChat().api().enterChatroom(acr_seq, acr_type, au_seq)
        call.enqueue(object : NifCallback<CommonRes<ChatEnterData>> {
            override fun onResponse(call: Call<CommonRes<ChatEnterData>>?, response: Response<CommonRes<ChatEnterData>>?) {
                // Only codes accepted by networkResultCheck reach body inspection; any other code
                // skips parsing and goes straight to the error callback with the response's status
                // message.
                if (Utils.networkResultCheck(response!!.code())) {
                    if (response.body() == null) {
                        // A null body with no error body gives the caller INTERNAL_SERVER_ERROR
                        // and an empty message, since nothing in the response describes the
                        // failure.
                        if (response.errorBody() == null) {
                            callback.onErrorEnterChatRoom(Constants.INTERNAL_SERVER_ERROR, "")
                        } else {
                            val gson = Gson()
                            // The error body is read as JSON into CommonErr, so the server's own
                            // errorCode and errorMessage reach the caller instead of the HTTP
                            // status.
                            val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                            callback.onErrorEnterChatRoom(err.errorCode, err.errorMessage)
                        }
                    } else if (response.body()!!.success == Constants.SUCCESS) {
                        if (response.body()?.data != null) {
                            callback.onEnterChatroom(response.body()!!.data)
                        } else {
                            // Success without data is reported with the HTTP code and status
                            // message of the accepted response, not with INTERNAL_SERVER_ERROR.
                            callback.onErrorEnterChatRoom(response.code(), response.message())
                        }
                    } else {
                        // The body is present but its success flag differs from Constants.SUCCESS;
                        // the body's other fields are not read, and the caller gets the HTTP code
                        // and status message.
                        callback.onErrorEnterChatRoom(response.code(), response.message())
                    }
                } else {
                    callback.onErrorEnterChatRoom(response.code(), response.message())
                }
            }

            override fun onFailure(call: Call<CommonRes<ChatEnterData>>?, t: Throwable?) {
                // A transport or conversion failure has no HTTP code, so INTERNAL_SERVER_ERROR is
                // reported with the throwable's toString as the message.
                callback.onErrorEnterChatRoom(Constants.INTERNAL_SERVER_ERROR, "$t")
                t?.printStackTrace()
            }
        })
    }

    /**
     * Loads the message list for a room and member; on success the body's data is passed on
     * unchecked, so unlike enterChatroom a null list reaches onGetMessageList.
     */
    fun getMessageList(acr_seq: Int, acuSeq: Int, callback: ChatContract.MessageListCallback) {

        // Built with api(false, false), unlike the argument-less api() used by the notice, leave,
        // enter and attachment-list requests.
        val call = NifChat().api(false, false).getMessageList(acr_seq, acuSeq)
        call.enqueue(object : NifCallback<CommonRes<ArrayList<ChatData>>> {
            override fun onResponse(call: Call<CommonRes<ArrayList<ChatData>>>?, response: Response<CommonRes<ArrayList<ChatData>>>?) {
                if (Utils.networkResultCheck(response!!.code())) {
                    if (response.body() == null) {
                        if (response.errorBody() == null) {
                            callback.onErrorGetMessageList(Constants.INTERNAL_SERVER_ERROR, "")
                        } else {
                            val gson = Gson()
                            val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                            callback.onErrorGetMessageList(err.errorCode, err.errorMessage)
                        }
                    } else if (response.body()!!.success == Constants.SUCCESS) {
                        callback.onGetMessageList(response.body()!!.data)
                    } else {
                        callback.onErrorGetMessageList(response.code(), response.message())
                    }
                } else {
                    callback.onErrorGetMessageList(response.code(), response.message())
                }
            }

            override fun onFailure(call: Call<CommonRes<ArrayList<ChatData>>>?, t: Throwable?) {
                callback.onErrorGetMessageList(Constants.INTERNAL_SERVER_ERROR, "$t")
                t?.printStackTrace()
            }
        })
    }

    /**
     * Sends one chat message as multipart form data, with each scalar field as its own part and at
     * most one attachment part named attach_file; the result goes to ChatContract.UploadCallback.
     */
    fun sendMessage(
        acu_seq: Int, ac_seq: Int, acr_seq: Int, acrm_message: String, acrm_message_type: String, au_seq: Int,
        acr_type: String, acrmService: String, file: File?, uri: Uri?, callback: ChatContract.UploadCallback
    ) {

        // Keys are the form field names sent to the server, and FileUtils.createPart wraps each
        // value, so numeric ids go as their decimal strings: acu_seq 42 becomes the part text 42.
        val params: MutableMap<String, RequestBody> = ArrayMap()
        params["acu_seq"] = FileUtils.createPart(acu_seq.toString())
        params["ac_seq"] = FileUtils.createPart(ac_seq.toString())
        params["acr_seq"] = FileUtils.createPart(acr_seq.toString())
        params["acrm_message"] = FileUtils.createPart(acrm_message)
        params["acrm_message_type"] = FileUtils.createPart(acrm_message_type)
        params["au_seq"] = FileUtils.createPart(au_seq.toString())
        params["acr_type"] = FileUtils.createPart(acr_type)
        params["acrm_service"] = FileUtils.createPart(acrmService)


        // Only six of the fields are logged; acr_seq and acrm_service are sent but not written to
        // the log.
        DLog.w("acu_seq=$acu_seq")
        DLog.w("ac_seq=$ac_seq")
        DLog.w("acrm_message=$acrm_message")
        DLog.w("acrm_message_type=$acrm_message_type")
        DLog.w("au_seq=$au_seq")
        DLog.w("acr_type=$acr_type")

        // An attachment is sent only when exactly one of file or uri is given
        val isFile = file != null && uri == null || file == null && uri != null
        val fileBody: MultipartBody.Part? = if (isFile) {
            // The part's suffix comes from acrm_message_type through getSuffixFromContentType, so
            // that one value sets both the message type field and the attachment's suffix.
            FileUtils.prepareFilePart("attach_file", file, uri, FileUtils.getSuffixFromContentType(acrm_message_type))
        } else {
            null
        }

        // isFile is also passed to api(), so the request is built differently when an attachment
        // part is present; the call is kept in uploadCall.
        uploadCall = NifChat().api(isFile, true).sendMessage(params, fileBody)
        // Uses a plain Retrofit Callback instead of NifCallback, yet maps responses with the same
        // ladder as the other requests.
        uploadCall.enqueue(object : Callback<CommonRes<ChatSendData>> {
            override fun onResponse(call: Call<CommonRes<ChatSendData>>?, response: Response<CommonRes<ChatSendData>>?) {
                if (Utils.networkResultCheck(response!!.code())) {
                    if (response.body() == null) {
                        if (response.errorBody() == null) {
                            callback.onErrorSendMessage(Constants.INTERNAL_SERVER_ERROR, "")
                        } else {
                            val gson = Gson()
                            val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                            callback.onErrorSendMessage(err.errorCode, err.errorMessage)
                        }
                    } else if (response.body()!!.success == Constants.SUCCESS) {
                        callback.onSendMessage(response.body()!!.data)
                    } else {
                        callback.onErrorSendMessage(response.code(), response.message())
                    }
                } else {
                    callback.onErrorSendMessage(response.code(), response.message())
                }
            }

            override fun onFailure(call: Call<CommonRes<ChatSendData>>?, t: Throwable?) {
                callback.onErrorSendMessage(Constants.INTERNAL_SERVER_ERROR, "$t")
                t?.printStackTrace()
            }
        })
    }

    /**
     * 그룹채팅 공지 작성
     */
    fun createGroupChatNotice(acrSeq: Int, acuSeq: Int, acrNotice: String, callback: ChatContract.createChatNoticeCallback) {
        // Unlike enterChatroom, getMessageList and sendMessage, this request first checks
        // connectivity before a call is built.
        if (Utils.isConnectNetwork()) {
            val call = NifChat().api().createGroupChatNotice(acrSeq, acuSeq, acrNotice)
            call.enqueue(object : NifCallback<CommonRes<ChatEnterData>> {
                override fun onResponse(call: Call<CommonRes<ChatEnterData>>?, response: Response<CommonRes<ChatEnterData>>?) {
                    // Only this handler calls the NifCallback super implementations, in both
                    // onResponse and onFailure, before its own handling.
                    super.onResponse(call, response)
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorCreateChatNoticeCallback(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorCreateChatNoticeCallback(err.errorCode, err.errorMessage)
                            }
                        } else if (response.body()!!.success == Constants.SUCCESS) {
                            callback.onCreateChatNoticeCallback(response.body()!!.data)
                        } else {
                            callback.onErrorCreateChatNoticeCallback(response.code(), response.message())
                        }
                    } else {
                        callback.onErrorCreateChatNoticeCallback(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<CommonRes<ChatEnterData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorCreateChatNoticeCallback(Constants.INTERNAL_SERVER_ERROR, "$t")
                    t?.printStackTrace()
                }
            })
        } else {
            // When offline, a short toast is shown and no callback method runs, so the caller
            // hears nothing back in that case.
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Leaves a group room and reports through MainContract.DeleteChatRoomCallBack; on success the
     * payload is the String in the body's data field.
     */
    fun leaveGroupChat(acrSeq: Int, acuSeq: Int, acrType: String, callback: MainContract.DeleteChatRoomCallBack) {
        if (Utils.isConnectNetwork()) {
            val call = NifChat().api().leaveGroupChatRoom(acrSeq, acuSeq, acrType)
            call.enqueue(object : NifCallback<CommonRes<String>> {
                override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorDeleteChatRoom(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorDeleteChatRoom(err.errorCode, err.errorMessage)
                            }
                        } else if (response.body()!!.success == Constants.SUCCESS) {
                            callback.onDeleteChatRoom(response.body()!!.data)
                        } else {
                            callback.onErrorDeleteChatRoom(response.code(), response.message())
                        }
                    } else {
                        callback.onErrorDeleteChatRoom(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                    callback.onErrorDeleteChatRoom(Constants.INTERNAL_SERVER_ERROR, "$t")
                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Lists a room's attachments as AttachFileData using only the room sequence; as with the
     * notice and leave requests, the offline case shows a toast and calls no callback.
     */
    fun getChatAttachList(acrSeq: Int, callback: AttachFileContract.getAttachFileCallback) {
        if (Utils.isConnectNetwork()) {
            val call = NifChat().api().getChatAttachList(acrSeq)
            call.enqueue(object : NifCallback<CommonRes<ArrayList<AttachFileData>>> {
                override fun onResponse(
                    call: Call<CommonRes<ArrayList<AttachFileData>>>?,
                    response: Response<CommonRes<ArrayList<AttachFileData>>>?
                ) {
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorAttachFile(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorAttachFile(err.errorCode, err.errorMessage)
                            }
                        } else if (response.body()!!.success == Constants.SUCCESS) {
                            callback.onGetAttachFile(response.body()!!.data)
                        } else {
                            callback.onErrorAttachFile(response.code(), response.message())
                        }
                    } else {
                        callback.onErrorAttachFile(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<CommonRes<ArrayList<AttachFileData>>>?, t: Throwable?) {
                    callback.onErrorAttachFile(Constants.INTERNAL_SERVER_ERROR, "$t")
                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }
}
