/*
 * Holds app-wide settings: REST and websocket base URLs for a dev and a production environment,
 * progress key strings, a permission request code and permission groups for runtime requests. A
 * non-empty tutorvi.server system property, with trailing slashes trimmed, replaces all four base
 * URLs; otherwise the fixed hosts apply.
 */
package com.solrario.tutorvi.application

import android.Manifest

// -Dtutorvi.server=http://host:port points the REST and websocket bases at that server (README)
private val SERVER: String? = System.getProperty("tutorvi.server")?.trimEnd('/')?.ifEmpty { null }

val DEV_URL : String = SERVER ?: "https://dev-api.service.example:443"
val DEV_URL_WEBSOCKET : String = SERVER?.replaceFirst("http", "ws") ?: "wss://dev-api.service.example:443"

var DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS"
    private set

val PRO_URL : String = SERVER ?: "https://api.service.example:443"
val PRO_URL_WEBSOCKET : String = SERVER?.replaceFirst("http", "ws") ?: "wss://api.service.example:443"

val REQUEST_PERMISSIONS = 1000
var UPLOAD_PROGRESS = "UPLOAD_PROGRESS"
    private set

val ESSENTIAL_PERMISSIONS = arrayOf(
    Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
)

val ESSENTIAL_PERMISSIONS2 = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
)

val ESSENTIAL_PERMISSIONS_FILE = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
)

val ESSENTIAL_PERMISSION_CAMERA = arrayOf(
    Manifest.permission.CAMERA )
