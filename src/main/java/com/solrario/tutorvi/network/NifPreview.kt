/*
 * Covers file transfer for attachments and the comment thread on an attachment. api() forwards
 * isDownload and isUpload to retrofit(). The two GET methods return a raw ResponseBody marked
 * @Streaming, so the bytes are not buffered in memory and the caller must read and close the body.
 * The comment calls return JSON wrapped in CommonRes.
 */
package com.solrario.tutorvi.network

import com.solrario.tutorvi.network.core.retrofit
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.FeedbackReplyData

import java.util.ArrayList

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

class NifPreview {
    fun api(isDownload: Boolean = false, isUpload: Boolean = false): MainApi =
        retrofit(
            MainApi::class.java,
            isDownload = isDownload,
            isUpload = isUpload
        )

    interface MainApi {
        // Takes a whole URL through @Url. Retrofit uses it as given when absolute, or resolves it
        // against the base URL when relative.
        @GET
        @Streaming
        fun downloadPreview(@Url fileUrl: String): Call<ResponseBody>

        // attach_seq is substituted into the path, so 15 yields attach.downloadFile/15.
        @GET("/app/api/v1/attach.downloadFile/{attach_seq}")
        @Streaming
        fun downloadFile(@Path(value = "attach_seq") fileSeq: Int): Call<ResponseBody>

        @POST("/app/api/v1/comment.list")
        fun getReplyList(
            @Query("afr_attach_seq")
            attach: Int
        ): Call<CommonRes<ArrayList<FeedbackReplyData>>>


        @POST("/app/api/v1/comment.create")
        fun sendFeedbackReply(
            @Query("parents_afr_seq") parentsAfrSeq: Int,
            @Query("acr_seq") acrSeq: Int,
            @Query("acr_type") acrType: String,
            @Query("ac_seq") acSeq: Int,
            @Query("acu_seq") acuSeq: Int,
            @Query("afr_attach_seq") afrAttachSeq: Int,
            @Query("afr_type") afrType: String,
            @Query("afr_time") afrTime: Int,
            @Query("au_seq") auSeq: Int,
            @Query("afr_contents") afrContent: String?
        ): Call<CommonRes<FeedbackReplyData>>

        @POST("/app/api/v1/comment.delete")
        fun deleteReply(@Query("afr_seq") afrSeq: Int): Call<CommonRes<String>>

    }
}
