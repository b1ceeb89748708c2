package com.solrario.tutorvi.util.stomp

/**
 * What StompClient.connect() reports. n counts the errors since the last successful CONNECTED.
 */
class Event(val type: Type, val exception: Throwable? = null, val n: Int = 0) {
    enum class Type { OPENED, CLOSED, ERROR }
}
