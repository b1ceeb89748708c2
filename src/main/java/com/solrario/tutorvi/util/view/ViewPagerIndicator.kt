/*
 * Builds a row of round TextView dots and highlights one as the selected page. createDotPanel
 * stores the default and selected background resources, appends one dot per page and then calls
 * selectDot for the starting position. Each dot carries a Boolean tag, keyed by its own id, that
 * marks it as selected. selectScaleAnim sets that tag to true, defaultScaleAnim sets it to false,
 * and selectIndex reads it back.
 */
package com.solrario.tutorvi.util.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.LinearLayout
import android.widget.TextView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.util.Utils

class ViewPagerIndicator : LinearLayout {
    private val imageDot = mutableListOf<TextView>()
    /**
     * The 6dp margin converted to pixels, used around each numbered dot.
     */
    private val temp = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 6f, resources.displayMetrics
    )
    /**
     * The 3dp margin used around each smaller tutorial dot.
     */
    private val tempTutorial = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 3f, resources.displayMetrics
    )
    /**
     * Background resource ids that selectDot applies later; both stay 0 until createDotPanel sets
     * them.
     */
    private var defaultItem = 0
    private var selectItem = 0

    private var mContext: Context? = null

    constructor(context: Context) : super(context) {
        mContext = context
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
    }

    /**
     * Dots are appended and imageDot is never cleared, so a second call adds count more dots after
     * the existing ones.
     */
    fun createDotPanel(
        count: Int,
        defaultCircle: Int,
        selectCircle: Int,
        position: Int,
        isTutorial: Boolean = false
    ) {
        defaultItem = defaultCircle
        selectItem = selectCircle

        for (i in 0 until count) {
            TextView(mContext).let {
                // Tutorial dots are 10dp squares without text. The other dots are 23dp squares
                // that carry a page number.
                if (isTutorial) {
                    val llp = LinearLayout.LayoutParams(
                        Utils.dp2px(mContext!!, 10),
                        Utils.dp2px(mContext!!, 10)
                    ).apply {
                        this.topMargin = tempTutorial.toInt()
                        this.bottomMargin = tempTutorial.toInt()
                        this.leftMargin = tempTutorial.toInt()
                        this.rightMargin = tempTutorial.toInt()
                        this.gravity = Gravity.CENTER
                    }
                    it.layoutParams = llp
                    it.setBackgroundResource(defaultCircle)
                    it.setTextColor(resources.getColor(R.color.colorWhite))
                    it.gravity = Gravity.CENTER
                    it.setTag(it.id, false)
                    imageDot.add(it)
                    addView(it)
                } else {
                    val llp = LinearLayout.LayoutParams(
                        Utils.dp2px(mContext!!, 23),
                        Utils.dp2px(mContext!!, 23)
                    ).apply {
                        this.topMargin = temp.toInt()
                        this.bottomMargin = temp.toInt()
                        this.leftMargin = temp.toInt()
                        this.rightMargin = temp.toInt()
                        this.gravity = Gravity.CENTER
                    }

                    it.layoutParams = llp
                    it.setBackgroundResource(defaultCircle)
                    // Labels are one-based: when i is 0 the dot shows "1", and the last dot shows
                    // count.
                    it.text = (i + 1).toString()
                    it.textSize = 12f
                    it.setTextColor(resources.getColor(R.color.colorWhite))
                    it.gravity = Gravity.CENTER
                    it.setTag(it.id, false)
                    imageDot.add(it)
                    addView(it)
                }
            }
        }

        // Highlights the starting page once every dot exists.
        selectDot(position)
    }

    /**
     * Only dots whose tag is true are reset, so dots that were never selected skip the animation.
     * A position outside the range selects nothing, but the dot that was selected still gets
     * reset.
     */
    fun selectDot(position: Int) {
        imageDot.forEachIndexed { index, _ ->
            if (index == position) {
                imageDot[index].setBackgroundResource(selectItem)
                // Scaling from 1.0 to 1.0 leaves the size unchanged. What lasts from this call is
                // the tag, which becomes true.
                selectScaleAnim(imageDot[index], 1.0f, 1.0f)
            } else if (imageDot[index].getTag(imageDot[index].id) as Boolean) {
                imageDot[index].setBackgroundResource(defaultItem)
                defaultScaleAnim(imageDot[index], 1.0f, 1.0f)
            }

        }
    }

    /**
     * Returns the first dot tagged as selected, or -1 when no dot is tagged or the panel is empty.
     */
    val selectIndex: Int get() {
        imageDot.forEachIndexed { index, _ ->
            if (imageDot[index].getTag(imageDot[index].id) as Boolean) {
                return index
            }
        }

        return -1
    }

    /**
     * Scales around the view's centre (0.5 relative to itself) over 200 ms. fillAfter keeps the
     * end state, and the view is then tagged as selected.
     */
    fun selectScaleAnim(view: View, scaleFrom: Float, scaleTo: Float) {
        ScaleAnimation(
            scaleFrom,
            scaleTo,
            scaleFrom,
            scaleTo,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            this.fillAfter = true
            this.duration = 200
            view.startAnimation(this)
        }
        view.setTag(view.id, true)
    }

    fun defaultScaleAnim(view: View, scaleFrom: Float, scaleTo: Float) {
        ScaleAnimation(
            scaleFrom,
            scaleTo,
            scaleFrom,
            scaleTo,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            this.fillAfter = true
            this.duration = 200
            view.startAnimation(this)
        }
        // Clears the tag, so selectDot will not reset this dot again and selectIndex skips it.
        view.setTag(view.id, false)
    }
}
