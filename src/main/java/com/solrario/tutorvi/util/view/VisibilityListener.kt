/*
 * Callback that VisibilityLinearLayout invokes with each visibility value it receives.
 */
package com.solrario.tutorvi.util.view

interface VisibilityListener {
    fun onVisibilityChange(visibility: Int)
}
