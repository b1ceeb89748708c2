/*
 * Holds one code and its text fields as a Serializable record.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

data class InstallPathCodeData(
    var acc_cd : String,
    var acc_cd_name : String,
    var acc_cd_name_en : String,
    var acc_etc_message : String,

    ): Serializable
