/*
 * Reads a chat room's attachment list from message.chatroomAttachList, the same endpoint as
 * NifChat.getChatAttachList, but decodes each entry as StoreData. api() calls retrofit() with its
 * defaults.
 */
package com.solrario.tutorvi.network

import com.solrario.tutorvi.network.core.retrofit
import com.solrario.tutorvi.network.data.CommonRes
import com.solrario.tutorvi.record.select.data.StoreData

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

class NifSelectConetnt {
    fun api(): MainApi =
        retrofit(MainApi::class.java)

    interface MainApi {
        @POST("/app/api/v1/message.chatroomAttachList")
        fun getStoreData(@Query("acr_seq") seq:Int):Call<CommonRes<ArrayList<StoreData>>>

    }
}
