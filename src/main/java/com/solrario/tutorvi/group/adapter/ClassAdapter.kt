/*
 * Binds a list of class groups to RecyclerView rows. Each row shows the class name and either up
 * to five member profile images, loaded with Glide, or an empty-member view. Taps on the edit and
 * delete icons are passed to the ClassCallback given by the owner. Delete is passed on only when
 * the class has no members; otherwise a short toast is shown. The adapter reads itemData on every
 * call, so changes to that list appear on screen only after the adapter is notified.
 */
package com.solrario.tutorvi.group.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.util.view.CircleImageView

import java.util.ArrayList

class ClassAdapter(pContext : Context,  data : ArrayList<ClassGroupData>, pListener : ClassCallback) : RecyclerView.Adapter<ClassAdapter.ViewHolder>() {

    var context = pContext
    /**
     * This holds the same list object passed to the constructor, so getItemCount and
     * onBindViewHolder see any later edits the owner makes to it.
     */
    var itemData = data
    var listener : ClassCallback = pListener

    interface ClassCallback {
        fun onUpdateClass(item : ClassGroupData)
        fun onDeleteClass(item : ClassGroupData)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassAdapter.ViewHolder {

        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_my_class, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemData.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val item = itemData.get(position)

        val iv = ArrayList<CircleImageView>()

        // Rows are recycled, so all five image views are hidden first. Without this, a row that
        // once showed five members would keep stale images when rebound to a class with two; here
        // only iv and iv1 become visible again.
        holder.itemMemberProfileIv.visibility = View.GONE
        holder.itemMemberProfileIv1.visibility = View.GONE
        holder.itemMemberProfileIv2.visibility = View.GONE
        holder.itemMemberProfileIv3.visibility = View.GONE
        holder.itemMemberProfileIv4.visibility = View.GONE

        // The list order maps member index i to the i-th image view, so index 0 uses
        // member_profile_iv and index 4 uses member_profile_iv4.
        iv.add(holder.itemMemberProfileIv)
        iv.add(holder.itemMemberProfileIv1)
        iv.add(holder.itemMemberProfileIv2)
        iv.add(holder.itemMemberProfileIv3)
        iv.add(holder.itemMemberProfileIv4)

        // Each row shows exactly one of the member image strip and the empty-member view.
        if (item.ac_stu_list.size > 0) {
            holder.itemNoneMemberView.visibility = View.GONE
            holder.itemMemberProfileView.visibility = View.VISIBLE
            // Only the first five members get a profile image
            for ((i, data) in item.ac_stu_list.withIndex()) {
                if (i < 5) {
                    // If the image fails to load, none_img_profile is shown in its place.
                    Glide.with(context)
                        .load(data.acu_profile_url)
                        .error(R.drawable.none_img_profile)
                        .into(iv[i])
                    iv[i].visibility = View.VISIBLE
                } else {
                    break
                }
            }
        } else {
            holder.itemMemberProfileView.visibility = View.GONE
            holder.itemNoneMemberView.visibility = View.VISIBLE
        }

        holder.itemClassNameTv.text = item.ac_name

        // The click handler checks the member list of the item captured at bind time. Only a class
        // with zero members reaches onDeleteClass; any other class gets the class_msg_member_error
        // toast.
        holder.itemClassDeleteIv.setOnClickListener {
            if (item.ac_stu_list.size == 0) listener.onDeleteClass(item) else Toast.makeText(context, context.getString(R.string.class_msg_member_error), Toast.LENGTH_SHORT).show()
        }

        holder.itemClassNameEditIv.setOnClickListener {
            // The callback receives the bound ClassGroupData itself, so the owner can change that
            // object in place.
            listener.onUpdateClass(item)
        }

    }

    /**
     * Looks up each child view once, when the holder is created, so binding does not search the
     * layout again.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var itemMemberProfileIv : CircleImageView
        lateinit var itemMemberProfileIv1 : CircleImageView
        lateinit var itemMemberProfileIv2 : CircleImageView
        lateinit var itemMemberProfileIv3 : CircleImageView
        lateinit var itemMemberProfileIv4 : CircleImageView
        lateinit var itemClassNameTv : TextView
        lateinit var itemTotalMemberTv : TextView
        lateinit var itemClassNameEditIv : ImageView
        lateinit var itemClassDeleteIv : ImageView
        lateinit var itemMemberProfileView : ViewGroup
        lateinit var itemNoneMemberView : ViewGroup

        /**
         * Each cast throws if item_my_class lacks the id or the view has another type, so the
         * layout and these ids must stay in step.
         */
        init {
            itemMemberProfileIv = itemView.findViewById(R.id.member_profile_iv) as CircleImageView
            itemMemberProfileIv1 = itemView.findViewById(R.id.member_profile_iv1) as CircleImageView
            itemMemberProfileIv2 = itemView.findViewById(R.id.member_profile_iv2) as CircleImageView
            itemMemberProfileIv3 = itemView.findViewById(R.id.member_profile_iv3) as CircleImageView
            itemMemberProfileIv4 = itemView.findViewById(R.id.member_profile_iv4) as CircleImageView
            itemClassNameTv = itemView.findViewById(R.id.class_name_tv) as TextView
            itemTotalMemberTv = itemView.findViewById(R.id.member_total_tv) as TextView
            itemClassNameEditIv = itemView.findViewById(R.id.class_name_edit_iv) as ImageView
            itemClassDeleteIv = itemView.findViewById(R.id.class_delete_iv) as ImageView
            itemMemberProfileView = itemView.findViewById(R.id.member_profile_view) as ViewGroup
            itemNoneMemberView = itemView.findViewById(R.id.none_member_view) as ViewGroup
        }
    }

}
