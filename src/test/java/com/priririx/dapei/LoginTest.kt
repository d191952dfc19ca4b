/*
 * Robolectric tests of SMS-code login against a stub server. mineTab builds MainActivity and
 * selects tab 4, the Mine tab. Each test enters a phone number, sends a code, reads the issued
 * code from StubServer and submits it. Success is checked through UserModel.token and the same
 * token in the SPConst.USER preferences. Pausing and resuming MainActivity makes the Mine tab
 * refresh its user label. Each test uses a different phone number, and the last one expires a
 * token through an admin endpoint on the "dapei.host" host.
 */
package com.priririx.dapei

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.constant.SPConst
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

@RunWith(AppTestRunner::class)
class LoginTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Defaults to "", so a missing token equals the empty string asserted after failure or logout.
     */
    private val storedToken get() = app.getSharedPreferences(SPConst.USER, Context.MODE_PRIVATE).getString(SPConst.TOKEN, "")

    @Test
    fun logsInBySmsCodeFromTheMineTab() {
        val (controller, main) = mineTab()
        assertEquals("未登录", main.findViewById<TextView>(R.id.tv_user).text.toString())

        main.findViewById<View>(R.id.iv_head_bg).performClick()
        // The intent started by the header click is reused to build LoginActivity.
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText("13800040001")
        login.findViewById<View>(R.id.tv_send_sms).performClick()
        waitFor { login.findViewById<View>(R.id.layout_captcha).isShown }
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast())
        // The code comes from the stub's record for this number, so no fixed value is assumed.
        login.findViewById<EditText>(R.id.et_captcha).setText(StubServer.lastSmsCode("13800040001"))
        login.findViewById<View>(R.id.tv_login).performClick()
        // Finishing marks success; the token must then be non-empty and equal in memory and in
        // preferences.
        waitFor { login.isFinishing }
        assertTrue(UserModel.token.isNotEmpty())
        assertEquals(UserModel.token, storedToken)

        controller.pause().resume() // back on the Mine tab: it asks for the user with the new token
        waitFor { main.findViewById<TextView>(R.id.tv_user).text.toString() == "13800040001" }
    }

    @Test
    fun sendStaysOffUntilTheNumberHasElevenDigits() {
        // Built without an intent, since only the phone field and send button are exercised.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val phone = login.findViewById<EditText>(R.id.et_phone)
        val send = login.findViewById<View>(R.id.tv_send_sms)
        assertFalse(send.isEnabled)
        // Ten digits keep send off and eleven turn it on. Deleting one digit turns it off again,
        // so the state follows every text change.
        phone.setText("1380004000")
        assertFalse(send.isEnabled)
        phone.setText("13800040002")
        assertTrue(send.isEnabled)
        phone.setText("1380004000")
        assertFalse(send.isEnabled)
    }

    @Test
    fun aWrongCodeIsRefusedWithTheServersMessageAndNoTokenIsStored() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_phone).setText("13800040003")
        login.findViewById<View>(R.id.tv_send_sms).performClick()
        waitFor { login.findViewById<View>(R.id.layout_captcha).isShown }
        // Each digit is shifted by one modulo 10, e.g. "1239" becomes "2340": same length, every
        // digit wrong.
        val wrong = StubServer.lastSmsCode("13800040003").map { '0' + (it - '0' + 1) % 10 }.joinToString("")
        login.findViewById<EditText>(R.id.et_captcha).setText(wrong)
        login.findViewById<View>(R.id.tv_login).performClick()
        waitFor { login.findViewById<View>(R.id.tv_login_false).isShown }
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast())
        // A refused code must leave both token stores empty and the login screen open.
        assertEquals("", UserModel.token)
        assertEquals("", storedToken)
        assertFalse(login.isFinishing)
        waitFor { login.findViewById<View>(R.id.tv_login).isEnabled } // the user may try again
    }

    @Test
    fun aTokenTheServerNoLongerKnowsLogsTheMineTabOut() {
        // A session for this number is set up first, and its token is kept to expire later.
        val token = logIn("13800040004")
        val (controller, main) = mineTab()
        val user = main.findViewById<TextView>(R.id.tv_user)
        waitFor { user.text.toString() == "13800040004" }

        // The admin call goes to the stub over plain HTTP, outside the app.
        val admin = Request.Builder().url(System.getProperty("dapei.host") + "/admin/token/expire")
            .post("""{"token":"$token"}""".toRequestBody("application/json".toMediaType())).build()
        // The reply must report code 200; use() closes the response afterwards.
        OkHttpClient().newCall(admin).execute().use { assertTrue(it.body!!.string().contains("\"code\":200")) }
        // Resuming makes the Mine tab fetch the user with the now-unknown token.
        controller.pause().resume()
        waitFor { user.text.toString() == "未登录" }
        assertEquals("", UserModel.token)
        assertEquals("", storedToken)
    }

    private fun mineTab(): Pair<ActivityController<MainActivity>, MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().tabLayout.currentTab = 4
        // findViewById<View?> is null until the fragment's view exists, so ?.isShown == true keeps
        // waiting instead of throwing.
        waitFor { controller.get().findViewById<View?>(R.id.tv_user)?.isShown == true }
        return controller to controller.get()
    }
}
