package com.solrario.tutorvi.main.adapter

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.group.adapter.ClassDetailAdapter.EmptyViewHolder
import com.solrario.tutorvi.group.adapter.ClassDetailAdapter.ViewHolder
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.util.Event

/**
 * Chat-room rows keyed by acr_seq. The first inviteCount rows are class-invite placeholders. In
 * share mode rows are single-selectable and have no swipe menu; the chosen row is selectItem.
 */
class ListAdapter(private var list: ArrayList<ChatListData>, private val listener: ItemTouchListener?,
                  private val isShare: Boolean = false, private var inviteCount: Int = 0)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var isChatOpen = false
    private val TYPE_ITEM = 1
    private val TYPE_EMPTY = 2
    lateinit var context: Context

    var selectItem: ChatListData? = null
        private set

    /**
     * Takes the list reference as it is (the caller may pass the same list back) and redraws.
     */
    fun setAdapter(mlist: ArrayList<ChatListData>, inviteCount: Int) {
        list = mlist
        this.inviteCount = inviteCount
        notifyDataSetChanged()
    }

    /**
     * The room with the same acr_seq moves to the top of the rooms (below the invite rows) with
     * the new data; an unknown room is put there.
     */
    fun updateItem(data: ChatListData) {
        for (value in list) {
            if (value.acr_seq == data.acr_seq) {
                list.remove(value)
                break
            }
        }
        list.add(Math.min(inviteCount, list.size), data)
        notifyDataSetChanged()
    }

    fun removeItem(data: ChatListData) {
        for (value in list) {
            if (value.acr_seq == data.acr_seq) {
                list.remove(value)
                break
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        return if (viewType == TYPE_EMPTY) {
            EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_empty_chat_list, parent, false))
        } else {
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_swip_chat, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is ViewHolder) return
        val chatItem = list[position]
        val isInvite = position < inviteCount

        holder.swipeItemView.close(false)
        holder.swipeItemView.isSwipeEnabled = !isShare
        Glide.with(context).load(chatItem.acu_profile_url).error(R.drawable.none_img_profile).into(holder.userProfileIv)

        // Two members: the other member's name. Invite rows carry only the class name.
        val members = chatItem.acu_list
        if (isInvite) {
            holder.userNameTv.text = chatItem.ac_name
        } else if (members != null && members.size == 2) {
            holder.userNameTv.text = members.firstOrNull { it.au_seq != (context as BaseActivity).user.au_seq }?.acu_name ?: ""
        } else {
            holder.userNameTv.text = chatItem.acu_name
        }
        holder.titleTv.text = chatItem.ac_name
        holder.titleTv.visibility = if (isInvite || chatItem.ac_name.isEmpty()) View.GONE else View.VISIBLE
        holder.badgeCategoryTv.visibility = View.GONE
        holder.waitInviteTV.visibility = if (isInvite) View.VISIBLE else View.GONE

        if (chatItem.unconfirmedCount > 0) {
            holder.badgeIconTv.visibility = View.VISIBLE
            holder.badgeIconTv.text = chatItem.unconfirmedCount.toString()
        } else {
            holder.badgeIconTv.visibility = View.GONE
        }

        val isSelected = isShare && selectItem?.acr_seq == chatItem.acr_seq
        holder.itemView.isSelected = isSelected
        holder.arrowIv.visibility = if (isSelected) View.VISIBLE else View.GONE

        holder.itemView.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // Only rooms with use_yn "Y" open or can be chosen.
                if (chatItem.use_yn != "Y") {
                    Toast.makeText(context, context.getString(R.string.home_msg_wait), Toast.LENGTH_SHORT).show()
                } else if (isShare) {
                    selectItem = if (isSelected) null else chatItem
                    notifyDataSetChanged()
                } else if (!isChatOpen && listener != null) {
                    isChatOpen = true
                    Event.trackingEvent(Event.EVENT_CHAT, Event.EVENT_ROOM, Event.EVENT_HOME)
                    listener.onItemClick(chatItem)
                    // Block repeated opening for a second
                    Handler().postDelayed({ isChatOpen = false }, 1000L)
                }
            }
        })

        holder.deleteTv.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                holder.swipeItemView.close()
                listener?.onRightMenuClick(chatItem)
            }
        })
    }

    /**
     * An empty list shows one placeholder row.
     */
    override fun getItemCount(): Int {
        return if (list.size == 0) 1 else list.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (list.size == 0) TYPE_EMPTY else TYPE_ITEM
    }
}
