package com.solrario.tutorvi.network.data

import java.io.Serializable

/**
 * Every property has a default, so this can be built with no arguments. Java serialization also
 * requires MemberData to be Serializable, or writing a non-empty list throws
 * NotSerializableException.
 */
data class ClassGroupData(
        var ac_seq: Int = 0,
        var au_seq: Int = 0,
        var ac_name:String = "",                    // 그룹명(반이름)
        var ac_limit_usercnt: Int = 0,              // 제한된 수용 가능 사용자 수
        var ac_stu_usercnt: Int = 0,                // 학생 수

        var au_name: String = "",                   // 이름

        var ac_access_code: String? = "",           // 접근 코드 
        var ac_type: String? = "",                  // 액세스 유형
        var del_yn: String? = "N",                  // 삭제여부(Y, N)
        var ac_stu_list: ArrayList<MemberData> = arrayListOf(),        // 학생사용자정보 구조체 리스트
        var acu_list: ArrayList<MemberData> = arrayListOf(),            // 일반 리스트
        var isHeader: Boolean = true,
        var isOpen: Boolean = false,
        var isSelect: Boolean = false ,
        var acr_seq: Int = 0
) : Serializable
