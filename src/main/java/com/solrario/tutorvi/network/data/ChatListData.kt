package com.solrario.tutorvi.network.data

import java.io.Serializable

//채팅 목록 응답
data class ChatListData (
    var au_seq : Int = 0,
    var ac_seq : Int = 0,
    var ac_name : String = "",
    var acr_seq : Int = 0,
    var acr_type : String = "",
    var acu_seq : Int = 0,
    var acu_name : String = "",
    var acu_profile_url : String? = "",
    var use_yn : String = "",
    var unconfirmedCount : Int = 0,
    var unconfirmedTotalCount : Int = 0,
    var auq_name : String = "",
    var title : String = "",
    var body : String = "",
    var createdAt : String = "",
    var s_acu_name : String = "",
    var acrm_service : String = "",
    var acr_property : String = "",
    var acu_list : ArrayList<MemberData>? = ArrayList(),
    var access_code : String? = ""
): Serializable
