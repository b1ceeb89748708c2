/*
 * Creates a Retrofit service whose base URL is the test or production server, chosen by
 * GlobalApplication.isTest when the service is built. An OkHttp interceptor reads the JWT from the
 * UserInfo preferences on each request and adds it as a bearer header. Downloads also wrap the
 * response body in ProgressResponseBody. Callbacks are posted to the main looper, and isProgress
 * shows the shared loading dialog as soon as the service is built rather than when a call starts.
 */
package com.solrario.tutorvi.network.core

import android.os.Handler
import android.os.Looper
import com.solrario.tutorvi.application.DEV_URL
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.application.PRO_URL
import com.solrario.tutorvi.common.ProgressDialog
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Builds the service on the test or production server, with the saved JWT on every call; answers
 * arrive on the main thread.
 * Uploads and downloads get longer timeouts, downloads go through ProgressResponseBody, and
 * isProgress shows the loading indicator that BaseActivity.hideProgressBar() dismisses.
 */
fun <T> retrofit(service: Class<T>, isDownload: Boolean = false, isUpload: Boolean = false, isProgress: Boolean = false): T {
    // Only the read and write timeouts stretch to 300 seconds for transfers; connecting is always
    // limited to 30 seconds.
    val longTimeout = if (isUpload || isDownload) 300L else 30L
    val builder = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(longTimeout, TimeUnit.SECONDS)
        .writeTimeout(longTimeout, TimeUnit.SECONDS)
        .addInterceptor(Interceptor { chain ->
            val jwt = PreferenceMgr.getInstance(GlobalApplication.context, PreferenceMgr.PrefName.UserInfo)
                .getString(PreferUserInfo.JWT_TOKEN)
            val request = chain.request()
            // With no saved token, the request goes out without an Authorization header.
            chain.proceed(if (jwt.isEmpty()) request else request.newBuilder().header("Authorization", "Bearer $jwt").build())
        })
    if (isDownload) {
        builder.addNetworkInterceptor(Interceptor { chain ->
            val response = chain.proceed(chain.request())
            response.newBuilder().body(ProgressResponseBody(response.body())).build()
        })
    }
    if (isProgress) showProgress()

    return Retrofit.Builder()
        .baseUrl(if (GlobalApplication.isTest()) DEV_URL else PRO_URL)
        .client(builder.build())
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(service)
}

private fun showProgress() {
    Handler(Looper.getMainLooper()).post {
        // With no resumed activity, nothing is shown. The isAdded check keeps the single dialog
        // instance from being shown twice.
        val activity = GlobalApplication.getCurrentActivity() ?: return@post
        val dialog = ProgressDialog.getInstance()
        if (!dialog.isAdded && !activity.isFinishing) {
            dialog.show(activity.fragmentManager, "progress")
        }
    }
}
