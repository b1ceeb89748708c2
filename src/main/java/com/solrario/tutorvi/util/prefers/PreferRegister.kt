/*
 * Groups mutable string constants in a companion object, read without an instance, for example
 * PreferRegister.AU_NAME.
 */
package com.solrario.tutorvi.util.prefers

class PreferRegister {
    companion object {
        var AU_TYPE = "auType"
        var AU_NAME = "auName"
        var AU_EMAIL = "auEmail"
        /**
         * Holds the same string as PreferUserInfo.AUS_PROVIDER.
         */
        var SNS_PROVIDER = "ausProvider"
        var SNS_PROVIDER_ID = "ausProviderID"
        var AU_PUSH_TOKEN = "auPushToken"
        var AU_DEVICE_KEY = "auDeviceKey"

        var AU_REASON_CD = "auReasonCd" //사유 코드
        var AU_REASON_ETC = "auReasonEtc" //기타 사유
    }
}
