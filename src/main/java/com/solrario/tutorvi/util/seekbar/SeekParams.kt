package com.solrario.tutorvi.util.seekbar

/**
 * One seek change: the new progress (in the bar's units, rounded) and whether a touch made it.
 */
class SeekParams(val progress: Int, val fromUser: Boolean)
