/*
 * Holds one notice's attachment, contents, titles and creation time as a Serializable data class.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

/**
 * The attachment fields and createdAt have no defaults, so callers must pass them.
 */
data class NoticeData(
        var an_attach_seq: Int,
        var an_attach_url: String,
        var an_contents: String = "",
        var an_contents_en: String = "",
        var an_seq: Int = 0,
        var an_title: String = "",
        var an_title_en: String = "",
        var createdAt: String
    ): Serializable
