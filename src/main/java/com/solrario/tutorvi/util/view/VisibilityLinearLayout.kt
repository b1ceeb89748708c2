/*
 * A LinearLayout that reports each visibility change to an optional VisibilityListener.
 */
package com.solrario.tutorvi.util.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class VisibilityLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0

) : LinearLayout(context, attrs, defStyle) {

    lateinit var visibilityListener: VisibilityListener

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        // The listener is lateinit. Without this check, a change that arrives before it is
        // assigned would throw UninitializedPropertyAccessException.
        if (::visibilityListener.isInitialized)
            visibilityListener.onVisibilityChange(visibility)
    }
}
