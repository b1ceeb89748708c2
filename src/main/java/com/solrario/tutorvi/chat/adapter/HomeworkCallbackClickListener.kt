/*
 * Passes the clicked chat message's data to getHomeworkView on the adapter's listener, and nothing
 * happens when the adapter has no listener.
 */
package com.solrario.tutorvi.chat.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.common.listener.OnSingleClickListener

class HomeworkCallbackClickListener(
    private val data: ChatData,
    private val filename: String?,
    private val adapter: ChatAdapter,
    private val position: Int,
    private val holder: RecyclerView.ViewHolder
) : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        adapter.listener?.getHomeworkView(data)
    }

}
