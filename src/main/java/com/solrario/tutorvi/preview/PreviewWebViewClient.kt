/*
 * Uses WebViewClient's default behaviour unchanged, with no overrides.
 */
package com.solrario.tutorvi.preview

import android.webkit.WebViewClient

class PreviewWebViewClient : WebViewClient()
