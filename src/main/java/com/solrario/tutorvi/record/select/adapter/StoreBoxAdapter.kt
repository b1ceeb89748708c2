/*
 * Shows stored content as a grouped list with header rows, where each item has a thumbnail, a file
 * name and a checkbox, and keeps track of which items are checked. setData loads the items and
 * resets a parallel list of flags to unchecked. setSelected and deselect mark items by equality. A
 * tap on the name or the checkbox flips the flag and reports the change to the
 * SelectContentListener. setData is the only method that changes the length of either list, and it
 * keeps the two lengths equal.
 */
package com.solrario.tutorvi.record.select.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.record.select.SelectContentListener
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Constants

class StoreBoxAdapter(private val mConntext: Context?, private val selectContentListener: SelectContentListener?) : ContentBaseAdapter() {

    private val lineItems = ArrayList<LineItem>()
    /**
     * Parallel to lineItems: isSelected[i] is the checked state of lineItems[i].
     */
    private val isSelected = ArrayList<Boolean>()

    // Adds the number of preceding non-header items from other groups to the item's header number
    override fun getHeaderNum(position: Int): Int {
        val headerPosition = lineItems[position].headerNum
        var headerCount = 0

        // Example: items [H0 header, a in group 0, H1 header, b in group 1, c in group 1] at
        // position 4. The scan skips b (same group) and both headers, and counts a, so the result
        // is 1 + 1 = 2.
        var index = position - 1
        while (index >= 0) {
            if (headerPosition != lineItems[index].headerNum && !lineItems[index].isHeader) {
                headerCount++
            }
            index--
        }

        return headerPosition + headerCount
    }

    /**
     * No notify call happens here, so the view is not redrawn until one is made elsewhere.
     */
    fun setData(data: ArrayList<LineItem>) {
        lineItems.clear()
        lineItems.addAll(data)

        isSelected.clear()
        for (i in lineItems.indices) {
            isSelected.add(false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ContentVH(parent)
    }

    override fun isHeader(position: Int): Boolean {
        return lineItems[position].isHeader
    }

    override fun getItemCount(): Int {
        return lineItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = lineItems[position]
        val vh = holder as ContentVH

        // Anything other than a photo (112) or a video (111) gets the pdf thumbnail
        if (item.type != Constants.CONTENT_TYPE_IMAGE && item.type != Constants.CONTENT_TYPE_VIDEO) {
            Glide.with(vh.itemView.context)
                    .load(R.drawable.ic_add_file_pdf_thum)
                    .into(vh.thumbIV)
        } else {
            // Loads a 30%-size version first while the full image loads, and shows no_image until
            // either arrives.
            Glide.with(vh.itemView.context)
                    .load(item.uri)
                    .centerCrop()
                    .placeholder(R.drawable.no_image)
                    .thumbnail(0.3f)
                    .into(vh.thumbIV)
        }

        vh.filenameTV.text = item.displayname

        if (isSelected[position]) {
            vh.checkIV.setImageResource(R.drawable.btn_check_box_on)
        } else {
            vh.checkIV.setImageResource(R.drawable.btn_check_box_off)
        }

        // The lambdas keep the position of this bind; onClick uses it to index both lists.
        vh.filenameTV.setOnClickListener { onClick(position) }
        vh.checkIV.setOnClickListener { onClick(position) }
    }

    fun setSelected(selectedItems: ArrayList<LineItem>?) {
        // A null or empty list returns early and leaves the current checks as they are instead of
        // clearing them.
        if (selectedItems == null || selectedItems.size <= 0) {
            return
        }

        // Each item is checked against the whole selection with ==, so items that are absent from
        // selectedItems end up unchecked.
        var index = 0
        for (li in lineItems) {
            isSelected[index] = false
            for (selectedLi in selectedItems) {
                if (li == selectedLi) {
                    isSelected[index] = true
                    break
                }
            }
            index++
        }

        notifyDataSetChanged()
    }

    /**
     * Unchecks only the first equal item and redraws just that row; unlike onClick, it makes no
     * listener call.
     */
    fun deselect(selectedItem: LineItem) {
        var index = 0

        for (li in lineItems) {
            if (li == selectedItem) {
                isSelected[index] = false
                notifyItemChanged(index)
                break
            }

            index++
        }
    }

    internal fun onClick(position: Int) {
        val listener = selectContentListener

        // Without a listener the tap does nothing, not even toggle the box.
        if (listener != null) {
            if (isSelected[position]) {
                isSelected[position] = false
                listener.onDeSelectContent(lineItems[position])
            } else {
                isSelected[position] = true
                listener.onSelectContent(lineItems[position])
            }

            notifyItemChanged(position)
        }
    }

    private inner class ContentVH(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_storebox, parent, false)) {
        val thumbIV: ImageView = itemView.findViewById(R.id.thumb)
        val filenameTV: TextView = itemView.findViewById(R.id.filenmae)
        val checkIV: ImageView = itemView.findViewById(R.id.check)
    }
}
