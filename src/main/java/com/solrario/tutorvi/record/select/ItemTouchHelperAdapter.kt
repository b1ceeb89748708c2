/*
 * Receives a move between two list positions and returns a Boolean result.
 */
package com.solrario.tutorvi.record.select

interface ItemTouchHelperAdapter {

    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
}
