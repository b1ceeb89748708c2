/*
 * Generic wrapper of a success flag, a message and a payload of type T.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

data class CommonRes<T>(
    var success: Boolean,
    var message: String,
    var data: T
): Serializable
