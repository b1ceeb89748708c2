/*
 * Lists files in a single column, either from a supplied attachment list or, when none is given,
 * from the device's PDF files in MediaStore, newest first. The supplied list is kept in a field
 * and in the arguments, and onViewCreated reads the field first, then the arguments. Only the
 * MediaStore path copies the host activity's current selection into the adapter after loading.
 * deSelectData lets the host clear one item.
 */
package com.solrario.tutorvi.record.select.fragment

import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.network.data.AttachFileData
import com.solrario.tutorvi.record.select.SelectContentActivity
import com.solrario.tutorvi.record.select.SelectContentListener
import com.solrario.tutorvi.record.select.adapter.FileAdapter
import com.solrario.tutorvi.record.select.data.LineItem

import java.util.ArrayList

class FileFragment: BaseFragment() {

    private lateinit var fileAdapter: FileAdapter
    private var fileList: ArrayList<AttachFileData>? = null

    companion object {
        fun getInstance(fileData:ArrayList<AttachFileData>? = null): FileFragment {
            return FileFragment().apply {
                val args = Bundle()
                this.fileList = fileData
                args.putSerializable("fileList", fileData)
                arguments = args
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        val llm = LinearLayoutManager(this.context)
        requireView().findViewById<RecyclerView>(R.id.recycler).run {
            layoutManager = llm
            fileAdapter = FileAdapter(this@FileFragment.context, activity as? SelectContentActivity as SelectContentListener?)
            adapter = fileAdapter
        }

        // After recreation the field is null, so the list comes back from the arguments, and a
        // null there means the device is browsed instead.
        if( fileList == null )
            fileList = arguments?.getSerializable("fileList") as? ArrayList<AttachFileData>

        if( fileList == null )
        {
            val projection: Array<String> = arrayOf(
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATA
            )

            // Matches rows whose MIME type equals the one looked up for the pdf extension.
            val selection: String = "${MediaStore.Files.FileColumns.MIME_TYPE}=?"

            val type = "pdf"
            val selectionArgs = arrayOf(MimeTypeMap.getSingleton().getMimeTypeFromExtension(type))


            // The query result is null if the fragment has no activity, and use closes the cursor
            // once setData returns, so the adapter has to read the rows inside setData.
            activity?.contentResolver?.query(
                MediaStore.Files.getContentUri("external"),
                projection,
                selection,
                selectionArgs,
                "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
            )?.use { cursor ->
                fileAdapter.setData(cursor)
            }

            // Runs after setData so that items already selected can be marked among the loaded
            // rows; throws if the host is not a SelectContentActivity.
            fileAdapter.setSelected((activity as SelectContentActivity).getSelected())
        }
        else
        {
            fileAdapter.setData(fileList!!)
        }

    }

    override fun deSelectData(lineItem: LineItem) {
        fileAdapter.deselect(lineItem)
    }

    override fun setOrderNum(orderList: ArrayList<LineItem>) {
    }


}
