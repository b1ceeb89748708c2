/*
 * Holds one storage box entry: sequence numbers, an attachment URL and a message type.
 */
package com.solrario.tutorvi.record.select.data

data class StoreData (
    var acr_seq : Int = 0,
    var acrm_attach_url: String,
    var acrm_seq : Int,
    var acrm_message_type : String
)
