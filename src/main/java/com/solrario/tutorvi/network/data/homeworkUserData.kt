package com.solrario.tutorvi.network.data

import java.io.Serializable

/**
 * Serializable with no serialVersionUID, so the JVM derives one from the field layout; adding,
 * removing or retyping any field makes earlier serialized copies unreadable. Only the fields typed
 * String? or Int? may hold null.
 */
data class homeworkUserData (
    var ah_seq: Int,
    var ac_seq: Int,
    var acr_seq: Int,
    var acu_seq: Int, //강사 번호
    var acu_name: String, //강사 이름
    var acu_profile_url: String, //강사 프로필
    var ah_status: String?, //과제 상태
    var ah_type: String, //과제 유형
    var ah_attach_seq: Int?, //과제 첨부번호
    var ahs_seq: Int, //과제 세부
    var ahs_attach_url : String?, //과제 첨부 사진
    var ahs_contents : String?,  //과제 제출 내용
    var ah_title: String, // 강좌(본) 과제 제목
    var ah_contents: String?, // 강좌(본) 과제 내용
    var expire_at: String?, // 강좌(본) 과제 마감날자,시간
    var total_cnt_stu: Int, // 강좌(본) 총 수강자 수
    var total_cnt_submit: Int, //강좌(본) 총 과제 제출자수
    var del_yn: String, //강좌(본) 과제 삭제 여부
    var submit_acu_seq: Int, //과제 제출한 강사 번호
    var submit_at: String, //과제 제출한 날자
    var submit_attach_seq: Int, //과제 첨부 번호
    var submit_attach_type: String,  //강사 과제 답안 첨부 type
    var submit_attach_url: String, //강사 과제 답안 첨부
    var submit_au_seq: Int, //과제 제출한 사람 고유번호
    var submit_contents : String, //과제 제출 내용
    var submit_yn: String, // 제출여부
    var create_by : String,
    var create_at: String,
) : Serializable{

}
