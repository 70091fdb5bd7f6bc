/*
 * Supplies the five main pages: only the MainActivity.EVENT slot gets a real EventFragmentV2, and
 * every other position gets an empty Fragment.
 */
package com.zenlator.cgms.adapter.viewpager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.zenlator.cgms.activity.MainActivity
import com.zenlator.cgms.fragment.event2.EventFragmentV2

class MainViewPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {
    /**
     * Built once per adapter, so getItem hands back the same instance for a position each time.
     */
    private val pages = List(5) { if (it == MainActivity.EVENT) EventFragmentV2() else Fragment() }

    override fun getItem(position: Int) = pages[position]

    override fun getCount() = pages.size
}
