/*
 * Holds one attachment record. Defaults on every field allow a no-argument constructor, and the
 * class is Serializable.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

data class AttachFileData(
    var acr_seq: Int = 0,
    var acrm_attach_type: String = "",
    var acrm_attach_url: String = "",
    val acrm_attach_seq: Int = 0,
    var acrm_seq: Int = 0,
    var create_at: String = ""
) : Serializable
