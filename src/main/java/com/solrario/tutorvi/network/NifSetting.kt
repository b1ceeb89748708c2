/*
 * Fetches notices, app version information by OS code, and the service and privacy terms texts by
 * language. The notice and version calls are POSTs decoded through CommonRes. The two terms calls
 * are GETs that return the raw ResponseBody for the caller to read.
 */
package com.solrario.tutorvi.network

import com.solrario.tutorvi.network.core.retrofit
import com.solrario.tutorvi.network.data.AppVersionData
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.NoticeData

import java.util.ArrayList

import kotlin.reflect.KClass

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

class NifSetting {
    fun api(bool: Boolean = true): MainApi =
        retrofit(MainApi::class.java)

    interface MainApi {
        @POST("/app/api/v1/notice.list")
        fun getNoticeList(): Call<CommonRes<ArrayList<NoticeData>>>

        @POST("/app/api/v1/notice.specialList")
        fun getSpNoticeList(@Query("an_category_cd") seq: String): Call<CommonRes<ArrayList<NoticeData>>>

        @POST("/app/api/v1/device.info")
        fun getVersion(@Query("ad_os") code: String): Call<CommonRes<AppVersionData>>

        @GET("/app/api/v1/terms.service")
        fun getService(@Query("at_lang") code: String): Call<ResponseBody>

        @GET("/app/api/v1/terms.private")
        fun getPrivate(@Query("at_lang") code: String): Call<ResponseBody>
    }

    /**
     * Holds a class reference. Kotlin's default retention is RUNTIME, so reflection can read it
     * from whatever it marks.
     */
    annotation class ErrorType(val type: KClass<*>)
}
