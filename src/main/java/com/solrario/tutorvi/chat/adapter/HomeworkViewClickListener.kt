/*
 * Opens HomeworkViewActivity for the clicked message, passing its ahs_seq and acr_seq. The
 * activity is started from the context of the view given at construction, not from the clicked
 * view.
 */
package com.solrario.tutorvi.chat.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.homework.HomeworkViewActivity

class HomeworkViewClickListener(
    private val view: View,
    private val data: ChatData,
    private val filename: String?,
    private val adapter: ChatAdapter,
    private val position: Int,
    private val holder: RecyclerView.ViewHolder
) : OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        //시험지 보기
        view.context.startActivity(
            HomeworkViewActivity.getIntent(
                view.context,
                data.ahs_seq,
                data.acr_seq
            )
        )
    }

}
