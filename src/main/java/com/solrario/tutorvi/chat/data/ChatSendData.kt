package com.solrario.tutorvi.chat.data

/**
 * The last three fields are mutable and have defaults, so callers may omit them. ah_title may hold
 * null even though it defaults to an empty string. Equality covers every field.
 */
data class ChatSendData(val acrm_seq:Int,
                        val ac_seq:Int,
                        val acr_seq:Int,
                        val acrm_attach_seq:Int,
                        val acrm_attach_url:String,
                        val acrm_message:String,
                        val acrm_message_type:String,
                        val acu_attach_url:String,
                        val acu_seq:Int,
                        val au_device_key:String,
                        val au_seq:Int,
                        val acrm_service:String,
                        var ah_seq:Int = 0,
                        var ah_title:String? = "",
                        var ahs_seq:Int = 0)

/*
* acrm_seq: 메시지 일련번호
ac_seq: 저자(강사) 연속번호
acr_seq: 채팅방 연속번호
acrm_attach_seq: 첨부파일 일련번호
acrm_attach_url: 첨부파일 URL
acrm_message: 메시지 내용
acrm_message_type: 메시지 유형
acu_attach_url: 멤버 첨부파일 URL
acu_seq: 멤버 연속번호
au_device_key: 발신자 기기 Key
au_seq: 발신자 연속번호

* */
