/*
 * Feeds a ViewPager pages from a prepared list of views. instantiateItem adds the view for a
 * position to the pager and returns that view as the page key. destroyItem removes it again.
 */
package com.symeza.vkinny.tutorial.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class TutorialPagerAdapter(private val mContext: Context, private val resource: ArrayList<View>) :
    PagerAdapter() {
    private var mInflater: LayoutInflater = LayoutInflater.from(mContext)

    private var mClickListener: View.OnClickListener? = null

    override fun instantiateItem(pager: View, position: Int): Any {
        val item = resource[position]
        (pager as ViewPager).addView(item, 0)

        return item
    }

    override fun destroyItem(pager: View, position: Int, obj: Any) {
        (pager as ViewPager).removeView(obj as View)
    }

    override fun getCount(): Int {
        return resource.size
    }

    override fun isViewFromObject(pager: View, obj: Any): Boolean {
        // Identity comparison works because instantiateItem returns the page view itself as its
        // key.
        return pager === obj
    }
}
