/*
 * Robolectric tests drive the launcher's consent screen and what follows it. The first test
 * submits before ticking the box and expects a toast, no started activity and an unset "init"
 * flag. It then ticks and submits, expecting the flag stored and MainActivity started, and
 * switches through that activity's five tabs. The second test presets "init" and expects
 * MainActivity with the agreement hidden. The third follows each agreement link into WebActivity
 * and searches the page with allTexts.
 */
package com.priririx.dapei

import android.content.Context
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.priririx.dapei.activity.launcher.LauncherActivity
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.web.WebActivity
import com.priririx.dapei.fragment.cart.CartFragment
import com.priririx.dapei.fragment.categoryfirst.CategoryFragment
import com.priririx.dapei.fragment.find.FindFragment
import com.priririx.dapei.fragment.home.HomeFragment
import com.priririx.dapei.fragment.mine.MineNewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class LauncherTest {

    /**
     * A getter, so each read fetches the preferences of the application running the current test.
     */
    private val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("Privacy Agreement", Context.MODE_PRIVATE)

    @Test
    fun firstStartAsksForConsentThenOpensTheFiveTabs() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        waitFor { launcher.findViewById<View>(R.id.layoutAgreement).visibility == View.VISIBLE }

        launcher.findViewById<TextView>(R.id.tvSubmit).performClick()
        waitFor { ShadowToast.getLatestToast() != null }
        assertEquals("请先同意《服务协议》与《隐私政策》", ShadowToast.getTextOfLatestToast())
        // Without consent nothing may be launched and the flag must stay false.
        assertNull(shadowOf(launcher).nextStartedActivity)
        assertFalse(prefs.getBoolean("init", false))
        // The main-looper clock and real time are both moved past one second before the next
        // click.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100))
        Thread.sleep(1100) // the submit button takes one click a second

        // Ticking then submitting must store the flag and start MainActivity at once, since both
        // are checked with no wait.
        launcher.findViewById<View>(R.id.ivCheck).performClick()
        launcher.findViewById<TextView>(R.id.tvSubmit).performClick()
        assertTrue(prefs.getBoolean("init", false))
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        // The launcher's intent is passed on, so MainActivity starts with whatever it carries.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val tab = main.tabLayout
        assertEquals(listOf("首页", "分类", "发现", "购物车", "我的"), (0 until tab.tabCount).map { tab.getTitleView(it).text.toString() })
        val fragments = listOf(HomeFragment::class, CategoryFragment::class, FindFragment::class, CartFragment::class, MineNewFragment::class)
        // Tab i must show a visible fragment of the i-th class, so this list has to follow the tab
        // order.
        fragments.forEachIndexed { i, kind ->
            tab.currentTab = i
            waitFor { main.supportFragmentManager.fragments.any { kind.isInstance(it) && it.isVisible } }
        }
    }

    @Test
    fun laterStartsSkipTheAgreement() {
        // commit() writes synchronously, so the flag is stored before the launcher reads it.
        prefs.edit().putBoolean("init", true).commit()
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null one is kept in
        // next.
        waitFor(3000) { next = shadowOf(launcher).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals(View.GONE, launcher.findViewById<View>(R.id.layoutAgreement).visibility)
    }

    @Test
    fun agreementLinksOpenTheirPages() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        waitFor { launcher.findViewById<View>(R.id.layoutAgreement).visibility == View.VISIBLE }
        for ((id, title) in listOf(R.id.tvUserAgreement to "服务协议", R.id.tvPrivacyAgreement to "隐私政策")) {
            launcher.findViewById<View>(id).performClick()
            // Taking the intent off the queue means each pass sees only the page its own click
            // opened.
            val web = shadowOf(launcher).nextStartedActivity
            assertEquals(WebActivity::class.java.name, web.component!!.className)
            val page = Robolectric.buildActivity(WebActivity::class.java, web).setup().get()
            assertTrue(page.window.decorView.allTexts().contains(title))
        }
    }
}

/** Every text shown (visible) under this view. */
fun View.allTexts(): List<String> = when {
    // A view that is INVISIBLE or GONE hides its whole subtree: its children are never visited.
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    // Groups are walked depth-first in child order. Buttons and EditTexts are TextViews, so the
    // branch above yields their text.
    this is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).allTexts() }
    else -> emptyList()
}
