/*
 * Holds one chat message record, with its attachment, sender and related fields, as a mutable data
 * class that implements Serializable so a whole instance can be serialized.
 */
package com.solrario.tutorvi.chat.data

import java.io.Serializable

/**
 * Only the first nine parameters are required. The rest default to -1, 0, empty strings, "N" or
 * "C".
 */
data class ChatData(
    var acrm_seq: Int,
    var acr_seq: Int,
    var acrm_attach_seq: Int,
    var acrm_attach_url: String?,
    var acrm_message: String,
    var acrm_message_type:String,
    var acu_seq: Int,
    var au_seq: Int,
    var createdAt: String,
    var afr_attach_seq: Int = -1,
    var acu_type: String = "",
    var acu_attach_url: String? = "",
    var afr_attach_url: String = "",
    var afr_seq: Int = -1,
    var real_name: String = "",
    var sender_name: String = "",
    var acrm_service:String? = "",
    var ah_seq:Int = 0,
    var ah_title: String? = "",
    var ahs_seq: Int = 0,
    var del_yn: String = "N",
    var submit_event: String? = "C"

) : Serializable {

}
