/*
 * Adapts a list of homework records into a RecyclerView for either a student or a teacher, chosen
 * once by isStudent. getItemCount and getItemViewType together lay out the rows: one row per
 * record, an empty-state row when there are none, and, for teachers only, a banner footer as the
 * last row. onBindViewHolder fills each row from its record and wires its clicks. Navigation and
 * deletion go out through ClickCallbackListener, while resend opens a chat screen directly and the
 * footer opens a browser.
 */
package com.solrario.tutorvi.main.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.CreateGroupChatActivity
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.util.Event
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.CommonDialog

import java.util.Locale

class HomeworkListAdapter(private var list: ArrayList<homeworkData>, val isStudent: Boolean, val listener: ClickCallbackListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigned from the parent on every onCreateViewHolder call, so reading it before the first
     * view is created throws.
     */
    lateinit var context: Context
    private var isChatOpen = false
    private var TYPE_HEADER = 0
    /**
     * These type codes are what getItemViewType returns and onCreateViewHolder switches on; any
     * code other than item or empty falls through to the footer layout.
     */
    private val TYPE_ITEM = 1
    private val TYPE_FOOTER = 2
    private val TYPE_EMPTY = 3

    /**
     * Empties the old list object before swapping in the new reference, then asks for a full
     * rebind, since there is no diffing.
     */
    fun setAdapter(mlist: ArrayList<homeworkData>){
        list.clear()
        list = mlist
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        var holder: RecyclerView.ViewHolder
        if (viewType == TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_main_homework, parent, false)
            holder = ViewHolder(view)

        } else if (viewType == TYPE_EMPTY) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_empty_chat_list, parent, false)
            holder = EmptyViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.layout_main_homework_footer, parent, false)
            holder = FooterHolder(view)
        }
        return holder
    }

    /**
     * Rows are told apart by holder class, not by view type, so the checks must line up with the
     * holders that onCreateViewHolder builds.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { // 뷰홀더가 실행될때마다 실행됨
        if (holder is EmptyViewHolder) { //리스트가 비었을 때
            val itemView = holder.itemView
            itemView.findViewById<TextView>(R.id.empty_title_tv).text = itemView.context.getString(R.string.home_empty_homework)
            itemView.findViewById<TextView>(R.id.empty_sub_tv).text = ""
        } else if(holder is ViewHolder) {
            val item = list.get(position)
            val itemView = holder.itemView

            var mstatus = ""
            if(isStudent){
                mstatus = if(item.submit_yn == "Y"){
                    itemView.context.getString(R.string.homework_submit)
                } else itemView.context.getString(R.string.homework_not_submit)
                // A missing or empty expire_at shows the creation date followed by the no-limit
                // label. create_at is force-unwrapped, so a record without it throws here.
                itemView.findViewById<TextView>(R.id.homework_status_tv).text = if(item.expire_at.isNullOrEmpty()){
                    Utils.convertDate(item.create_at!!) + " ~ " + itemView.context.getString(R.string.home_homework_nolimit) + " "
                } else Utils.convertDate(item.create_at!!) + " ~ " + Utils.convertDate(item.expire_at!!)
                itemView.findViewById<TextView>(R.id.homework_next_tv).visibility = View.VISIBLE
                // Only START counts as open for students: the button gets the main-color style and
                // submit text, and any other status shows the disabled style with the expired
                // text.
                if(item.ah_status == "START"){
                    itemView.findViewById<TextView>(R.id.homework_submit_detail_tv).setBackgroundResource(R.drawable.bg_chat_list_check2)
                    itemView.findViewById<TextView>(R.id.homework_submit_detail_tv).setTextColor(itemView.resources.getColor(R.color.MainColor))
                    itemView.findViewById<TextView>(R.id.homework_submit_detail_tv).text = itemView.context.getString(R.string.homework_submit2)
                } else {
                    itemView.findViewById<TextView>(R.id.homework_submit_detail_tv).setBackgroundResource(R.drawable.bg_box_disable_color)
                    itemView.findViewById<TextView>(R.id.homework_submit_detail_tv).setTextColor(itemView.resources.getColor(R.color.colorWhite))
                    itemView.findViewById<TextView>(R.id.homework_submit_detail_tv).text = itemView.context.getString(R.string.homework_expire)
                }
            } else {
                // For teachers the submit-rate prefix is built once and passed again as the span
                // to highlight. For example, avg_per_submit 80 gives the label, a space, "80 %",
                // and only that part is tinted.
                val msubText = itemView.context.getString(R.string.home_homework_submit_rate) + " " + item.avg_per_submit + " %"
                itemView.findViewById<TextView>(R.id.homework_status_tv).text = if(item.expire_at.isNullOrEmpty()){
                    Utils.highLightText(itemView.context, msubText + " | " + Utils.convertDate(item.create_at!!) + " ~ " + itemView.context.getString(R.string.home_homework_nolimit) + " ", msubText, R.color.MainColor)
                } else Utils.highLightText(itemView.context, msubText + " | " + Utils.convertDate(item.create_at!!) + " ~ " + Utils.convertDate(item.expire_at!!), msubText, R.color.MainColor)
                itemView.findViewById<TextView>(R.id.homework_next_tv).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.homework_submit_detail_tv).text = itemView.context.getString(R.string.home_submit_list)
            }

            itemView.findViewById<TextView>(R.id.homework_title_tv).text = item.ah_title
            itemView.findViewById<TextView>(R.id.homework_class_nm_tv).text = "#" + item.ac_name
            if(item.submit_yn == "Y"){
                itemView.findViewById<TextView>(R.id.homework_submit_detail_tv).text = itemView.context.getString(R.string.home_homework_submit_view)
                itemView.findViewById<TextView>(R.id.homework_next_tv).visibility = View.VISIBLE
            } else {
                itemView.findViewById<TextView>(R.id.homework_next_tv).visibility = View.GONE
            }
            // Students never see the more button; the listener below is still attached, but a GONE
            // view gets no taps.
            if(isStudent) itemView.findViewById<ImageView>(R.id.homework_more_iv).visibility = View.GONE
            itemView.findViewById<ImageView>(R.id.homework_more_iv).setOnClickListener(object: OnSingleClickListener(){
                override fun onSingleClick(v: View?) {
                    val menu = PopupMenu(itemView.context, itemView.findViewById<ImageView>(R.id.homework_more_iv))
                    menu.menuInflater.inflate(R.menu.menu_content_more, menu.menu)
                    // The menu is inflated fresh on every tap, so removing resend for ended
                    // homework affects only this popup.
                    if(item.ah_status == "END"){
                        // 종료된 전송기능은 숨김
                        menu.menu.removeItem(R.id.menu_resend)
                    }
                    menu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener{
                        override fun onMenuItemClick(menu: MenuItem): Boolean {
                            when(menu.itemId){
                                R.id.menu_delete -> {
                                    // Delete is confirmed first; only the yes button reaches
                                    // deleteClick, and no does nothing.
                                    CommonDialog(itemView.context).showYesNoDialog(
                                            itemView.context.getString(R.string.homework_delete_title),
                                            itemView.context.getString(R.string.homework_delete_msg),
                                            itemView.context.getString(R.string.common_cancel),
                                            itemView.context.getString(R.string.homework_delete), object: CommonDialog.DialogCallbackListener {
                                        override fun onSelectYes() {
                                            if(listener != null){
                                                listener.deleteClick(item)
                                            }
                                        }

                                        override fun onSelectNo() {
                                        }
                                    })
                                }

                                R.id.menu_edit -> {
                                    listener.moveEditDetail(item)
                                }

                                // The cast needs the item view's context to be an Activity. The
                                // result comes back to that Activity under request code 1006, not
                                // through the listener.
                                R.id.menu_resend -> {
                                    (itemView.context as Activity).startActivityForResult(CreateGroupChatActivity.getIntent(itemView.context, item.ac_seq, item.ah_seq, true),
                                            1006)
                                }
                            }
                            // Returning false reports the menu click as not consumed.
                            return false
                        }

                    })
                    menu.show()
                }
            })

            // Students with a submission go to the submission detail, students without one go to
            // the viewer, and teachers always go to the view detail.
            itemView.findViewById<TextView>(R.id.homework_submit_detail_tv).setOnClickListener(object: OnSingleClickListener(){
                override fun onSingleClick(v: View?) {
                    if(isStudent){
                        if(item.submit_yn == "Y") {
                            listener.submitDetailClick(item)
                        } else {
                            // These shared static fields are set before the callback so that the
                            // viewer opened from it can read the target seq and name.
                            ChatMessageData.submit_acu_seq = item.acu_seq
                            ChatMessageData.acu_name = item.tch_name
                            listener.moveHomeworkViewer(item)
                        }
                    } else {
                        listener.moveViewDetail(item)
                    }
                }
            })
            itemView.findViewById<TextView>(R.id.homework_next_tv).setOnClickListener(object: OnSingleClickListener(){
                override fun onSingleClick(v: View?) {
                    if(isStudent){
                        // For students the arrow does nothing on ended homework; otherwise it
                        // takes the same viewer path as the unsubmitted detail button.
                        if(item.ah_status != "END"){
                            ChatMessageData.submit_acu_seq = item.acu_seq
                            ChatMessageData.acu_name = item.tch_name
                            listener.moveHomeworkViewer(item)
                        }
                    } else {
                        listener.moveViewDetail(item)
                    }
                }
            })
        } else if(holder is FooterHolder) {
            val itemView = holder.itemView
            // Compares the full default locale string, so only exactly ko_KR gets the Korean
            // banner; any other locale, including plain ko, gets the English one.
            if(Locale.getDefault().toString() == "ko_KR"){
                Glide.with(itemView.context).load(R.drawable.banner).into(itemView.findViewById<ImageView>(R.id.main_banner_view))
            } else {
                Glide.with(itemView.context).load(R.drawable.banner_eng).into(itemView.findViewById<ImageView>(R.id.main_banner_view))
            }
            itemView.findViewById<ImageView>(R.id.main_banner_view).setOnClickListener(object: OnSingleClickListener(){
                override fun onSingleClick(v: View?) {
                    // The tracking event is sent before the browser intent is started.
                    Event.trackingEvent(Event.EVENT_HOME, Event.EVENT_PC_BANNER, "", "")
                    val url = Intent(Intent.ACTION_VIEW, Uri.parse("http://banner.example"))
                    itemView.context.startActivity(url)
                }
            })
        }
    }



    /**
     * Implemented by the screen that owns the list. Each handler receives the tapped row's record,
     * and the adapter itself only starts the resend screen and the banner link.
     */
    interface ClickCallbackListener {
        fun deleteClick(item: homeworkData)
        fun editClick(item: homeworkData)
        fun submitDetailClick(item: homeworkData)
        fun moveViewDetail(item: homeworkData)
        fun moveHomeworkViewer(item: homeworkData)
        fun moveEditDetail(item: homeworkData)
    }

    /**
     * For teachers the count includes one extra row for the footer. Student with 3 records: 3
     * rows. Teacher with 3: 4 rows, with the footer at position 3. Empty list: 1 row for a student
     * and 2 for a teacher, the empty row plus the footer.
     */
    override fun getItemCount(): Int {
        if(list.size == 0){
            // 리스트가 비었을때
            return 1 + if(isStudent) 0 else 1
        }
        return list.size + if(isStudent) 0 else 1 // holder 2개를 위해 +1 해줌
    }

    override fun getItemViewType(position: Int): Int {
        // The empty check goes first, so position 0 of an empty list is the empty row. Every other
        // position is an item unless it is the footer.
        return if(isPositionEmpty(position)) TYPE_EMPTY else if(isPositionFooter(position)) TYPE_FOOTER else TYPE_ITEM
    }

    private fun isPositionEmpty(position: Int): Boolean {
        // Only position 0 can match, and only while the list is empty.
        return list.size == 0 && position == list.size // position 으로 카운팅, 사이즈로 초기 설정
    }

    private fun isPositionFooter(position: Int): Boolean {
        if(isStudent) return false
        // With an empty list the empty row takes position 0, so the teacher footer moves to
        // position 1, which matches the count of 2.
        if(list.size == 0) return position == list.size + 1

        return position == list.size
    }

    inner class FooterHolder(view: View) : RecyclerView.ViewHolder(view) {

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
    }
    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view){
    }
}
