/*
 * A RecyclerView adapter that shows a class's members as cards, with blank spacer views at the
 * edges and an "add member" footer card while the group is below its member limit. getItemViewType
 * maps each position to a spacer, a footer or a member card, and onBindViewHolder fills the card
 * for member position-1. Each card with an unexpired invite code runs a CountDownTimer. Holders
 * with a started timer are kept in boundHolders so their timers can be cancelled on recycle or
 * detach. The adapter never changes itemData itself; deleting, renaming, code-status, chat and
 * create actions all go out through MemberCallBack.
 */
package com.solrario.tutorvi.group.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Paint
import android.os.CountDownTimer
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.MemberData
import com.solrario.tutorvi.util.Event
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.CircleImageView
import com.solrario.tutorvi.util.view.CommonDialog

import java.text.SimpleDateFormat
import java.util.TimeZone

class MemberAdapter(
    pContext: Context,
    pProfileImage: Boolean,
    data: ArrayList<MemberData>,
    classData: ClassGroupData,
    callbackListener: MemberCallBack
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    private val TYPE_ITEM = 1
    /**
     * The value 0 is also compared with the position in isPositionMargin, so position 0 is always
     * a spacer.
     */
    private var TYPE_MARGIN = 0
    private val TYPE_FOOTER = 2
    private var classData = classData
    /**
     * Shared by every card: set when a chat is opened and cleared by a delayed post one second
     * later, so repeated taps within that second are ignored for members whose use_yn is not "Y".
     */
    var isChatOpen = false
    var listener: MemberCallBack = callbackListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == TYPE_MARGIN) {
            // Spacers are 20dp-wide blank views that fill the parent's height and carry no bound
            // data.
            val params = LinearLayout.LayoutParams(Utils.dp2px(context, 20), ViewGroup.LayoutParams.MATCH_PARENT)
            val blankView = View(context)
            blankView.layoutParams = params
            holder = BlankHolder(blankView)
        }
        else if (viewType == TYPE_FOOTER) {
            val item = LayoutInflater.from(context).inflate(R.layout.item_member_empty_card, parent, false)
            holder = FooterHolder(item)
        }
        else {
            val item = LayoutInflater.from(context).inflate(R.layout.item_member_card, parent, false)
            holder = ViewHolder(item)
        }
        return holder
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each bind cancels and replaces this timer, so a holder drives at most one countdown at a
         * time.
         */
        var timer: CountDownTimer? = null
        var itemCloseBtn = itemView.findViewById<ImageView>(R.id.member_close_iv)
        var itemProfileIv = itemView.findViewById<CircleImageView>(R.id.member_profile_iv)
        var itemNameTv = itemView.findViewById<TextView>(R.id.member_name_tv)
        var itemNameEditIv = itemView.findViewById<ImageView>(R.id.member_name_edit_iv)
        var itemInviteCodeTv = itemView.findViewById<TextView>(R.id.member_invite_code_tv)
        var itemActiveCodeTv = itemView.findViewById<TextView>(R.id.invite_active_tv)
        var itemCodeStatusTv = itemView.findViewById<TextView>(R.id.code_status_tv)
        var itemChatTv = itemView.findViewById<TextView>(R.id.member_chat_tv)
    }

    inner class FooterHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var plusBtn = itemView.findViewById<ImageView>(R.id.plus_iv)
    }

    inner class BlankHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    /**
     * Holders whose countdown was started, so the timers can be stopped when a holder is recycled
     * or the adapter is detached.
     */
    private val boundHolders = HashSet<ViewHolder>()

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is ViewHolder) {
            // Without this a recycled holder's old timer would keep writing the previous member's
            // countdown into a card now showing someone else.
            holder.timer?.cancel()
            boundHolders.remove(holder)
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Stops every running countdown so no timer outlives the RecyclerView.
        boundHolders.forEach { it.timer?.cancel() }
        boundHolders.clear()
    }

    override fun getItemCount(): Int {
        // Members plus three extra slots. With 3 members and a limit of 5: position 0 is a spacer,
        // 1–3 are cards, 4 is the footer and 5 is a spacer. With 3 members and a limit of 3,
        // positions 4 and 5 are both spacers.
        return itemData.size + 3
    }

    override fun getItemViewType(position: Int): Int {
        // The spacer check runs first, so it wins over the footer check at the same position.
        return if (isPositionMargin(position)) {
            TYPE_MARGIN
        } else if (isPositionFooter(position)) {
            TYPE_FOOTER
        } else {
            TYPE_ITEM
        }
    }

    /**
     * With the member count equal to ac_limit_usercnt, the two trailing slots are spacers. Below
     * the limit, only the last slot (size+2) is a spacer. Above the limit, only position 0 returns
     * true.
     */
    private fun isPositionMargin(position: Int): Boolean {
        if (position == TYPE_MARGIN) {
            return true
        } else if (itemData.size == classData.ac_limit_usercnt) {
            if (position == itemData.size + 1 || position == itemData.size + 2) {
                return true
            }
        } else {
            if (itemData.size < classData.ac_limit_usercnt) {
                if (position == itemData.size + 2) {
                    return true
                }
            }
        }
        return false
    }

    private fun isPositionFooter(position: Int): Boolean {
        // The footer appears only at position size+1, and only when the member count differs from
        // ac_limit_usercnt.
        if (itemData.size == classData.ac_limit_usercnt) {
            return false
        } else {
            if (position == itemData.size + 1) {
                return true
            }
            return false
        }
    }

    var context: Context = pContext
    var itemData = data
    var profileImage = pProfileImage
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MemberAdapter.ViewHolder) {
            // Member cards start at position 1, so position-1 indexes itemData. Positions past the
            // list skip binding entirely.
            if (itemData.size >= position) {
                val item = itemData[position - 1]
                holder.itemNameTv.text = item.acu_name
                holder.itemInviteCodeTv.text = item.acu_access_code
                // Clears a strikethrough left by an earlier bind of this recycled holder to an
                // expired code.
                holder.itemInviteCodeTv.paintFlags = holder.itemInviteCodeTv.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

                // Parses the expiry as a timestamp with milliseconds and a numeric zone offset.
                // SimpleDateFormat.parse throws ParseException if the string does not match the
                // pattern.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                val time = simpleDateFormat.parse(item.acu_access_expire_at)

                holder.itemActiveCodeTv.paintFlags = holder.itemActiveCodeTv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                holder.itemActiveCodeTv.text = context.getString(R.string.common_share)

                // A positive remaining time means the code is still valid. The card then keeps the
                // share label and starts a countdown.
                if (time.time - System.currentTimeMillis() > 0) {
                    holder.itemActiveCodeTv.text = context.getString(R.string.common_share)
                    holder.timer?.cancel()

                    var timeset = 0L

                    // countdown is capped just below one day
                    if (time.time - System.currentTimeMillis() >= DateUtils.DAY_IN_MILLIS) {
                        // With 30 hours left, timeset becomes 86,399,999 ms, so the first tick
                        // shows hours 23, minutes 59, seconds 59, and onFinish runs about a day
                        // later.
                        timeset = DateUtils.DAY_IN_MILLIS - 1L
                    } else {
                        timeset = time.time - System.currentTimeMillis()
                    }

                    holder.timer = object : CountDownTimer(timeset, DateUtils.SECOND_IN_MILLIS) {
                        override fun onTick(millisUntilFinished: Long) {
                            // For 3,723,500 ms left: seconds = 3723 % 60 = 3, minutes = 62 % 60 =
                            // 2, hours = 1 % 24 = 1.
                            val seconds = (millisUntilFinished / 1000) % 60
                            val minutes = (millisUntilFinished / (1000 * 60)) % 60
                            val hours = (millisUntilFinished / (1000 * 60 * 60)) % 24
                            val time = String.format(context.getString(R.string.common_datetime_2d), hours, minutes, seconds)

                            holder.itemCodeStatusTv.text = context.getString(R.string.class_member_effective_time, time)

                        }
                        override fun onFinish() {
                            // On expiry the action label switches to the "active" text, which
                            // changes what the long-press and the action tap do.
                            holder.itemCodeStatusTv.text = context.getString(R.string.class_member_disable)
                            holder.itemActiveCodeTv.text = context.getString(R.string.class_member_active)
                            cancel()
                        }
                    }.start()
                    // Registered only here, after a countdown is started, because only these
                    // holders need their timer cancelled.
                    boundHolders.add(holder)
                } else {
                    // Expired code: the code is struck through and the action label reads
                    // "active". A tap then asks the listener for a code-status change instead of
                    // sharing.
                    holder.itemActiveCodeTv.text = context.getString(R.string.class_member_active)
                    holder.itemCodeStatusTv.text = context.getString(R.string.class_member_disable)
                    holder.itemInviteCodeTv.paintFlags = holder.itemInviteCodeTv.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    holder.timer?.cancel()
                }

                //showProfileImage
                if(!profileImage) {
                    holder.itemProfileIv.visibility = View.GONE
                }else {
                    holder.itemProfileIv.visibility = View.VISIBLE
                    // Loads the profile URL into the circle view and shows the placeholder
                    // drawable if loading fails.
                    Glide.with(context)
                        .load(item.acu_profile_url)
                        .error(R.drawable.none_img_profile)
                        .into(holder.itemProfileIv)
                }

                holder.itemCloseBtn.setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View?) {
                        // Removal needs confirmation. On yes, the listener is told and this card's
                        // countdown is stopped; the list itself is left to the caller to update.
                        var dialog = CommonDialog(context)
                        val title = context.getString(R.string.class_member_delete)
                        val msg = context.getString(R.string.class_member_msg_delete)
                        val negative = context.getString(R.string.common_no)
                        val positive = context.getString(R.string.common_yes)
                        dialog.showYesNoDialog(title, msg, negative, positive, object : CommonDialog.DialogCallbackListener{
                                override fun onSelectYes() {
                                    listener.removeMember(item)
                                    holder.timer?.cancel()
                                }
                            override fun onSelectNo() {
                            }
                        })
                    }
                })

                //멤버 수정
                holder.itemNameEditIv.setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View?) {
                        var dialog = CommonDialog(context)
                        // The popup is prefilled with the current name. An empty entry is ignored,
                        // so a name can never be cleared to blank through this path.
                        dialog.showInputPopup(context.getString(R.string.account_name_hint), item.acu_name, 10, object : CommonDialog.DialogInPutCallbackListener{
                                override fun onSelectYes(inputValue: String) {
                                    if(inputValue.isNotEmpty()) {
                                        listener.updateMember(item, inputValue)
                                    }
                                }
                            override fun onSelectNo() {
                            }
                        })
                    }
                })

                //초대 수락 여부(N일 때만 대기)
                if (!item.use_yn.isNullOrEmpty() && item.use_yn == "N") {
                    holder.itemChatTv.text = context.getString(R.string.class_member_wait)
                    holder.itemChatTv.isSelected = false
                } else {
                    // Any value other than "N", including null or empty, counts as accepted and
                    // marks the chat label as selected.
                    holder.itemChatTv.text = context.getString(R.string.class_member_chat)
                    holder.itemChatTv.isSelected = true
                }

                holder.itemInviteCodeTv.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(p0: View?): Boolean {
                        // The label text doubles as state: the code is copied only while the
                        // action label reads the share text, i.e. the code has not expired.
                        // Returning true consumes the long-press in both cases.
                        if(holder.itemActiveCodeTv.text.toString() == context.getString(R.string.common_share)) {
                            val clipboard: ClipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("label", holder.itemInviteCodeTv.text.toString())
                            clipboard.setPrimaryClip(clip)
                            Toast.makeText(context, context.getString(R.string.common_msg_copy), Toast.LENGTH_SHORT).show()
                        }
                        return true
                    }
                })

                //invite code active
                holder.itemActiveCodeTv.setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View?) {
                        // Shares the invite code with the class and master names while it is
                        // valid; otherwise hands the member to the listener to change the code
                        // status.
                        if(holder.itemActiveCodeTv.text.toString() == context.getString(R.string.common_share)) {
                            com.solrario.tutorvi.util.Utils.deepLink(
                                context,
                                holder.itemInviteCodeTv.text.toString(),
                                item.ac_master_name,
                                item.ac_name
                            )
                        } else {
                            listener.codeStatusMember(item)
                        }
                    }
                })

                //enter chat room
                holder.itemChatTv.setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View?) {
                        // Members with use_yn "Y" always pass this check. Anyone else gets through
                        // only when no chat was opened within the last second.
                        if(item.use_yn == "Y" || !isChatOpen) {
                            isChatOpen = true
                            Event.trackingEvent(Event.EVENT_CHAT, Event.EVENT_ROOM, Event.EVENT_MY_CLASS)
                            listener.enterChatRoom(item)
                            // Handler() binds to the current thread's looper, so the flag is reset
                            // on the same thread that set it.
                            Handler().postDelayed({ isChatOpen = false }, 1000)
                        }
                    }
                })

            }
        } else if (holder is MemberAdapter.FooterHolder) {
            // The footer has no data to bind; each bind only attaches the create action.
            holder.plusBtn.setOnClickListener(object : OnSingleClickListener() {
                override fun onSingleClick(v: View?) {
                    listener.createMember()
                }
            })
        }
    }

    /**
     * Every change to members goes through these calls. The implementer must update itemData and
     * notify the adapter itself.
     */
    interface MemberCallBack {
        fun createMember()
        fun removeMember(object_:MemberData)
        fun codeStatusMember(object_:MemberData)
        fun updateMember(object_:MemberData, newName:String)
        fun enterChatRoom(object_:MemberData)
    }

}
