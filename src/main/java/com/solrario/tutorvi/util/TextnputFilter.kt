/*
 * Caps an Android text field at mMax characters by trimming each insertion to the room left once
 * the replaced range is removed, without leaving half a surrogate pair.
 */
package com.solrario.tutorvi.util

import android.text.InputFilter
import android.text.Spanned

class TextnputFilter(mMax: Int) : InputFilter{

    internal var mMax = 0

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {



        // number of characters that still fit into the limit
        var keep = mMax -(dest.length - (dend - dstart))

        // For example, with mMax 10, an 8-character field, nothing selected and a 5-character
        // paste, keep is 2, so only the first two pasted characters are inserted.
        if(keep<=0)
        {
            return ""

        }else if(keep >= end-start)
        {

            return null
        }else
        {
            keep += start
            // do not cut a surrogate pair in half
            if (Character.isHighSurrogate(source.get(keep - 1))) {
                --keep
                if (keep == start) {
                    return ""

                }
            }
            return source.subSequence(start, keep)

        }

    }
    init {
        this.mMax = mMax
    }
}
