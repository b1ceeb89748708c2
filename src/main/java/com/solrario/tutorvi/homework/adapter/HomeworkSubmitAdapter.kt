/*
 * Shows a list of students for one homework, keeping either those who submitted or those who did
 * not, depending on isSubmit. The constructor's filtering fills the private list, and
 * getItemCount, getItemViewType and onBindViewHolder all read only that list. When it is empty, a
 * single placeholder row is shown instead. Tapping a row opens the student's chat, and tapping the
 * detail icon on a submitted row opens the attachment. Before either submission viewer starts, the
 * detail click writes identifiers into the shared ChatMessageData fields.
 */
package com.solrario.tutorvi.homework.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.ChatActivity
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.homeworkUserData
import com.solrario.tutorvi.preview.FeedbackViewerActivity
import com.solrario.tutorvi.preview.PreviewActivity
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CircleImageView

import java.text.SimpleDateFormat

/**
 * isSubmit decides which submission state is kept and which empty-state picture and text are used.
 */
class HomeworkSubmitAdapter(var context: Context, var itemList: ArrayList<homeworkUserData>, var isSubmit:Boolean = true): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The filtered rows actually displayed; itemList is only read once, by the init block.
     */
    private var list: ArrayList<homeworkUserData> = arrayListOf()

    init {
        setAdapter(itemList)
    }

    /**
     * Appends matching rows to list without clearing it first, so rows from an earlier call stay
     * in place.
     */
    fun setAdapter(mlist: ArrayList<homeworkUserData>)
    {
        for(data in mlist)
        {
            if(isSubmit)
            {
                // Only the exact value "Y" counts as submitted and only "N" as not submitted, so a
                // row with null or any other value is dropped in both modes.
                if(data.submit_yn == "Y")
                    list.add(data)
            }
            else
            {
                if(data.submit_yn == "N")
                    list.add(data)
            }
        }

        notifyDataSetChanged()
    }

    /**
     * Reports one row for an empty list so the placeholder from isPositionEmpty can be drawn.
     */
    override fun getItemCount(): Int {
        if (list.size == 0)
            return 1


        return list.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The context property is replaced with the parent's context, which later binds and click
        // handlers use to start activities.
        context = parent.context


        // viewType comes from getItemViewType, so TYPE_EMPTY occurs only for position 0 of an
        // empty list.
        if (viewType == TYPE_EMPTY) {
            val layoutInflater = LayoutInflater.from(context)
            val view = layoutInflater.inflate(R.layout.item_empty_chat_list, parent, false)
            return EmptyViewHolder(view)
        }
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.swipe_content, parent, false)
        return ViewHolder(view)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is ViewHolder) {

            val chatItem = list[position]
            with(holder) {

                // Row layouts are shared with the chat list, so fields that do not apply here are
                // hidden on every bind.
                titleTv.visibility = View.GONE
                Glide.with(context).load(chatItem.acu_profile_url).error(R.drawable.none_img_profile).into(holder.userProfileIv)


                holder.userNameTv.text = chatItem.acu_name


                // A non-null submit_at is what marks a row as having something to open. Only then
                // are the date and the detail icon shown.
                if(chatItem.submit_at != null) {
                    itemView.findViewById<TextView>(R.id.submit_date_tv).visibility = View.VISIBLE
                    // Formats the converted submit_at as, for example, "03.07 14:05", using the
                    // device's default locale and time zone.
                    itemView.findViewById<TextView>(R.id.submit_date_tv).text= SimpleDateFormat("MM.dd HH:mm").format(
                        Utils.convertUtctoSec(chatItem.submit_at))

                    itemView.findViewById<ImageView>(R.id.submit_homework_detail_iv).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.submit_homework_detail_iv).setOnClickListener(object : OnSingleClickListener() {
                        override fun onSingleClick(v: View?) {
                            // These are shared static fields, and they must be written before the
                            // viewer starts. acr_type is fixed to "T", so the comparisons with "S"
                            // passed to both viewers below are always false.
                            ChatMessageData.ac_seq = chatItem.ac_seq
                            ChatMessageData.acr_seq = chatItem.acr_seq
                            ChatMessageData.acu_seq = chatItem.acu_seq
                            ChatMessageData.acr_type = "T"
                            ChatMessageData.au_seq = PreferenceMgr.getInstance(context, PreferenceMgr.PrefName.UserInfo).userData.au_seq

                            // Attachment type "F" goes to the feedback viewer. Any other type,
                            // including null, goes to the generic preview with a content type
                            // mapped from the attachment type.
                            if(chatItem.submit_attach_type == "F") {
                                // Only the room, attachment, user and homework identifiers are
                                // filled in, by position. The remaining fields are passed as empty
                                // strings, 0 or -1.
                                var data = ChatData(
                                    0,
                                    ChatMessageData.acr_seq,
                                    chatItem.submit_attach_seq,
                                    chatItem.submit_attach_url,
                                    "",
                                    "",
                                    ChatMessageData.acu_seq,
                                    ChatMessageData.au_seq,
                                    "",
                                    -1,
                                    "",
                                    "",
                                    "",
                                    -1,
                                    "",
                                    "",
                                    "",
                                chatItem.ah_seq,
                                chatItem.ah_title,
                                    chatItem.ahs_seq
                                )
                                context.startActivity(
                                    FeedbackViewerActivity.getIntent(
                                        context,
                                        data,
                                        chatItem.ah_title,
                                        ChatMessageData.acr_type,
                                        ChatMessageData.ac_seq,
                                        ChatMessageData.acu_seq,
                                        true,
                                        ChatMessageData.acr_type == "S"
                                    )
                                )
                            }else{
                                // A null attachment URL is passed on as an empty string.
                                context.startActivity(
                                    PreviewActivity.getIntent(
                                        context,
                                        chatItem.submit_attach_url?:"",
                                        Constants.getContentTypeFromMessageType(chatItem.submit_attach_type),
                                        "",
                                        true,
                                        ChatMessageData.acr_type == "S"
                                    )
                                )
                            }


                        }
                    })

                }else{
                    // Rows are recycled, so both views are hidden and the listener is cleared.
                    // Otherwise a reused row could show another student's date or open their
                    // attachment.
                    itemView.findViewById<TextView>(R.id.submit_date_tv).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.submit_homework_detail_iv).visibility = View.GONE
                    itemView.findViewById<ImageView>(R.id.submit_homework_detail_iv).setOnClickListener(null)
                }


                badgeCategoryTv.visibility = View.GONE
                badgeIconTv.visibility = View.GONE
                waitInviteTV.visibility = View.GONE


                arrowIv.visibility = View.VISIBLE

                // The whole row opens the student's chat. The ChatListData is built positionally
                // from the row's room and user identifiers, with room type "T" and "Y" set as one
                // of its flags.
                itemView.setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View?) {
                        context.startActivity(
                            ChatActivity.getIntent(
                                context,
                                ChatListData(
                                    0,
                                    chatItem.ac_seq,
                                    "",
                                    chatItem.acr_seq,
                                    "T",
                                    chatItem.acu_seq,
                                    chatItem.acu_name,
                                    "",
                                    "Y",
                                    0,
                                    0,
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                )
                            )
                        )
                    }
                })

            }

        }

        else if (holder is EmptyViewHolder) {
            // The placeholder's picture and text depend on isSubmit. With isSubmit true, the text
            // says no one has submitted. With it false, the text says everyone has.
            with(holder.itemView) {
                findViewById<TextView>(R.id.empty_title_tv).visibility = View.VISIBLE

                if(isSubmit) {
                    Glide.with(this.context)
                        .load(R.drawable.empty)
                        .into(this.findViewById<ImageView>(R.id.feedback_empty_iv))
                    this.findViewById<TextView>(R.id.empty_title_tv).text = this.context.getString(R.string.homework_empty_no_submit)
                }else{
                    Glide.with(this.context)
                        .load(R.drawable.empty_complete)
                        .into(this.findViewById<ImageView>(R.id.feedback_empty_iv))
                    this.findViewById<TextView>(R.id.empty_title_tv).text = this.context.getString(R.string.homework_empty_all_submit)
                }

                this.findViewById<TextView>(R.id.empty_sub_tv).visibility = View.GONE
            }

        }

    }

    /**
     * Caches the views used on every bind. The submit date and the detail icon are instead looked
     * up with findViewById on each bind.
     */
    class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        var userProfileIv: CircleImageView = view.findViewById(R.id.user_thumb_iv)
        var userNameTv: TextView = view.findViewById(R.id.user_name_tv)
        var titleTv: TextView = view.findViewById(R.id.room_title_tv)
        var badgeCategoryTv: TextView = view.findViewById(R.id.badge_category_tv)
        var badgeIconTv: TextView = view.findViewById(R.id.badge_chat_tv)
        var arrowIv: ImageView = view.findViewById(R.id.list_arr_iv)
        var waitInviteTV: TextView = view.findViewById(R.id.waiting_invite_tv)
    }

    class EmptyViewHolder (view: View): RecyclerView.ViewHolder(view)

    /**
     * Chooses the layout for a position. For example, an empty list gives a count of 1, and
     * position 0 returns TYPE_EMPTY.
     */
    override fun getItemViewType(position: Int): Int {
        return if (isPositionEmpty(position)) {
            TYPE_EMPTY

        } else TYPE_ITEM

    }

    private val TYPE_ITEM = 1
    private val TYPE_EMPTY = 2

    /**
     * Returns true only when list is empty and position is 0 (which equals list.size). Any
     * position of a non-empty list gives false.
     */
    private fun isPositionEmpty(position: Int): Boolean {

        if (list.size == 0) {
            return if (position == list.size) {
                true
            } else
                return false

        } else
            return false
    }
}
