/*
 * Lists class groups as selectable rows and keeps the chosen ac_seq values in SelectedItem.
 * Outside modify mode, init puts a synthetic total row with ac_seq 0 first. Tapping that row
 * selects or clears every row, and tapping any other row toggles one entry and adds or drops the 0
 * marker as the whole list becomes or stops being selected. In modify mode each bound row shows as
 * selected and is recorded. Callers read the result through selectedClassSeqs, which strips the 0
 * marker.
 */
package com.solrario.tutorvi.homework.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.network.data.ClassGroupData

/**
 * isModify = false => 과제 제출 대상 선택, isModify = true => 수정시 대상 선택
 */
class HomeworkClassAdapter(
    context: Context,
    arrayList: ArrayList<ClassGroupData>,
    var isModify: Boolean = false
) : RecyclerView.Adapter<HomeworkClassAdapter.ViewHolder>() {
    var mContext: Context
    /**
     * When isModify was false at construction, index 0 holds the total row.
     */
    var DataList: ArrayList<ClassGroupData> = ArrayList<ClassGroupData>()
    /**
     * Holds ac_seq values; the value 0 marks that the total row is selected.
     */
    var SelectedItem: ArrayList<Int> = java.util.ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder: ViewHolder = ViewHolder(
            LayoutInflater.from(mContext).inflate(R.layout.item_dynamic_class, parent, false)
        )
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holders are recycled, so the selected state is reset and then rebuilt from SelectedItem
        // on every bind.
        val cData:ClassGroupData = DataList[position]
        holder.itemView.findViewById<TextView>(R.id.item_check_tv).setText(cData.ac_name)
        holder.itemView.findViewById<TextView>(R.id.item_check_tv).setSelected(false)
        for (it in SelectedItem) {
            if (it == cData.ac_seq) {
                holder.itemView.findViewById<TextView>(R.id.item_check_tv).setSelected(true)
                break
            }
        }
        if(isModify.not())
        {
            holder.itemView.setOnClickListener {
                if(holder.itemView.findViewById<TextView>(R.id.item_check_tv).isSelected)
                {
                    holder.itemView.findViewById<TextView>(R.id.item_check_tv).isSelected = false
                    if(position == 0)
                    {
                        SelectedItem.clear()
                    }
                    else
                    {
                        // On this Int list, remove(0) removes the value 0, not the first index, so
                        // unselecting one row also clears the total marker.
                        SelectedItem.remove(0)
                        SelectedItem.remove(cData.ac_seq)
                    }
                }
                else
                {
                    holder.itemView.findViewById<TextView>(R.id.item_check_tv).isSelected = true
                    if(position == 0)
                    {
                        // SelectedItem is rebuilt from every row, so it also holds the total row's
                        // 0.
                        SelectedItem.clear()
                        DataList.forEach {
                            SelectedItem.add(it.ac_seq)
                        }
                    }
                    else
                    {
                        SelectedItem.add(cData.ac_seq)
                        // 전체선택 구현
                        if(SelectedItem.size == DataList.size - 1)
                            SelectedItem.add(0)
                    }
                }
                // Rebinds every row so that the total row and the single rows reflect the new
                // SelectedItem.
                notifyDataSetChanged()
            }
        }
        // if modify
        else
        {
            // In modify mode every bound row shows as selected, and its ac_seq is added once.
            holder.itemView.findViewById<TextView>(R.id.item_check_tv).isSelected = true
            holder.itemView.findViewById<TextView>(R.id.item_check_tv).isSelected = true
            if (!SelectedItem.contains(cData.ac_seq)) SelectedItem.add(cData.ac_seq)
        }

    }

    /**
     * Adds to the current selection without clearing it, then turns on modify mode for later
     * binds.
     */
    fun setSelectItem(item : Array<Int>)
    {
        SelectedItem.addAll(item)
        notifyDataSetChanged()
        isModify = true
    }
    /**
     * Reading this mutates SelectedItem by removing the first 0, so the total marker is gone on
     * later binds as well.
     */
    val selectedClassSeqs : Array<Int> get()
    {
        SelectedItem.remove(0)
        return SelectedItem.toTypedArray()
    }

    override fun getItemCount(): Int {
        return DataList.size
    }

    /**
     * DataList is declared above, so it already exists when the total row is added here.
     */
    init {
        mContext = context
        // 수정 모드가 아니면 '전체' 항목을 맨 앞에 추가
        if(!isModify){
            DataList.add(ClassGroupData(
                0,
                0,
                mContext.getString(R.string.homework_class_total),
                0,
                0,
                mContext.getString(R.string.homework_class_total),
                null,
                null,
                null,
                ArrayList()) )
        }
        DataList.addAll(arrayList)
    }

    /**
     * Caches the row's TextView as title, although onBindViewHolder looks the view up again each
     * time.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var title: TextView

        init {
            title = itemView.findViewById<View>(R.id.item_check_tv) as TextView
        }
    }
}
