/*
 * Declares the chat endpoints as a Retrofit interface: chat lists, room entry and exit, messages,
 * attachments, group membership, notices and room deletion. api() hands out an implementation by
 * passing the interface class and its upload and progress flags to the shared retrofit() factory.
 * Each method only builds a Call, and nothing is sent until the caller executes or enqueues it.
 * Every endpoint is a POST that returns a CommonRes wrapper. Arguments travel as URL query
 * parameters, and only sendMessage carries a multipart body. Array<Int> arguments such as au_list
 * are sent by Retrofit as the key repeated once per element, so [3, 7] becomes
 * au_list=3&au_list=7.
 */
package com.solrario.tutorvi.network

import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatEnterData
import com.solrario.tutorvi.chat.data.ChatSendData
import com.solrario.tutorvi.network.core.retrofit
import com.solrario.tutorvi.network.data.AttachFileData
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.network.data.MainPersonalData
import com.solrario.tutorvi.network.data.MemberData

import java.util.ArrayList

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Holds no state and only gives access to the nested MainApi through api().
 */
class NifChat {
    /**
     * Builds a fresh service through retrofit() on every call. Both flags default to false and are
     * forwarded unchanged, so a caller sending a file through sendMessage picks them here.
     */
    fun api(isUpload: Boolean = false, isProgress: Boolean = false): MainApi =
        retrofit(MainApi::class.java, isUpload = isUpload, isProgress = isProgress)

    interface MainApi {
        //chat
        @POST("/app/api/v1/main.stuchatlist")
        fun getStudentChatList(): Call<CommonRes<MainPersonalData>>

        //Chat
        @POST("/app/api/v1/main.tchchatlist")
        fun getTutorChatList():Call<CommonRes<MainPersonalData>>

        //Chatroom
        @POST("/app/api/v1/chatroom.list")
        fun getChatList(
            @Query("au_seq") seq: Int, @Query("au_type") type: String
        ): Call<CommonRes<ArrayList<ChatListData>>>

        //Chatdetail
        @POST("/app/api/v1/message.list")
        fun getMessageList(
            @Query("acr_seq") seq: Int,
            @Query("acu_seq") userSeq: Int
        ): Call<CommonRes<ArrayList<ChatData>>>


        //enter chatroom
        @POST("/app/api/v1/message.enterChatroom")
        fun enterChatroom(@Query("acr_seq") acrSeq: Int, @Query("acr_type") flag: String, @Query("au_seq") au_seq: Int): Call<CommonRes<ChatEnterData>>

        //exit chatroom
        @POST("/app/api/v1/message.leaveChatroom")
        fun leftChatRoom(
            @Query("ac_seq") acSeq: Int,
            @Query("acu_seq") acuSeq: Int,
            @Query("au_device_key") auDeviceKey: String,
            @Query("acr_access_code") acrAccessCode: String,
            @Query("acr_seq") acrSeq: Int,
            @Query("acr_type") acrType: String
        ): Call<CommonRes<Boolean>>


        //send message
        @Multipart
        @Streaming
        @POST("/app/api/v1/message.sendMessage")
        fun sendMessage(
            @PartMap map: Map<String, @JvmSuppressWildcards RequestBody>,
            @Part part: okhttp3.MultipartBody.Part?
        ): Call<CommonRes<ChatSendData>>

        // Posts to the same path as NifSelectConetnt.getStoreData, but decodes the reply as a list
        // of AttachFileData rather than StoreData.
        @POST("/app/api/v1/message.chatroomAttachList")
        fun getChatAttachList(@Query("acr_seq") seq: Int): Call<CommonRes<ArrayList<AttachFileData>>>

        //ChatDetail = GROUP
        @POST("/app/api/v1/classes.chatupdateclasseslist")
        fun getAddClassesUserList(@Query("acr_seq") seq: Int): Call<CommonRes<ArrayList<ClassGroupData>>>


        //GROUPCHATROOM MEMBER LIST
        @POST("/app/api/v1/classesUser.grouplist")
        fun getChatRoomUserList(@Query("acr_seq") roomNo: Int): Call<CommonRes<ArrayList<MemberData>>>

        //그룹채팅방 초대
        @POST("/app/api/v1/chatroom.stuchatroominvite")
        fun addGroupChatMember(
            @Query("au_list") seqList: Array<Int>,
            @Query("ac_seq") acSeq: Int,
            @Query("acr_seq") acrSeq: Int
        ): Call<CommonRes<String>>

        // Sends no parameters, unlike getAddClassesUserList, which narrows the same ClassGroupData
        // list to an existing room through acr_seq.
        @POST("/app/api/v1/classes.chatcreateclasseslist")
        fun getClassesUserList(): Call<CommonRes<ArrayList<ClassGroupData>>>

        //그룹채팅 수업생성
        @POST("/app/api/v1/groupclasses.classescreate")
        fun createGroupChat(
            @Query("au_list") seqList: Array<Int>,
            @Query("ac_name") classNAme: String,
            @Query("ac_type") ac_type: String
        ): Call<CommonRes<ClassGroupData>>

        //그룹채팅방 나가기
        @POST("/app/api/v1/chatroom.tchchatroomout")
        fun leaveGroupChatRoom(
            @Query("acr_seq") chatRoomSeq: Int,
            @Query("acu_seq") userSeq: Int,
            @Query("acr_type") flag: String
        ): Call<CommonRes<String>>

        // Decodes its reply as ChatEnterData, the same type enterChatroom returns, rather than the
        // plain String that the other write calls in this interface return.
        @POST("/app/api/v1/notice.groupchatcreate")
        fun createGroupChatNotice(
            @Query("acr_seq") acrSeq: Int,
            @Query("acu_seq") acuSeq: Int,
            @Query("acr_notice") acrNotice: String
        ): Call<CommonRes<ChatEnterData>>

        //1:1 그룹 채팅방 삭제
        @POST("/app/api/v1/chatroom.delete")
        fun deleteChat(
            @Query("acr_seq") acrSeq: Int,
            @Query("acr_type") acrType: String,
            @Query("au_seq") auSeq: Int,
            @Query("acu_seq") acuSeq: Int
        ):Call<CommonRes<String>>

    }
}
