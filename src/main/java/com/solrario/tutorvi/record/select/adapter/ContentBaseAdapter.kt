package com.solrario.tutorvi.record.select.adapter

import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the sectioned content lists: header rows span the whole grid row.
 */
abstract class ContentBaseAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    abstract fun isHeader(position: Int): Boolean

    /**
     * The section number of the row at position.
     */
    abstract fun getHeaderNum(position: Int): Int
}
