/*
 * Keeps two process-wide LineItem lists, selected and uploaded, that any caller can change.
 */
package com.solrario.tutorvi.record.record.data

import com.solrario.tutorvi.record.select.data.LineItem

object SelectedContentData {
    /**
     * 선택된 콘텐츠 정보
     */
    val selected : ArrayList<LineItem> = ArrayList()
    val uploaded : ArrayList<LineItem> = ArrayList()

}
