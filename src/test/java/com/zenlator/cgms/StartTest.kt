package com.zenlator.cgms

import android.widget.Button
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.zenlator.cgms.activity.LoginActivity
import com.zenlator.cgms.activity.MainActivity
import com.zenlator.cgms.activity.main.MainTabView
import com.zenlator.cgms.service.MainService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : CloudTest() {
    @Test
    fun loginOpensTheCgmTab() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_mobile).setText("13800138000")
        login.findViewById<EditText>(R.id.et_password).setText("secret")
        login.findViewById<Button>(R.id.btn_login).performClick()
        assertTrue(idleUntil { shadowOf(login).peekNextStartedActivity() != null })
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)

        val main = startMain(intent).get()
        val pager = main.findViewById<ViewPager>(R.id.viewpager)
        assertEquals(MainActivity.HOME, pager.currentItem)
        assertEquals(5, pager.adapter?.count)
        val tabs = main.findViewById<MainTabView>(R.id.main_tab_view)
        assertEquals(5, tabs.childCount)
        assertTrue(tabs.getChildAt(MainActivity.HOME).isSelected)
        assertEquals(MainService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }
}
