/*
 * Keeps one process-wide set of mutable chat fields in a singleton object, so every reader and
 * writer shares and overwrites the same values.
 */
package com.solrario.tutorvi.chat.data

object ChatMessageData {
    var acu_profile_url: String? = null
    var ahs_seq: Int = 0
    var acu_seq: Int = 0
    var ac_seq: Int = 0
    var acr_seq: Int = 0
    var au_seq: Int = 0
    var submit_acu_seq = 0
    var submit_au_seq = 0
    var acr_type: String = ""
    var acu_name: String = ""
    var acrm_service: String? = ""
    var submit_attach_type = "F"
    var submit_event = "C"
    var tch_name: String = ""
    /**
     * Lists only six fields, one per line as name=value.
     */
    override fun toString(): String {
        return "acu_seq=$acu_seq\nac_seq=$ac_seq\nacr_seq=$acr_seq\nau_seq=$au_seq\nacr_type=$acr_type" +
                "\nacu_name=$acu_name"
    }
}
