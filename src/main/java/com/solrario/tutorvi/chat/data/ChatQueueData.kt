package com.solrario.tutorvi.chat.data

import java.io.Serializable

/**
 * Serializable works because every field is a String; a non-serializable field type would fail at
 * runtime. Only the four non-null fields without defaults must be passed; no serialVersionUID is
 * declared.
 */
data class ChatQueueData(
    var CONTENTS: String? = "",             // 메시지 내용
    var HOMEWORK_TITLE: String? = "",
    var SUBMIT_EVENT: String? = "C",        // 숙제 관련 이벤트 Code
    var MESSAGE_ID: String,                 // 메시지 ID
    var SENDER_ID: String,                  // 사용자 ID
    var MESSAGE_TYPE: String,               // 메시지 종류 code
    var MESSAGE_SERVICE: String,            // 채팅 서비스 Code
    var USER_NAME: String?,                 // 이름
    var USER_REAL_NAME: String?,            // 이름
    var CHATROOM_ID: String?,               // 채팅방ID
    var COMMENT_ID: String?,                // Comment ID
    var ATTACH_ID: String?,                // 첨부파일 ID
    var USER_ID: String?,                   // 사용자 ID
    var AH_ID: String?,                     // AH_ID 과제 마스터 ID
    var AHS_ID: String?,                     // AHS_ID 과제 서브 ID
     var DEL_YN: String? = "N",             // 삭제 여부
    var DEL_MESSAGE_ID: String?           // 삭제하는 메시지 ID
) : Serializable
