/*
 * Shows a list of chat members, one row per MemberData, each with a profile image and a name.
 * setData appends members and refreshes the whole list, and onCreateViewHolder always builds a
 * PersonVH. onBindViewHolder reshapes the shared person-list row layout so only the avatar and the
 * name stay visible.
 */
package com.solrario.tutorvi.chat.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.network.data.MemberData
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.CircleImageView

class ChatMemberAdapter(private val mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var HEADER = VIEWTYPE_GROUP
    private val MEMBER = 1
    private var list = arrayListOf<MemberData>()

    companion object {
        const val VIEWTYPE_GROUP = 0
        const val VIEWTYPE_PERSON = 100
    }

    /**
     * Appends rather than replaces, so each call adds to the members from earlier calls, while a
     * null or empty list leaves both the list and the view untouched.
     */
    fun setData(members: ArrayList<MemberData>?) {
        if (!members.isNullOrEmpty()) {
            list.addAll(members)
            notifyDataSetChanged()
        }
    }

    /**
     * Every viewType gets a PersonVH built from the same row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PersonVH(
            LayoutInflater.from(mContext).inflate(
                R.layout.layout_select_person_list_item,
                parent,
                false
            )
        )
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val data = list[position]
        if (holder is PersonVH) {
            with(holder.itemView) {
                Glide.with(mContext)
                    .load(data.acu_profile_url)
                    .placeholder(R.drawable.ico_profile_none)
                    .error(R.drawable.ico_profile_none)
                    .into(findViewById<CircleImageView>(R.id.select_user_thumb_iv))
                findViewById<TextView>(R.id.user_name_tv).text = data.acu_name
                // New 40dp square params with a 20dp start margin and vertical centering are set
                // on every bind, overriding the layout file's params for left_rl, and the right
                // side and the divider are hidden.
                val sizeDp = Utils.dp2px(this.context, 40)
                val param = RelativeLayout.LayoutParams(sizeDp, sizeDp)
                param.marginStart = Utils.dp2px(this.context, 20)
                param.addRule(RelativeLayout.CENTER_VERTICAL)
                findViewById<RelativeLayout>(R.id.left_rl).layoutParams = param
                findViewById<RelativeLayout>(R.id.right_rl).visibility = View.GONE
                findViewById<LinearLayout>(R.id.divider_ll).visibility = View.GONE
            }
        }
    }

    private inner class PersonVH(v: View) : RecyclerView.ViewHolder(v)
}
