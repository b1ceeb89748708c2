/*
 * Holds one homework submission record as a mutable data class; implementing Serializable lets
 * whole instances go through Java object serialization.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

data class homeworkSubmitData (

    var ac_seq: Int,
    var acr_seq: Int,
    var acu_name: String,
    var acu_profile_url: String? = "",
    var acu_seq: Int,
    var ah_seq: Int,
    var ah_title: String?,
    var ah_type: String,
    var ahs_attach_seq: Int,
    var ahs_contents: String?,
    var ahs_seq: Int,
    var create_at: String,
    var create_by: String,
    var del_yn: String,
    var submit_acu_seq: Int,
    var submit_at: String,
    var submit_attach_seq: Int,
    var submit_attach_type: String,
    var submit_attach_url: String? = "",
    var submit_au_seq: Int,
    var submit_contents: String = "",
    var submit_yn: String

) : Serializable
