/*
 * Declares callbacks that carry one LineItem for select, deselect and delete, and a whole LineItem
 * list for moves.
 */
package com.solrario.tutorvi.record.select

import com.solrario.tutorvi.record.select.data.LineItem
import java.util.ArrayList

interface SelectContentListener {

    fun onSelectContent(lineItem: LineItem)
    fun onDeSelectContent(lineItem: LineItem)
    fun onDeleteSelectContent(lineItem: LineItem)
    fun onMoveContent(contentList: ArrayList<LineItem>)
}
