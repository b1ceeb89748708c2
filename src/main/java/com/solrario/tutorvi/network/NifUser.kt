/*
 * Declares the Retrofit interface for the TutorVi user endpoints and a factory that hands out its
 * implementation. A caller gets a MainApi from api(), calls one of its methods to get a Call, then
 * executes or enqueues that Call. Each response is parsed into a CommonRes wrapper around user
 * data, a list of install-path codes, or a plain string. Login, signup, SNS linking, info lookup,
 * email check, logout and leave send their arguments as URL query parameters on POST requests.
 * Profile update sends multipart form parts, with or without an image file.
 */
package com.solrario.tutorvi.network

import com.solrario.tutorvi.network.core.retrofit
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.InstallPathCodeData
import com.solrario.tutorvi.network.data.UserData

import java.util.ArrayList

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import kotlin.reflect.KClass

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * TutorVi 서버 연결
 */
class NifUser {
    /**
     * Runtime retention keeps this annotation, and the class it carries, readable through
     * reflection while the app runs.
     */
    @Retention(AnnotationRetention.RUNTIME)
    annotation class ErrorType(val type: KClass<*>)

    /**
     * Returns a MainApi implementation produced by the core retrofit helper from the interface's
     * Class object.
     */
    fun api(auth: Boolean = true): MainApi = retrofit(MainApi::class.java)

    interface MainApi {

        /**
         * 로그인 방법
         */
        @POST("/app/api/v1/user.login")
        fun userLogin(
            @Query("au_type") au_type: String,
            @Query("au_device_key") au_device_key: String,
            @Query("au_push_token") au_push_token: String,
            @Query("au_device_type") au_device_type: String
        ): Call<CommonRes<UserData>>

        /**
         * 회원가입
         */
        @POST("/app/api/v1/user.create")
        fun userCreate(
            @Query("au_type") au_type: String,
            @Query("au_device_key") au_device_key: String,
            @Query("au_push_token") au_push_token: String,
            @Query("au_name") au_name: String,
            @Query("au_email") au_email: String,
            @Query("au_reason_cd") au_reason_cd: String,
            @Query("au_reason_etc") au_reason_etc: String,
            @Query("au_device_type") au_device_type: String
        ): Call<CommonRes<UserData>>

        /**
         * 소셜 회원가입
         */
        @POST("/app/api/v1/user.create")
        fun userCreate(
            @Query("aus_provider") aus_provider: String,
            @Query("aus_provider_uid") aus_provider_uid: String,
            @Query("au_type") au_type: String,
            @Query("au_device_key") au_device_key: String,
            @Query("au_push_token") au_push_token: String,
            @Query("au_name") au_name: String,
            @Query("au_email") au_email: String,
            @Query("au_reason_cd") au_reason_cd: String,
            @Query("au_reason_etc") au_reason_etc: String,
            @Query("au_device_type") au_device_type: String
        ): Call<CommonRes<UserData>>

        /**
         * 로그인 방법 (소셜 연결)
         */
        @POST("app/api/v1/user.snsConnect")
        fun connectSNS(
            @Query("au_seq") au_seq: Int,
            @Query("aus_provider") aus_provider: String,
            @Query("aus_provider_uid") aus_provider_uid: String,
            @Query("au_email") au_email: String,  // 변경할 이메일
            @Query("au_device_type") au_device_type: String
        ): Call<CommonRes<UserData>>

        /**
         * 설치 경로 Code 요청
         */
        @POST("/app/api/v1/common.list")
        fun getInstallPathCode(@Query("acc_gr_cd") acc_gr_cd: String): Call<CommonRes<ArrayList<InstallPathCodeData>>>

        /**
         * 유저 정보 요청
         */
        @POST("app/api/v1/user.info")
        fun getUserInfo(
            @Query("au_seq") au_seq: Int
        ): Call<CommonRes<UserData>>

        /**
         * 유저 정보 수정
         */
        @Streaming
        @Multipart
        @POST("app/api/v1/user.update")
        fun updateUserInfo(
            @Part("au_seq") au_seq: RequestBody,
            @Part("au_name") name: RequestBody,
            @Part("au_email") au_email: RequestBody,
            @Part imageFile: MultipartBody.Part
        ): Call<CommonRes<UserData>>

        /**
         * 유저 정보 수정 1
         */
        @Multipart
        @POST("app/api/v1/user.update")
        fun updateUserInfo(
            @Part("au_seq") au_seq: RequestBody,
            @Part("au_name") name: RequestBody,
            @Part("au_email") au_email: RequestBody
        ): Call<CommonRes<UserData>>

        /**
         * 이메일 중복 체크
         */
        @POST("/app/api/v1/user.existEmail")
        fun checkEmail(
            @Query("au_email") au_email: String
        ): Call<CommonRes<String>>

        /**
         * 사용자 로그아웃
         */
        @POST("app/api/v1/user.logout")
        fun userLogOut(@Query("au_seq") au_seq: Int): Call<CommonRes<String>>

        /**
         * 사용자 탈퇴
         */
        @POST("app/api/v1/user.leave")
        fun userDropOut(@Query("au_seq") au_seq: Int): Call<CommonRes<String>>
    }
}
