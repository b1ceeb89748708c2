/*
 * Shows a supplied list of attachment files in a four-column grid whose header rows span the full
 * width. getInstance stores the list and the feedback flag both in fields and in the arguments.
 * onViewCreated prefers the fields and falls back to the arguments, then builds the adapter,
 * connects selection events to the host activity and loads the list. The host later calls
 * deSelectData to clear an item in the adapter, and the order list is ignored here.
 */
package com.solrario.tutorvi.record.select.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.network.data.AttachFileData
import com.solrario.tutorvi.record.select.SelectContentActivity
import com.solrario.tutorvi.record.select.SelectContentListener
import com.solrario.tutorvi.record.select.adapter.VideoAdapter
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.GridSpacingItemDecoration

import java.util.ArrayList

class FeedbackFragment: BaseFragment() {

    private lateinit var videoAdapter: VideoAdapter
    private var fileList: ArrayList<AttachFileData>? = null
    private var isFeedback: Boolean = false

    companion object {

        /**
         * fileData and isFeedback are also kept in the arguments, so a fragment the system
         * recreates shows the same list.
         */
        fun getInstance(fileData:ArrayList<AttachFileData>? = null, isFeedback: Boolean = false): FeedbackFragment {
            return FeedbackFragment().apply {
                val args = Bundle()
                this.fileList = fileData
                this.isFeedback = isFeedback
                args.putSerializable("fileList", fileData)
                args.putBoolean("isFeedback", isFeedback)
                arguments = args
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The fields are empty after the system recreates the fragment, so the list is read back
        // from the arguments.
        if( fileList == null )
            fileList = arguments?.getSerializable("fileList") as? ArrayList<AttachFileData>
        // Either source can set the flag: a recreated fragment has the field false but the
        // argument true, which gives true.
        isFeedback = isFeedback || arguments?.getBoolean("isFeedback") == true

        val glm = GridLayoutManager(this.context, 4)
        requireView().findViewById<RecyclerView>(R.id.recycler).run {
            layoutManager = glm
            // The listener is null when the host is not a SelectContentActivity, and isFeedback is
            // passed on to the adapter.
            videoAdapter = VideoAdapter(this@FeedbackFragment.context, activity as? SelectContentActivity as SelectContentListener?, isFeedback)
            adapter = videoAdapter
            // Header positions take all 4 spans so they fill a row, while other items take 1 span,
            // which gives four items per row.
            glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if(videoAdapter.isHeader(position)) {
                        glm.spanCount
                    } else{
                        1
                    }
                }
            }
        }

        requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler).addItemDecoration(
            GridSpacingItemDecoration(4,
                Utils.dp2px(context,12),
                true
            )
        )

        // Throws if neither the field nor the arguments held a list, so this fragment needs a list
        // from getInstance.
        videoAdapter.setData(fileList!!)
    }

    override fun deSelectData(lineItem: LineItem) {
        videoAdapter.deselect(lineItem)
    }

    override fun setOrderNum(orderList: ArrayList<LineItem>) {
    }

}
