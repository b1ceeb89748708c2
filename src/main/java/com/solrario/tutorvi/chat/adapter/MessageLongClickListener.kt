/*
 * On long press, asks the adapter to create a notice from this message's data.
 */
package com.solrario.tutorvi.chat.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.chat.data.ChatData

internal class MessageLongClickListener(
    private val data: ChatData,
    private val filename: String?,
    private val adapter: ChatAdapter,
    private val position: Int,
    private val holder: RecyclerView.ViewHolder
) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        adapter.createNotice(data)
        // Returning false leaves the long press unconsumed, so Android gives no long-press haptic
        // feedback and a click listener on the same view can still fire on release.
        return false
    }

}
