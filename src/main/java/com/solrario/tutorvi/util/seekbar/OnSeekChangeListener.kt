package com.solrario.tutorvi.util.seekbar

interface OnSeekChangeListener {
    /**
     * Called on every progress change, by touch or by setProgress.
     */
    fun onSeeking(seekParams: SeekParams?)

    fun onStartTrackingTouch(seekBar: IndicatorSeekBar?)

    fun onStopTrackingTouch(seekBar: IndicatorSeekBar?)
}
