/*
 * Lists PDF files in a RecyclerView, filled either from a MediaStore cursor (selectable rows with
 * a checkbox and an external viewer) or from server attachment records (read-only rows that open a
 * preview). Both setData overloads clear and rebuild lineItems, plus the parallel isSelected flags
 * in cursor mode, and then refresh the whole list. A tap in cursor mode flips the row's flag and
 * reports it to the SelectContentListener. setSelected and deselect update the flags from outside.
 * When lineItems is empty, a single placeholder row is shown instead.
 */
package com.solrario.tutorvi.record.select.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.network.data.AttachFileData
import com.solrario.tutorvi.preview.PreviewActivity
import com.solrario.tutorvi.record.select.SelectContentListener
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils
import com.shockwave.pdfium.PdfDocument
import com.shockwave.pdfium.PdfiumCore

import java.io.IOException
import java.text.SimpleDateFormat

class FileAdapter(
    private val mContext: Context?,
    private val selectContentListener: SelectContentListener?
) : ContentBaseAdapter() {

    /**
     * Row data, indexed by adapter position; isSelected holds the selection flag for the same
     * index.
     */
    val lineItems = ArrayList<LineItem>()
    private val isSelected = ArrayList<Boolean>()
    /**
     * Set by the attachment overload of setData; nothing in this class resets it, so binding and
     * clicks stay in read-only mode afterward.
     */
    private var isStorage = false

    override fun isHeader(position: Int): Boolean {
        return lineItems[position].isHeader
    }

    /**
     * Adds to the item's headerNum the count of earlier non-header items whose headerNum differs;
     * e.g. headerNums [0,0,1] at position 2 gives 1 + 2 = 3.
     */
    override fun getHeaderNum(position: Int): Int {
        var hNum = 0
        val targetHNum = lineItems[position].headerNum
        for (i in position - 1 downTo 0) {
            if (targetHNum != lineItems[i].headerNum && !lineItems[i].isHeader) {
                hNum++
            }
        }
        return targetHNum + hNum
    }

    /**
     * Marks each row by equality with any item in selectedItems and clears the rest; a null or
     * empty list leaves all flags unchanged.
     */
    fun setSelected(selectedItems: ArrayList<LineItem>?) {
        if (selectedItems != null && selectedItems.size > 0) {
            var i = 0
            for (item in lineItems) {
                isSelected[i] = false
                for (selectedItem in selectedItems) {
                    if (item == selectedItem) {
                        isSelected[i] = true
                        break
                    }
                }
                i++
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Clears only the first equal row and redraws it, without notifying the listener, unlike
     * onClick.
     */
    fun deselect(selectedItem: LineItem) {
        var i = 0
        for (item in lineItems) {
            if (item == selectedItem) {
                isSelected[i] = false
                notifyItemChanged(i)
                break
            }
            i++
        }
    }

    /**
     * Rebuilds the list from a MediaStore cursor, keeping only files that PdfiumCore can open and
     * count pages for.
     */
    fun setData(cursor: Cursor) {
        lineItems.clear()
        isSelected.clear()
        cursor.moveToFirst()
        // do-while handles the first row before moveToNext is tested.
        do {
            try {
                val key_id: String = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID))
                val fileUri =
                    Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), key_id)
                val modifiedDate: Long =
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED))
                // DATE_MODIFIED is in seconds, so it is scaled to milliseconds before formatting
                // as year and month.
                val date = Utils.secToDate(modifiedDate * 1000, "yyyy년 MM월")
                var displayname = cursor.getString(
                    cursor.getColumnIndex(
                        MediaStore.Files.FileColumns.DISPLAY_NAME
                    )
                )

                // Without a display name, the title is trimmed of spaces and control characters
                // and ".pdf" is appended; " report " becomes "report.pdf".
                if (displayname == null) {
                    displayname = (cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.TITLE))
                        .trim { it <= ' ' }
                            + PDF_SUFFIX)
                }
                val item = LineItem(false, -1, 0, displayname, key_id, date, fileUri, null, Constants.CONTENT_TYPE_FILE, null)
                DLog.i("fileUri=$fileUri displayname=$displayname")
                // The index this item will occupy if kept; skipped files are never added, so
                // positions stay contiguous.
                item.position = lineItems.size
                // Opens the file read-only, counts its pages, then closes the document and the
                // descriptor; an IOException leaves pages at 0, so the file is dropped.
                val core: PdfiumCore = PdfiumCore(mContext)
                var pfd: ParcelFileDescriptor? = null
                val doc: PdfDocument
                var pages = 0
                try {
                    pfd = mContext?.contentResolver?.openFileDescriptor(fileUri, "r") as ParcelFileDescriptor
                    doc = core.newDocument(pfd)
                    pages = core.getPageCount(doc)
                    core.closeDocument(doc)
                    pfd.close()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                    pfd?.close()
                }
                // Only documents with at least one readable page are listed
                if (pages > 0) {
                    item.pageCount = pages
                    lineItems.add(item)
                    isSelected.add(false)
                }
            } catch (e: CursorIndexOutOfBoundsException) {
                e.printStackTrace()
            }
        } while (cursor.moveToNext())

        for (i in lineItems) {
            isSelected.add(false)
        }
        notifyDataSetChanged()
    }

    /**
     * Lists server attachments for browsing only; isSelected stays empty, which holds up because
     * storage mode never reads it.
     */
    fun setData(fileList: ArrayList<AttachFileData>) {
        isStorage = true
        lineItems.clear()
        isSelected.clear()

        for (item in fileList) {
            // Only attachments whose type is "A" are listed.
            if (item.acrm_attach_type == "A") {
                val date = SimpleDateFormat("yyyy년 MM월")
                    .format(Utils.convertUtctoSec(item.create_at))
                // The name is the text after the last slash of the URL, so "a/b/doc.pdf" gives
                // "doc.pdf".
                val name = item.acrm_attach_url.split("/").last()
                val id = item.acrm_seq.toString()
                val uri = Uri.parse(item.acrm_attach_url)

                val lineItem = LineItem(false, -1, 0, name, id, date, uri, null, Constants.CONTENT_TYPE_IMAGE, item.acrm_attach_url, attach_seq = item.acrm_attach_seq)
                lineItem.position = lineItems.size
                lineItem.headerNum = 0
                lineItems.add(lineItem)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Toggles selection and reports the change to the listener; it does nothing in storage mode or
     * when no listener was given.
     */
    private fun onClick(position: Int) {
        if (!isStorage) {
            selectContentListener?.let {
                if (isSelected[position] == true) {
                    isSelected[position] = false
                    it.onDeSelectContent(lineItems[position])
                } else {
                    isSelected[position] = true
                    it.onSelectContent(lineItems[position])
                }
                notifyItemChanged(position)
            }
        }
    }

    inner class ContentVH(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_content_file, parent, false)
    ) {
       val contentTV = itemView.findViewById<TextView>(R.id.content)
        val checkIV = itemView.findViewById<ImageView>(R.id.check)
       val showBigIV = itemView.findViewById<ImageView>(R.id.show_big)
    }

    private inner class EmptyVH(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_feedback_reply_empty, parent, false)
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_CONTENT) {
            ContentVH(parent)
        } else {
            // VIEW_TYPE_EMPTY
            EmptyVH(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ContentVH) {
            val item = lineItems[position]

            holder.contentTV.text = item.displayname

            // Cursor mode shows the checkbox state and wires both the text and the checkbox to
            // onClick with the position captured at bind time.
            if (!isStorage) {
                if (isSelected[position] == true) {
                    holder.checkIV.setImageResource(R.drawable.btn_check_box_on)
                } else {
                    holder.checkIV.setImageResource(R.drawable.btn_check_box_off)
                }
                holder.contentTV.setOnClickListener {
                    onClick(position)
                }
                holder.checkIV.setOnClickListener{
                    onClick(position)
                }

                // Opens the PDF in an external viewer with read permission on the URI; NO_HISTORY
                // keeps the viewer off the back stack.
                holder.showBigIV.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(item.uri, "application/pdf")
                    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    holder.itemView.context.startActivity(intent)
                }
            } else {
                // Storage mode hides the checkbox and opens the preview with the full list and
                // this row's index, expecting a result under FILE_RECORD_REQUEST; the context must
                // be an Activity.
                holder.checkIV.visibility = View.GONE
                holder.itemView.setOnClickListener{
                    ( holder.itemView.context as Activity).startActivityForResult(
                        PreviewActivity.getIntent(holder.itemView.context, Constants.CONTENT_TYPE_FILE, lineItems.indexOf(item), lineItems),
                        Constants.FILE_RECORD_REQUEST)
                }
            }

        } else if(holder is EmptyVH){
            // Reuses the feedback empty layout with its image and subtitle hidden, showing only
            // the no-file message.
            holder.itemView.setBackgroundColor(holder.itemView.context.getColor(R.color.colorWhite))
            holder.itemView.findViewById<ImageView>(R.id.feedback_empty_iv).visibility = View.GONE
            holder.itemView.findViewById<TextView>(R.id.feedback_empty_sub_tv).visibility = View.GONE
            val textView = holder.itemView.findViewById<TextView>(R.id.feedback_empty_title_tv)
            textView.text = holder.itemView.context.getString(R.string.attach_no_file)
        }
    }

    override fun getItemCount(): Int {
        // An empty list reports one row so that the placeholder can be shown.
        return if (lineItems.isEmpty()) 1 else lineItems.size
    }

    /**
     * Every position is a content row when the list has items, and position 0 is the empty row
     * when it does not.
     */
    override fun getItemViewType(position: Int): Int {
        return if (lineItems.isNotEmpty()) VIEW_TYPE_CONTENT else VIEW_TYPE_EMPTY
    }

    companion object {
        private val PDF_SUFFIX = ".pdf"
        private const val VIEW_TYPE_CONTENT = 0
        private const val VIEW_TYPE_EMPTY = 1
    }

}
