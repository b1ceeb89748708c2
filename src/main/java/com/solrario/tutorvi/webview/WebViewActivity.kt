/*
 * An activity that extends BaseActivity and runs only the base onCreate, adding nothing of its
 * own.
 */
package com.solrario.tutorvi.webview

import android.os.Bundle

import com.solrario.tutorvi.common.BaseActivity

class WebViewActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }
}
