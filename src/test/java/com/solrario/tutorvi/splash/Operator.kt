/*
 * Lets tests post and remove notices and set the app version through the backend's /admin
 * endpoints. call sends the request and parses the reply body as JSON, and addNotice reads
 * data.an_seq from that reply.
 */
package com.solrario.tutorvi.splash

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/** The backend's operator side (/admin/...), for the notice and version the start reads. */
object Operator {
    /**
     * An unset tutorvi.server property throws when Operator is first used.
     */
    private val server = System.getProperty("tutorvi.server")!!.trimEnd('/')
    private val client = OkHttpClient()

    private fun call(method: String, path: String, json: String? = null): JSONObject {
        val body = json?.let { RequestBody.create(MediaType.parse("application/json"), it) }
        val request = Request.Builder().url(server + path).method(method, body).build()
        client.newCall(request).execute().use { return JSONObject(it.body()!!.string()) }
    }

    /** Posts a notice of the category; returns its an_seq. */
    fun addNotice(category: String, title: String, contents: String): Int =
        call("POST", "/admin/notice", JSONObject(mapOf("an_category_cd" to category, "an_title" to title,
            "an_contents" to contents)).toString()).getJSONObject("data").getInt("an_seq")

    fun deleteNotice(seq: Int) { call("DELETE", "/admin/notice/$seq") }

    /**
     * OkHttp rejects a PUT without a body, hence the empty JSON object.
     */
    fun setVersion(code: Int) { call("PUT", "/admin/version?ad_code=$code", "{}") }
}
