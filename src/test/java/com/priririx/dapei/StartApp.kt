package com.priririx.dapei

import android.view.View
import com.priririx.dapei.activity.launcher.LauncherActivity
import com.priririx.dapei.activity.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * README's start command (mvn -B -ntp test -Dtest=StartApp), not a test: starts the backend
 * replacement and the app as the launcher icon does, goes through the agreement as a user would and
 * prints what MainActivity shows.
 */
@RunWith(AppTestRunner::class)
class StartApp {

    @Test
    fun start() {
        println("backend replacement at ${System.getProperty("dapei.host")}")
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        waitFor { launcher.findViewById<View>(R.id.layoutAgreement).visibility == View.VISIBLE }
        println("${launcher.javaClass.simpleName}: ${launcher.window.decorView.allTexts()}")
        launcher.findViewById<View>(R.id.ivCheck).performClick()
        launcher.findViewById<View>(R.id.tvSubmit).performClick()
        val next = shadowOf(launcher).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val until = System.currentTimeMillis() + 3000
        waitFor { System.currentTimeMillis() > until }
        println("${main.javaClass.simpleName}: ${main.window.decorView.allTexts()}")
    }
}
