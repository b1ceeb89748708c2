/*
 * Holds one quiz's details, question list, yes/no flags kept as strings, and submission figures;
 * being Serializable, writing it also serializes each QuizData in questionList, which must be
 * serializable too.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

/**
 * Every field is a non-null constructor property, so the generated equals, hashCode and copy
 * include them all.
 */
data class QuizListData (
    var ac_name: String,
    var ac_seq: Int,
    var acu_seq: Int,
    var au_seq: Int,
    var cer_seq: Int,
    var create_at: String,
    var del_yn: String,
    var ep_end_at: String,
    var ep_seq: Int,
    var ep_start_at: String,
    var ep_title: String,
    var mark_yn: String,
    var open_at: String,
    var open_yn: String,
    var questionList: ArrayList<QuizData>,
    var score: Int,
    var submit_at: Int,
    var submit_yn: String,
    var update_at: String,
    var tch_name: String,
    var ep_status: String,
    var submit_avg: Int,
    var submit_cnt: Int,
    var total_cnt: Int
): Serializable
