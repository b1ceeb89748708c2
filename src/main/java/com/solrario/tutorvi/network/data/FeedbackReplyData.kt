/*
 * Holds one feedback reply as a mutable, Serializable record; reply_list holds more of the same
 * type, so one object can carry a nested reply tree.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

/**
 * Only reply_list and acrm_service accept null.
 */
data class FeedbackReplyData (
    var ac_seq : Int,
    var acr_seq : Int,
    var acr_type : String,
    var acrm_seq : Int,
    var acu_type : String,
    var acu_seq : Int,
    var afr_attach_seq : Int,
    var afr_attach_url : String,
    var afr_contents : String,
    var afr_seq : Int,
    var afr_time : Int,
    var afr_type : String,
    var au_seq : Int,
    var createdAt : String,
    var del_yn : String,
    var parents_afr_seq : Int,
    var updatedAt : String,
    var reply_list : ArrayList<FeedbackReplyData>?,
    var real_name : String,
    var sender_name : String,
    var acrm_service : String?
): Serializable
