/*
 * Shows or hides the home menu panel with a fade, records a tracking event and switches the arrow
 * icon. The show branch runs while activity.isMenuOpen is true, and the flag is flipped after
 * either branch.
 */
package com.solrario.tutorvi.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.util.Event

/*
* 메뉴 보이기/숨기기 클릭 리스너
* */
class MenuToggleListener(private val activity: MainActivity):OnSingleClickListener() {


    override fun onSingleClick(v: View?) {
        if(activity.isMenuOpen){
            Event.trackingEvent(Event.EVENT_HOME,Event.EVENT_MENU,Event.EVENT_SHOW)
            activity.findViewById<ImageView>(R.id.arrow_iv).isSelected = true
            activity.findViewById<LinearLayout>(R.id.menu_view).visibility = View.VISIBLE
            // Starting from alpha 0 lets the panel fade in once it becomes visible.
            activity.findViewById<LinearLayout>(R.id.menu_view).alpha = 0f
            // Clearing the listener matters: otherwise a hide listener left from an earlier tap
            // would set the panel to GONE when this fade-in ends.
            activity.findViewById<LinearLayout>(R.id.menu_view).animate()
                .translationY(1f)
                .alpha(1f)
                .setListener(null)
        }else{
            Event.trackingEvent(Event.EVENT_HOME,Event.EVENT_MENU,Event.EVENT_HIDE)
            activity.findViewById<LinearLayout>(R.id.menu_view).alpha = 1f
            activity.findViewById<LinearLayout>(R.id.menu_view).animate()
                .translationY(0f)
                .alpha(0f)
                .setListener(object : AnimatorListenerAdapter() {
                    // The panel leaves the layout, and the arrow resets, only after the fade-out
                    // ends, so the fade stays visible.
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        activity.findViewById<LinearLayout>(R.id.menu_view).visibility = View.GONE
                        activity.findViewById<ImageView>(R.id.arrow_iv).isSelected = false
                    }
                })
        }
        // Flipped at once, not when the animation ends, so a later tap picks the opposite branch
        // even mid-animation.
        activity.isMenuOpen = !activity.isMenuOpen
    }
}
