/*
 * Robolectric tests of the settings screen, the Mine tab's update check, push registration and the
 * device upload, each run against the test server. Activities are opened through open, which keeps
 * every ActivityController in started so that a test can later pause and resume one. mineTab opens
 * MainActivity and selects the Mine tab. Server state is prepared through admin, which posts to
 * the server's admin routes; the version record changed there is put back after every test. The
 * privacy init flag is stored as true before each test, and the push test sets it back to false to
 * see the launcher's prompt.
 */
package com.priririx.dapei

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import cn.jpush.android.api.JPushInterface
import com.bumptech.glide.Glide
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.priririx.dapei.activity.about.AboutActivity
import com.priririx.dapei.activity.launcher.LauncherActivity
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.setting.SettingActivity
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.fragment.mine.MineNewFragment
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Settings (logout, image cache, location prompt, About), push registration and the update check. */
@RunWith(AppTestRunner::class)
class SettingTest {

    /**
     * Resolved on every read, so it is the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Controllers of the activities this test opened, in order; started[0] is the first one
     * opened.
     */
    private val started = mutableListOf<ActivityController<*>>()

    @Before
    fun consent() {
        app.getSharedPreferences("Privacy Agreement", Context.MODE_PRIVATE).edit().putBoolean("init", true).commit()
    }

    @After
    fun publishedVersionBack() {
        // Two tests publish other versions, so this restores 52 / 5.2.0 for the tests that follow.
        admin("version", "versionCode" to 52, "versionName" to "5.2.0", "down_url_android" to "/download/app.apk")
    }

    @Test
    fun logoutClearsTokenAndUuidAndTheMineTabShowsLoggedOut() {
        val phone = "13800100021"
        val token = logIn(phone)
        // Submits a VIP card order with the token, and the admin call marks it paid, so the Mine
        // tab shows member benefits before logout.
        OkHttpClient().newCall(Request.Builder().url(System.getProperty("dapei.host") + "/api/app/vip/submit").header("access-token", token)
            .post("""{"vipCardId":1,"quantity":1,"paymentMethod":1}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        admin("vip/paid", "mobile" to phone)
        val common = app.getSharedPreferences("common", Context.MODE_PRIVATE)
        val (main, mine) = mineTab()
        val user = mine.findViewById<TextView>(R.id.tv_user)
        val prompt = mine.findViewById<TextView>(R.id.tvVipPrompt)
        // A non-empty uuid preference shows that the tab's requests have stored it, which logout
        // must then clear.
        waitFor { user.text == phone && common.getString("uuid", "")!!.isNotEmpty() }
        assertEquals("您已获得会员专属权益", prompt.text.toString())
        idle(1000) // the tabs' requests answer first: an answer landing during logout stores its dp-uuid

        // The settings screen is built from the intent started by tapping ivSetting on the Mine
        // tab.
        val setting = open(SettingActivity::class.java, click(main, mine, R.id.ivSetting))
        val logout = setting.findViewById<View>(R.id.tv_logout)
        assertEquals(View.VISIBLE, logout.visibility)
        logout.performClick()
        assertEquals("成功退出账户", ShadowToast.getTextOfLatestToast())
        assertNotEquals(View.VISIBLE, logout.visibility)
        // uuid is read with a null default, so logout leaves it stored as empty rather than
        // removed; the token is empty as well.
        assertEquals("", UserModel.getToken(app))
        assertEquals("", common.getString("uuid", null))

        // started[0] is MainActivity from mineTab; pausing and resuming it redraws the Mine tab in
        // the logged-out state.
        started[0].pause().resume() // back on the Mine tab
        assertEquals("未登录", user.text.toString())
        assertEquals("开通会员领取会员专属权益", prompt.text.toString())
        assertEquals("", mine.findViewById<TextView>(R.id.tv_vip_expire).text.toString())
        // Tapping the header while logged out starts LoginActivity.
        mine.findViewById<View>(R.id.iv_head_bg).performClick()
        assertEquals("com.priririx.dapei.activity.login.LoginActivity", shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun clearingTheImageCacheShowsItsSizeBeforeAndAfter() {
        Glide.tearDown() // a Glide made by an earlier test would clear that test's cache folder
        // Two files of 1024 and 512 bytes make 1536 bytes, shown as 1.50KB; after clearing, the
        // size reads 0Byte.
        val dir = File(app.cacheDir, "image_manager_disk_cache").apply { mkdirs() }
        File(dir, "a.0").writeBytes(ByteArray(1024))
        File(dir, "b.0").writeBytes(ByteArray(512))
        val setting = open(SettingActivity::class.java)
        val size = setting.findViewById<TextView>(R.id.tv_cache)
        assertEquals("1.50KB", size.text.toString())
        setting.findViewById<View>(R.id.tv_cache_clear).performClick()
        waitFor { size.text == "0Byte" }
        assertEquals("已清理 1.50KB 缓存", ShadowToast.getTextOfLatestToast())
        // No login happens in this test, so the logout button is not shown.
        assertNotEquals(View.VISIBLE, setting.findViewById<View>(R.id.tv_logout).visibility) // logged out
    }

    @Test
    fun theLocationPromptSwitchIsKeptAndAboutShowsNameAndVersion() {
        val setting = open(SettingActivity::class.java)
        val switch = setting.findViewById<CompoundButton>(R.id.switchView)
        assertTrue(switch.isChecked) // prompts until switched off
        switch.performClick()
        // The switch is stored as isLocationPrompt in the setting preferences, and a newly opened
        // screen reads it back unchecked.
        assertFalse(app.getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("isLocationPrompt", true))
        assertFalse(open(SettingActivity::class.java).findViewById<CompoundButton>(R.id.switchView).isChecked)

        setting.findViewById<View>(R.id.tv_about).performClick()
        val about = open(AboutActivity::class.java, shadowOf(setting).nextStartedActivity)
        assertEquals("搭配", about.findViewById<TextView>(R.id.tv_app_name).text.toString())
        // The version line is built from BuildConfig, so the expected text follows the build.
        assertEquals("版本 ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", about.findViewById<TextView>(R.id.tv_version).text.toString())
    }

    @Test
    fun pushRegistersOnlyAfterConsentAndTheMineTabUploadsTheDevice() {
        val phone = "13800100031"
        // With init false, the launcher shows its agreement and JPush has no registration id;
        // ticking the box and submitting makes one.
        app.getSharedPreferences("Privacy Agreement", Context.MODE_PRIVATE).edit().putBoolean("init", false).commit()
        val launcher = open(LauncherActivity::class.java)
        waitFor { launcher.findViewById<View>(R.id.layoutAgreement).visibility == View.VISIBLE }
        assertEquals("", JPushInterface.getRegistrationID(app))
        launcher.findViewById<View>(R.id.ivCheck).performClick()
        launcher.findViewById<View>(R.id.tvSubmit).performClick()
        val registrationId = JPushInterface.getRegistrationID(app)
        assertTrue(registrationId.isNotEmpty())

        logIn(phone)
        // isNewer is set false first, so the true value read later can only come from the Mine
        // tab's requests.
        UserModel.isNewer = false
        mineTab()
        // Once uploadUUidStatus reaches 2, the server's device record must hold the JPush
        // registration id and the ANDROID_ID as uuid.
        waitFor { UserModel.uploadUUidStatus == 2 }
        assertTrue(UserModel.isNewer) // no paid order yet
        val device = admin("customer/device", "mobile" to phone)
        assertEquals(registrationId, device["registration_id"].asString)
        assertEquals(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID), device["uuid"].asString)
    }

    @Test
    fun aHigherVersionOffersTheUpdateAndDownloadsIt() {
        // Version 53 is above the build's, so the check at start lights the indicator without a
        // dialog, and only the tap opens one.
        admin("version", "versionCode" to 53, "versionName" to "5.3.0", "down_url_android" to "/download/dapei-5.3.0.apk")
        val (_, mine) = mineTab()
        val indicator = mine.findViewById<View>(R.id.vUpdateIndicator)
        waitFor { indicator.visibility == View.VISIBLE } // the silent check at start
        assertNull(ShadowDialog.getLatestDialog())

        mine.findViewById<View>(R.id.layoutCheckUpdate).performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("优化购物车结算体验\n修复已知问题", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Accepting the dialog downloads the apk into the external cache dir, or into the cache
        // dir when there is none. The file is complete at 65536 bytes and starts with the version
        // header.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val apk = File(app.externalCacheDir ?: app.cacheDir, "dapei.apk")
        waitFor { apk.length() == 65536L }
        assertTrue(apk.readText().startsWith("APK 5.3.0 (53)\n"))
    }

    @Test
    fun anEqualVersionSaysThereIsNone() {
        // With the record at the build's own code, a manual check reports no newer version and
        // lights no indicator.
        admin("version", "versionCode" to BuildConfig.VERSION_CODE)
        val (main, mine) = mineTab()
        mine.findViewById<View>(R.id.layoutCheckUpdate).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "已经是最新版本" }
        assertNotEquals(View.VISIBLE, mine.findViewById<View>(R.id.vUpdateIndicator).visibility)
        assertNull(ShadowDialog.getLatestDialog())

        idle(1100)
        // The second check is tapped after 1100 ms of idling. The activity is then paused, stopped
        // and destroyed before the main looper handles the answer.
        mine.findViewById<View>(R.id.layoutCheckUpdate).performClick()
        // the user leaves before the answer is handled (the main looper does not run meanwhile)
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnStop(main); callActivityOnDestroy(main) }
        idle(1000)
        // Any recorded crash with MineNewFragment in its stack trace fails the test, and the
        // message lists all crashes.
        assertTrue(crashes.toString(), crashes.none { "MineNewFragment" in it.stackTraceToString() })
    }

    /**
     * Builds and sets up an activity of kind, with the given intent or none, and records its
     * controller in started.
     */
    private fun <T : Activity> open(kind: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(kind, intent).also { started.add(it) }.setup().get()

    private fun mineTab(): Pair<MainActivity, View> {
        val main = open(MainActivity::class.java)
        // Index 4 selects the Mine tab. Its fragment is polled for until a visible MineNewFragment
        // exists, and its root view is returned with the activity.
        main.tabLayout.currentTab = 4
        var mine: MineNewFragment? = null
        waitFor { mine = main.supportFragmentManager.fragments.filterIsInstance<MineNewFragment>().firstOrNull { it.isVisible }; mine != null }
        return main to mine!!.requireView()
    }

    /**
     * Taps the view with id under root and returns the intent main started in response, or null
     * when it started none.
     */
    private fun click(main: Activity, root: View, id: Int): Intent {
        root.findViewById<View>(id).performClick()
        return shadowOf(main).nextStartedActivity
    }

    /** A test-only call of the server; returns the answer's data. */
    private fun admin(path: String, vararg body: Pair<String, Any>): JsonObject {
        // Numbers stay JSON numbers; every other value is sent as its string.
        val json = JsonObject().apply { body.forEach { (k, v) -> if (v is Number) addProperty(k, v) else addProperty(k, v.toString()) } }
        // The request goes to the host in the dapei.host system property, under /admin/ plus path.
        val request = Request.Builder().url(System.getProperty("dapei.host") + "/admin/" + path)
            .post(json.toString().toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use {
            val answer = JsonParser.parseString(it.body!!.string()).asJsonObject
            // A code other than 200 fails the test with the whole answer as its message; otherwise
            // the data object is returned.
            assertEquals(answer.toString(), 200, answer["code"].asInt)
            return answer["data"].asJsonObject
        }
    }
}
