package com.solrario.tutorvi.chat

/**
 * Starting value of ChatActivity.currentContentType: 0, nothing picked yet (111 video, 112 photo
 * and 113 file are set when content is picked).
 */
enum class ContentsType(val type: Int) {
    AI_LEARNING(0)
}
