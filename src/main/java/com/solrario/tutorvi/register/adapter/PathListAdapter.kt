/*
 * Lists install path codes, showing each name in Korean or English, and marks one row as selected.
 * The selected row is the one whose acc_cd equals the AU_REASON_CD value stored in the Register
 * preferences. Tapping a row reports it through ClickCallback, writes its code to that preference
 * and rebinds every row so the highlight moves. itemSelect mirrors the choice per position but
 * does not decide what is drawn.
 */
package com.solrario.tutorvi.register.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.network.data.InstallPathCodeData
import com.solrario.tutorvi.util.prefers.PreferRegister
import com.solrario.tutorvi.util.prefers.PreferenceMgr

class PathListAdapter(private val context: Context, private val list: List<InstallPathCodeData>, val language:String, val clickListener: ClickCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * One flag per list position, filled with false in init so that its size matches list and
     * indexing by position stays in range.
     */
    var itemSelect = ArrayList<Boolean>()

    init {
        for(i in list.indices) {
            itemSelect.add(i, false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_install_path, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val item = list[position]

            // Only the exact code "ko" shows acc_cd_name; any other language shows acc_cd_name_en.
            if(language == "ko"){
                holder.pathTv.text = item.acc_cd_name
            } else {
                holder.pathTv.text = item.acc_cd_name_en
            }

            // These flag-based states are always overwritten by the preference comparison below,
            // so every row sharing the stored acc_cd appears selected.
            holder.pathTv.isSelected = itemSelect[position]
            holder.arrIv.isSelected = itemSelect[position]

            // the stored reason code decides which item is shown as selected
            if(PreferenceMgr.getInstance(this.context, PreferenceMgr.PrefName.Register).getString(PreferRegister.AU_REASON_CD) == item.acc_cd) {
                holder.pathTv.isSelected = true
                holder.arrIv.isSelected = true

                for(i in itemSelect.indices) {
                    itemSelect[i] = false
                }

                itemSelect[position] = true
            } else {
                holder.pathTv.isSelected = false
                holder.arrIv.isSelected = false
            }

            // A tap stores the item's code and then calls notifyDataSetChanged, so on rebind only
            // rows whose acc_cd matches the new preference are highlighted; for example, tapping
            // row 2 clears row 0's highlight.
            holder.itemV.setOnClickListener {
                clickListener.clickItem(item)

                PreferenceMgr.getInstance(context, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_REASON_CD, item.acc_cd)

                for(i in itemSelect.indices) {
                    itemSelect[i] = false
                }

                itemSelect[position] = true

                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int = list.size
    fun onClick() {

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var pathTv : TextView = view.findViewById(R.id.path_tv)
        var itemV : ViewGroup = view.findViewById(R.id.item_view)
        var arrIv : ImageView = view.findViewById(R.id.arr_iv)
    }
}
