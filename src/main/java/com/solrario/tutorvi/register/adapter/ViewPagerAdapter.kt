/*
 * Supplies the four registration pages to a ViewPager in a fixed order: install path, name, email,
 * complete. The fragments are built once in init, and the same instances are returned for each
 * position, so getCount is always 4 and valid positions are 0 to 3. Only the first two pages
 * receive the NextCallback.
 */
package com.solrario.tutorvi.register.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.solrario.tutorvi.network.data.InstallPathCodeData
import com.solrario.tutorvi.register.RegisterActivity
import com.solrario.tutorvi.register.fragment.RegisterCompleteFragment
import com.solrario.tutorvi.register.fragment.RegisterEmailFragment
import com.solrario.tutorvi.register.fragment.RegisterInstallPathFragment
import com.solrario.tutorvi.register.fragment.RegisterNameFragment

class ViewPagerAdapter constructor(fm : FragmentManager, itemList : ArrayList<InstallPathCodeData>, callback:RegisterActivity.NextCallback) : FragmentPagerAdapter(fm) {

    private val list = arrayListOf<Fragment>()

    init {
        list.add(RegisterInstallPathFragment.newInstance(itemList).apply { this.setCallback(callback)})
        list.add(RegisterNameFragment().apply { this.setCallback(callback) })
        list.add(RegisterEmailFragment())
        list.add(RegisterCompleteFragment())
    }

    override fun getItem(position: Int): Fragment {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }
}
