/*
 * Shows the user's class groups as cards with the class name and a student count. Tapping a card
 * opens ClassDetailActivity for that class. Tapping the invite icon passes the class's access code
 * and name, and the stored user's name, to Utils.deepLink. The data list and the callback come in
 * through the constructor and are kept in public mutable fields.
 */
package com.solrario.tutorvi.group.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.group.ClassDetailActivity
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferenceMgr

class ClassManageAdapter(pContext : Context, data : ArrayList<ClassGroupData>, pListener : ClassCallback)
    : RecyclerView.Adapter<ClassManageAdapter.ViewHolder>() {

    var context = pContext
    var itemData = data
    var listener = pListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassManageAdapter.ViewHolder {
        // The layout is inflated with the constructor's context rather than the parent's.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_class_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemData.size
    }

    override fun onBindViewHolder(holder: ClassManageAdapter.ViewHolder, position: Int) {
        val item = itemData[position]
        holder.itemClassNameTv.text = item.ac_name
        // The count is the size of the class's student list, filled into a formatted string
        // resource.
        holder.itemTotalMemberTv.text = context.getString(R.string.class_member_count, item.ac_stu_list.size)

        // Background and icon are set again on every bind, so recycled holders always show the
        // same look.
        holder.itemView.background = context.getDrawable(R.drawable.bg_corner_group)
        Glide.with(context).load(R.drawable.invitation_btn_icon_p).into(holder.itemInviteIv)

        holder.itemView.setOnClickListener(object : OnSingleClickListener(){
            override fun onSingleClick(v: View?) {
                // The class bound at this moment is captured, so a tap opens the class this holder
                // showed when it was last bound.
                context.startActivity(ClassDetailActivity.getIntent(context, item))
            }
        })

        holder.itemInviteIv.setOnClickListener(object : OnSingleClickListener(){
            override fun onSingleClick(v: View?) {
                // The user is read from preferences when the icon is tapped, not at bind time, so
                // the link uses whatever user data is stored then.
                val user = PreferenceMgr.getInstance(context, PreferenceMgr.PrefName.UserInfo).userData
                Utils.deepLink(context, item.ac_access_code.toString(), user.au_name, item.ac_name)
            }
        })
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var itemClassNameTv = itemView.findViewById<TextView>(R.id.class_name_tv)
        var itemTotalMemberTv = itemView.findViewById<TextView>(R.id.member_total_tv)
        var itemInviteIv = itemView.findViewById<ImageView>(R.id.invite_btn_iv)
    }

    /**
     * Callback for update and delete actions on a class, kept in the listener field.
     */
    interface ClassCallback {
        fun onUpdateClass(item : ClassGroupData)
        fun onDeleteClass(item : ClassGroupData)
    }

}
