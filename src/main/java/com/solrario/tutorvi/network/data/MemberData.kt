/*
 * Holds one member record of integer and string fields plus an isSelect flag that starts false.
 */
package com.solrario.tutorvi.network.data

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class MemberData (
    var au_seq:Int= 0,
    var acu_seq: Int= 0,
    var ac_seq: Int= 0,
    var acr_seq: Int= 0,
    var acu_name: String= "",
    var acu_type: String= "",
    var acu_access_code: String= "",
    var acu_access_expire_at: String= "",
    var acu_profile_url: String= "",
    var use_yn: String= "",
    var ac_master_name : String = "",
    var ac_name: String= "",
    var enter_yn: String= "",
    var isSelect: Boolean = false
): Serializable
