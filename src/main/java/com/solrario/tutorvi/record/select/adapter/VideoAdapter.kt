/*
 * Shows videos in a RecyclerView grid grouped under month headers, built either from a MediaStore
 * cursor of device videos, where items can be selected, or from a list of AttachFileData, where
 * items only open a preview. Each setData call rebuilds lineItems, adding a header row whenever
 * the month label changes, then refreshes the whole list. Binding picks a layout from the row's
 * view type, and taps toggle entries in isSelected and report them to SelectContentListener.
 * setSelected and deselect update that selection from outside. An empty list is shown as a single
 * placeholder row.
 */
package com.solrario.tutorvi.record.select.adapter

import android.app.Activity
import android.content.Context
import android.database.Cursor
import android.database.CursorIndexOutOfBoundsException
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.network.data.AttachFileData
import com.solrario.tutorvi.preview.PreviewActivity
import com.solrario.tutorvi.record.select.SelectContentListener
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils

import java.text.SimpleDateFormat

/**
 * mContext may be null; gridWidth then becomes -1, and any toast call dereferences mContext with
 * !!.
 */
class VideoAdapter(
    private val mContext: Context?,
    private val selectContentListener: SelectContentListener?,
    internal val isFeedback: Boolean = false
) : ContentBaseAdapter() {

    /**
     * VIEW_TYPE_EMPTY is used only while lineItems is empty, for the one placeholder row reported
     * by getItemCount.
     */
    companion object {
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_CONTENT = 0
        private const val VIEW_TYPE_EMPTY = 2
    }

    /**
     * Holds header and content rows together in display order, so an index here is also the
     * adapter position.
     */
    internal val lineItems: ArrayList<LineItem> = ArrayList()
    private var isStorage: Boolean = false
    /**
     * Indexed like lineItems, with one flag per row including headers; only the cursor setData
     * refills it.
     */
    private val isSelected = ArrayList<Boolean>()
    /**
     * Screen width minus 60dp, split four ways; for example, 1080px at density 3 gives (1080 -
     * 180) / 4 = 225px, which becomes each content row's height.
     */
    private val gridWidth: Float =  if(mContext == null) -1F else ((mContext.resources.displayMetrics.widthPixels - Utils.dp2pxFloat(mContext, 60F))/4F)

    /**
     * Reports true when there are no rows, so the placeholder at position 0 counts as a header.
     */
    override fun isHeader(position: Int): Boolean {
        return if (lineItems.isNotEmpty()) lineItems[position].isHeader else true
    }

    /**
     * Adds to the row's own headerNum one for each earlier content row whose headerNum differs.
     * For example, in [H, C(1), C(1), H, C(2)], position 4 returns 2 + 2 = 4. This scans
     * backwards, so each call costs O(position).
     */
    override fun getHeaderNum(position: Int): Int {
        val base = lineItems[position].headerNum

        var counter = 0
        for (i in position - 1 downTo 0) {
            if (base != lineItems[i].headerNum) {
                if (!lineItems[i].isHeader) {
                    counter++
                }
            }
        }
        return base + counter
    }

    /**
     * Returns a new list of content rows only; its indices are what the storage preview uses.
     */
    fun getItem(): ArrayList<LineItem> {
        val newList = ArrayList<LineItem>()
        lineItems.forEach {
            if (!it.isHeader) {
                newList.add(it)
            }
        }
        return newList
    }

    /**
     * A null or empty list returns early and leaves the current flags unchanged. Otherwise every
     * row is reset and compared with each selected item through LineItem equality, and then all
     * rows redraw.
     */
    fun setSelected(selectedItems: ArrayList<LineItem>?) {
        if (selectedItems != null) {
            if (selectedItems.size > 0) {
                for (index in lineItems.indices) {
                    isSelected[index] = false
                    for (selectedItem in selectedItems) {
                        if (lineItems[index] == selectedItem) {
                            isSelected[index] = true
                            break
                        }
                    }
                }
                notifyDataSetChanged()

            }
        }
    }

    /**
     * Clears only the first matching row and redraws just that row; unlike onClick, it does not
     * call the listener.
     */
    fun deselect(selectedItem: LineItem) {
        for (index in lineItems.indices) {
            if (lineItems[index] == selectedItem) {
                isSelected[index] = false
                notifyItemChanged(index)
                break
            }
        }
    }

    /**
     * moveToFirst is not checked and the do-while body runs once, so an empty cursor throws
     * CursorIndexOutOfBoundsException, which is caught and adds no rows.
     */
    fun setData(cursor: Cursor) {
        lineItems.clear()
        isSelected.clear()


        // dateID alternates 0, 1, 0, … per month group, starting from -1.
        var dateID = -1
        var index = 0
        var headerCount = 0
        var headerPosition = 0
        var prevDate = ""

        cursor.moveToFirst()
        do {
            try {
                val id =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID))
                val uri = Uri.withAppendedPath(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    id
                )
                val date =
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED))
                val size =
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))
                // DATE_MODIFIED is in seconds, hence the factor of 1000. A month that reappears
                // after a different month gets a second header.
                val displayDate = Utils.secToDate(date * 1000, "yyyy년 MM월")


                //check current header
                if (!prevDate.equals(displayDate, true)) {
                    dateID = (dateID + 1) % 2
                    // index counts cursor rows and headerCount counts earlier headers. For
                    // example, after one header and three videos this gives 3 + 1 = 4, the slot
                    // the new header takes in lineItems.
                    headerPosition = index + headerCount
                    headerCount++
                    lineItems.add(LineItem(true, dateID, headerPosition, displayDate, id, displayDate, uri,
                        null, -1, null))
                    prevDate = displayDate
                }
                val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
                val item = LineItem(false, dateID, headerPosition, displayName, id, displayDate, uri,
                    null, Constants.CONTENT_TYPE_VIDEO, null, 0, 0, 0, 0, size)
                // position is the slot the item is about to take; headerNum is the 1-based count
                // of headers added so far.
                item.position = lineItems.size
                item.headerNum = headerCount
                lineItems.add(item)
            } catch(e: CursorIndexOutOfBoundsException) {
                e.printStackTrace()
            }
            index++
        } while (cursor.moveToNext())

        lineItems.forEach { _ -> isSelected.add(false) }
        notifyDataSetChanged()
    }

    /**
     * Switches the adapter to storage mode, where binding shows preview-only cells and onClick
     * ignores taps.
     */
    fun setData(fileList: ArrayList<AttachFileData>) {
        isStorage = true
        lineItems.clear()
        isSelected.clear()


        var dateID = -1
        var headerCount = 0
        var headerPosition = 0
        var prevDate = ""

        fileList.forEach {
            val type = if (isFeedback) "F" else "V"
            // Keeps only entries of type "F" in feedback mode or "V" otherwise; other files are
            // skipped entirely.
            if (it.acrm_attach_type == type) {
                val displayDate =
                    SimpleDateFormat("yyyy년 MM월").format(Utils.convertUtctoSec(it.create_at))
                //check current header
                if (!prevDate.equals(displayDate, true)) {
                    dateID = (dateID + 1) % 2
                    // Here headerPosition is the header's ordinal (0, 1, 2…) rather than its list
                    // index as in the cursor version.
                    headerPosition = headerCount
                    headerCount++
                    lineItems.add(LineItem(true, dateID, headerPosition, displayDate, it.acrm_seq.toString(), displayDate, Uri.parse(it.acrm_attach_url),
                        null, -1, null))
                    prevDate = displayDate
                }
                // Storage rows have an empty display name and keep the attachment URL; the content
                // type is file for feedback and video otherwise.
                val item = LineItem(false, dateID, headerPosition, "", it.acrm_seq.toString(), displayDate, Uri.parse(it.acrm_attach_url),
                    null, if(isFeedback) Constants.CONTENT_TYPE_FILE else Constants.CONTENT_TYPE_VIDEO, it.acrm_attach_url, 0, 0, 0, it.acrm_attach_seq
                )
                item.position = lineItems.size
                item.headerNum = headerCount
                lineItems.add(item)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Acts only for device videos with a listener present. Deselecting always succeeds. Selecting
     * requires a size under 314572800 bytes (300 × 1024 × 1024); otherwise a toast is shown and
     * the flag stays off, though the row still redraws.
     */
    private fun onClick(position: Int) {
        if(!isStorage && selectContentListener != null) {
            if (isSelected[position]) {
                isSelected[position] = false
                selectContentListener.onDeSelectContent(lineItems[position])
            } else {
                if(lineItems[position].size < 314572800L) {
                    isSelected[position] = true
                    selectContentListener.onSelectContent(lineItems[position])
                } else {
                    Toast.makeText(mContext, mContext!!.getString(R.string.attach_limit_msg), Toast.LENGTH_SHORT).show()

                }
            }
            notifyItemChanged(position)
        }
    }

    /**
     * With no rows the only position is 0, so the empty type is returned before lineItems is
     * indexed.
     */
    override fun getItemViewType(position: Int): Int {
        return if(lineItems.isEmpty()) {
             VIEW_TYPE_EMPTY
        } else {
            if(lineItems[position].isHeader) {
                VIEW_TYPE_HEADER
            } else {
                VIEW_TYPE_CONTENT
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (viewType) {
            VIEW_TYPE_HEADER -> HeaderVH(parent)
            VIEW_TYPE_EMPTY -> EmptyVH(parent)
            else -> ContentVH(parent)
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(getItemViewType(position)) {
            VIEW_TYPE_CONTENT -> {
                val vh = (holder as ContentVH)

                // If mContext was null, the -1 height equals ViewGroup.LayoutParams.MATCH_PARENT.
                vh.itemView.layoutParams.height = gridWidth.toInt()
                // Glide first shows a thumbnail at 0.3 of full size, then the full frame.
                Glide.with(vh.itemView.context)
                    .load(lineItems[position].uri)
                    .thumbnail(0.3F)
                    .into(vh.contentIV)
                vh.durationTV.text = lineItems[position].duration
                if(!isStorage) {
                    if (isSelected[position]) {
                        vh.checkIV.setImageResource(R.drawable.btn_check_box_on)
                        vh.coverV.visibility = View.VISIBLE
                    } else {
                        vh.checkIV.setImageResource(R.drawable.btn_check_box_off)
                        vh.coverV.visibility = View.GONE
                    }

                    // These listeners capture the position at bind time; notifyItemChanged and
                    // notifyDataSetChanged rebind them.
                    vh.contentIV.setOnClickListener { onClick(position) }

                    vh.checkIV.setOnClickListener { onClick(position) }

                    // Previews this one video by its URI, always as a non-feedback video.
                    vh.showBigIV.setOnClickListener {
                        holder.itemView.context.startActivity(
                            PreviewActivity.getIntent(
                                holder.itemView.context,
                                lineItems[position].uri.toString(),
                                Constants.CONTENT_TYPE_VIDEO,
                                lineItems[position].displayname,
                                isFeedback = false
                            )
                        )
                    }
                } else {
                    // Below this size limit the cell opens a preview; otherwise a toast is shown
                    // while binding and no click listener is set here.
                    if(lineItems[position].size < 31334400L) {
                        vh.checkIV.visibility = View.GONE
                        vh.coverV.visibility = View.GONE
                        vh.itemView.setOnClickListener {
                            // Opens the preview at this item's index among content rows. The
                            // context is cast to Activity so the result comes back under
                            // FILE_RECORD_REQUEST.
                            val items = getItem()
                            (vh.itemView.context as Activity).startActivityForResult(
                                PreviewActivity.getIntent(
                                    vh.itemView.context,
                                    Constants.CONTENT_TYPE_VIDEO,
                                    items.indexOf(lineItems[position]),
                                    items,
                                    !isFeedback
                                ), Constants.FILE_RECORD_REQUEST)
                        }
                    } else {
                        Toast.makeText(mContext, mContext!!.getString(R.string.attach_limit_msg), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            VIEW_TYPE_HEADER -> {
                val vh = (holder as HeaderVH)
                vh.dateTV.text = lineItems[position].date
            }

            VIEW_TYPE_EMPTY -> {
                val vh = holder
                // Reuses the feedback-reply empty layout, hiding its image and subtitle and
                // setting the title by mode.
                vh.itemView.setBackgroundColor(vh.itemView.context.getColor(R.color.colorWhite))

                vh.itemView.findViewById<ImageView>(R.id.feedback_empty_iv).visibility = View.GONE
                vh.itemView.findViewById<TextView>(R.id.feedback_empty_sub_tv).visibility = View.GONE
                vh.itemView.findViewById<TextView>(R.id.feedback_empty_title_tv).text = if(isFeedback) {
                    vh.itemView.context.getString(R.string.attach_no_feedback)
                } else {
                    vh.itemView.context.getString(R.string.attach_no_video)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Reports 1 when empty so the placeholder row gets bound.
        return if(lineItems.isNotEmpty()) lineItems.size else 1
    }


    /**
     * Each field is looked up once here, so binding does not call findViewById for content cells.
     */
    internal class ContentVH(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_content_video,
                parent,
                false
            )
        ) {
        internal val contentIV: ImageView = itemView.findViewById(R.id.content)
        internal val durationTV: TextView = itemView.findViewById(R.id.duration)
        internal val checkIV: ImageView = itemView.findViewById(R.id.check)
        internal val showBigIV: ImageView = itemView.findViewById(R.id.show_big)
        internal val coverV: View = itemView.findViewById(R.id.cover)

    }

    private class HeaderVH(parent: ViewGroup) :
        RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_content_header,
                parent,
                false
            )
        ) {
        internal val dateTV: TextView = itemView.findViewById(R.id.date)
    }

    private class EmptyVH(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.layout_feedback_reply_empty,
            parent,
            false
        )
    ) {

    }

}
