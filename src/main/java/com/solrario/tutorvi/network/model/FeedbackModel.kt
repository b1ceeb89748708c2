/*
 * Runs three feedback-reply server requests: sending a reply, fetching the replies for one
 * attachment, and deleting a reply. Each method first checks connectivity. When offline, it only
 * shows a toast and never calls the callback it was given. When online, it builds a Retrofit call
 * through NifPreview's api and enqueues a NifCallback. Its onResponse sorts the result into the
 * contract's success or error method, and its onFailure reports transport failures as
 * INTERNAL_SERVER_ERROR. All three methods use the same decision steps and keep no state between
 * calls, so a change to that logic usually belongs in all three.
 */
package com.solrario.tutorvi.network.model

import android.widget.Toast
import com.google.gson.Gson
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.network.NifPreview
import com.solrario.tutorvi.network.core.NifCallback
import com.solrario.tutorvi.network.data.CommonErr
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.FeedbackReplyData
import com.solrario.tutorvi.preview.contract.FeedbackReplyContract
import com.solrario.tutorvi.preview.contract.FeedbackViewerContract
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils
import retrofit2.Call
import retrofit2.Response

/**
 * Has no fields, and every request builds a fresh NifPreview, so instances can be shared or
 * recreated freely.
 */
class FeedbackModel {
    fun sendReply(
        parentsAfrSeq: Int,
        acrSeq: Int,
        acrType: String,
        acSeq: Int,
        acuSeq: Int,
        afrAttachSeq: Int,
        afrType: String,
        afrTime: Int,
        auSeq: Int,
        afrContents: String,
        callback: FeedbackReplyContract.sendFeedbackCallback
    ) {
        // In the offline branch the callback is never invoked, so anything waiting on onSendReply
        // or onErrorSendReply is not notified.
        if (Utils.isConnectNetwork()) {

            // All ten arguments are positional and several are Int, so swapping two of them would
            // still compile but send wrong values; the order must match sendFeedbackReply's
            // parameters.
            val api = NifPreview().api().sendFeedbackReply(

                parentsAfrSeq,acrSeq, acrType , acSeq , acuSeq ,
                afrAttachSeq , afrType, afrTime , auSeq, afrContents

            )

            api.enqueue(object : NifCallback<CommonRes<FeedbackReplyData>> {
                override fun onResponse(
                    call: Call<CommonRes<FeedbackReplyData>>?
                    , response: Response<CommonRes<FeedbackReplyData>>?
                ) {
                    // The NifCallback base handling runs before this routing, for every response.
                    super.onResponse(call, response)
                    // The response!! throws if Retrofit passes null. The first check is
                    // networkResultCheck on the HTTP code; a code it rejects goes straight to
                    // onErrorSendReply with that code and the HTTP status message.
                    if (Utils.networkResultCheck(response!!.code())) {
                        // An accepted code with no parsed body falls into two cases. If there is
                        // no error body either, the result is INTERNAL_SERVER_ERROR with an empty
                        // message. Otherwise the error body is read as CommonErr JSON, and its
                        // errorCode and errorMessage are forwarded.
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorSendReply(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                val err =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorSendReply(err.errorCode, err.errorMessage)
                            }
                        } else {
                            // A parsed body whose success flag differs from Constants.SUCCESS is
                            // reported with the HTTP code and message, not with any error details
                            // inside the body.
                            if (response.body()!!.success == Constants.SUCCESS) {
                                callback.onSendReply(response.body()!!.data)
                            } else {
                                callback.onErrorSendReply(response.code(), response.message())
                            }
                        }
                    } else {
                        callback.onErrorSendReply(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<CommonRes<FeedbackReplyData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    // In Kotlin, toString on a null Throwable yields the text "null", so this call
                    // cannot throw even though t is nullable.
                    callback.onErrorSendReply(Constants.INTERNAL_SERVER_ERROR, t.toString())
                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }
    //attach seq 로 피드백 리스트 가져오기
    fun getReplyList(
        afrAttachSeq: Int,
        callback: FeedbackViewerContract.getFeedbackCallback
    ) {
        // Follows the same checks as sendReply, but on success it passes a list of replies instead
        // of a single reply.
        if (Utils.isConnectNetwork()) {

            // Only the attachment seq is sent, so the server decides which replies belong to it.
            val api = NifPreview().api().getReplyList(
                afrAttachSeq)

            api.enqueue(object : NifCallback<CommonRes<ArrayList<FeedbackReplyData>>> {
                override fun onResponse(
                    call: Call<CommonRes<ArrayList<FeedbackReplyData>>>?
                    , response: Response<CommonRes<ArrayList<FeedbackReplyData>>>?
                ) {
                    super.onResponse(call, response)
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorGetFeedBackList(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                val err =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorGetFeedBackList(err.errorCode, err.errorMessage)
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // The list is passed on unchecked, so an empty list still reaches
                                // onGetFeedBackList as a success.
                                callback.onGetFeedBackList(response.body()!!.data)
                            } else {
                                callback.onErrorGetFeedBackList(response.code(), response.message())
                            }
                        }
                    } else {
                        // Rejected HTTP codes end here, with the same code-and-message pair as a
                        // body without success.
                        callback.onErrorGetFeedBackList(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<CommonRes<ArrayList<FeedbackReplyData>>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    // Network or parsing failures that stop a response from forming reach this
                    // error method as INTERNAL_SERVER_ERROR, with the throwable's text as the
                    // message.
                    callback.onErrorGetFeedBackList(Constants.INTERNAL_SERVER_ERROR, t.toString())
                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }

    //답장삭제
    fun deleteReply(
        afr_seq: Int,
        callback: FeedbackReplyContract.deleteRelpyCallback
    ) {
        if (Utils.isConnectNetwork()) {

            // Deletes by afr_seq alone; the reply's parent or attachment is not sent.
            val api = NifPreview().api().deleteReply(
                afr_seq)

            // The success payload is a plain String in CommonRes, handed unchanged to
            // ondeleteRelpyCallback.
            api.enqueue(object : NifCallback<CommonRes<String>> {
                override fun onResponse(
                    call: Call<CommonRes<String>>?
                    , response: Response<CommonRes<String>>?
                ) {
                    super.onResponse(call, response)
                    if (Utils.networkResultCheck(response!!.code())) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                // Deletion errors go through the same steps, ending in
                                // onErrordeleteRelpyCallback with one of three code sources:
                                // INTERNAL_SERVER_ERROR, the server's errorCode, or the HTTP code.
                                callback.onErrordeleteRelpyCallback(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                val err =
                                    gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrordeleteRelpyCallback(err.errorCode, err.errorMessage)
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                callback.ondeleteRelpyCallback(response.body()!!.data)
                            } else {
                                callback.onErrordeleteRelpyCallback(response.code(), response.message())
                            }
                        }
                    } else {
                        callback.onErrordeleteRelpyCallback(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrordeleteRelpyCallback(Constants.INTERNAL_SERVER_ERROR, t.toString())
                    t?.printStackTrace()
                }
            })
        } else {
            // As in the other two methods, the caller's callback gets nothing offline; only this
            // short toast appears.
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }
}
