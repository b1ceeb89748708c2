/*
 * Shows videos in a four-column grid, either from a given list of AttachFileData or from the
 * device's MediaStore. The list is kept in both a field and the arguments. onViewCreated uses the
 * field when it is set and otherwise reads the arguments, which covers a fragment the system has
 * rebuilt. Header rows span the whole grid row. The host activity's current selection is applied
 * only when the videos come from MediaStore.
 */
package com.solrario.tutorvi.record.select.fragment

import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.network.data.AttachFileData
import com.solrario.tutorvi.record.select.SelectContentActivity
import com.solrario.tutorvi.record.select.adapter.VideoAdapter
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.GridSpacingItemDecoration

class VideoFragment : BaseFragment(){
    private lateinit var videoAdapter : VideoAdapter
    /**
     * A null value means the grid lists the device's videos instead of a supplied list.
     */
    private var fileList: ArrayList<AttachFileData>? = null

    companion object{
        /**
         * fileList is also kept in the arguments, so a fragment the system recreates shows the
         * same list.
         */
        fun getInstance(fileData: ArrayList<AttachFileData>? = null): VideoFragment{
            return VideoFragment().apply {
                arguments = Bundle().apply { putSerializable("fileList", fileData) }
                // Setting the field directly lets the first creation skip reading the list back
                // from the Bundle.
                fileList = fileData
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if( fileList == null )
            // The safe cast yields null for a missing or mistyped entry, which sends the code to
            // the MediaStore branch.
            fileList = arguments?.getSerializable("fileList") as? ArrayList<AttachFileData>
        // The span count of 4 has to match the column count given to GridSpacingItemDecoration
        // below.
        val layoutManager = GridLayoutManager(context, 4)
        requireView().findViewById<RecyclerView>(R.id.recycler).apply {
            setLayoutManager(layoutManager)
        }

        videoAdapter = VideoAdapter(context,activity as? SelectContentActivity)
        requireView().findViewById<RecyclerView>(R.id.recycler).apply {
            setAdapter(videoAdapter)
        }

        // A header takes all 4 spans and so sits alone on its row, while other items take 1 span
        // each.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup(){
            override fun getSpanSize(position: Int): Int {
                return if(videoAdapter.isHeader(position))
                    layoutManager.spanCount
                else
                    1 }
        }
        // 12dp is turned into pixels for the gaps between cells.
        val spaceDimen = Utils.dp2px(context, 12)
        requireView().findViewById<RecyclerView>(R.id.recycler).apply {
            addItemDecoration(GridSpacingItemDecoration(4, spaceDimen, true))
        }

        if(fileList==null){
            val imageProjection = arrayOf(
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.ALBUM,
                    MediaStore.Video.Media.DATE_MODIFIED
            )

            // With no selection, every external video is listed, newest DATE_MODIFIED first. If
            // there is no activity or the query returns null, the adapter gets no data.
            activity?.contentResolver?.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    imageProjection,
                    null,
                    null,
                    MediaStore.Video.Media.DATE_MODIFIED + " DESC"
            )?.use {
                // use closes the cursor as soon as setData returns.
                videoAdapter.setData(it)
            }

            videoAdapter.setSelected((activity as SelectContentActivity).getSelected())
        }else{
            // A supplied list is shown without restoring the activity's selection.
            videoAdapter.setData(fileList!!)
        }
    }

    override fun deSelectData(lineItem: LineItem) {
        // The adapter is lateinit and set in onViewCreated, so this needs the view to have been
        // created.
        videoAdapter.deselect(lineItem)
    }

    /**
     * Ordering numbers are not shown in this grid.
     */
    override fun setOrderNum(orderList: java.util.ArrayList<LineItem>) {}
}
