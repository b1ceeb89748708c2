/*
 * Handles a click on a chat attachment by picking a viewer from the message type. Types F, C and R
 * open FeedbackViewerActivity with the adapter's acr_type, ac_seq and acu_seq. Every other type
 * opens PreviewActivity with the attachment URL and a content type from Constants.
 */
package com.solrario.tutorvi.chat.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.preview.FeedbackViewerActivity
import com.solrario.tutorvi.preview.PreviewActivity
import com.solrario.tutorvi.util.Constants

internal class AttachmentAltClickListener(
    private val data: ChatData,
    private val filename: String?,
    private val adapter: ChatAdapter,
    private val position: Int,
    private val holder: RecyclerView.ViewHolder
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (data.acrm_message_type != "F" && data.acrm_message_type != "C" && data.acrm_message_type != "R") {
            // A null URL is passed as an empty string, a null filename as the literal "filename",
            // and the final PreviewActivity flag is always true here.
            adapter.mContext.startActivity(
                PreviewActivity.getIntent(
                    adapter.mContext,
                    (data.acrm_attach_url)?:"", Constants.getContentTypeFromMessageType(
                        data.acrm_message_type
                    ), filename?:"filename"
                    , true
                )
            )
        }else{
            adapter.mContext.startActivity(FeedbackViewerActivity.getIntent(adapter.mContext,data,filename?:"filename",adapter.acr_type,adapter.ac_seq,adapter.acu_seq,false))
        }
    }

}
