/*
 * Builds a title bar by inflating a layout into itself and keeping three of its child views, then
 * lets callers set the title, button images and click listeners. The right button is made visible
 * by both its image setter and its listener setter, so calling either one shows it; the left
 * button's visibility is never changed here.
 */
package com.solrario.tutorvi.util.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.solrario.tutorvi.R

/**
 * Title bar: a left (back) button, a centred title and a right button that shows once it gets an
 * image or a listener.
 */
class NavigationBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val leftBtnImageView: ImageView
    val rightBtnImageView: ImageView
    private val centerTitleTv: TextView

    init {
        // With attachToRoot true the inflated views become children of this FrameLayout, which is
        // why the findViewById calls below find them; they must run after this line.
        LayoutInflater.from(context).inflate(R.layout.view_navigation_bar, this, true)
        leftBtnImageView = findViewById(R.id.left_btn_iv)
        rightBtnImageView = findViewById(R.id.right_btn_iv)
        centerTitleTv = findViewById(R.id.center_title_tv)
    }

    fun setLeftBtnListener(listener: View.OnClickListener) {
        leftBtnImageView.setOnClickListener(listener)
    }

    fun setRightBtnListener(listener: View.OnClickListener) {
        rightBtnImageView.visibility = View.VISIBLE
        rightBtnImageView.setOnClickListener(listener)
    }

    fun setCenterText(text: String?) {
        centerTitleTv.text = text
    }

    fun setLeftImage(@DrawableRes resId: Int) {
        leftBtnImageView.setImageResource(resId)
    }

    fun setRightImage(@DrawableRes resId: Int) {
        rightBtnImageView.setImageResource(resId)
        rightBtnImageView.visibility = View.VISIBLE
    }
}
