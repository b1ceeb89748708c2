/*
 * Defines the endpoints for classes and class membership: listing, creating, renaming and deleting
 * classes, joining by access code, and adding, renaming, expiring or removing members. api()
 * builds the service through retrofit() with isDownload and isUpload both set to false. Every
 * method is a POST whose inputs, where it has any, go in the URL query. Each returns an unexecuted
 * Call whose payload is wrapped in CommonRes.
 */
package com.solrario.tutorvi.network

import com.solrario.tutorvi.network.core.retrofit
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.MemberData

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

class NifClass {
    fun api(bool: Boolean = false): MainApi =
        retrofit(MainApi::class.java, isDownload = false, isUpload = false)

    interface MainApi {
        @POST("/app/api/v1/classes.list")
        fun getClassList(@Query("au_seq") seq: Int): Call<CommonRes<ArrayList<ClassGroupData>>>

        // Handles an individual join, with the code sent as acu_access_code. joinGroupMember
        // instead posts to groupClassesUser.join with ac_access_code, so the key must match the
        // endpoint chosen. Both return ChatListData.
        @POST("/app/api/v1/classesUser.join")
        fun joinMember(
            @Query("au_seq") seq: Int,
            @Query("au_type") auType: String,
            @Query("acu_access_code") code: String
        ): Call<CommonRes<ChatListData>>

        @POST("/app/api/v1/groupClassesUser.join")
        fun joinGroupMember(
            @Query("au_seq") seq: Int,
            @Query("au_type") auType: String,
            @Query("ac_access_code") code: String
        ): Call<CommonRes<ChatListData>>

        // Creates a member in class ac_seq from a name alone and returns the new MemberData.
        // updateMember and expireMemberStatus then address that member by its acu_seq.
        @POST("/app/api/v1/classesUser.create")
        fun inviteMember(
            @Query("ac_seq") acSeq: Int, @Query("acu_name") acuName: String
        ): Call<CommonRes<MemberData>>

        @POST("/app/api/v1/classesUser.update")
        fun updateMember(
            @Query("acu_seq") acuSeq: Int, @Query("acu_name") acuName: String
        ): Call<CommonRes<MemberData>>

        // Removal needs both the member's acu_seq and the room's acr_seq, unlike
        // expireMemberStatus, which takes acu_seq alone.
        @POST("/app/api/v1/classesUser.delete")
        fun deleteMember(
            @Query("acu_seq") acuSeq: Int,
            @Query("acr_seq") acrSeq: Int
        ): Call<CommonRes<String>>

        @POST("/app/api/v1/classesUser.updateexpire")
        fun expireMemberStatus(
            @Query("acu_seq") acuSeq: Int
        ): Call<CommonRes<MemberData>>

        // Takes the same ac_name and au_seq as classGroupCreate, which also adds ac_type and posts
        // to the groupclasses path instead.
        @POST("/app/api/v1/classes.create")
        fun classCreate(
            @Query("ac_name") acName: String, @Query("au_seq") auSeq: Int
        ): Call<CommonRes<ClassGroupData>>

        @POST("/app/api/v1/groupclasses.create")
        fun classGroupCreate(
            @Query("ac_name") acName: String, @Query("au_seq") auSeq: Int, @Query("ac_type") ac_type: String
        ): Call<CommonRes<ClassGroupData>>

        @POST("/app/api/v1/classes.info")
        fun getClassInfo(@Query("ac_seq") seq: Int): Call<CommonRes<ClassGroupData>>

        @POST("/app/api/v1/classes.update")
        fun updateClass(
            @Query("ac_seq") seq: Int, @Query("au_seq") auSeq: Int, @Query("ac_name") name: String
        ): Call<CommonRes<ClassGroupData>>

        @POST("/app/api/v1/classes.delete")
        fun deleteClass(
            @Query("ac_seq") seq: Int
        ): Call<CommonRes<String>>

        // Filters only by ac_type, while getStuClassList below sends no parameters at all.
        @POST("/app/api/v1/classes.tchinvitelist")
        fun getInviteTeacherClass(@Query("ac_type") acType: String): Call<CommonRes<ArrayList<ClassGroupData>>>

        @POST("/app/api/v1/classes.belongclasseslist")
        fun getStuClassList(): Call<CommonRes<ArrayList<ClassGroupData>>>

    }
}
