/*
 * Common base for the selection list fragments; the host can deselect an item in one, or send it
 * the selection order.
 */
package com.solrario.tutorvi.record.select.fragment

import androidx.fragment.app.Fragment

import com.solrario.tutorvi.record.select.data.LineItem

import java.util.ArrayList

abstract class BaseFragment: Fragment() {

    // 선택해제
    abstract fun deSelectData(lineItem: LineItem)
    abstract fun setOrderNum(orderList: ArrayList<LineItem>)
}
