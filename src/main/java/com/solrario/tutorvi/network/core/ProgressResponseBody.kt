/*
 * Wraps an OkHttp ResponseBody so its bytes are read through a counting source, while length and
 * content type are passed through from the wrapped body. The buffered source is built on the first
 * source() call and then reused, so every reader shares one stream and one running byte total.
 */
package com.solrario.tutorvi.network.core

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

/**
 * 데이터 다운로드 (수신) ResponseBody
 */
class ProgressResponseBody(val responseBody: ResponseBody?) : ResponseBody() {
    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long {
        return responseBody?.contentLength() ?: 0L
    }

    override fun contentType(): MediaType? {
        return responseBody?.contentType()
    }

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            // responseBody must be non-null by the first source() call, or the !! throws a
            // NullPointerException.
            bufferedSource = Okio.buffer(source(responseBody!!.source()))
        }
        return bufferedSource!!
    }

    private fun source(source: Source): Source {
        return object : ForwardingSource(source) {
            /**
             * Running count of the bytes handed to readers. End-of-stream reads add nothing to it.
             */
            var totalBytesRead = 0L
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0

                return bytesRead
            }
        }
    }
}
