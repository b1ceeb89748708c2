/*
 * Builds the rows of a chat RecyclerView from chat messages, inserting a date divider row before
 * each run of messages that share a day, and binds each row to a send, receive or divider layout.
 * setData rebuilds every row from scratch, addData appends one message at the end, and changeData
 * replaces a matching message in place or falls back to addData. All three share dateItems,
 * lastHeader and headerCount, so rows added later continue the header state left by the last
 * setData. onBindViewHolder chooses a bubble's content by acrm_service first and acrm_message_type
 * second. Taps and long presses go to helper click listener classes, the callbackListener, or a
 * confirmation dialog.
 */
package com.solrario.tutorvi.chat.adapter

import android.content.Context
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.record.select.adapter.ContentBaseAdapter
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CommonDialog
import java.text.SimpleDateFormat

/**
 * Flattens chat messages into one list of date header rows and message rows. Message rows use the
 * send or receive layout by sender, and taps on submission cards go to callbackListener.
 */
class ChatAdapter(
    internal val mContext: Context,
    private val profileUrl: String,
    private val au_seq: Int,
    internal val acr_type: String,
    internal val ac_seq: Int,
    internal val acu_seq: Int,
    private val acr_property: String,
    private val ac_name: String = "",
    callback: callbackListener
) : ContentBaseAdapter() {
    /**
     * Header rows use 1, while message rows use VIEWTYPE_SEND (11) or VIEWTYPE_RECEIVE (12), so
     * the three values never collide in onCreateViewHolder.
     */
    companion object {
        private const val VIEW_TYPE_CONTENT = 0
        private const val VIEW_TYPE_HEADER = 1
    }

    /**
     * Counts the divider rows created since the last setData. Each new row stores this count in
     * dateChatItem.position, because it is the third constructor argument.
     */
    private var headerCount = 0

    /**
     * Holds the list passed to the last setData. addData and changeData never touch it, so every
     * row the adapter shows comes from dateItems.
     */
    private val chatItems = ArrayList<ChatData>()

    // Header number plus the count of earlier content rows that belong to a different header
    override fun getHeaderNum(position: Int): Int {
        // Every row's headerNum is the dateItems.size at the moment it was added, which is its own
        // index. The comparison below is therefore true for every earlier row, and the result is
        // position plus the number of earlier message rows. For the rows header, message, message,
        // header, message, position 4 gives 4 + 2 = 6.
        val headerNum = dateItems[position].headerNum
        var offset = 0
        for (n in (position-1) downTo 0) {
            if (headerNum != dateItems[n].headerNum)
                if (!dateItems[n].isHeader) {
                    offset++
                }
        }

        return headerNum + offset
    }

    /**
     * Flat row list that backs getItemCount, getItemViewType and binding. Every divider is added
     * together with the message that follows it, so the last row is always a message row.
     */
    private val dateItems = ArrayList<dateChatItem>()
    /**
     * Read once from stored user info in init, so a name changed later is only seen by a new
     * adapter. It fills the receive-side feedback text for non-group chats.
     */
    private var au_name: String = ""

    /**
     * A message row is a send row when its au_seq equals the au_seq passed to the constructor;
     * otherwise it is a receive row.
     */
    private val VIEWTYPE_SEND = 11
    private val VIEWTYPE_RECEIVE = 12

    /**
     * Day string of the most recent divider. A new divider is added only when the next message's
     * day differs from it. Messages for days X, X, Y, X therefore give three dividers and seven
     * rows, and day X appears twice.
     */
    private var lastHeader = ""

    /**
     * Parses server timestamps with milliseconds and a numeric offset such as +0900. A createdAt
     * that fails to parse, including null, makes the catch below keep the current time.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    /**
     * Formats the day key in the device's default time zone. The same string becomes both the
     * divider text and the value compared against lastHeader.
     */
    private var dateF = SimpleDateFormat("yyyy-MM-dd")


    /**
     * Public and nullable, so it can be swapped after construction. Every call goes through ?., so
     * a null listener silently ignores homework taps and notice requests.
     */
    var listener: callbackListener? = null
    /**
     * Implemented by the screen that owns the adapter. getHomeworkView is called for submission
     * cards (SC, SU), and createChatNotice is called after the user confirms the notice dialog.
     */
    interface callbackListener {
        fun getHomeworkView(data: ChatData)
        fun createChatNotice(data: ChatData)
    }

    init {
        // userData is read inside run on the preference manager, and this@ChatAdapter is needed so
        // the assignment targets the adapter's field.
        PreferenceMgr.getInstance(mContext, PreferenceMgr.PrefName.UserInfo).run {
            this@ChatAdapter.au_name = userData.au_name
        }

        listener = callback
    }


    fun setData(chatItems: ArrayList<ChatData>) {
        // lastHeader and headerCount are reset here, so a reload starts its own header rows and
        // numbering.
        dateItems.clear()
        lastHeader = ""
        headerCount = 0
        this.chatItems.clear()
        // Only references are copied, so the rewrite of createdAt below changes the caller's
        // ChatData objects too.
        this.chatItems.addAll(chatItems)


        this.chatItems.forEach {
            // The default applies when parsing fails: the message is then grouped under today's
            // date.
            var dateLong: Long = System.currentTimeMillis()
            try {
                dateLong = sdf.parse(it.createdAt).time
            } catch (e: Exception) {

            }

            // The original timestamp is replaced by the text from Utils.getTimeGap, and that text
            // is what timeTV shows. The day used for grouping comes from dateLong, not from this
            // string.
            it.createdAt = Utils.getTimeGap(dateLong)
            val date = dateF.format(dateLong)

            // The comparison runs in list order and is never sorted, so messages must arrive in
            // time order for each day to get a single divider.
            if (!lastHeader.equals(date, ignoreCase = true)) {
                lastHeader = date

                // The counter is raised before the divider row is built, so the first divider
                // carries 1.
                headerCount++

                dateItems.add(dateChatItem(true, dateItems.size, headerCount, date, it))
            }

            // Every message gets a row, including a message that just triggered a divider; that
            // message gets two rows in a row.
            dateItems.add(dateChatItem(false, dateItems.size, headerCount, date, it))


        }
        // The whole list is redrawn, because rows are rebuilt rather than tracked one by one.
        notifyDataSetChanged()
    }

    fun addData(chatItem: ChatData) {
        // A message is appended only when dateItems is empty or its acrm_seq is greater than the
        // last row's. With a last acrm_seq of 120, an incoming 120 or 115 is dropped and 121 is
        // appended. When dateItems is non-empty, last() cannot throw.
        if (!(dateItems.size != 0 && chatItem.acrm_seq <= dateItems.last().chatData.acrm_seq)) {


            // The same parse, fallback and createdAt rewrite as in setData. The divider check
            // compares against the lastHeader left by the previous call, so appended messages join
            // the current day's group when their day matches.
            var dateLong: Long = System.currentTimeMillis()
            try {
                dateLong = sdf.parse(chatItem.createdAt).time
            } catch (e: Exception) {

            }

            chatItem.createdAt = Utils.getTimeGap (dateLong)
            val date = dateF.format(dateLong)

            if (!lastHeader.equals(date, ignoreCase = true)) {
                lastHeader = date

                headerCount++

                dateItems.add(dateChatItem(true, dateItems.size, headerCount, date, chatItem))
            }

            dateItems.add(dateChatItem(false, dateItems.size, headerCount, date, chatItem))

        }

        // Runs even when the message was dropped as a duplicate or older one, so every call
        // triggers a full redraw.
        notifyDataSetChanged()


    }

    fun changeData(chatItem: ChatData) {

        // The loop stops at the first message row whose acrm_seq matches. If none matches, the check on
        // the last row hands the message to addData, where its acrm_seq must still exceed the last
        // row's to be shown. With an empty dateItems the message goes straight to addData.
        if (dateItems.isEmpty()) {
            addData(chatItem)
            return
        }
        // The labelled run block lets return@loopStop end the whole forEach instead of only
        // skipping one element.
        run loopStop@{
            dateItems.forEach {
                if (!it.isHeader && it.chatData.acrm_seq == chatItem.acrm_seq) {

                    // When the incoming copy has del_yn "Y", the row keeps its old ChatData and
                    // nothing is redrawn. The loop still stops here, so a deleted update for a
                    // known acrm_seq is never appended.
                    if (!(chatItem.del_yn == "Y")) {

                        // An update with a null or empty ah_title inherits the row's current
                        // title, so partial payloads keep the homework title shown.
                        chatItem.ah_title = if (chatItem.ah_title.isNullOrEmpty()) it.chatData.ah_title else chatItem.ah_title

                        // Only chatData is replaced; the row's date, divider and index stay as
                        // they were. The new object's createdAt is not passed through
                        // Utils.getTimeGap, so timeTV shows whatever text it carries.
                        it.chatData = chatItem

                        notifyDataSetChanged()
                    }

                    return@loopStop
                } else {
                    // The last row is always a message row, so this branch is reached after every
                    // row has been checked and none matched.
                    if (it == dateItems.last()) {
                        addData(chatItem)
                        return@loopStop
                    }
                }
            }
        }
    }


    /**
     * Constructor order matters. The callers pass the row index as headerNum and the divider count
     * as position, and getHeaderNum reads headerNum.
     */
    data class dateChatItem(var isHeader: Boolean = false, var headerNum: Int = 0, var position: Int = 0, var date: String = "", var chatData: ChatData)

    /**
     * Override of ContentBaseAdapter that reports divider rows by position, read straight from
     * dateItems.
     */
    override fun isHeader(position: Int): Boolean {
        return dateItems[position].isHeader
    }

    /**
     * Divider rows are checked first, because their chatData is the message that follows them and
     * would otherwise be typed by its sender.
     */
    override fun getItemViewType(position: Int): Int {
        return if (dateItems[position].isHeader) {
            VIEW_TYPE_HEADER
        } else if (dateItems[position].chatData.au_seq == au_seq) {
            VIEWTYPE_SEND
        } else {
            VIEWTYPE_RECEIVE
        }
    }

    /**
     * Any view type other than send or receive gets a divider holder; in practice that is only
     * VIEW_TYPE_HEADER.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType){
            VIEWTYPE_RECEIVE -> ReceiveVH(parent)
            VIEWTYPE_SEND -> SendVH(parent)
            else -> { dividerVH(parent) }
        }

    }

    /**
     * Counts divider rows and message rows together, so it is larger than the number of messages
     * by the number of dividers.
     */
    override fun getItemCount(): Int = dateItems.size

    /**
     * Holders are recycled, so every branch sets the visibility of the views it needs. Whatever a
     * branch leaves untouched keeps the state from the row that last used the holder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dateItems[position]

        val data = item.chatData
        // Takes the text after the last '/', so an attachment URL ending in "/files/report.pdf"
        // gives "report.pdf". A URL without '/' is returned whole, and a null URL gives null.
        val fileName = data.acrm_attach_url?.substringAfterLast('/')

        // A divider row also carries a chatData, so the view type, not the data, decides the
        // branch.
        if (getItemViewType(position) == VIEWTYPE_RECEIVE){

            // The cast cannot fail here, because getItemViewType and onCreateViewHolder both map
            // VIEWTYPE_RECEIVE to ReceiveVH.
            holder as ReceiveVH

            holder.nickNameTV.text = data.real_name

            // acrm_service is checked before acrm_message_type. A homework service code therefore
            // always shows the homework card, whatever the message type is.
            when {
                data.acrm_service == "H" || data.acrm_service == "HC" || data.acrm_service =="HU" -> {
                    // A deleted homework post (del_yn "Y") shows only the deleted-message text in
                    // the plain bubble and hides the homework card.
                    if (data.del_yn == "Y") {

                        holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                        holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                        holder.commentTV.visibility = View.VISIBLE
                        holder.chatAttachCL.visibility = View.GONE
                        holder.commentTV.text = mContext.getString(R.string.chat_message_deleted)
                    } else {
                        holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.VISIBLE
                        holder.chatAttachCL.visibility = View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.user_comment_tv).visibility = View.GONE
                        holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.GONE
                        holder.itemView.findViewById<TextView>(R.id.homework_title_tv).visibility = View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.homework_title_tv).text = data.ah_title
                        // HU shows the "changed" label, while H and HC both show the "new
                        // homework" label.
                        holder.itemView.findViewById<TextView>(R.id.homework_tv).text = if (data.acrm_service == "HU") holder.itemView.context.getString(R.string.chat_message_change) else holder.itemView.context.getString(
                            R.string.chat_new_homework
                        )
                        holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).visibility = View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).text = holder.itemView.context.getString(R.string.homework_view_content)
                        // HomeworkViewClickListener receives the row's view, data, file name, the
                        // adapter, the position and the holder. The send side uses
                        // HomeworkViewFlagClickListener for the same card.
                        holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).setOnClickListener(HomeworkViewClickListener(holder.itemView, data, fileName, this, position, holder))

                    }
                }
                // HD keeps the card visible with the deleted-homework text but hides the
                // view-content link, so no tap handler is reachable.
                data.acrm_service == "HD" -> {

                    holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.VISIBLE
                    holder.chatAttachCL.visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.user_comment_tv).visibility = View.GONE
                    holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.homework_tv).text = holder.itemView.context.getString(R.string.homework_deleted_msg)

                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).text = data.ah_title

                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).visibility = View.GONE

                }
                // Submission card. Its link goes straight to listener.getHomeworkView rather than
                // to a helper listener class.
                data.acrm_service == "SC" -> {


                    holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.VISIBLE
                    holder.chatAttachCL.visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.user_comment_tv).visibility = View.GONE
                    holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.GONE
                    // In group chats (acr_property "G") the label names the chat via ac_name;
                    // otherwise it names the message author's real_name.
                    holder.itemView.findViewById<TextView>(R.id.homework_tv).text = holder.itemView.context.getString(R.string.chat_submit_homework,if (acr_property == "G") ac_name else data.real_name )

                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).text = data.ah_title
                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).text = holder.itemView.context.getString(R.string.homework_view_content)
                    // The lambda captures this binding's data, so a recycled holder calls back
                    // with the message it currently shows.
                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).setOnClickListener { listener?.getHomeworkView(data) }
                }
                data.acrm_service == "SU" -> {


                    holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.VISIBLE
                    holder.chatAttachCL.visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.user_comment_tv).visibility = View.GONE
                    holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.homework_tv).text = holder.itemView.context.getString(R.string.chat_message_resubmit_homework,data.real_name)

                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).text = data.ah_title
                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).text = holder.itemView.context.getString(R.string.homework_view_content)
                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).setOnClickListener { listener?.getHomeworkView(data) }
                }
                else ->{
                    // Type "T" is plain text. Every other type shows the attachment panel, and the
                    // when below fills it by type.
                    if (data.acrm_message_type == "T") {
                        holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                        holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                        holder.commentTV.visibility = View.VISIBLE
                        holder.chatAttachCL.visibility = View.GONE
                        holder.commentTV.text = data.acrm_message
                        // Turns web URLs in the message into tappable links, which is done on each
                        // bind because setting the text replaces the previous spans.
                        Linkify.addLinks(holder.commentTV, Linkify.WEB_URLS)

                    } else {
                        // Hidden before the type check, so attachment rows never show the text
                        // bubble left over from a recycled text row.
                        holder.commentTV.visibility = View.GONE
                        holder.chatAttachCL.visibility = View.VISIBLE
                        when {
                            data.acrm_message_type == "P" -> {
                                holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                                holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                                holder.thumbIV.visibility = View.VISIBLE
                                holder.filenmaeTV.setTextColor(ContextCompat.getColor(mContext,R.color.colorWhite))
                                holder.detailRL.setBackgroundResource(R.color.color80000000)
                                // Photos load with memory caching skipped and without an error
                                // drawable. The video branch below adds
                                // error(R.drawable.no_image), so a failed video thumbnail falls
                                // back to the same placeholder.
                                Glide.with(holder.itemView.context)
                                    .load(data.acrm_attach_url)
                                    .placeholder(R.drawable.no_image)
                                    .centerCrop()
                                    .skipMemoryCache(true)
                                    .into(holder.thumbIV)
                                holder.typeIV.setImageResource(R.drawable.chat_list_photo)
                                holder.filenmaeTV.text = fileName
                                holder.filenmaeTV.maxLines = 1
                                holder.checkTV.setText(R.string.chat_image_confirm)

                            }
                            data.acrm_message_type == "V" -> {
                                holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                                holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                                holder.thumbIV.visibility = View.VISIBLE
                                holder.filenmaeTV.setTextColor(ContextCompat.getColor(mContext,R.color.colorWhite))
                                holder.detailRL.setBackgroundResource(R.color.color80000000)
                                Glide.with(holder.itemView.context)
                                    .load(data.acrm_attach_url)
                                    .placeholder(R.drawable.no_image)
                                    .error(R.drawable.no_image)
                                    .centerCrop()
                                    .skipMemoryCache(true)
                                    .into(holder.thumbIV)
                                holder.typeIV.setImageResource(R.drawable.chat_list_media)
                                holder.filenmaeTV.text = fileName
                                holder.filenmaeTV.maxLines = 1
                                holder.checkTV.setText(R.string.chat_video_confirm)
                            }
                            data.acrm_message_type == "A" -> {
                                holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                                holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                                holder.thumbIV.visibility = View.GONE
                                holder.detailRL.setBackgroundResource(R.color.color80000000)
                                holder.filenmaeTV.setTextColor(ContextCompat.getColor(mContext,R.color.colorWhite))
                                holder.typeIV.setImageResource(R.drawable.chat_list_file)
                                holder.filenmaeTV.text = fileName
                                holder.filenmaeTV.maxLines = 1
                                holder.checkTV.setText(R.string.chat_file_confirm)
                            }
                            data.acrm_message_type == "F" -> {
                                holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                                holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                                holder.thumbIV.visibility = View.GONE
                                // Feedback (F) and comment (C, R) rows use a white panel with
                                // TextColor, while photo, video and file rows use a translucent
                                // dark panel with white text.
                                holder.detailRL.setBackgroundResource(R.color.colorWhite)
                                holder.filenmaeTV.setTextColor(ContextCompat.getColor(mContext,R.color.TextColor))
                                holder.typeIV.setImageResource(R.drawable.chat_list_feedback)
                                holder.filenmaeTV.maxLines = 4
                                // The receive side names ac_name in group chats and otherwise
                                // au_name from preferences. The send side uses
                                // ChatMessageData.acu_name, and the text may wrap to 4 lines here
                                // against 2 on the send side.
                                holder.filenmaeTV.text = mContext.getString(R.string.chat_feedback_message, if (acr_property == "G") ac_name else au_name)
                                holder.checkTV.setText(R.string.chat_feedback_confirm)
                            }
                            // C and R share one layout with a fixed reply text and no file name.
                            data.acrm_message_type == "C" || data.acrm_message_type == "R" -> {
                                holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                                holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                                holder.detailRL.setBackgroundResource(R.color.colorWhite)
                                holder.filenmaeTV.setTextColor(ContextCompat.getColor(mContext,R.color.TextColor))
                                holder.thumbIV.visibility = View.GONE
                                holder.typeIV.setImageResource(R.drawable.cmt)
                                holder.filenmaeTV.maxLines = 2
                                holder.filenmaeTV.text = mContext.getString(R.string.chat_feedback_msg_reply)
                                holder.checkTV.setText(R.string.chat_feedback_confirm)
                            }
                        }

                        // Attached after the when, so every non-text receive row gets
                        // AttachmentClickListener, whichever branch ran. The send side attaches
                        // AttachmentAltClickListener instead.
                        holder.checkTV.setOnClickListener(AttachmentClickListener(data, fileName, this, position, holder))
                    }
                }
            }

            // Shows the time-gap text written into createdAt by setData or addData, or the raw
            // value given through changeData.
            holder.timeTV.text = dateItems[position].chatData.createdAt

            // The same profileUrl from the constructor is loaded for every received message,
            // whoever sent it.
            Glide.with(holder.itemView.context)
                .load(profileUrl)
                .placeholder(R.drawable.none_img_profile)
                .error(R.drawable.none_img_profile)
                .into(holder.profileIV)


            // Returning true consumes the long press. createNotice only opens a dialog for group
            // text messages.
            holder.itemView.setOnLongClickListener {
                createNotice(data)
                true
            }
        } else if (getItemViewType(position) == VIEWTYPE_SEND) {

            // Send rows have no nickname or profile image, so only the message body and time are
            // bound.
            holder as SendVH

            when {
                data.acrm_service == "H" || data.acrm_service =="HC" || data.acrm_service =="HU" -> {
                    if (data.del_yn == "Y"){
                        holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                        holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                        holder.commentTV.visibility = View.VISIBLE
                        holder.chatAttachCL.visibility = View.GONE
                        holder.commentTV.text = mContext.getString(R.string.chat_message_deleted)
                    }else{
                        holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.VISIBLE
                        holder.chatAttachCL.visibility = View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.user_comment_tv).visibility = View.GONE
                        holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.GONE
                        holder.itemView.findViewById<TextView>(R.id.homework_tv).text = if (data.acrm_service == "HU") holder.itemView.context.getString(R.string.chat_message_change) else holder.itemView.context.getString(
                            R.string.chat_new_homework
                        )
                        holder.itemView.findViewById<TextView>(R.id.homework_title_tv).visibility = View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.homework_title_tv).text = data.ah_title
                        holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).visibility = View.VISIBLE
                        holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).text = holder.itemView.context.getString(R.string.homework_view_content)
                        // Same card as the receive side, but the tap is handled by
                        // HomeworkViewFlagClickListener.
                        holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).setOnClickListener(HomeworkViewFlagClickListener(holder.itemView, data, fileName, this, position, holder))

                    }
                }
                data.acrm_service == "HD" -> {

                    holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.VISIBLE
                    holder.chatAttachCL.visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.user_comment_tv).visibility = View.GONE
                    holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.homework_tv).text = holder.itemView.context.getString(R.string.homework_deleted_msg)


                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).text = data.ah_title

                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).visibility = View.GONE

                }
                data.acrm_service == "SC" -> {


                    holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.VISIBLE
                    holder.chatAttachCL.visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.user_comment_tv).visibility = View.GONE
                    holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.GONE
                    // Same naming rule as the receive side: ac_name in group chats, otherwise the
                    // author's real_name.
                    holder.itemView.findViewById<TextView>(R.id.homework_tv).text = holder.itemView.context.getString(R.string.chat_submit_homework, if (acr_property == "G") ac_name else data.real_name)

                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).text = data.ah_title

                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).text = holder.itemView.context.getString(R.string.homework_view_content)
                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).setOnClickListener { listener?.getHomeworkView(data) }
                }
                data.acrm_service == "SU" -> {


                    holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.VISIBLE
                    holder.chatAttachCL.visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.user_comment_tv).visibility = View.GONE
                    holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.homework_tv).text = holder.itemView.context.getString(R.string.chat_message_resubmit_homework, data.real_name)

                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).visibility = View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.homework_title_tv).text = data.ah_title

                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).text = holder.itemView.context.getString(R.string.homework_view_content)
                    holder.itemView.findViewById<TextView>(R.id.chat_homework_content_tv).setOnClickListener { listener?.getHomeworkView(data) }
                }
                else -> {
                    // Same text and attachment split as the receive side. Here defualt_view and
                    // homework_view are set once before the type check, so every attachment type
                    // shows the default view.
                    if (data.acrm_message_type == "T") {
                        holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                        holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                        holder.commentTV.visibility = View.VISIBLE
                        holder.chatAttachCL.visibility = View.GONE
                        holder.commentTV.text = data.acrm_message
                        Linkify.addLinks(holder.commentTV, Linkify.WEB_URLS)

                    } else {
                        holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                        holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                        holder.commentTV.visibility = View.GONE
                        holder.chatAttachCL.visibility = View.VISIBLE

                        when {
                            data.acrm_message_type == "P" -> {
                                holder.detailRL.setBackgroundResource(R.color.color80000000)
                                holder.filenmaeTV.setTextColor(ContextCompat.getColor(mContext,R.color.colorWhite))
                                // Unlike the receive side, send-side photo and video thumbnails
                                // use Glide's memory cache.
                                Glide.with(holder.itemView.context)
                                    .load(data.acrm_attach_url)
                                    .placeholder(R.drawable.no_image)
                                    .centerCrop()
                                    .into(holder.thumbIV)
                                holder.thumbIV.visibility = View.VISIBLE
                                holder.typeIV.setImageResource(R.drawable.chat_list_photo)
                                holder.filenmaeTV.text = fileName
                                holder.filenmaeTV.maxLines = 1
                                holder.checkTV.setText(R.string.chat_image_confirm)

                            }
                            data.acrm_message_type == "V" -> {
                                holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                                holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                                holder.detailRL.setBackgroundResource(R.color.color80000000)
                                holder.filenmaeTV.setTextColor(ContextCompat.getColor(mContext,R.color.colorWhite))
                                Glide.with(holder.itemView.context)
                                    .load(data.acrm_attach_url)
                                    .placeholder(R.drawable.no_image)
                                    .error(R.drawable.no_image)
                                    .centerCrop()
                                    .into(holder.thumbIV)
                                holder.thumbIV.visibility = View.VISIBLE
                                holder.typeIV.setImageResource(R.drawable.chat_list_media)
                                holder.filenmaeTV.text = fileName
                                holder.filenmaeTV.maxLines = 1
                                holder.checkTV.setText(R.string.chat_video_confirm)
                            }
                            data.acrm_message_type == "A" -> {
                                holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                                holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                                holder.detailRL.setBackgroundResource(R.color.color80000000)
                                holder.filenmaeTV.setTextColor(ContextCompat.getColor(mContext,R.color.colorWhite))
                                holder.thumbIV.visibility = View.GONE
                                holder.typeIV.setImageResource(R.drawable.chat_list_file)
                                holder.filenmaeTV.text = fileName
                                holder.filenmaeTV.maxLines = 1
                                holder.checkTV.setText(R.string.chat_file_confirm)
                            }
                            data.acrm_message_type == "F" -> {
                                holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                                holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                                holder.detailRL.setBackgroundResource(R.color.colorWhite)
                                holder.filenmaeTV.setTextColor(ContextCompat.getColor(mContext,R.color.TextColor))

                                holder.thumbIV.visibility = View.GONE
                                holder.typeIV.setImageResource(R.drawable.chat_list_feedback)
                                // Unlike the receive side, which uses au_name, the non-group name
                                // comes from ChatMessageData.acu_name.
                                holder.filenmaeTV.text = mContext.getString(R.string.chat_feedback_message, if (acr_property == "G") ac_name else ChatMessageData.acu_name)
                                holder.filenmaeTV.maxLines = 2
                                holder.checkTV.setText(R.string.chat_feedback_confirm)
                            }
                            data.acrm_message_type == "C" || data.acrm_message_type == "R" -> {
                                holder.itemView.findViewById<ConstraintLayout>(R.id.defualt_view).visibility = View.VISIBLE
                                holder.itemView.findViewById<ConstraintLayout>(R.id.homework_view).visibility = View.GONE
                                holder.detailRL.setBackgroundResource(R.color.colorWhite)
                                holder.filenmaeTV.setTextColor(ContextCompat.getColor(mContext,R.color.TextColor))
                                holder.thumbIV.visibility = View.GONE
                                holder.typeIV.setImageResource(R.drawable.cmt)
                                holder.filenmaeTV.text = mContext.getString(R.string.chat_feedback_msg_reply)
                                holder.filenmaeTV.maxLines = 2
                                holder.checkTV.setText(R.string.chat_feedback_confirm)
                            }
                        }

                        // Every non-text send row gets AttachmentAltClickListener with the same
                        // arguments the receive side passes to its listener.
                        holder.checkTV.setOnClickListener(AttachmentAltClickListener(data, fileName, this, position, holder))
                    }
                }
            }

            // Same time text source as the receive side.
            holder.timeTV.text = dateItems[position].chatData.createdAt

            holder.itemView.setOnLongClickListener {
                createNotice(data)
                true
            }
        } else {
            // Only divider rows reach here. Their text is the day string stored when the divider
            // was created.
            holder as dividerVH
            holder.dividerTv.text = dateItems[position].date
        }

    }
    /**
     * Internal, so code outside this class in the same module can also trigger it.
     */
    internal fun createNotice(data: ChatData){
        // The dialog is offered only for group chats and text messages. For any other chat or
        // message type, a long press does nothing visible.
        if (acr_property == "G" && data.acrm_message_type == "T"){
            CommonDialog(mContext).showYesNoDialog("",mContext.getString(R.string.groupchat_notice_register_title),mContext.getString(
                R.string.common_cancel),mContext.getString(R.string.groupchat_notice_register),object : CommonDialog.DialogCallbackListener{
                override fun onSelectYes() {
                    // The message is passed only after the user confirms. Cancelling runs
                    // onSelectNo, which does nothing.
                    listener?.createChatNotice(data)
                }

                override fun onSelectNo() {
                }
            })
        }
    }
    /**
     * Inner class so it can be created from onCreateViewHolder. It holds only the date label.
     */
    private inner class dividerVH(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_chat_divider,
            parent,
            false
        )
    ) {
        val dividerTv: TextView = itemView.findViewById(R.id.date_divider_tv)
    }
    /**
     * Inflates item_chat_receive. The holder keeps the views that every branch touches; the
     * homework card views are looked up with findViewById on each bind.
     */
    private inner class ReceiveVH(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_chat_receive,
            parent,
            false
        )
    ) {

        val commentTV: TextView = itemView.findViewById(R.id.user_comment_tv)
        /**
         * Declared var, unlike its siblings, but only its text is set in this adapter.
         */
        var nickNameTV: TextView = itemView.findViewById(R.id.nickname_tv)
        val timeTV: TextView = itemView.findViewById(R.id.user_comment_time_tv)
        val profileIV: ImageView = itemView.findViewById(R.id.chat_user_thumb_iv)

        val chatAttachCL: ConstraintLayout = itemView.findViewById(R.id.chat_attach_layout)
        val thumbIV: ImageView = itemView.findViewById(R.id.chat_attach_thumb)
        val typeIV: ImageView = itemView.findViewById(R.id.chat_attach_type)
        val filenmaeTV: TextView = itemView.findViewById(R.id.chat_attach_filename)
        val checkTV: TextView = itemView.findViewById(R.id.chat_attach_check)
        val detailRL: RelativeLayout = itemView.findViewById(R.id.chat_attach_detail_layout)

    }
   /**
    * Same view ids as ReceiveVH, minus nickname and profile, so the send branches can mirror the
    * receive ones.
    */
   private inner class SendVH(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.item_chat_send,
            parent,
            false
        )
    ) {

        val commentTV: TextView = itemView.findViewById(R.id.user_comment_tv)
        val timeTV: TextView = itemView.findViewById(R.id.user_comment_time_tv)

        val chatAttachCL: ConstraintLayout = itemView.findViewById(R.id.chat_attach_layout)
        val thumbIV: ImageView = itemView.findViewById(R.id.chat_attach_thumb)
        val typeIV: ImageView = itemView.findViewById(R.id.chat_attach_type)
        val filenmaeTV: TextView = itemView.findViewById(R.id.chat_attach_filename)
        val checkTV: TextView = itemView.findViewById(R.id.chat_attach_check)
        val detailRL: RelativeLayout = itemView.findViewById(R.id.chat_attach_detail_layout)
    }




}
