/*
 * Holds one quiz entry with its answer, attachment, items and period fields as a Serializable data
 * class.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable
import java.util.ArrayList

/**
 * Only ea_type and ea_ei_type have defaults. Serializing itemList also needs QuizItemData to be
 * Serializable, or Java serialization throws NotSerializableException.
 */
data class QuizData(
        var cea_seq: Int,
        var correct_yn: String,
        var create_at: String,
        var del_yn: String,
        var ea_attach_seq: Int,
        var ea_attach_url: String,
        var ea_au_seq: Int,
        var ea_contents: String,
        var ea_order: Int,
        var ea_seq: Int,
        var ea_type: String = "",
        var ea_ei_type: String = "",
        var itemList: ArrayList<QuizItemData>,
        var ep_end_at: String,
        var ep_seq: Int,
        var ep_start_at: String,
        var ep_status: String,
        var ep_title: String,
        var ac_name: String
) : Serializable
