package com.solrario.tutorvi.main.adapter

import com.solrario.tutorvi.network.data.ChatListData

/**
 * Row callbacks of the chat-room lists (main ListAdapter, ClassDetailAdapter).
 */
interface ItemTouchListener {
    fun onItemClick(chatListData: ChatListData)

    fun onLeftMenuClick(str: String)

    /**
     * The swipe menu's delete on a row.
     */
    fun onRightMenuClick(item: ChatListData)
}
