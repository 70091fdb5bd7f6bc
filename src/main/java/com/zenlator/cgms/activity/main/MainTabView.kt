/*
 * A row of equal-width text tabs built from a string array. A tap asks the listener whether to
 * switch and highlights the tab only on a true answer, so the owner can veto a change.
 */
package com.zenlator.cgms.activity.main

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zenlator.cgms.R

class MainTabView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var onTabChange: ((Int) -> Boolean)? = null

    init {
        resources.getStringArray(R.array.main_tabs).forEachIndexed { position, label ->
            addView(TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                // With no listener set the result is null, not true, so taps do nothing.
                setOnClickListener { if (onTabChange?.invoke(position) == true) check(position) }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        // No tab is highlighted until the owner calls check.
        check(-1)
    }

    fun setOnTabChange(listener: (Int) -> Boolean) {
        onTabChange = listener
    }

    /**
     * Any position outside 0 until childCount, such as -1, clears every tab.
     */
    fun check(position: Int) {
        for (i in 0 until childCount) {
            (getChildAt(i) as TextView).apply {
                isSelected = i == position
                setTextColor(context.getColor(if (isSelected) R.color.tab_checked else R.color.tab_unchecked))
            }
        }
    }
}
