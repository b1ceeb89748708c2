/*
 * Holds one homework record as a single mutable, Java-serializable value: assignment fields, one
 * submission's fields, class details, and nested student, member and history data.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

/**
 * Arguments with defaults may be left out; the lists start empty but are nullable, so null can
 * still be passed. Generated equals, hashCode and copy use every constructor property, including
 * list contents, and copy shares the same list instances.
 */
data class homeworkData(var ahs_seq: Int, var ahs_attach_url: String?, var ahs_attach_seq: Int = 0, var ahs_content: String?, var submit_acu_seq: Int = 0,
                        var submit_attach_seq: Int = 0, var submit_attach_type: String?, var submit_au_seq: Int = 0, var submit_contents: String?,
                        var submit_at: String?, var submit_yn: String?, var ah_seq: Int, var ac_seq: Int, var ac_name: String?, var acr_seq: Int,
                        var acu_name: String, var acu_seq: Int = 0, var tch_name: String = "", var au_seq: Int, var ah_status: String?, var ah_type: String,
                        var ah_attach_seq: Int = 0, var ah_attach_url: String?, var ah_title: String, var ah_contents: String?, var expire_at: String?,
                        var total_cnt_stu: Int = 0, var total_cnt_submit: Int = 0, var use_yn: String?, var create_by: String?, var create_at: String?,
                        var ah_stu_list: ArrayList<homeworkUserData>? = ArrayList(), var acu_list: ArrayList<MemberData>? = ArrayList(), var homeworkHistory: homeworkHistoryData? = null, var avg_per_submit: Int = 0) : Serializable
