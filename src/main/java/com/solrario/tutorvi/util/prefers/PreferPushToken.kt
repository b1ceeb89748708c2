/*
 * Holds one mutable string constant, readable without an instance.
 */
package com.solrario.tutorvi.util.prefers

class PreferPushToken {
    companion object {
        var TOKEN = "token"
    }
}
