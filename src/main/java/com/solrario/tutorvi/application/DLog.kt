/*
 * Writes to android.util.Log only while GlobalApplication.isLogging() returns true. Overloads that
 * take a TAG pass it through. Tagless overloads build a tag from the calling frame's file and
 * method names. In the TAG overloads, w, i, d and v also prefix the message with that caller
 * location, while e sends the message unchanged.
 */
package com.solrario.tutorvi.application

import android.util.Log

object DLog {

    fun e(TAG: String, message: String) {
        if (GlobalApplication.isLogging())
            Log.e(TAG, message)
    }

    fun w(TAG: String, message: String) {
        if (GlobalApplication.isLogging())
            Log.w(TAG, buildLogMsg(message))
    }

    fun i(TAG: String, message: String) {
        if (GlobalApplication.isLogging())
            Log.i(TAG, buildLogMsg(message))
    }

    fun d(TAG: String, message: String) {
        if (GlobalApplication.isLogging())
            Log.d(TAG, buildLogMsg(message))
    }

    fun v(TAG: String, message: String) {
        if (GlobalApplication.isLogging())
            Log.v(TAG, buildLogMsg(message))
    }

    fun e(message: String) {
        if (GlobalApplication.isLogging())
            Log.e(getTag(), message)
    }

    fun w(message: String) {
        if (GlobalApplication.isLogging())
            Log.w(getTag(), message)
    }

    fun i(message: String) {
        if (GlobalApplication.isLogging())
            Log.i(getTag(), message)
    }

    fun d(message: String) {
        if (GlobalApplication.isLogging())
            Log.d(getTag(), message)
    }

    fun v(message: String) {
        if (GlobalApplication.isLogging())
            Log.v(getTag(), message)
    }

    // Frame 4 is the code that called the public logging method
    private fun getTag(): String {
        val stacks = Thread.currentThread().stackTrace
        // A call from Foo.java's onCreate gives the tag [Foo::onCreate]. For a Kotlin file the .kt
        // suffix is kept, because only ".java" is removed.
        return "[" + stacks[4].fileName.replace(".java", "") + "::" + stacks[4].methodName + "]"
    }

    /**
     * This relies on being called directly from a public method so that frame 4 is the caller.
     * Adding another helper layer in between would shift the frame and report the wrong location.
     */
    private fun buildLogMsg(message: String): String {
        val stacks = Thread.currentThread().stackTrace
        return "[" + stacks[4].fileName.replace(".java", "") + "::" + stacks[4].methodName + "]" + message
    }
}
