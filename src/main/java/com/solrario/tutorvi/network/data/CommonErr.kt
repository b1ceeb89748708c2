/*
 * Pairs an error message with an integer code in a Serializable data class.
 */
package com.solrario.tutorvi.network.data

import java.io.Serializable

data class CommonErr(
    var errorMessage: String,
    var errorCode: Int
): Serializable
