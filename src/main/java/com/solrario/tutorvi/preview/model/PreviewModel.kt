/*
 * Runs Retrofit download requests built by NifPreview and reports each outcome to a
 * PreviewContract.DownloadCallback. Both download methods store their request in the shared
 * downloadCall field, so cancelDownload acts only on the most recently started download. Starting
 * another download replaces that reference without cancelling the earlier request. A response
 * counts as success only when its code equals Constants.CONNET_SUCCESS and it has a body. Network
 * failures are reported as Constants.INTERNAL_SERVER_ERROR with the throwable's text.
 */
package com.solrario.tutorvi.preview.model

import com.solrario.tutorvi.network.NifPreview
import com.solrario.tutorvi.preview.contract.PreviewContract
import com.solrario.tutorvi.util.Constants

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PreviewModel {
    /**
     * lateinit stays unset until the first download starts and is then overwritten by each later
     * download.
     */
    lateinit var downloadCall: Call<ResponseBody>


    fun downloadPreviw(fileUrl: String, callback: PreviewContract.DownloadCallback) {
        downloadCall = NifPreview().api(true).downloadPreview(fileUrl)
        downloadCall.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                // If t is null, t.toString() yields "null" rather than throwing, so the error
                // message reads "null".
                callback.onErrorDownloadPreview(Constants.INTERNAL_SERVER_ERROR, t.toString())
                t?.printStackTrace()
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                // For example, a 404 skips the body check and is reported as 404 with the status
                // message. A success code with no body is reported with that success code as an
                // error.
                if (response!!.code() == Constants.CONNET_SUCCESS) {
                    if (response.body() == null) {
                        callback.onErrorDownloadPreview(response.code(), response.message())
                    } else
                        callback.onDownloadPreview(response.body() as ResponseBody)
                } else
                    callback.onErrorDownloadPreview(response.code(), response.message())
            }
        })

    }

    fun cancelDownload() {
        // The call only exists once a download has been started
        if (this::downloadCall.isInitialized)
            // Cancelling an enqueued OkHttp call normally ends in onFailure, so a cancel reaches
            // the callback as an INTERNAL_SERVER_ERROR error.
            downloadCall.cancel()
    }


    /**
     * Handles the response exactly as downloadPreviw does. The only difference is that the request
     * names the file by attach_seq instead of a URL.
     */
    fun downloadFile(attach_seq: Int, callback: PreviewContract.DownloadCallback) {
        downloadCall = NifPreview().api(true).downloadFile(attach_seq)
        downloadCall.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                callback.onErrorDownloadPreview(Constants.INTERNAL_SERVER_ERROR, t.toString())
                t?.printStackTrace()
            }

            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {

                if (response!!.code() == Constants.CONNET_SUCCESS) {
                    if (response.body() == null) {
                        callback.onErrorDownloadPreview(response.code(), response.message())
                    } else
                        callback.onDownloadPreview(response.body() as ResponseBody)
                } else
                    callback.onErrorDownloadPreview(response.code(), response.message())
            }
        })
    }


}
