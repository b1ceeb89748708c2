/*
 * Declares the homework endpoints for both roles: dashboard lists, per-class lists, detail views,
 * creation, modification, deletion, redelivery to students and submission. api() forwards isUpload
 * and isProgress to retrofit() with isDownload set to false. The three multipart calls are
 * getHomeworkSubmitSave, createHomework and modifyHomework. They put their scalar fields in the
 * URL query and only the file in the multipart body. When a nullable query argument is null,
 * Retrofit leaves that key out of the URL entirely.
 */
package com.solrario.tutorvi.network

import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.network.core.retrofit
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.MainPersonalData
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.network.data.homeworkSubmitData

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming

class NifHomework {
    fun api(bool: Boolean = false, isUpload: Boolean = false, isProgress: Boolean = false): MainApi =
        retrofit(MainApi::class.java, isDownload = false, isUpload = isUpload, isProgress = isProgress)

    interface MainApi {
        // Students filter by submit_yn, while getTutorHomeworkList filters tutors by ah_status;
        // both return MainPersonalData.
        @POST("/app/api/v1/main.stuhomeworklist")
        fun getStudentHomeworkList(@Query("submit_yn") status: String): Call<CommonRes<MainPersonalData>>


        @POST("/app/api/v1/main.tchhomeworklist")
        fun getTutorHomeworkList(@Query("ah_status") status: String): Call<CommonRes<MainPersonalData>>

        // ac_seq is nullable, so getHomeworkList(null) posts to homework.list with no query string
        // at all.
        @POST("/app/api/v1/homework.list")
        fun getHomeworkList(@Query("ac_seq") acSeq: Int?): Call<CommonRes<ArrayList<homeworkData>>>

        // This is one of three detail lookups with different keys. getHomeworkInfo and
        // getTeacherHomeworkViewInfo take the homework's ah_seq, while getHomeworkViewInfo takes
        // the submission's ahs_seq.
        @POST("/app/api/v1/homeworkSubmit.infoList")
        fun getHomeworkInfo(@Query("ah_seq") ahSeq: Int): Call<CommonRes<homeworkData>>

        @POST("/app/api/v1/homework.detail")
        fun getTeacherHomeworkViewInfo(@Query("ah_seq") ahSeq: Int): Call<CommonRes<homeworkData>>

        @POST("/app/api/v1/homework.info")
        fun getHomeworkViewInfo(@Query("ahs_seq") ahsSeq: Int): Call<CommonRes<homeworkData>>

        // Identifies the submission by ahs_seq and the submitter by both submit_acu_seq and
        // submit_au_seq. submit_event and submit_attach_type go in the query alongside the file
        // part, and the reply is decoded as ChatData.
        @Multipart
        @POST("/app/api/v1/homeworkSubmit.save")
        @Streaming
        fun getHomeworkSubmitSave(
            @Query("ahs_seq") ahsSeq: Int,
            @Query("submit_acu_seq") acuSeq: Int,
            @Query("submit_attach_type") submitAttachType: String,
            @Query("submit_au_seq") auSeq: Int,
            @Query("submit_event") submitEvent: String,
            @Part file: okhttp3.MultipartBody.Part?
        ): Call<CommonRes<ChatData>>


        // ac_seqs is an array, so one call can name several classes: [4, 9] becomes
        // ac_seqs=4&ac_seqs=9. modifyHomework, by contrast, takes a single ac_seq.
        @Streaming
        @Multipart
        @POST("/app/api/v1/homework.create")
        fun createHomework(
            @Query("ac_seqs")
            seq: Array<Int>,
            @Query("ah_type")
            ahType: String,
            @Query("ah_title")
            ahTitle: String,
            @Query("ah_contents")
            ahContents: String?,
            @Query("expire_at")
            ahExpire: String?,
            @Part file: okhttp3.MultipartBody.Part?
        ): Call<CommonRes<String>>

        // Besides the edited fields, it sends ahh_event and an optional ahh_reason. Retrofit
        // writes ah_receive_yn as true or false, and leaves a null ah_attach_seq, ah_contents or
        // expire_at out of the URL.
        @Streaming
        @Multipart
        @POST("/app/api/v1/homework.modify")
        fun modifyHomework(
            @Query("ah_seq")
            seq: Int,
            @Query("ah_type")
            ahType: String,
            @Query("ac_seq")
            acSeq: Int,
            @Query("ah_title")
            ahTitle: String,
            @Query("ah_contents")
            ahContents: String?,
            @Query("expire_at")
            ahExpire: String?,
            @Part file: okhttp3.MultipartBody.Part?,
            @Query("ah_attach_seq")
            ahAttachSeq: Int?,
            @Query("ahh_event")
            ahlEvent: String,
            @Query("ahh_reason")
            ahlReason: String?,
            @Query("ah_receive_yn")
            ahReceiveyn: Boolean
        ): Call<CommonRes<String>>

        @POST("/app/api/v1/homework.delete")
        fun deleteHomework(@Query("ah_seq") ahSeq: Int, @Query("ac_seq") acSeq: Int):Call<CommonRes<String>>


        @POST("/app/api/v1/classes.homeworklist")
        fun getHomeworkClassList(): Call<CommonRes<ArrayList<ClassGroupData>>>

        // Shares the homeworkData list and the optional ac_seq filter with
        // getTutorTotalHomeworkList; the two differ only in path.
        @POST("/app/api/v1/homework.stuhomeworklist")
        fun getStuTotalHomeworkList(@Query("ac_seq") acSeq: Int?): Call<CommonRes<ArrayList<homeworkData>>>

        @POST("/app/api/v1/homework.tchhomeworklist")
        fun getTutorTotalHomeworkList(@Query("ac_seq") acSeq: Int?): Call<CommonRes<ArrayList<homeworkData>>>

        // Sends ahs_seq with both submit_au_seq and submit_acu_seq, the same identifier pair that
        // getHomeworkSubmitSave sends.
        @POST("/app/api/v1/homeworkSubmit.check")
        fun checkHomeworkSubmit(
            @Query("ahs_seq")
            ahsSeq: Int,
            @Query("submit_au_seq")
            submitAuSeq: Int,
            @Query("submit_acu_seq")
            acSeq: Int
        ): Call<CommonRes<String>>

        // Returns the class as a single ClassGroupData for a given ah_seq. reSendHomework then
        // takes acu_list as repeated keys, alongside the same ac_seq and ah_seq pair.
        @POST("/app/api/v1/homework.deliveryhomeworklist")
        fun getReSendStuList(
            @Query("ac_seq")
            acSeq: Int,
            @Query("ah_seq")
            ahSeq: Int
        ): Call<CommonRes<ClassGroupData>>

        @POST("/app/api/v1/homework.deliveryhomework")
        fun reSendHomework(
            @Query("acu_list")
            acuList: Array<Int>,
            @Query("ac_seq")
            acSeq: Int,
            @Query("ah_seq")
            ahSeq: Int
        ): Call<CommonRes<String>>


        //과제제출 화면 정보 조회
        @POST("/app/api/v1/homeworkSubmit.info")
        fun getHomeworkSubmitInfo(
            @Query("ahs_seq")
            ahsSeq: Int
        ): Call<CommonRes<homeworkSubmitData>>


    }
}
