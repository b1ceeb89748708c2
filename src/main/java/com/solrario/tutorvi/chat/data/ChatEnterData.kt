/*
 * Holds one chat room entry record as a data class, which gives it value equality and copy().
 */
package com.solrario.tutorvi.chat.data

import com.solrario.tutorvi.network.data.MemberData

/**
 * Only notice, notice name, member list and service are reassignable; the member list starts empty
 * but accepts null.
 */
data class ChatEnterData(
    val ac_seq: Int, val acr_access_code: String, val acr_access_expire_at: String,
    val acr_name: String, val acr_owner_seq: Int, val acr_publickey: String, val acr_queue_name: String, val acr_seq: Int,
    val acr_type: String, val acu_seq: Int, val acu_name: String, val acu_profile_url: String?, val au_seq: Int,
    var acr_notice: String, var acr_notice_name: String, var chatroomuser_list: ArrayList<MemberData>? = ArrayList(),
    val auq_name: String, val acr_property: String, val ac_name: String, val unconfirmedCount: Int, var acrm_service: String?
)
