/*
 * Shows class groups and their members as one flat, collapsible list for picking people, where
 * each header row is followed by its member rows while open. setData builds the header rows, or
 * expanded groups on resend. Header taps expand, collapse or select a whole class, and member taps
 * toggle one person. selectedMembers is the shared selection state, and selectItem and deleteItem
 * re-derive the isSelect flags of rows and headers from it after each change, followed by
 * notifyDataSetChanged. Members whose enter_yn is "Y" are drawn dimmed and cannot be picked.
 */
package com.solrario.tutorvi.chat.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.MemberData
import com.solrario.tutorvi.util.view.CircleImageView

import java.io.Serializable

class MemberAdapter(private val mContext: Context, private val selectedListener: SelectedListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Flat row list: a class's member rows sit directly after its header, in the order of that
     * class's member list.
     */
    private var list = ArrayList<listItem>()
    private var classes = ArrayList<ClassGroupData>()
    /**
     * Matched by au_seq in most lookups, so two MemberData objects with the same au_seq count as
     * one person.
     */
    private var selectedMembers = ArrayList<MemberData>()

    /**
     * View type codes returned by getItemViewType; HEADER has the same value as VIEWTYPE_GROUP.
     */
    private val MEMBER = 1
    private var HEADER = 0

    /**
     * classes is replaced, but rows are appended to list, which is not cleared here.
     */
    fun setData(classes: ArrayList<ClassGroupData>, isResend: Boolean = false) {
        this.classes.clear()
        this.classes.addAll(classes)
        classes.forEach {
            if(isResend) {
                // Header rows store VIEWTYPE_GROUP (0) as parentId, and member rows store their
                // class's ac_seq.
                list.add(listItem(it, null, VIEWTYPE_GROUP, isOpen = true))
                // Uses ac_stu_list when it has entries, else acu_list; the same choice is repeated
                // wherever a class's members are read.
                var data = if(it.ac_stu_list.size > 0) { it.ac_stu_list } else { it.acu_list }
                data.forEach { it2 ->
                    list.add(listItem(it, it2, it.ac_seq, false, selectedMembers.any { it3 -> it2.au_seq == it3.au_seq }))
                }
            }else{
                // Without resend only collapsed headers are added, and member rows are inserted
                // later when a header is expanded.
                list.add(listItem(it, null, VIEWTYPE_GROUP))
            }
        }
        notifyDataSetChanged()
    }

    /**
     * If no selected member has this au_seq, find returns null and nothing is removed.
     * SelectedListener is not called here, unlike the click paths.
     */
    fun onDeleteSelect(member: MemberData){
        selectedMembers.remove(selectedMembers.find { it -> it.au_seq == member.au_seq })
        deleteItem(member)
        notifyDataSetChanged()
    }

    /**
     * A row's kind comes only from its isHeader flag.
     */
    override fun getItemViewType(position: Int): Int {
        return if (list[position].isHeader) {
            HEADER
        } else {
            MEMBER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == MEMBER) {
            val view =
                LayoutInflater.from(mContext).inflate(R.layout.layout_select_person_list_item, parent, false)
            PersonVH(view)
        } else {
            val view =
                LayoutInflater.from(mContext).inflate(R.layout.layout_select_person_header, parent, false)
            HeaderVH(view)
        }
    }

    /**
     * The click listeners are rebuilt on every bind and capture this item and position; each
     * change calls notifyDataSetChanged, so later binds see fresh positions.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = list[position]

        if(holder is HeaderVH) {
            holder.itemView.findViewById<RelativeLayout>(R.id.select_person_header_left_view).isSelected = item.isOpen
            holder.itemView.findViewById<RelativeLayout>(R.id.select_person_header_right_view).isSelected = item.isSelect
            holder.itemView.findViewById<TextView>(R.id.select_person_header_acname_tv).text =
                item.classes.ac_name



            // The left part of a header toggles expansion of the group, and the right part selects
            // or deselects the whole class.
            holder.itemView.findViewById<RelativeLayout>(R.id.select_person_header_left_view)
                .setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View?) {
                        var data = if(item.classes.ac_stu_list.size > 0) { item.classes.ac_stu_list } else { item.classes.acu_list }

                        if (!item.isOpen) {
                            item.isOpen = true

                            val itemList = ArrayList<listItem>()
                            data.forEach {
                                itemList.add(listItem(item.classes, it, item.classes.ac_seq, false, selectedMembers.any { it2 -> it.au_seq == it2.au_seq }))
                            }
                            // Inserts right after the header: a header at position 3 with two
                            // members puts them at positions 4 and 5.
                            list.addAll(position + 1, itemList)
                            notifyDataSetChanged()
                        } else {
                            item.isOpen = false
                            val itemList = ArrayList<listItem>()
                            // Collapsing removes every non-header row whose class ac_seq equals
                            // this header's.
                            list.forEach {
                                if (item.classes.ac_seq == it.classes.ac_seq && !it.isHeader) {
                                    itemList.add(it)
                                }
                            }
                            list.removeAll(itemList)
                            notifyDataSetChanged()
                        }
                    }
                })

            holder.itemView.findViewById<RelativeLayout>(R.id.select_person_header_right_view)
                .setOnClickListener(object : OnSingleClickListener() {
                    override fun onSingleClick(v: View?) {

                        var data = if(item.classes.ac_stu_list.size > 0) { item.classes.ac_stu_list } else { item.classes.acu_list }

                        // Selecting a whole class adds only members whose enter_yn is "N" and who
                        // are not yet selected; deselecting removes every member regardless.
                        if (!item.isSelect) {
                            data.forEach {
                                if (it.enter_yn == "N" && selectedMembers.none { it2 -> it.au_seq == it2.au_seq }) {
                                    selectedMembers.add(it)
                                    selectItem(it)
                                    selectedListener.onSelect(it)
                                }

                            }
                        } else {
                            // Each member of the class is reported to onDeSelect, including
                            // members that were never selected.
                            data.forEach {
                                selectedMembers.remove(selectedMembers.find { it2 -> it.au_seq == it2.au_seq })
                                deleteItem(it)
                                selectedListener.onDeSelect(it)
                            }
                        }

                        notifyDataSetChanged()
                    }
                })
        } else if(holder is PersonVH) {
            // The same placeholder image is shown while loading and on a failed load.
            Glide.with(mContext)
                .load(item.userData?.acu_profile_url)
                .placeholder(R.drawable.ico_profile_none)
                .error(R.drawable.ico_profile_none)
                .into(holder.itemView.findViewById<CircleImageView>(R.id.select_user_thumb_iv))

            holder.itemView.findViewById<TextView>(R.id.user_name_tv).text = item.userData?.acu_name

            // Already-entered members are dimmed, their toggle is hidden and its click handler
            // cleared, so a recycled view keeps no earlier handler.
            if (item.userData?.enter_yn == "Y") {

                holder.itemView.isEnabled = false
                holder.itemView.findViewById<View>(R.id.dim_view).visibility = View.VISIBLE
                holder.itemView.findViewById<RelativeLayout>(R.id.right_rl).visibility = View.GONE
                holder.itemView.findViewById<RelativeLayout>(R.id.right_rl).isSelected = false
                holder.itemView.findViewById<RelativeLayout>(R.id.right_rl).setOnClickListener(null)

            } else {

                holder.itemView.isEnabled = true

                holder.itemView.findViewById<View>(R.id.dim_view).visibility = View.GONE
                holder.itemView.findViewById<RelativeLayout>(R.id.right_rl).visibility = View.VISIBLE
                holder.itemView.findViewById<RelativeLayout>(R.id.right_rl).isSelected = item.isSelect
                holder.itemView.findViewById<RelativeLayout>(R.id.right_rl)
                    .setOnClickListener(object : OnSingleClickListener() {
                        override fun onSingleClick(v: View?) {
                            // userData is non-null here because member rows are always created
                            // with a member. Removal here uses object equality, not au_seq.
                            if (item.isSelect) {
                                item.isSelect = false
                                selectedMembers.remove(item.userData!!)
                                deleteItem(item.userData!!)
                                selectedListener.onDeSelect(item.userData!!)
                            } else {
                                item.isSelect = true
                                selectedMembers.add(item.userData!!)
                                selectedListener.onSelect(item.userData!!)
                                selectItem(item.userData!!)
                            }

                            notifyDataSetChanged()
                        }
                    })
            }
        }
    }

    /**
     * First marks every member row with this au_seq, then recomputes each header from
     * selectedMembers.
     */
    fun selectItem(mem:MemberData){
        list.forEach {
            if (!it.isHeader&&it.userData?.au_seq == mem.au_seq) {
                it.isSelect = true
            }
        }

        // a header is selected only when every member of its class is selected
        list.forEach {
            if (it.isHeader) {

                var data = if(it.classes.ac_stu_list.size > 0) { it.classes.ac_stu_list } else { it.classes.acu_list }

                // Stops at the first unselected member. With members A, B and C and only A and B
                // selected, C sets the header to false. A header whose class has no members is
                // left unchanged.
                for(mt in data){
                    if(selectedMembers.any { it2 -> mt.au_seq == it2.au_seq }){
                        if(mt == data.last()){
                            it.isSelect = true
                        }
                    }else{
                        it.isSelect = false
                        break
                    }
                }
            }
        }
    }

    /**
     * Header rows have a null userData, so only member rows match in the first pass.
     */
    fun deleteItem(mem:MemberData){
        list.forEach {
            if (it.userData?.au_seq == mem.au_seq) {
                it.isSelect = false
            }
        }

        // Any header whose class contains the removed member becomes unselected, whatever its
        // other members' state.
        list.forEach { lt ->
            var data = if(lt.classes.ac_stu_list.size > 0) { lt.classes.ac_stu_list } else { lt.classes.acu_list }

            data.forEach { mt ->
                if (lt.isHeader&&mt.au_seq == mem.au_seq) {
                    lt.isSelect = false
                }
            }
        }

    }

    private inner class HeaderVH(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    }

    private inner class PersonVH(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    }

    /**
     * Counts only the rows currently in list, so members of collapsed groups are not counted.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Called from the click paths with each member as it is added to or removed from the
     * selection.
     */
    interface SelectedListener{
        fun onSelect(memberItems: MemberData)

        fun onDeSelect(memberItems: MemberData)
    }

    /**
     * One row: isOpen is used only on headers, userData is null on headers, and parentId is 0 for
     * headers or the class ac_seq for members.
     */
    data class listItem(
        var classes: ClassGroupData,
        var userData: MemberData?,
        var parentId: Int,
        var isHeader:Boolean = true,
        var isSelect:Boolean = false,
        var isOpen:Boolean = false)
        : Serializable

    /**
     * VIEWTYPE_GROUP is stored as the parentId of header rows.
     */
    companion object {
        const val VIEWTYPE_PERSON = 100
        const val VIEWTYPE_GROUP = 0
    }
}
