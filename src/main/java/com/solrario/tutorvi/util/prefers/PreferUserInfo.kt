/*
 * Groups mutable string constants in a companion object; several values match those in
 * PreferRegister, so both classes yield identical strings for those names.
 */
package com.solrario.tutorvi.util.prefers

class PreferUserInfo {

    companion object {
        var CLASS_CNT = "classCnt" //현재 과외수 숫자
        var CLASSLIMITCNT = "classLimitCnt" // 과외수 제한 숫자
        var STUDENTCNT = "studentcnt" // 멘토 학생 인원 수
        var JWT_TOKEN = "jwtToken"
        var AU_DEVICE_KEY = "auDeviceKey"
        var AU_EMAIL = "auEmail"
        var AU_PROFILE_SEQ = "auProfileSeq"
        var AU_PROFILE_URL = "auProfileUrl"
        var AU_PUSH_TOKEN = "auPushToken"
        var AU_TYPE = "auType"
        var AU_NAME = "auName"
        var AU_SEQ = "auSeq" //회원 일련번호
        var AUS_PROVIDER = "ausProvider"
        /**
         * Differs from PreferRegister.SNS_PROVIDER_ID, whose value is ausProviderID.
         */
        var AUS_PROVIDER_UID = "ausProviderUid"
    }
}
