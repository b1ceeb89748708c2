/*
 * ChatModel sends chat requests to the server and reports each outcome through a MainContract
 * callback. Each method first checks connectivity, then builds a Retrofit call from a fresh
 * NifChat().api() and enqueues it asynchronously. It then turns the response into either success
 * data or an error code plus message. All four methods map responses the same way: an HTTP code
 * the status check rejects, a server error body decoded as CommonErr, a body whose success flag is
 * not Constants.SUCCESS, or a transport failure. The class holds no state, and while offline it
 * shows a toast and never calls the callback.
 */
package com.solrario.tutorvi.network.model

import android.widget.Toast
import com.google.gson.Gson
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.main.contract.MainContract
import com.solrario.tutorvi.network.NifChat
import com.solrario.tutorvi.network.core.NifCallback
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.CommonErr
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.MainPersonalData
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils
import retrofit2.Call
import retrofit2.Response

class ChatModel {
    /**
     * Requests the chat list for the given user sequence and type. Once a call is enqueued, the
     * result arrives through onGetChatList or onErrorGetChatList.
     */
    fun getChatList(userSeq: Int, userType: String, callback: MainContract.ChatCallback) {
        if (Utils.isConnectNetwork()) {
            NifChat().api().getChatList(userSeq, userType)
                    .enqueue(object : NifCallback<CommonRes<ArrayList<ChatListData>>> {
                        override fun onResponse(call: Call<CommonRes<ArrayList<ChatListData>>>?, response: Response<CommonRes<ArrayList<ChatListData>>>?) {
                            // NifCallback's own onResponse runs before this class maps the
                            // response onto the callback.
                            super.onResponse(call, response)
                            // Utils.networkResultCheck decides whether the body is inspected. If
                            // it rejects the code, the raw HTTP code and reason phrase are
                            // forwarded at the else branch instead.
                            if (Utils.networkResultCheck(response?.code()!!)) {
                                if (response.body() == null) {
                                    // A null body with no error body leaves nothing to report, so
                                    // a generic INTERNAL_SERVER_ERROR with an empty message is
                                    // sent.
                                    if (response.errorBody() == null) {
                                        callback.onErrorGetChatList(Constants.INTERNAL_SERVER_ERROR, "")
                                    } else {
                                        val gson = Gson()
                                        // The error body is parsed as CommonErr JSON, and the
                                        // server's own errorCode and errorMessage are passed on.
                                        // charStream consumes the body, so it can be read only
                                        // once.
                                        val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                        callback.onErrorGetChatList(err.errorCode, err.errorMessage)
                                    }
                                } else {
                                    // A body can be present and still mark failure. Any success
                                    // value other than Constants.SUCCESS discards the data and
                                    // reports the generic error code.
                                    if (response.body()!!.success == Constants.SUCCESS) {
                                        callback.onGetChatList(response.body()!!.data)
                                    } else {
                                        callback.onErrorGetChatList(Constants.INTERNAL_SERVER_ERROR, "")
                                    }
                                }

                            } else {
                                // For example, if the check rejects a 404, the callback receives
                                // 404 together with the HTTP reason phrase from
                                // response.message().
                                callback.onErrorGetChatList(response.code(), response.message())
                            }
                        }

                        override fun onFailure(call: Call<CommonRes<ArrayList<ChatListData>>>?, t: Throwable?) {
                            super.onFailure(call, t)
                            // onFailure covers requests that got no HTTP response, such as a
                            // timeout. Because toString on a null Kotlin reference yields "null",
                            // the message is never null here.
                            callback.onErrorGetChatList(Constants.INTERNAL_SERVER_ERROR, t.toString())
                            t?.printStackTrace()
                        }
                    })
        } else {
            // While offline, only a short toast is shown. Callers must not wait on the callback to
            // clear a loading state, because it is never invoked on this path.
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Chooses the endpoint by role: the student list when isStudent is true, otherwise the tutor
     * list. Both are reported through PersonalChatListCallBack.
     */
    fun getPersonalChatList(isStudent: Boolean, callback: MainContract.PersonalChatListCallBack) {
        if (Utils.isConnectNetwork()) {
            // The tutor call is built first and replaced for students. A Retrofit Call sends
            // nothing until it is enqueued, so the replaced call makes no request.
            var callObject = NifChat().api().getTutorChatList()
            if (isStudent) {
                callObject = NifChat().api().getStudentChatList()
            }
            // Only the chosen callObject is enqueued, and its response goes through the same
            // checks as getChatList.
            callObject.enqueue(object : NifCallback<CommonRes<MainPersonalData>> {
                override fun onResponse(call: Call<CommonRes<MainPersonalData>>?, response: Response<CommonRes<MainPersonalData>>?) {
                    super.onResponse(call, response)
                    if (Utils.networkResultCheck(response?.code()!!)) {
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorPersonalChatList(Constants.INTERNAL_SERVER_ERROR, "")
                            } else {
                                val gson = Gson()
                                val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                callback.onErrorPersonalChatList(err.errorCode, err.errorMessage)
                            }
                        } else {
                            if (response.body()!!.success == Constants.SUCCESS) {
                                // On success, the server's MainPersonalData payload is handed to
                                // onPersonalChatList.
                                callback.onPersonalChatList(response.body()!!.data)
                            } else {
                                callback.onErrorPersonalChatList(Constants.INTERNAL_SERVER_ERROR, "")
                            }
                        }

                    } else {
                        callback.onErrorPersonalChatList(response.code(), response.message())
                    }
                }

                override fun onFailure(call: Call<CommonRes<MainPersonalData>>?, t: Throwable?) {
                    super.onFailure(call, t)
                    callback.onErrorPersonalChatList(Constants.INTERNAL_SERVER_ERROR, t.toString())
                    t?.printStackTrace()
                }
            })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Passes acrSeq, acrType, auSeq and acuSeq to deleteChat in that order. The server's String
     * payload comes back through onDeleteChatRoom.
     */
    fun deleteChatRoom(
        acrSeq: Int,
        acrType: String,
        auSeq: Int,
        acuSeq: Int,
        callback: MainContract.DeleteChatRoomCallBack
    ) {
        if (Utils.isConnectNetwork()) {

            NifChat().api().deleteChat(acrSeq, acrType, auSeq, acuSeq)
                    .enqueue(object : NifCallback<CommonRes<String>> {
                        // Unlike the list handlers, this override does not call super, so
                        // NifCallback's own onResponse does not run for this request.
                        override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                            if (Utils.networkResultCheck(response?.code()!!)) {
                                if (response.body() == null) {
                                    if (response.errorBody() == null) {
                                        callback.onErrorDeleteChatRoom(Constants.INTERNAL_SERVER_ERROR, "")
                                    } else {
                                        val gson = Gson()
                                        val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                        callback.onErrorDeleteChatRoom(err.errorCode, err.errorMessage)
                                    }
                                } else {
                                    if (response.body()!!.success == Constants.SUCCESS) {
                                        // The String data from the body is forwarded as is on
                                        // success.
                                        callback.onDeleteChatRoom(response.body()!!.data)
                                    } else {
                                        callback.onErrorDeleteChatRoom(Constants.INTERNAL_SERVER_ERROR, "")
                                    }
                                }

                            } else {
                                callback.onErrorDeleteChatRoom(response.code(), response.message())
                            }
                        }

                        // No super call is made here either, and a transport failure maps to
                        // INTERNAL_SERVER_ERROR with the throwable's text.
                        override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                            callback.onErrorDeleteChatRoom(Constants.INTERNAL_SERVER_ERROR, t.toString())
                            t?.printStackTrace()
                        }
                    })
        } else {
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }

    }

    // Leaves the group chat room; the result is reported through the delete callback
    fun createGroupChat(acrSeq: Int, acuSeq: Int, acrType: String, callback: MainContract.DeleteChatRoomCallBack) {
        if (Utils.isConnectNetwork()) {
            // The arguments go out as acrSeq, acuSeq, acrType. This order differs from
            // deleteChatRoom's, although both take the room sequence first.
            NifChat().api().leaveGroupChatRoom(acrSeq, acuSeq, acrType)
                    .enqueue(object : NifCallback<CommonRes<String>> {
                        override fun onResponse(call: Call<CommonRes<String>>?, response: Response<CommonRes<String>>?) {
                            if (Utils.networkResultCheck(response?.code()!!)) {
                                if (response.body() == null) {
                                    if (response.errorBody() == null) {
                                        callback.onErrorDeleteChatRoom(Constants.INTERNAL_SERVER_ERROR, "")
                                    } else {
                                        val gson = Gson()
                                        val err = gson.fromJson(response.errorBody()!!.charStream(), CommonErr::class.java)
                                        callback.onErrorDeleteChatRoom(err.errorCode, err.errorMessage)
                                    }
                                } else {
                                    if (response.body()!!.success == Constants.SUCCESS) {
                                        // Leaving reports success through onDeleteChatRoom, the
                                        // same method a delete uses. A caller that runs both must
                                        // track which request it made to tell the results apart.
                                        callback.onDeleteChatRoom(response.body()!!.data)
                                    } else {
                                        callback.onErrorDeleteChatRoom(Constants.INTERNAL_SERVER_ERROR, "")
                                    }
                                }

                            } else {
                                callback.onErrorDeleteChatRoom(response.code(), response.message())
                            }
                        }

                        override fun onFailure(call: Call<CommonRes<String>>?, t: Throwable?) {
                            callback.onErrorDeleteChatRoom(Constants.INTERNAL_SERVER_ERROR, t.toString())
                            t?.printStackTrace()
                        }
                    })
        } else {
            // As with the other methods, being offline only produces the toast, and the
            // DeleteChatRoomCallBack receives nothing.
            Toast.makeText(GlobalApplication.context, R.string.common_msg_network, Toast.LENGTH_SHORT).show()
        }
    }
}
