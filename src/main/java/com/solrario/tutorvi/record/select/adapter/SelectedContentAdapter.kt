/*
 * Shows the content items the user has picked as a row of rounded thumbnails with a type icon,
 * which can be reordered by dragging and removed with a delete button. addData, addDatas and
 * deleteData change the backing list and then redraw every row. onItemMove, reached through
 * ItemTouchHelperAdapter, reorders that list and passes the new order to the
 * SelectContentListener. The delete button removes its item and hands it to onDeleteSelectContent.
 */
package com.solrario.tutorvi.record.select.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.record.select.ItemTouchHelperAdapter
import com.solrario.tutorvi.record.select.SelectContentListener
import com.solrario.tutorvi.record.select.data.LineItem
import com.solrario.tutorvi.util.Constants
import java.util.Collections

class SelectedContentAdapter(private val mContext: Context, private val selectContentListener: SelectContentListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchHelperAdapter {

    /**
     * The one list every method here reads and changes; row positions in the view holders index
     * straight into it.
     */
    private var lineItems = ArrayList<LineItem>()

    fun addData(item: LineItem) {
        lineItems.add(item)
        notifyDataSetChanged()
    }

    /**
     * Replaces the whole list rather than appending, so passing an empty list empties the view.
     */
    fun addDatas(item: ArrayList<LineItem>) {
        lineItems.clear()
        lineItems.addAll(item)
        notifyDataSetChanged()
    }

    /**
     * remove drops only the first element equal to item and leaves the list as it was when nothing
     * matches; the full redraw runs either way.
     */
    fun deleteData(item: LineItem) {
        lineItems.remove(item)
        notifyDataSetChanged()
    }

    val data: ArrayList<LineItem> get() {
        return lineItems
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SelectedVH(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as SelectedVH

        // With this drawable as background and clipToOutline set, the loaded image is clipped to
        // the background's outline.
        vh.contentIV.background = vh.drawable
        vh.contentIV.clipToOutline = true

        // 111: video, 112: photo, 113: pdf
        when (lineItems[position].type) {
            Constants.CONTENT_TYPE_VIDEO -> {
                Glide.with(mContext).load(lineItems[position].uri).into(vh.contentIV)
                vh.typeIV.setImageResource(R.drawable.ic_add_file_video)
            }
            Constants.CONTENT_TYPE_IMAGE -> {
                Glide.with(mContext).load(lineItems[position].uri).into(vh.contentIV)
                vh.typeIV.setImageResource(R.drawable.ic_add_file_photo)

            }
            // Files show a fixed pdf thumbnail from resources instead of loading their uri.
            Constants.CONTENT_TYPE_FILE -> {
                Glide.with(mContext).load(R.drawable.ic_add_file_pdf_thum).into(vh.contentIV)
                vh.typeIV.setImageResource(R.drawable.ic_add_file_pdf)
            }
        }
    }

    override fun getItemCount(): Int {
        return lineItems.size
    }

    /**
     * Moves one item by swapping it a slot at a time toward the target, so the items in between
     * keep their order. Example: in [A,B,C], moving 0 to 2 swaps (0,1) then (1,2), giving [B,C,A];
     * moving 2 to 0 swaps (2,1) then (1,0), giving [C,A,B]. Returns true every time.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(lineItems, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(lineItems, i, i - 1)
            }
        }

        // Only the moved row is animated here; the other rows are not rebound.
        notifyItemMoved(fromPosition, toPosition)
        // data hands over the adapter's own list rather than a copy, so the listener sees the
        // new order.
        selectContentListener.onMoveContent(data)

        return true
    }

    private inner class SelectedVH(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_selected_content, parent, false)), View.OnClickListener {
        override fun onClick(v: View) {
            val position = adapterPosition
            // adapterPosition is NO_POSITION while the row is being removed or laid out, and the
            // click is ignored then.
            if (position == RecyclerView.NO_POSITION) return
            // removeAt returns the removed item, so the listener gets it after the list has
            // already shrunk.
            selectContentListener.onDeleteSelectContent(lineItems.removeAt(position))
            notifyDataSetChanged()
        }

        var contentIV: ImageView = itemView.findViewById(R.id.content)
        var typeIV: ImageView = itemView.findViewById(R.id.type)
        var deleteIV: ImageView = itemView.findViewById(R.id.delete)

        /**
         * Loaded once when the holder is created and reused as the thumbnail background on every
         * bind.
         */
        val drawable = parent.context.getDrawable(R.drawable.bg_corner4_stroke_maincolor) as GradientDrawable

        init {
            contentIV = itemView.findViewById(R.id.content)
            typeIV = itemView.findViewById(R.id.type)
            deleteIV = itemView.findViewById(R.id.delete)

            // A tap on the delete icon goes to this holder's onClick.
            deleteIV.setOnClickListener(this)
        }
    }
}
