/*
 * Sends a feedback upload to the same message.sendMessage endpoint as NifChat.sendMessage. Form
 * fields go as a map of RequestBody parts, with an optional file part. api() forwards only
 * isUpload to retrofit().
 */
package com.solrario.tutorvi.network

import com.solrario.tutorvi.chat.data.ChatSendData
import com.solrario.tutorvi.network.core.retrofit
import com.solrario.tutorvi.network.data.CommonRes

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Streaming

class NifSave {
    fun api(isUpload: Boolean = false): MainApi =
        retrofit(MainApi::class.java, isUpload = isUpload)

    interface MainApi {

        @Streaming
        @Multipart
        @POST("/app/api/v1/message.sendMessage")
        fun uploadFeedback(
            @PartMap map: MutableMap<String, @JvmSuppressWildcards RequestBody>,
            @Part file: MultipartBody.Part?
        ): Call<CommonRes<ChatSendData>>


    }
}
