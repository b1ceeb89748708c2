/*
 * Fetches the store list for an acrSeq through the NifSelectConetnt API and reports the outcome to
 * a SelectContentContract.Callback. The request is enqueued asynchronously. Every branch of the
 * Retrofit callback ends in exactly one call, to either onGetStoreBox or onErrorGetStoreBox, so
 * callers only deal with the callback interface. Error details come from the parsed error body,
 * from the HTTP status and message, or else from the generic INTERNAL_SERVER_ERROR code.
 */
package com.solrario.tutorvi.record.select.model

import com.google.gson.Gson
import com.solrario.tutorvi.network.NifSelectConetnt
import com.solrario.tutorvi.network.data.CommonErr
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.record.select.contract.SelectContentContract
import com.solrario.tutorvi.record.select.data.StoreData
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectContentModel {

    fun getStoreData(acrSeq: Int, callback: SelectContentContract.Callback) {

        NifSelectConetnt().api()
            .getStoreData(acrSeq)
            .enqueue(object : Callback<CommonRes<ArrayList<StoreData>>> {
                override fun onResponse(
                    call: Call<CommonRes<ArrayList<StoreData>>>,
                    response: Response<CommonRes<ArrayList<StoreData>>>
                ) {

                    // Responses whose status code Utils.networkResultCheck rejects skip body
                    // handling, and the else branch below reports the raw HTTP code and message.
                    if (Utils.networkResultCheck(response.code())) {
                        // An accepted status with no parsed body falls back to the error body;
                        // with neither, only the generic error code and an empty message are
                        // reported.
                        if (response.body() == null) {
                            if (response.errorBody() == null) {
                                callback.onErrorGetStoreBox(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            } else {
                                val gson = Gson()

                                // Parsing the error body as CommonErr is wrapped so that malformed
                                // or non-JSON content yields null instead of throwing inside the
                                // callback.
                                val err: CommonErr? = try {
                                    gson.fromJson(
                                        response.errorBody()!!.charStream(),
                                        CommonErr::class.java
                                    )
                                } catch (e: Exception) {
                                    null
                                }

                                if (err == null) {
                                    callback.onErrorGetStoreBox(
                                        Constants.INTERNAL_SERVER_ERROR,
                                        ""
                                    )
                                } else {
                                    // A missing errorMessage becomes an empty string because the
                                    // callback takes a non-null String.
                                    callback.onErrorGetStoreBox(err.errorCode, err.errorMessage ?: "")
                                }
                            }
                        } else {
                            // A body whose success field differs from Constants.SUCCESS is
                            // reported as the generic error, and nothing else from that body is
                            // passed on.
                            if (response.body()!!.success == Constants.SUCCESS) {
                                callback.onGetStoreBox(response.body()!!.data)
                            } else {
                                callback.onErrorGetStoreBox(
                                    Constants.INTERNAL_SERVER_ERROR,
                                    ""
                                )
                            }
                        }
                    } else {
                        callback.onErrorGetStoreBox(
                            response.code(),
                            response.message()
                        )
                    }
                }

                override fun onFailure(
                    call: Call<CommonRes<ArrayList<StoreData>>>,
                    t: Throwable
                ) {
                    // Transport failures such as no connection or a timeout arrive here, and the
                    // throwable's text becomes the error message.
                    callback.onErrorGetStoreBox(
                        Constants.INTERNAL_SERVER_ERROR,
                        t.toString()
                    )

                    t.printStackTrace()
                }

            })
    }
}
