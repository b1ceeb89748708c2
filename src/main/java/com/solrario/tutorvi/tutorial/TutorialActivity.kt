/*
 * Shows a five-page full-screen tutorial. onCreate hides the system bars, then builds one inflated
 * page per step, using a Korean or English image chosen by the default locale. Only the last page
 * shows a start button. The pages go to a pager adapter, and a dot indicator is sized to the page
 * count and kept in step by a page-change listener. Either the close icon or the last page's start
 * button finishes the activity.
 */
package com.solrario.tutorvi.tutorial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.util.view.ViewPagerIndicator
import com.symeza.vkinny.tutorial.adapter.TutorialPagerAdapter

import java.util.Locale

class TutorialActivity : BaseActivity(){

    companion object {
        private val EXTRA_TYPE = "EXTRA_TYPE"

        fun getIntent(context: Context): Intent {
            val intent = Intent(context, TutorialActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP brings back an existing TutorialActivity in the task and
            // clears what is above it, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

            return intent
        }
    }


    private var viewPager: ViewPager? = null
    private var isTablet: Boolean = false

    /**
     * Both image arrays are indexed by the loop counter 0 to 4, so each must hold at least five
     * entries in page order.
     */
    private val ContentImage = intArrayOf(R.drawable.intro_01, R.drawable.intro_02 , R.drawable.intro_03 , R.drawable.intro_04 , R.drawable.intro_05)

    private val ContentEnImage = intArrayOf(R.drawable.intro_en_01, R.drawable.intro_en_02 , R.drawable.intro_en_03 , R.drawable.intro_en_04 , R.drawable.intro_en_05)

    private val resources = ArrayList<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        val decorView = window.decorView
        // With immersive sticky, a swipe from the edge shows the bars briefly before they hide
        // again.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        setStartTutorial()
    }

    private fun setStartTutorial() {

        // Clearing first keeps the page list at exactly five views if this setup runs again.
        resources.clear()

        findViewById<ImageView>(R.id.close_iv).setOnClickListener { finish() }

        for (i in 0 .. 4) {

            val v = layoutInflater.inflate(R.layout.layout_tutorial_view, null)

            // Index 4 is the final page, the only one where start_tv is visible and closes the
            // tutorial.
            if (i==4) {
                v.findViewById<TextView>(R.id.start_tv).visibility = View.VISIBLE
                v.findViewById<TextView>(R.id.start_tv).setOnClickListener {
                    finish()
                }
            }else{
                v.findViewById<TextView>(R.id.start_tv).visibility = View.GONE
            }

            val locale = Locale.getDefault()

            // Any language other than Korean, for example ja or fr, falls back to the English
            // image.
            if (locale.language == "ko") {
                v.findViewById<ImageView>(R.id.tutorial_iv).setImageResource(ContentImage[i])
            }else{
                v.findViewById<ImageView>(R.id.tutorial_iv).setImageResource(ContentEnImage[i])
            }

            resources.add(v)

        }


        viewPager = findViewById<View>(R.id.type_one_vp) as ViewPager
        findViewById<ViewPager>(R.id.tutorial_viewPager).adapter = TutorialPagerAdapter(this, resources)
        // The dot count comes from resources.size, so it follows the page list. The listener below
        // then calls selectDot with the position that onPageSelected reports, for example 2 for
        // the third page.
        findViewById<ViewPagerIndicator>(R.id.vp_indicator).createDotPanel(resources.size, R.drawable.indicator_defult_item, R.drawable.indicator_select_item, 0, true)

        findViewById<ViewPager>(R.id.tutorial_viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageSelected(position: Int) {
                findViewById<ViewPagerIndicator>(R.id.vp_indicator).selectDot(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })


    }

    /**
     * Returns true only when the masked screen layout size is at least SCREENLAYOUT_SIZE_LARGE and
     * densityDpi equals one of the listed values; any other case returns false. The context must
     * be an Activity, because it is cast to one to reach the window manager.
     */
    fun checkTabletDeviceWithScreenSize(context: Context): Boolean {
        // Verify that the device is a tablet.
        if (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE) { //3 의미, large, xlarge 를 뜻함
            val metrics = DisplayMetrics()
            val wm = (context as Activity).windowManager
            wm.defaultDisplay.getMetrics(metrics)

            if (metrics.densityDpi == 160 || metrics.densityDpi == 240 || metrics.densityDpi == 160 || metrics.densityDpi == 213 || metrics.densityDpi == 320) {
                return true
            }

        }

        return false
    }

}
