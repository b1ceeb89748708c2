/*
 * Central holder of shared app constants: numeric request codes, content-type and single-letter
 * message-type codes, service, class and notice codes, result/error codes, drawing widths and
 * preference-style keys. The two functions translate between message-type letters and content-type
 * numbers. The @JvmStatic members let Java callers reach each value as a static member, and the
 * @JvmStatic var members can be reassigned at runtime by any caller.
 */
package com.solrario.tutorvi.util

object Constants {

    /**
     * Private constant readable only through isDevlop(); because it is const, its value is fixed
     * at compile time.
     */
    private const val isDevlop = false


    /**
     * Starts at -1 and, as a var, can be changed by any caller.
     */
    @JvmStatic
    var isUseChatSeq = -1

    /* 보낼 파일이 녹화파일인지 사용자 올린 이미지인지 구분 */
    const val RECORD_PROCESS = 1008
    const val FILE_RECORD_REQUEST = 1007
    const val MAIN_REQUEST = 1005
    const val HQLIST_REQUEST = 1006

    /**
     * Numeric content types 111 to 114, the number side of the conversions below.
     */
    const val CONTENT_TYPE_FILE = 113
    const val CONTENT_TYPE_IMAGE = 112
    const val CONTENT_TYPE_VIDEO = 111
    const val CONTENT_TYPE_STOREBOX = 114

    /**
     * These letters overlap other groups: "T" is also a class and user type, and "F" is also a
     * service type, so compare only within one group.
     */
    const val MESSAGE_TYPE_TEXT = "T"
    const val MESSAGE_TYPE_FILE = "A"
    const val MESSAGE_TYPE_PICTURE = "P"
    const val MESSAGE_TYPE_VIDEO = "V"
    const val MESSAGE_TYPE_FEEDBACK = "F"
    const val MESSAGE_TYPE_FEEDBACK_REPLY = "C"
    const val MESSAGE_TYPE_FEEDBACK_RE_REPLY = "R"


    /**
     * "T" and "P" both give 112, "F" gives 111, and "C", "R" or any unknown letter fall to 112.
     */
    @JvmStatic
    fun getContentTypeFromMessageType(messageType: String): Int {
        return when(messageType) {
            MESSAGE_TYPE_TEXT -> CONTENT_TYPE_IMAGE
            MESSAGE_TYPE_FILE -> CONTENT_TYPE_FILE
            MESSAGE_TYPE_PICTURE -> CONTENT_TYPE_IMAGE
            MESSAGE_TYPE_VIDEO -> CONTENT_TYPE_VIDEO
            MESSAGE_TYPE_FEEDBACK -> CONTENT_TYPE_VIDEO
            else -> CONTENT_TYPE_IMAGE
        }
    }

    /**
     * Not an inverse of the mapping above: "T" gives 112, but 112 maps back to "P". 114 or any
     * other number yields "T".
     */
    @JvmStatic
    fun getMessageTypeFromContentType(contentType: Int) : String {
        return when(contentType) {
            CONTENT_TYPE_FILE -> MESSAGE_TYPE_FILE
            CONTENT_TYPE_IMAGE -> MESSAGE_TYPE_PICTURE
            CONTENT_TYPE_VIDEO -> MESSAGE_TYPE_VIDEO
            else -> MESSAGE_TYPE_TEXT
        }
    }

    @JvmStatic
    var TYPE_SNS = "S"
    @JvmStatic
    var TYPE_DEVICE = "D"

    const val SURVEY_COUNT = "SURVEY_COUNT"

    @JvmStatic
    var PRIVACY_URL = "https://terms.example/html/private_terms.html"
    @JvmStatic
    var SERVICE_URL = "https://terms.example/html/service_terms.html"

    /* 학생 수업_Invite 체크 */
    const val CLASS_TYPE_INVITE_TEACHER = "T"
    const val CLASS_TYPE_GROUP_CHAT = "G"
    const val CLASS_TYPE_GROUP = "C"
    const val CLASS_TYPE_PERSONAL = "I"

    const val TYPE_TEACHER = "T"
    const val TYPE_STUDENT = "S"

    // Intent keys
    @JvmStatic
    var EXTRA_DEEP_LINK_CODE = "CODE"
    @JvmStatic
    var EXTRA_PUSH_DATA = "EXTRA_PUSH_DATA"

    // SNS Type
    @JvmStatic
    var LOCAL    = "local"
    @JvmStatic
    var FACEBOOK = "facebook"
    @JvmStatic
    var KAKAO    = "kakao"
    @JvmStatic
    var NAVER    = "naver"
    @JvmStatic
    var GOOGLE   = "google"

    // DEVICE Type
    @JvmStatic
    var ANDROID  = "AOS"
    @JvmStatic
    var KAKAO_CONTACT_US_ID = "_placeholder"

    // 전송 > Message > Service Type
    const val SERVICE_TYPE_MESSAGE = "M"
    // 전송 > Notice > Service Type
    const val SERVICE_TYPE_NOTICE = "NC"
    // 전송 > 숙제 > Service Type
    const val SERVICE_TYPE_HOMEWORK = "H"
    /**
     * Homework suffixes C, U and D mirror the create, modify and delete pattern used by the submit
     * codes.
     */
    const val SERVICE_TYPE_HOMEWORK_CREATE = "HC"
    const val SERVICE_TYPE_HOMEWORK_MODIFY = "HU"
    const val SERVICE_TYPE_HOMEWORK_DELETE = "HD"
    // 전송 > 제출 > Service Type
    const val SERVICE_TYPE_SUBMIT_CREATE = "SC"
    const val SERVICE_TYPE_SUBMIT_RESUBMIT = "SU"
    const val SERVICE_TYPE_SUBMIT_DELETE = "SD"
    // 전송 > 녹화파일 Service Type
    const val SERVICE_TYPE_FEEDBACK = "F"

    /**
     * Exposes the private flag to Java as a static method.
     */
    @JvmStatic
    fun isDevlop(): Boolean {
        return isDevlop
    }

    /**
     * 9997 to 9999 are app-level error codes, separate from the HTTP-style 200, 400 and 500.
     */
    @JvmStatic
    val CONNET_SUCCESS: Int = 200

    @JvmStatic
    val SUCCESS: Boolean = true

    @JvmStatic
    val FAIL: Boolean = false

    @JvmStatic
    var ERROR_CODE: Int = 400

    @JvmStatic
    val INTERNAL_SERVER_ERROR: Int = 500

    @JvmStatic
    val REQUIRED_PARAM_ERROR: Int = 9998

    /* 중복 로그인 */
    @JvmStatic
    val OVERLAP_LOGIN_ERROR: Int = 9997

    @JvmStatic
    val UNKNOWN_SERVER_ERROR: Int = 9999


    /**
     * 공지사항 Type
     */

    const val NOTICE_TYPE_POPUP = "201"
    const val NOTICE_TYPE_EMERGENCY = "202"

    /* 그리기 굵기 */
    const val DRAW_THIN = 3.5f
    /**
     * Line widths rise from 3.5 to 6.5, and the eraser at 8 is wider than any pen width.
     */
    const val DRAW_NORMAL = 5f
    const val DRAW_BOLD = 6.5f
    const val ERASER_SIZE = 8f


    const val GROUP_CHAT_NOTICE_OPEN = "GROUP_CHAT_NOTICE_OPEN"
    const val GROUP_CHAT_NOTICE_FOLD = "GROUP_CHAT_NOTICE_FOLD"
    const val GROUP_CHAT_NOTICE_NEVER = "GROUP_CHAT_NOTICE_NEVER"
    const val GROUP_CHAT_NOTICE_ID = "GROUP_CHAT_NOTICE_ID"

    /**
     * "C" and "U" here differ from the "SC" and "SU" service codes.
     */
    const val SUBMIT_EVENT_CREATE = "C"
    const val SUBMIT_EVENT_RESUBMIT = "U"

    const val FORDER_NAME = "TutorVi"



}
