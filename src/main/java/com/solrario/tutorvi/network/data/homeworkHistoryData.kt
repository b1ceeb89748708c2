/*
 * Holds one homework history record, with its attachment, status, event, reason and timestamps, as
 * one value that Java serialization can write.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

/**
 * Only ah_attach_seq, ah_seq and ah_type have defaults of 0, and each String property accepts
 * null.
 */
data class homeworkHistoryData (
     var ac_seq: Int,
     var ah_attach_seq: Int = 0,
     var ah_attach_url: String?,
     var ah_contents: String?,
     var ah_seq: Int = 0,
     var ah_status: String?,
     var ah_title : String?,
     var ah_type : Int = 0,
     var ahh_event : String?,
     var ahh_reason :  String?,
     var ahh_seq: Int,
     var create_at: String?,
     var expire_at: String?,
) : Serializable{

}
