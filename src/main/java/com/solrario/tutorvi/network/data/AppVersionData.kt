package com.solrario.tutorvi.network.data

import java.io.Serializable

/**
 * 앱 버전 Data
 */
data class AppVersionData(
    var ad_code: Int,
    var ad_name: String,
    var ad_os: String,
    var ad_seq: Int,        // 고유값
    var createdAt: String,
    var del_yn: String,     // 삭제 유무
    var updatedAt: String
) : Serializable
