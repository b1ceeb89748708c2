/*
 * Receives the install path item a user tapped in the list.
 */
package com.solrario.tutorvi.register.adapter

import com.solrario.tutorvi.network.data.InstallPathCodeData

interface ClickCallback {
    fun clickItem(item: InstallPathCodeData)
}
