/*
 * Holds one class quiz record (counts, averages, timestamps and a list of QuizData entries) as a
 * java.io.Serializable data class.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

data class ClassQuizData(
    var ac_seq : Int,
    var answer_acnt : Int,
    var answer_ncnt : Int,
    var answer_ycnt : Int,
    var cep_seq : Int,
    var correct_avg : Int,
    var create_at: String,
    var del_yn : String,
    var ep_end_at : String = "",
    var ep_seq: String = "",
    var classuserExamList : ArrayList<QuizData>,
    var ep_start_at : String,
    var ep_title: String,
    var person_acnt : String,
    var question_avg_cnt: Int,
    var submit_acnt : Int,
    var update_at : String
): Serializable
