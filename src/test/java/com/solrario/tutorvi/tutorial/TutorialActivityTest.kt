/*
 * Checks that a newly signed-up user landing on MainActivity is sent to TutorialActivity, and that
 * its pager has five pages. It also checks that the start text on the last page, or the close
 * button, finishes the tutorial. startTexts walks the view tree depth-first and collects every
 * view with id start_tv, since the pager holds several pages at once.
 */
package com.solrario.tutorvi.tutorial

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.solrario.tutorvi.R
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.signUp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TutorialActivityTest {

    private fun startTexts(group: ViewGroup): List<View> = (0 until group.childCount).flatMap {
        val child = group.getChildAt(it)
        if (child.id == R.id.start_tv) listOf(child) else if (child is ViewGroup) startTexts(child) else listOf()
    }

    @Test
    fun newUserGetsTutorialFromMainAndLeavesItOnTheLastPage() {
        signIn(signUp("Newbie"))
        val main = Robolectric.buildActivity(MainActivity::class.java, MainActivity.getIntent(RuntimeEnvironment.getApplication())).setup().get()
        var started: Intent? = null
        // Each nextStartedActivity call removes an intent, so any other screens main starts are
        // skipped until the tutorial appears.
        idleUntil {
            started = shadowOf(main).nextStartedActivity
            started?.component?.className == TutorialActivity::class.java.name
        }

        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java, started).setup().get()
        val pager = tutorial.findViewById<ViewPager>(R.id.tutorial_viewPager)
        assertEquals(5, pager.adapter!!.count)
        pager.currentItem = 4
        idleUntil { startTexts(pager).any { it.visibility == View.VISIBLE } }
        // Only the last page's start text is visible, though neighbouring pages stay in the tree.
        assertEquals(1, startTexts(pager).count { it.visibility == View.VISIBLE })
        startTexts(pager).first { it.visibility == View.VISIBLE }.performClick()
        assertTrue(tutorial.isFinishing)

        // getIntent opens the tutorial again, and this time it is left through close_iv.
        val again = Robolectric.buildActivity(TutorialActivity::class.java, TutorialActivity.getIntent(tutorial)).setup().get()
        again.findViewById<View>(R.id.close_iv).performClick()
        assertTrue(again.isFinishing)
    }
}
