/*
 * Flattens a list of timed feedback comments, each of which may hold nested replies, into
 * RecyclerView rows and binds them in one of two modes chosen by isViewer. setData is the single
 * rebuild path. It fills dataItems with every row, adding time-marker header rows outside viewer
 * mode, and outside viewer mode it also copies them all into list, the rows actually shown. In
 * viewer mode setData leaves list alone, and scroll() grows or shrinks it as video time changes,
 * so rows appear only once their time is reached. addData merges one new comment or reply into
 * replyList and rebuilds through setData, while taps, deletes and reply selections go out through
 * itemClickListener.
 */
package com.solrario.tutorvi.preview.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.network.data.FeedbackReplyData
import com.solrario.tutorvi.record.select.adapter.ContentBaseAdapter
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferenceMgr

import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * isViewer fixes the mode for the adapter's lifetime. Viewer mode drops deleted entries, never
 * builds header rows and fills list only through scroll().
 */
class ReplyAdapter(
    mlist: ArrayList<FeedbackReplyData>,
    private var listener: itemClickListener,
    private val isViewer: Boolean
) :
    ContentBaseAdapter() {
    private var TYPE_HEADER = 0
    private val TYPE_ITEM = 1
    private val TYPE_EMPTY = 2

    /**
     * Number of header rows built by the last setData. It stays 0 in viewer mode, so getListCount
     * can always subtract it from list.size.
     */
    private var headerCount: Int = 0
    /**
     * String form of the time of the comment that opened the latest header. A new header starts
     * only when a comment's time differs from it.
     */
    private var lastHeader: String = ""

    /**
     * Every row built by setData, in display order. scroll, getIndex and getItemViewType read it.
     */
    private val dataItems = ArrayList<ReplyData>()
    /**
     * Rows bound by the RecyclerView. Outside viewer mode this is all of dataItems; in viewer mode
     * it is the subset that scroll() has revealed.
     */
    private var list = ArrayList<ReplyData>()
    /**
     * Source comments as last passed to setData. addData copies and extends it, so its top-level
     * comments need to stay in time order.
     */
    var replyList: ArrayList<FeedbackReplyData> = ArrayList()
    /**
     * Set in onCreateViewHolder and used by onBindViewHolder for drawables and preferences.
     * RecyclerView creates a holder before binding it, so it is set by the time binding runs.
     */
    lateinit var context: Context

    init {
        setData(mlist)
    }

    /**
     * One display row. setData passes the row's index in dataItems as headerNum, which makes
     * headerNum unique per row, and the current header count as position. For replies, afrTime
     * holds their parent's time.
     */
    data class ReplyData(
        val isHeader: Boolean = false,
        var headerNum: Int = 0,
        var position: Int = 0,
        var afrTime: String = "",
        var data: FeedbackReplyData,
        var parentseq: Int = 0,
        var isAttach: Boolean = false
    )

    /**
     * Rows whose time is at or before videoTime are appended if missing, and later ones are
     * removed. Example: with rows at 5, 5 and 30, videoTime 10 shows two rows, and moving to 40
     * appends the third.
     */
    fun scroll(videoTime: Int) {
        dataItems.forEach {
            if (it.afrTime.toInt() <= videoTime) {
                // indexOf uses data class equality, which compares every field, so a row rebuilt
                // with equal values still counts as present.
                if (list.indexOf(it) == -1) {
                    list.add(it)
                    notifyDataSetChanged()
                    // The listener receives the index of the row just appended, not a time.
                    listener.onScroll(list.size - 1)
                }
            } else {
                list.remove(it)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * When attachSeq is not -1, entries whose afr_seq equals it get isAttach so their new icon
     * shows; any call without it clears the mark. Example outside viewer mode, with comments at
     * 10, 10 and 25: header(10), comment, comment, header(25), comment.
     */
    fun setData(mlist: ArrayList<FeedbackReplyData>, attachSeq: Int = -1) {
        replyList.clear()
        replyList.addAll(mlist)
        dataItems.clear()
        lastHeader = ""
        headerCount = 0
        mlist.forEach {
            // Only comments ("C") open a header, so a reply with a new time never starts one and
            // never updates lastHeader.
            if (!isViewer && !lastHeader.equals(it.afr_time.toLong().toString(), true)) {
                if (it.afr_type == "C") {
                    lastHeader = it.afr_time.toLong().toString()
                    headerCount++
                    dataItems.add(
                        ReplyData(
                            true,
                            dataItems.size,
                            headerCount,
                            it.afr_time.toString(),
                            it
                        )
                    )
                }
            }

            // Outside viewer mode deleted entries are kept so that they can be drawn as a deletion
            // placeholder.
            if (!isViewer || it.del_yn == "N") {
                if (attachSeq != -1 && attachSeq == it.afr_seq) {
                    dataItems.add(
                        ReplyData(
                            false,
                            dataItems.size,
                            headerCount,
                            it.afr_time.toString(),
                            it,
                            0,
                            true
                        )
                    )
                } else {
                    dataItems.add(
                        ReplyData(
                            false,
                            dataItems.size,
                            headerCount,
                            it.afr_time.toString(),
                            it
                        )
                    )
                }
            }

            // Replies follow directly after their parent row, and they are still added when the
            // parent itself was skipped as deleted in viewer mode.
            if (it.reply_list != null) {
                // Sub replies take the time of their parent comment
                it.reply_list!!.forEach { subItem ->
                    if (!isViewer || subItem.del_yn == "N") {
                        if (attachSeq != -1 && attachSeq == subItem.afr_seq) {
                            dataItems.add(
                                ReplyData(
                                    false,
                                    dataItems.size,
                                    headerCount,
                                    it.afr_time.toString(),
                                    subItem,
                                    0,
                                    true
                                )
                            )
                        } else {
                            dataItems.add(
                                ReplyData(
                                    false,
                                    dataItems.size,
                                    headerCount,
                                    it.afr_time.toString(),
                                    subItem
                                )
                            )
                        }
                    }
                }
            }
        }

        // In viewer mode list is left as it is, so rows appear only through later scroll() calls.
        if (!isViewer) {
            list.clear()
            list.addAll(dataItems)
        }

        notifyDataSetChanged()
    }

    /**
     * Works on a copy of replyList, then rebuilds through setData, which clears any attach mark.
     * Example: times 5 and 20 plus a new comment at 12 gives 5, 12, 20.
     */
    fun addData(data: FeedbackReplyData) {
        var ml = arrayListOf<FeedbackReplyData>()
        ml.addAll(replyList)
        if (ml.size == 0) {
            ml.add(data)
        } else if (ml.get(ml.size - 1).afr_time < data.afr_time) {
            ml.add(data)
        } else {
            // Comments are kept sorted by time; replies go under their parent comment
            var inserted = false
            for ((index, it) in ml.withIndex()){
                if (data.afr_type == "C"){
                    if (data.afr_time < it.afr_time) {
                        ml.add(index, data)
                        inserted = true
                        break
                    }
                }
                else{
                    // The copy shares its FeedbackReplyData objects with replyList, so setting or
                    // extending reply_list changes the parent object itself. A reply whose parent
                    // afr_seq is not found is not added anywhere.
                    if (data.parents_afr_seq == it.afr_seq) {
                        if (it.reply_list == null || it.reply_list!!.isEmpty()) {
                            var mlist = arrayListOf<FeedbackReplyData>()
                            mlist.add(data)
                            it.reply_list = mlist
                            break
                        } else {
                            it.reply_list!!.add(data)
                            break
                        }
                    }
                }
            }
            // A comment that is not earlier than any entry, such as one equal to the last time,
            // goes to the end.
            if (data.afr_type == "C" && !inserted) {
                ml.add(data)
            }
        }
        setData(ml)
    }

    /**
     * Returns the dataItems index of the first row holding that afr_seq, or -1 if none matches. In
     * viewer mode this index refers to dataItems, not the shown list.
     */
    fun getIndex(seq: Int): Int {
        var index: Int = 0
        dataItems.forEach {
            if (it.data.afr_seq == seq)
                return index
            index++
        }
        return -1
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var reReplyV: View = view.findViewById(R.id.re_reply_view)
        var replyUserNameTv: TextView = view.findViewById(R.id.reply_user_name_tv)
        var replyDeleteIv: ImageView = view.findViewById(R.id.delete_reply_iv)
        var replyMessageTv: TextView = view.findViewById(R.id.reply_message_tv)
        var replyDateTimeTv: TextView = view.findViewById(R.id.reply_datetime_tv)
        var messageView: ViewGroup = view.findViewById(R.id.item_view)
        var deleteView: ViewGroup = view.findViewById(R.id.delete_view)
        var replyBtnTv: TextView = view.findViewById(R.id.reply_btn_tv)
        var newIconIv: ImageView = view.findViewById(R.id.new_icon_iv)
    }

    inner class EmptyHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

    }

    /**
     * Group time marker. first_line_view acts as a divider and is hidden on the top row.
     */
    inner class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var countTv: TextView = itemView.findViewById(R.id.time_marker_tv)
        var firstview: View = itemView.findViewById(R.id.first_line_view)
    }

    /**
     * Compact row used in viewer mode. Tapping it opens the reply through the listener.
     */
    class ViewerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var userNameTv: TextView = view.findViewById(R.id.user_name_tv)
        var replyMessageTv: TextView = view.findViewById(R.id.message_tv)
        var replyView: ViewGroup = view.findViewById(R.id.reply_ll)
    }

    /**
     * Empties the shown rows but keeps dataItems, so later scroll() calls can reveal rows again
     * from the start.
     */
    fun initReply() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun isHeader(position: Int): Boolean {
        return list[position].isHeader
    }

    /**
     * Because every row's headerNum is distinct, the loop counts each non-header row before
     * position. Example: for header(0), comment(1), comment(2), position 2 gives 2 + 1 = 3.
     */
    override fun getHeaderNum(position: Int): Int {
        val headerNum = list[position].headerNum
        var diff = 0
        for (i in position - 1 downTo 0) {
            if (headerNum != list[i].headerNum) {
                if (!list[i].isHeader) {
                    diff++
                }
            }
        }
        return headerNum + diff
    }

    /**
     * Outside viewer mode an empty list still reports one row, so the empty placeholder gets
     * drawn. Viewer mode reports zero.
     */
    override fun getItemCount(): Int {
        return if (!isViewer) {
            if (list.size == 0) {
                list.size + 1
            } else list.size
        } else list.size
    }

    /**
     * Rows shown minus headers. In viewer mode headerCount is 0, so this is simply list.size.
     */
    fun getListCount(): Int {
        return list.size - headerCount
    }

    /**
     * The header type is read from dataItems, which matches list outside viewer mode after
     * setData. Viewer mode never uses the header or empty types.
     */
    override fun getItemViewType(position: Int): Int {
        return if (!isViewer && isPositionEmpty(position)) TYPE_EMPTY
        else if (isViewer) TYPE_ITEM
        else if (dataItems[position].isHeader) TYPE_HEADER
        else TYPE_ITEM
    }

    /**
     * True only for position 0 while nothing is shown, which is the extra row added by
     * getItemCount.
     */
    private fun isPositionEmpty(position: Int): Boolean {
        return list.size == 0 && position == list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        return if (viewType == TYPE_HEADER) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_feedback_reply_header, parent, false)
            HeaderHolder(v)
        } else if (viewType == TYPE_EMPTY) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_feedback_reply_empty, parent, false)
            EmptyHolder(v)
        } else if (isViewer) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_feedback_reply_viewer, parent, false)
            ViewerViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_feedback_reply, parent, false)
            ViewHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewerViewHolder) {
            val replyItem = list[position]
            // acu_type "T" shows the name alone on a blue badge. Any other type shows
            // real_name(sender_name) on a green one.
            if (replyItem.data.acu_type == "T") {
                holder.userNameTv.text = replyItem.data.real_name
                holder.userNameTv.background =
                    context.getDrawable(R.drawable.bg_radius_reply_blue)
            } else {
                holder.userNameTv.text =
                    replyItem.data.real_name + "(" + replyItem.data.sender_name + ")"
                holder.userNameTv.background = context.getDrawable(R.drawable.bg_radius_reply_green)
            }
            holder.replyMessageTv.text = replyItem.data.afr_contents
            holder.replyView.setOnClickListener {
                listener.onOpenFeedbackReply(replyItem.data)
            }
        } else if (holder is ViewHolder) {
            val replyItem = list[position]
            // Comments get a reply button, and a tap sends their afr_time to onScroll unless they
            // are deleted. Replies show the indent view instead.
            if (replyItem.data.afr_type == "C") {
                holder.reReplyV.visibility = View.GONE
                holder.replyBtnTv.visibility = View.VISIBLE
                holder.replyBtnTv.setOnClickListener {
                    listener.onSelectReply(replyItem.data)
                }
                holder.itemView.setOnClickListener {
                    if (replyItem.data.del_yn == "N")
                        listener.onScroll(replyItem.data.afr_time)
                }
            } else {
                holder.reReplyV.visibility = View.VISIBLE
                holder.replyBtnTv.visibility = View.GONE
                // Holders are recycled from comment rows, so the old click listener has to be
                // cleared here.
                holder.itemView.setOnClickListener(null)
            }

            // Visibility is set in both cases because holders are recycled.
            holder.newIconIv.visibility = if (replyItem.isAttach) View.VISIBLE else View.GONE
            holder.replyMessageTv.text = replyItem.data.afr_contents

            // createdAt is parsed in this exact pattern as UTC and passed on as epoch
            // milliseconds. parse throws when the string does not start with a matching value.
            val simpl = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            simpl.timeZone = TimeZone.getTimeZone("UTC")
            val utcTime = simpl.parse(replyItem.data.createdAt)
            holder.replyDateTimeTv.text = Utils.convertTimeStampToDateTime(utcTime.time)

            holder.replyDeleteIv.setOnClickListener {
                listener.onDeleteReply(replyItem.data)
            }
            // The delete icon shows only when the au_seq stored in user preferences equals the
            // author's au_seq.
            val userData =
                PreferenceMgr.getInstance(context, PreferenceMgr.PrefName.UserInfo).userData
            holder.replyUserNameTv.text = if (replyItem.data.acu_type == "T") {
                replyItem.data.real_name
            } else
                replyItem.data.real_name + "(" + replyItem.data.sender_name + ")"

            if (userData.au_seq == replyItem.data.au_seq) {
                holder.replyDeleteIv.visibility = View.VISIBLE
            } else {
                holder.replyDeleteIv.visibility = View.GONE
            }

            // Deleted entries keep their row, but the message is swapped for the deletion view.
            if (replyItem.data.del_yn == "Y") {
                holder.deleteView.visibility = View.VISIBLE
                holder.messageView.visibility = View.GONE
            } else {
                holder.deleteView.visibility = View.GONE
                holder.messageView.visibility = View.VISIBLE
            }
        } else if (holder is HeaderHolder) {
            val data = list[position]
            if (position == 0)
                holder.firstview.visibility = View.GONE
            else
                holder.firstview.visibility = View.VISIBLE

            // Shows the afr_time of the comment that opened this group.
            holder.countTv.text = Utils.convertSecondsToHMmSs(data.data.afr_time)
        } else if (holder is EmptyHolder) {

        }
    }

    /**
     * onScroll receives a row index from scroll() but a comment's afr_time from a tap, so
     * implementations get both kinds of value.
     */
    interface itemClickListener {
        fun onScroll(videoTime: Int)
        fun onClickTime(item: FeedbackReplyData)
        fun onSelectReply(item: FeedbackReplyData)
        fun onDeleteReply(item: FeedbackReplyData)
        fun onOpenFeedbackReply(item: FeedbackReplyData)
    }
}
