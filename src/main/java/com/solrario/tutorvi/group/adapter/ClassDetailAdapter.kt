/*
 * Shows a class's chat rooms as swipeable rows in a RecyclerView, with one placeholder row when
 * the list is empty. setAdapter swaps in a whole list, and updateItem merges one room, matched by
 * acr_seq, into the current list. Binding casts the context taken in onCreateViewHolder to
 * BaseActivity to read the signed-in user, so the adapter has to be shown inside a BaseActivity.
 * Row taps and delete taps go to the ItemTouchListener, and the isChatOpen flag, shared by all
 * rows, blocks a second room from opening for one second after a tap.
 */
package com.solrario.tutorvi.group.adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.main.adapter.ItemTouchListener
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.util.Event
import com.solrario.tutorvi.util.view.CircleImageView
import com.solrario.tutorvi.util.view.SwipeItemLayout

class ClassDetailAdapter(private var list: ArrayList<ChatListData>, val mItemtouch: ItemTouchListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * This flag is shared by every row, so while it is set a tap on any other row is ignored too,
     * not only a repeat tap on the same row.
     */
    internal var isChatOpen = false
    private val TYPE_ITEM = 1
    private val TYPE_EMPTY = 2
    /**
     * This is set in onCreateViewHolder, which RecyclerView always calls before it binds a holder,
     * so onBindViewHolder can use it.
     */
    lateinit var context : Context

    /**
     * Replaces the backing list reference outright and redraws every row. With sortByName the
     * list is first sorted in place by the member's name.
     */
    fun setAdapter(mlist: ArrayList<ChatListData>, sortByName: Boolean = false) {
        if (sortByName) mlist.sortBy { it.acu_name }
        list = mlist
        notifyDataSetChanged()
    }

    /**
     * A room with no matching acr_seq is inserted at index 0 even when sortByName is true, because
     * the name sort runs only in setAdapter.
     */
    fun updateItem(data: ChatListData, sortByName: Boolean = false) {
        if (!updateCheck(data, sortByName)) {
            list.add(0, data)
        }
        notifyDataSetChanged()
    }

    /**
     * Returns true when a room with the same acr_seq was found and replaced. With sortByName it
     * keeps its place; otherwise it moves to the top. For example, rooms 1, 2, 3 and an update for
     * room 3 become 3', 1, 2. Returning right after changing the list is needed, because the loop
     * walks the ArrayList's fail-fast iterator. Only the first match is handled.
     */
    private fun updateCheck(data: ChatListData, sortByName: Boolean) : Boolean {
        for ((index, value) in list.withIndex()) {
            if (value.acr_seq == data.acr_seq) {
                if (sortByName) {
                    list[index] = data
                    return true
                } else {
                    list.remove(value)
                    list.add(0, data)
                    return true
                }
            }
        }
        return false
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        // The empty layout is used only for the type that getItemViewType gives to the placeholder
        // position.
        return if (viewType == TYPE_EMPTY) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_empty_chat_list, parent, false)
            EmptyViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_swip_chat, parent, false)
            ViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is EmptyViewHolder) {
            val emptyTv = holder.itemView.findViewById<TextView>(R.id.empty_title_tv)
            emptyTv.text = context.getString(R.string.class_member_empty_title)
            val emptyDesTv = holder.itemView.findViewById<TextView>(R.id.empty_sub_tv)
            emptyDesTv.visibility = View.GONE
        } else if (holder is ViewHolder) {
            // Position maps straight to a list index, because the placeholder row exists only when
            // the list is empty.
            val chatItem = list[position]
            holder.titleTv.visibility = View.GONE
            Glide.with(context).load(chatItem.acu_profile_url).error(R.drawable.none_img_profile).into(holder.userProfileIv)
            val data = chatItem.acu_list
            var sName: String? = ""

            // With exactly two members, the name shown is the member whose au_seq differs from the
            // current user's. If neither member differs, the name stays empty. Any other member
            // count, or a null list, shows the room's own acu_name.
            if (data != null && data.size == 2) {
                // One-to-one room: show the other member's name
                for (item in data) {
                    if (item.au_seq != (context as BaseActivity).user.au_seq) {
                        sName = item.acu_name
                    }
                }
                holder.userNameTv.text = sName
            } else {
                sName = chatItem.acu_name
                holder.userNameTv.text = sName
            }
            // Holders are recycled, so each bind resets these views.
            holder.badgeCategoryTv.visibility = View.GONE
            holder.waitInviteTV.visibility = View.GONE
            holder.arrowIv.visibility = View.GONE

            // The badge shows only a positive count. Zero hides it.
            if (chatItem.unconfirmedCount > 0) {
                holder.badgeIconTv.visibility = View.VISIBLE
                holder.badgeIconTv.text = chatItem.unconfirmedCount.toString()
            } else {
                holder.badgeIconTv.visibility = View.GONE
            }

            holder.itemView.setOnClickListener(object : OnSingleClickListener(){
                override fun onSingleClick(v: View?) {
                    // Only rooms whose use_yn is exactly "Y" open. Any other value, including
                    // null, shows the waiting toast.
                    if (chatItem.use_yn == "Y") {
                        if (!isChatOpen) {
                            isChatOpen = true
                            Event.trackingEvent(Event.EVENT_CHAT, Event.EVENT_ROOM, Event.EVENT_HOME)
                            mItemtouch.onItemClick(chatItem)
                            // Block repeated opening for a second
                            Handler().postDelayed({ isChatOpen = false }, 1000L)
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.home_msg_wait), Toast.LENGTH_SHORT).show()
                    }
                }

            })

            // The adapter does not remove the room itself. Its list changes only through
            // setAdapter or updateItem.
            holder.deleteTv.setOnClickListener(object : OnSingleClickListener(){
                override fun onSingleClick(v: View?) {
                    mItemtouch.onRightMenuClick(chatItem)
                }
            })

        }
    }

    override fun getItemCount(): Int {
        // An empty list still reports one item, so the placeholder appears. For example, 0 rooms
        // gives a count of 1, and 3 rooms gives 3.
        return if (list.size == 0)
            list.size + 1
        else
            list.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (position.isPositionEmpty()) {
            TYPE_EMPTY
        } else {
            TYPE_ITEM
        }
    }

    /**
     * This is true only for position 0 when the list is empty. With any room present, every
     * position is a normal item.
     */
    private fun Int.isPositionEmpty(): Boolean {
        return this == list.size && list.size == 0
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var swipeItemView = view.findViewById<SwipeItemLayout>(R.id.swipe_layout)
        var userProfileIv = view.findViewById<CircleImageView>(R.id.user_thumb_iv)
        var userNameTv = view.findViewById<TextView>(R.id.user_name_tv)
        var titleTv = view.findViewById<TextView>(R.id.room_title_tv)
        var badgeCategoryTv = view.findViewById<TextView>(R.id.badge_category_tv)
        var badgeIconTv = view.findViewById<TextView>(R.id.badge_chat_tv)
        var arrowIv = view.findViewById<ImageView>(R.id.list_arr_iv)
        var deleteTv = view.findViewById<TextView>(R.id.delete_tv)
        var waitInviteTV = view.findViewById<TextView>(R.id.waiting_invite_tv)
    }


    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
