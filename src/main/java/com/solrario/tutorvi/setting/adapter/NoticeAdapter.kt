/*
 * Feeds a RecyclerView with a blank 20 dp spacer as row 0, followed by one row per notice. Every
 * adapter position after 0 maps to list index position - 1, so getItemCount, getItemViewType and
 * onBindViewHolder must all agree on that shift. Each notice row shows a title picked by locale
 * and the creation date reformatted, and tapping it opens PopupActivity with that notice.
 */
package com.solrario.tutorvi.setting.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.network.data.NoticeData
import com.solrario.tutorvi.popup.PopupActivity
import com.solrario.tutorvi.util.Utils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class NoticeAdapter(pContext: Context, private val list: ArrayList<NoticeData>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var context: Context = pContext
    /**
     * Serves both as the spacer's view type and as the only spacer position.
     */
    private val TYPE_MARGIN = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        if (viewType == TYPE_MARGIN) {
            // The spacer's height is 20 dp passed through Utils.dp2px.
            val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(context, 20))
            val view = View(context)
            view.layoutParams = params
            viewHolder = BlankHolder(view)
            return viewHolder
        } else {
            val view: View = LayoutInflater.from(context)
                    .inflate(R.layout.item_notice_list, parent, false)
            viewHolder = ViewHolder(view)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ViewHolder -> {
                // Position 0 is the top margin, so items start at position 1
                val item = list[position - 1]
                // createdAt must match this pattern with a literal T; otherwise parse throws
                // ParseException and binding fails.
                val sDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                val sFormatDate = sDateFormat.parse(item.createdAt)

                // Only the exact locale string "ko_KR" gets an_title; any other, including plain
                // "ko" or "ko_US", gets an_title_en.
                if (Locale.getDefault().toString() == "ko_KR") {
                    holder.titleTv.text = item.an_title
                } else {
                    holder.titleTv.text = item.an_title_en
                }

                // Keeps only the date part, so a value in the form yyyy-MM-ddTHH:mm:ss is shown as
                // yyyy/MM/dd.
                holder.dateTv.text = SimpleDateFormat("yyyy/MM/dd").format(sFormatDate)

                holder.itemView.setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View?) {
                        context.startActivity(PopupActivity.getIntent(context, item))
                    }
                })
            }
        }

    }

    override fun getItemCount(): Int {
        // The extra row is the spacer, so an empty list still yields one row.
        return list.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 gets type 0 and every other position gets type 2, which onCreateViewHolder
        // treats as a notice row.
        return if (isPositionMargin(position)) {
            TYPE_MARGIN
        } else {
            2
        }
    }

    private fun isPositionMargin(position: Int): Boolean {
        return position == TYPE_MARGIN
    }

    class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        var titleTv: TextView = view.findViewById(R.id.notice_title_tv)
        var dateTv: TextView = view.findViewById(R.id.notice_date_tv)
    }

    inner class BlankHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
