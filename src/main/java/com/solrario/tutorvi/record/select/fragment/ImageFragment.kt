/*
 * Shows images in a four-column grid with full-width header rows. The images come either from a
 * supplied attachment list or, when none is given, from the device's MediaStore images other than
 * GIFs, newest first. getInstance stores the list and the image-only flag in fields and in the
 * arguments, and onViewCreated falls back to the arguments after recreation before it builds the
 * adapter. Only the MediaStore path copies the host's current selection into the adapter. Of these
 * tabs, only this one forwards the selection order to its adapter through setOrderNum.
 */
package com.solrario.tutorvi.record.select.fragment

import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.network.data.AttachFileData
import com.solrario.tutorvi.record.select.SelectContentActivity
import com.solrario.tutorvi.record.select.SelectContentListener
import com.solrario.tutorvi.record.select.adapter.ImageAdapter
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.GridSpacingItemDecoration

import java.util.ArrayList

class ImageFragment: BaseFragment() {

    private lateinit var imageAdapter: ImageAdapter
    private var fileList: ArrayList<AttachFileData>? = null
    /**
     * The flag is passed to the adapter by value when onViewCreated runs, so changing it later
     * does not reach the current adapter.
     */
    var isImageOnly: Boolean = false

    companion object {
        fun getInstance(
            fileData: ArrayList<AttachFileData>? = null,
            isImageOnly: Boolean = false
        ): ImageFragment {
            return ImageFragment().apply {
                val args = Bundle()
                this.fileList = fileData
                this.isImageOnly = isImageOnly
                args.putSerializable("fileList", fileData)
                args.putBoolean("isImageOnly", isImageOnly)
                arguments = args
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if( fileList == null )
            fileList = arguments?.getSerializable("fileList") as? ArrayList<AttachFileData>
        // The field is false on a recreated fragment, so the argument saved by getInstance
        // restores the flag.
        isImageOnly = isImageOnly || arguments?.getBoolean("isImageOnly") == true

        val glm = GridLayoutManager(this.context, 4)
        requireView().findViewById<RecyclerView>(R.id.recycler).run {
            layoutManager = glm
            imageAdapter = ImageAdapter(this@ImageFragment.context, activity as? SelectContentActivity as SelectContentListener?, isImageOnly)
            adapter = imageAdapter
            glm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Headers span all 4 columns and each image takes 1, so four images fit in
                    // each row.
                    return if(imageAdapter.isHeader(position)) {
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

        // A list that is still null after both lookups means images are loaded from MediaStore
        // instead.
        if( fileList == null )
        {
            val projection: Array<String> = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATA
            )

            // Excludes rows whose MIME type equals the one looked up for the gif extension.
            val selection: String = "${MediaStore.Images.Media.MIME_TYPE}!=?"

            val type = "gif"
            val selectionArgs = arrayOf(MimeTypeMap.getSingleton().getMimeTypeFromExtension(type))

            // The result is null if the fragment has no activity, and the cursor is closed after
            // setData, so the adapter has to read it there.
            activity?.contentResolver?.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, "${MediaStore.Images.Media.DATE_MODIFIED} DESC")?.use { cursor ->
                imageAdapter.setData(cursor)
                cursor.close()
            }

            // Applied after the data so that existing selections match the loaded rows; throws if
            // the host is not a SelectContentActivity.
            imageAdapter.setSelected((activity as SelectContentActivity).getSelected())
        }
        else
        {
            imageAdapter.setData(fileList!!)
        }
    }

    override fun deSelectData(lineItem: LineItem) {
        imageAdapter.deselect(lineItem)
    }

    override fun setOrderNum(orderList: ArrayList<LineItem>) {
        // Passes the host's ordered selection to the adapter; this is the only tab that acts on
        // it.
        imageAdapter.selectOrder(orderList)
    }

}
