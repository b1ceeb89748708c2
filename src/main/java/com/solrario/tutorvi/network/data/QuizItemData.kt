/*
 * Holds one quiz item's values as mutable properties, and implementing Serializable lets an
 * instance be passed whole through Java serialization.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

/**
 * The attachment, submit and update fields default to zero or an empty string, so callers may
 * leave them out.
 */
data class QuizItemData(
        var cea_seq: Int,
        var correct:String,
        var create_at:String,
        var del_yn:String,
        var ei_attach_seq:Int = 0,
        var ei_attach_url:String = "",
        var ei_au_seq:Int,
        var ei_contents:String,
        var ei_order:Int,
        var ei_seq: Int,
        var submit_at:String = "",
        var submit_yn:String,
        var update_at:String = "") : Serializable{
}
