/*
 * Displays a list of homework entries in a RecyclerView, and shows a single empty-state row when
 * the list has no items. getItemViewType picks the row kind, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills it in. For the empty row, binding sets a fixed
 * message. For each homework row, binding shows the status badge, title, submission ratio and
 * progress, and wires up a tap and an overflow menu. Detail, edit and resend all start activities
 * for result with request code 1006 by casting the row's context to Activity, so the list must be
 * hosted directly in an Activity. Deletion is handed to the listener given to setListener, and
 * only after the user confirms.
 */
package com.solrario.tutorvi.homework.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.CreateGroupChatActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.homework.CreateHomeworkActivity
import com.solrario.tutorvi.homework.HomeworkDetailActivity
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.CommonDialog

class HomeworkListAdapter (
    pContext: Context,
    data: ArrayList<homeworkData>,
    var isStudent: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var context = pContext
    var itemData = data
    private val VIEWTYPE_ITEM = 1
    /**
     * Only VIEWTYPE_EMPTY is compared in onCreateViewHolder, so any other view type value inflates
     * a homework row.
     */
    private var VIEWTYPE_EMPTY = 0

    /**
     * Stays null until setListener is called; because the call site uses a safe call, confirming a
     * delete without a listener does nothing.
     */
    internal var deleteListener: deleteHomeworkListener? = null

    interface deleteHomeworkListener {
        /**
         * Receives the ah_seq and ac_seq of the row whose delete was confirmed.
         */
        fun deleteHomework(ah_seq : Int, ac_seq : Int)
    }

    inner class ViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

    }
    /**
     * Holds the empty-state row, not a header; onBindViewHolder tells the two kinds apart by
     * holder type.
     */
    inner class ViewHeaderHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The empty layout is reused here with only its title shown.
        return if(viewType == VIEWTYPE_EMPTY) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_empty_chat_list, parent, false)
            ViewHeaderHolder(view)
        } else {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_homework_content, parent, false)
            ViewHolder(view)
        }

    }

    override fun getItemCount(): Int {
        // An empty list still reports one row, so the empty-state view is drawn at position 0
        // instead of a blank list.
        return if(itemData.size == 0) 1 else itemData.size
    }

    override fun getItemViewType(position: Int): Int {
        // The type depends only on list size, so either every row is a homework row or the only
        // row is the empty one.
        if (itemData.size == 0) {
            return VIEWTYPE_EMPTY
        } else {
            return VIEWTYPE_ITEM
        }
    }

    /**
     * Keeps the passed list itself as the backing data and redraws all rows, which also switches
     * between empty and filled states.
     */
    fun setAdapter(data: ArrayList<homeworkData>) {
        itemData = data
        notifyDataSetChanged()
    }

    fun setListener(listener: deleteHomeworkListener) {
        deleteListener = listener
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ViewHeaderHolder) {
            holder.itemView.findViewById<TextView>(R.id.empty_title_tv).setText(context.getString(R.string.homework_no_data))
            // The shared empty layout has a subtitle that this list does not use.
            holder.itemView.findViewById<TextView>(R.id.empty_sub_tv).visibility = View.GONE
        } else {
            val item = itemData[position]
            holder.itemView.apply {
                // Only the exact status "START" is shown as in progress; any other value,
                // including null, falls through to the completed style.
                if (item.ah_status == "START") {
                    findViewById<TextView>(R.id.homework_status_tv).text =
                        holder.itemView.context.getString(R.string.homework_ing)
                    findViewById<TextView>(R.id.homework_status_tv).background =
                        holder.itemView.context.getDrawable(R.drawable.radius_ing)
                    findViewById<TextView>(R.id.homework_status_tv).setTextColor(
                        holder.itemView.context.getColor(
                            R.color.ImportantColor
                        )
                    )
                } else {
                    findViewById<TextView>(R.id.homework_status_tv).text =
                        holder.itemView.context.getString(R.string.homework_compelete)
                    findViewById<TextView>(R.id.homework_status_tv).background =
                        holder.itemView.context.getDrawable(R.drawable.radius_compelete)
                    findViewById<TextView>(R.id.homework_status_tv).setTextColor(
                        holder.itemView.context.getColor(
                            R.color.TextSubColor
                        )
                    )
                }

                findViewById<TextView>(R.id.homwowrk_title_tv).text = item.ah_title
                // Guards against dividing by zero when no students are assigned. The ratio is
                // computed in float and then truncated, so 3 of 4 gives 75 and 2 of 3 gives 66.
                if (item.total_cnt_stu > 0) {
                    var percnet = ((item.total_cnt_submit.toFloat() / item.total_cnt_stu.toFloat()) * 100).toInt()
                    findViewById<ProgressBar>(R.id.homework_pb).progress = percnet
                } else {
                    findViewById<ProgressBar>(R.id.homework_pb).progress = 0
                }
                // Builds text such as "3/4", with the submitted count highlighted in MainColor.
                var textString = Utils.highLightText(
                    context,
                    "${item.total_cnt_submit}/${item.total_cnt_stu}",
                    item.total_cnt_submit.toString(),
                    R.color.MainColor
                )
                findViewById<TextView>(R.id.homwowrk_percent_tv).text = textString


                // Tapping the row opens the detail screen for this item and expects a result under
                // request code 1006.
                setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View?) {
                        (holder.itemView.context as Activity).startActivityForResult(
                            HomeworkDetailActivity.getIntent(
                                holder.itemView.context,
                                item
                            ), 1006
                        )
                    }
                })
                // The menu is built fresh on every tap, so removing an entry below affects only
                // this popup.
                findViewById<ImageView>(R.id.more_iv).setOnClickListener {
                    var popup =
                        PopupMenu(holder.itemView.context, holder.itemView.findViewById<ImageView>(R.id.more_iv))
                    popup.menuInflater.inflate(R.menu.menu_content_more, popup.menu)
                    // Ended homework cannot be resent, so that menu entry is dropped.
                    if(item.ah_status == "END") {
                        popup.menu.removeItem(R.id.menu_resend)
                    }
                    // item is captured from this bind. If setAdapter later replaces the list, a
                    // popup that is already open still acts on the old entry.
                    popup.setOnMenuItemClickListener { menuItem ->
                        when(menuItem.itemId) {
                            R.id.menu_delete -> {
                                var dialog = CommonDialog(holder.itemView.context)
                                dialog.showYesNoDialog(holder.itemView.context.getString(R.string.homework_delete_title),
                                    holder.itemView.context.getString(R.string.homework_delete_msg),
                                    holder.itemView.context.getString(R.string.common_cancel),
                                    holder.itemView.context.getString(R.string.homework_delete),
                                    object : CommonDialog.DialogCallbackListener {
                                        override fun onSelectYes() {
                                            // Runs only after the user picks the delete option in
                                            // the confirmation dialog; the adapter does not remove
                                            // the row itself.
                                            deleteListener?.deleteHomework(item.ah_seq, item.ac_seq)
                                        }
                                        override fun onSelectNo() {

                                        }
                                    })
                            }
                            // Edit opens the create screen filled with this item and uses the same
                            // request code as the detail screen.
                            R.id.menu_edit -> {
                                (holder.itemView.context as Activity).startActivityForResult(
                                    CreateHomeworkActivity.getIntent(
                                        holder.itemView.context,
                                        item
                                    ), 1006
                                )
                            }
                            // Resend passes the class and homework sequence numbers and a true
                            // flag to the group-chat screen.
                            R.id.menu_resend -> {
                                (holder.itemView.context as Activity).startActivityForResult(
                                    CreateGroupChatActivity.getIntent(
                                        holder.itemView.context,
                                        item.ac_seq,
                                        item.ah_seq,
                                        true
                                    ), 1006
                                )
                            }
                        }
                        // Returning false reports the menu click as not consumed, after the
                        // selected action has already run.
                        false
                    }
                    popup.show()
                }
            }
        }

    }
}
