/*
 * Keeps an ordered list of chosen members and shows each as a 54×80 dp tile with a round profile
 * photo, a name and a delete control. Callers change the list through setData, addData, addDatas,
 * deleteData and clearData, and each of these ends in a full notifyDataSetChanged. A tile's delete
 * control removes its own member and then tells the optional DeleteListener, so the owner learns
 * about removals it did not start.
 */
package com.solrario.tutorvi.chat.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.network.data.MemberData
import com.solrario.tutorvi.util.Utils

class SelectedMemberAdapter(
    private val mContext: Context,
    private val deleteListener: DeleteListener?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Outside code can only replace this through setData. The getter returns the live list, so
     * changing it directly skips the adapter's refresh.
     */
    var selected: ArrayList<MemberData> = arrayListOf()
        private set

    fun setData(members: ArrayList<MemberData>) {
        // Keeps the caller's list object itself, so later add and delete calls here also change
        // the list that was passed in.
        this.selected = members
        notifyDataSetChanged()
    }

    /**
     * Skips a member whose au_seq is already present and otherwise puts it at position 0. It
     * refreshes even when nothing was added.
     */
    fun addData(member: MemberData) {
        var isExist = false
        for (data in selected) {
            if (data.au_seq == member.au_seq) {
                isExist = true
                break
            }
        }
        if (!isExist) {
            selected.add(0, member)
        }

        notifyDataSetChanged()
    }

    fun addDatas(members: ArrayList<MemberData>) {
        for (data in members) {
            var isExist = false
            for (member in selected) {
                // Unlike addData, duplicates here are judged by MemberData equality, not by
                // au_seq. Each new item goes to index 0, so a batch of A then B ends up ordered B,
                // A, ahead of older entries.
                if (member == data) {
                    isExist = true
                    break
                }
            }
            if (!isExist) {
                selected.add(0, data)
            }
        }
        notifyDataSetChanged()
    }

    fun deleteData(member: MemberData?) {
        for (data in selected) {
            val au_seq = data.au_seq
            if (member != null && au_seq == member.au_seq) {
                selected.remove(data)
                // Leaving right after the removal stops the for-each from reading the list after
                // it changed. A null member or an unknown au_seq removes nothing but still
                // refreshes.
                break
            }
        }
        notifyDataSetChanged()
    }

    fun clearData() {
        selected.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.layout_select_person, parent, false)
        return SelectedVH(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val SelectedVH = holder as SelectedVH
        val member = selected[position]
        val root = SelectedVH.itemView
        // A single item takes this first branch, so it gets the 20 dp start margin and no end
        // margin. With three items the margins are 20 start, 16 start, then 16 start plus 20 end.
        if (position == 0) {
            val params =
                RelativeLayout.LayoutParams(Utils.dp2px(54), Utils.dp2px(80))
            params.marginStart = Utils.dp2px(20)
            root.layoutParams = params
        } else if (position == selected.size - 1) {
            val params =
                RelativeLayout.LayoutParams(Utils.dp2px(54), Utils.dp2px(80))
            params.marginStart = Utils.dp2px(16)
            params.marginEnd = Utils.dp2px(20)
            root.layoutParams = params
        } else {
            val params =
                RelativeLayout.LayoutParams(Utils.dp2px(54), Utils.dp2px(80))
            params.marginStart = Utils.dp2px(16)
            root.layoutParams = params
        }

        //프로필 이미지
        val profile_img = root.findViewById<ImageView>(R.id.select_person_profile_iv)
        // The placeholder drawable is also used as the error image, so a failed load still shows
        // the default profile.
        Glide.with(mContext)
            .load(member.acu_profile_url)
            .circleCrop()
            .placeholder(R.drawable.none_img_profile)
            .error(R.drawable.none_img_profile)
            .into(profile_img)

        //이름
        val tvName = root.findViewById<TextView>(R.id.select_person_name_tv)
        tvName.text = member.acu_name

        // 멤버 삭제
        val delView = root.findViewById<RelativeLayout>(R.id.select_persion_delete_view)
        delView.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(view: View?) {
                // Removes the member captured at bind time by equality and then informs the
                // listener. The full refresh rebinds the remaining tiles, so the first and last
                // margins move to their new holders.
                selected.remove(member)
                deleteListener?.onDelete(member)
                notifyDataSetChanged()
            }
        })

    }

    override fun getItemCount(): Int {
        return selected.size
    }

    inner class SelectedVH(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

    } //End of SelectedVH

    /**
     * Implemented by the owner to hear about removals made through a tile's delete control;
     * deleteData and clearData do not call it.
     */
    interface DeleteListener {
        //멤버 삭제 버튼을 눌렀을 때
        fun onDelete(member: MemberData)
    }
}
