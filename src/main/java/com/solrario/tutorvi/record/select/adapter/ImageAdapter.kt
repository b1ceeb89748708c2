/*
 * Shows a grid of image thumbnails grouped under month headers for a RecyclerView, fed either from
 * a MediaStore image cursor or from a list of server attachments. Both setData variants flatten
 * the source into one list that mixes header rows and content rows, and every adapter position
 * indexes that list directly. A parallel list of booleans keeps each row's selection mark, and a
 * separate ordered list supplies the numbered badges. In cursor mode, taps toggle selection and
 * report to the listener. In attachment mode, selection is turned off and a tap opens a preview of
 * all images.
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
import android.widget.RelativeLayout
import android.widget.TextView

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
 * With a null context, gridWidth becomes -1f. With isImageOnly, the check icon is swapped for a
 * numbered badge that shows the order of selection.
 */
class ImageAdapter(private val mContext: Context?,
                   private val selectContentListener: SelectContentListener?, private val isImageOnly: Boolean = false) : ContentBaseAdapter() {

    /**
     * Holds header rows and content rows interleaved, in display order. Adapter positions index
     * this list directly.
     */
    private val lineItems = arrayListOf<LineItem>()
    /**
     * Runs parallel to lineItems, one flag per index with headers included, so every lookup uses
     * the adapter position.
     */
    private val isSelected = arrayListOf<Boolean>()
    private val gridWidth: Float
    /**
     * Set to true by the attachment-list setData and never reset. It switches binding to
     * preview-only mode and makes onClick ignore taps.
     */
    private var isStorage: Boolean = false
    /**
     * Badge numbers are an item's index in this list plus one.
     */
    private var orderSelectList = arrayListOf<LineItem>()
    /**
     * An empty list still reports one position, the placeholder, so that position is treated as a
     * header.
     */
    override fun isHeader(position: Int): Boolean {
        return if (lineItems.isEmpty()) true else lineItems[position].isHeader
    }

    /**
     * Adds one to the item's own headerNum for each earlier content row from another month. For
     * example, a second-month image (headerNum 2) after three first-month images returns 2 + 3 =
     * 5. Header rows are skipped by the isHeader check.
     */
    override fun getHeaderNum(position: Int): Int {
        val headerNum = lineItems[position].headerNum
        var lineNo = 0
        for (i in position - 1 downTo 0) {
            if (headerNum != lineItems[i].headerNum && !lineItems[i].isHeader) {
                lineNo++
            }
        }
        return headerNum + lineNo
    }

    /**
     * Subtracts a 60dp margin from the screen width and divides by four; the result is used as
     * each content cell's height. The -1 fallback equals ViewGroup.LayoutParams.MATCH_PARENT.
     */
    init {
        if (mContext == null) {
            gridWidth = -1f
        } else {
            // four thumbnails per row
            gridWidth =
                (mContext.resources.displayMetrics.widthPixels - Utils.dp2pxFloat(mContext, 60f)) / 4f
        }
    }

    /**
     * A null or empty list does nothing and leaves the old marks. Otherwise each row is re-marked
     * by equals() against every given item.
     */
    fun setSelected(selectedItems: ArrayList<LineItem>?) {
        if (selectedItems != null && selectedItems.size > 0) {
            for (i in lineItems.indices) {
                isSelected[i] = false
                for (lineItem in selectedItems) {
                    if (lineItems[i] == lineItem) {
                        isSelected[i] = true
                        break
                    }
                }
            }
            notifyDataSetChanged()
        }
    }

    /**
     * Because forEachIndexed is inline, the return exits deselect after the first equal row. If no
     * row matches, nothing changes.
     */
    fun deselect(selectedItem: LineItem) {
        lineItems.forEachIndexed { index, it ->
            if (it == selectedItem) {
                orderSelectList.remove(selectedItem)
                isSelected[index] = false
                notifyDataSetChanged()
                return
            }
        }
    }

    /**
     * Keeps the caller's list by reference, so later removals in deselect and onClick also change
     * the caller's list.
     */
    fun selectOrder(orderList: ArrayList<LineItem>) {
        orderSelectList = orderList
        notifyDataSetChanged()
    }

    /**
     * A header is added whenever the month label differs from the previous row's label. Each month
     * therefore gets a single header only if the cursor rows are grouped by month.
     */
    fun setData(cursor: Cursor) {
        lineItems.clear()
        isSelected.clear()

        // On an empty cursor, the reads throw CursorIndexOutOfBoundsException, which is caught.
        // The continue then runs moveToNext, which ends the loop, so only the placeholder shows.
        cursor.moveToFirst()
        var curHeaderNum = 0
        var currentHeader = ""
        // Starts at -1 so that the first header gets 0. Each following header alternates between 0
        // and 1.
        var row = -1
        var headerIndex = 0
        // Counts cursor rows and is incremented before use, so the first row is 0.
        var i = -1
        do {
            i++
            try {
                val id = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID))
                val contentUri =
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                val path_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                val path: String? = if (cursor.isNull(path_index)) {
                    null
                } else {
                    cursor.getString(path_index)
                }
                // DATE_MODIFIED is stored in seconds, so it is scaled to milliseconds before
                // formatting into a year-month label.
                val end_ms = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)) * 1000
                val date = Utils.secToDate(end_ms, "yyyy년 MM월")

                try {
                    if (!currentHeader.equals(date, true)) {
                        row = (row + 1) % 2
                        // Gives the header's own index in lineItems: i content rows plus
                        // curHeaderNum earlier headers. For example, if row i=2 starts the second
                        // month, 2 + 1 = 3.
                        headerIndex = i + curHeaderNum
                        curHeaderNum++
                        currentHeader = date
                        lineItems.add(
                            LineItem(
                                true,
                                row,
                                headerIndex,
                                date,
                                id,
                                date,
                                contentUri,
                                null,
                                -1,
                                null
                            )
                        )
                    }
                } catch (e: CursorIndexOutOfBoundsException) {
                    e.printStackTrace()
                    // In a do-while, continue still evaluates moveToNext, so only this cursor row
                    // is skipped.
                    continue
                }
                try {
                    val displayname =
                        cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
                    val lineItem =
                        LineItem(false, row, headerIndex, displayname, id, date, contentUri,
                                null, Constants.CONTENT_TYPE_IMAGE, path)
                    // Taken before the add, so this equals the index the row will occupy.
                    lineItem.position = lineItems.size
                    // The number of headers so far, counted from 1. getHeaderNum builds on this
                    // value.
                    lineItem.headerNum = curHeaderNum
                    lineItems.add(lineItem)
                } catch (e: CursorIndexOutOfBoundsException) {
                    e.printStackTrace()
                    continue
                }

            } catch (e: CursorIndexOutOfBoundsException) {
                e.printStackTrace()
                continue
            }
        } while (cursor.moveToNext())
        // Adds one false per entry, headers included, so the indices line up with lineItems.
        for (item: LineItem in lineItems) {
            isSelected.add(false)
        }
        notifyDataSetChanged()
    }

    /**
     * Only entries typed "P" are listed. Everything else in fileList is skipped without a row.
     */
    fun setData(fileList: ArrayList<AttachFileData>) {
        isStorage = true
        lineItems.clear()
        isSelected.clear()

        var curHeaderNum = 0
        var currentHeader = ""
        var row = -1
        var headerIndex = 0
        for (item in fileList) {
            if (item.acrm_attach_type == "P") {
                // Uses the device's default locale, and a new formatter is built for each entry.
                var sdf = SimpleDateFormat("yyyy년 MM월")
                val date = sdf.format(Utils.convertUtctoSec(item.create_at))

                if (!currentHeader.equals(date, true)) {
                    row = (row + 1) % 2
                    // Unlike the cursor variant, this is the header's ordinal (0, 1, 2…) rather
                    // than its list position.
                    headerIndex = curHeaderNum
                    curHeaderNum++
                    lineItems.add(
                        LineItem(
                            true,
                            row,
                            headerIndex,
                            date,
                            item.acrm_seq.toString(),
                            date,
                            Uri.parse(item.acrm_attach_url),
                            null,
                            -1,
                            null
                        )
                    )
                    currentHeader = date
                }
                // The display name is empty, and the attachment URL doubles as the path.
                val lineItem =
                    LineItem(false, row, headerIndex, "", item.acrm_seq.toString(), date, Uri.parse(item.acrm_attach_url),
                            null, Constants.CONTENT_TYPE_IMAGE, item.acrm_attach_url, attach_seq = item.acrm_attach_seq)
                lineItem.position = lineItems.size
                lineItem.headerNum = curHeaderNum
                lineItems.add(lineItem)

            }
        }
        notifyDataSetChanged()
    }

    /**
     * Builds a fresh list of content rows only, in display order. The storage click uses it to
     * find the preview index.
     */
    fun getItem(): ArrayList<LineItem> {
        val list = arrayListOf<LineItem>()
        lineItems.forEach {
            if (!it.isHeader) list.add(it)
        }
        return list
    }

    /**
     * Selecting only sets the flag and informs the listener; this method never adds to
     * orderSelectList, it only removes from it on deselect. Just this row is redrawn, so other
     * badges keep their numbers until a full refresh.
     */
    private fun onClick(position: Int) {
        if (!isStorage) {
            if(selectContentListener != null){
                if(isSelected[position]){
                    isSelected[position] = false
                    selectContentListener.onDeSelectContent(lineItems[position])
                    orderSelectList.remove(lineItems[position])

                }else{
                    isSelected[position] = true
                    selectContentListener.onSelectContent(lineItems[position])
                }
                notifyItemChanged(position)
            }
        }
    }

    /**
     * An empty list yields the placeholder type for its single position.
     */
    override fun getItemViewType(position: Int): Int {
        return if (lineItems.isEmpty()) {
            VIEW_TYPE_EMPTY
        } else if (lineItems[position].isHeader) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_CONTENT
        }
    }

    /**
     * Unknown types fall back to a content holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_CONTENT -> ContentVH(parent)
            VIEW_TYPE_HEADER -> HeaderVH(parent)
            VIEW_TYPE_EMPTY -> EmptyVH(parent)
            else -> ContentVH(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_CONTENT -> {
                (holder as ContentVH).itemView.layoutParams.height = gridWidth.toInt()
                // thumbnail(0.3f) has Glide show a 30%-size version first while the full image
                // loads.
                Glide.with(holder.itemView.context).load(lineItems[position].uri).thumbnail(0.3f).into(holder.contentIV)
                if(!isStorage){
                    if(isSelected[position]){
                        holder.itemView.findViewById<RelativeLayout>(R.id.check_rl).isSelected = true
                        holder.coverV.visibility = View.VISIBLE
                    }else{
                        holder.itemView.findViewById<RelativeLayout>(R.id.check_rl).isSelected = false
                        holder.coverV.visibility = View.GONE
                    }
                    if(isImageOnly){
                        holder.checkIV.visibility = View.GONE
                        holder.itemView.findViewById<TextView>(R.id.check_num_tv).visibility = View.VISIBLE
                        if(isSelected[position]){
                            // Finds the badge number by id. An item missing from the order list
                            // gives indexOfFirst -1, which shows as "0".
                            holder.itemView.findViewById<TextView>(R.id.check_num_tv).text = (orderSelectList.indexOfFirst { it.id == lineItems[position].id } + 1).toString()
                        }else{
                            holder.itemView.findViewById<TextView>(R.id.check_num_tv).text = ""
                        }
                    }
                    // The listeners capture the position given at bind time and are replaced on
                    // every rebind.
                    holder.contentIV.setOnClickListener {
                        onClick(position)
                    }
                    holder.checkIV.setOnClickListener{
                        onClick(position)
                    }
                    // Opens a preview of this single image.
                    holder.showBigIV.setOnClickListener {
                        holder.itemView.context.startActivity(PreviewActivity.getIntent(holder.itemView.context, lineItems[position].uri.toString(), Constants.CONTENT_TYPE_IMAGE, lineItems[position].displayname, false, false, 0, false))
                    }
                }else{
                    holder.checkIV.visibility = View.GONE
                    holder.coverV.visibility = View.GONE
                    // Opens a preview of all content rows, starting at this item's index, and
                    // expects a result under FILE_RECORD_REQUEST. The cast requires the view's
                    // context to be an Activity.
                    holder.itemView.setOnClickListener {
                        val list = getItem()
                        (holder.itemView.context as Activity).startActivityForResult(PreviewActivity.getIntent(holder.itemView.context, Constants.CONTENT_TYPE_IMAGE, list.indexOf(lineItems[position]), list), Constants.FILE_RECORD_REQUEST)
                    }
                }
            }
            VIEW_TYPE_HEADER -> {
                (holder as HeaderVH).dateTV.text = lineItems[position].date
            }
            // Reuses a generic empty layout: the image and subtitle are hidden and the title says
            // there are no pictures.
            VIEW_TYPE_EMPTY -> {
                holder.itemView.setBackgroundColor(holder.itemView.context.getColor(R.color.colorWhite))
                holder.itemView.findViewById<ImageView>(R.id.feedback_empty_iv).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.feedback_empty_sub_tv).visibility =
                    View.GONE
                holder.itemView.findViewById<TextView>(R.id.feedback_empty_title_tv).text =
                    holder.itemView.context.getString(R.string.attach_no_picture)
            }
        }
    }

    /**
     * Reports one position even when empty, so the placeholder row is drawn.
     */
    override fun getItemCount(): Int {
        return if (lineItems.isEmpty()) 1 else lineItems.size
    }

    inner class ContentVH(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_content_image, parent, false)
    ) {
        val contentIV: ImageView = itemView.findViewById(R.id.content)
        val checkIV: ImageView = itemView.findViewById(R.id.check)
        val showBigIV: ImageView = itemView.findViewById(R.id.show_big)
        val coverV: View = itemView.findViewById(R.id.cover)
    }

    private inner class HeaderVH(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_content_header, parent, false)
    ) {
        val dateTV: TextView = itemView.findViewById(R.id.date)
    }

    private inner class EmptyVH(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_feedback_reply_empty, parent, false)
    )

    /**
     * View type ids shared by getItemViewType, onCreateViewHolder and onBindViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_CONTENT = 0
        private const val VIEW_TYPE_HEADER = 1
        private const val VIEW_TYPE_EMPTY = 2
    }
}
