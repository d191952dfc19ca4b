/*
 * Runs the login, WeChat phone-binding and account safety screens end to end under Robolectric
 * against StubServer. Screens are built with open(), which records each controller so closeScreens
 * can tear them down. wechatAnswers plays the WeChat app by starting WXEntryActivity with a built
 * auth response. sendCode waits for the send toast and then reads the SMS code back from the stub
 * server. Screens do not pass results to each other on their own: each test reads the next started
 * intent, builds that activity, and hands its result back with receiveResult. Server state is then
 * checked through the app's own models.
 */
package com.priririx.dapei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.priririx.dapei.activity.account.AccountSafeActivity
import com.priririx.dapei.activity.account.AccountSafeModel
import com.priririx.dapei.activity.bindphone.BindPhoneActivity
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.wechatbindphone.WechatBindPhoneActivity
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.fragment.mine.MineNewFragment
import com.priririx.dapei.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import stubs.server.StubServer

/** WeChat login and binding a phone; account safety: WeChat binding and changing the phone. */
@RunWith(AppTestRunner::class)
class AccountTest {

    /**
     * This is a getter, so each use reads RuntimeEnvironment's current application instead of
     * holding one in the instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun consent() {
        // Stores the flag before each test. commit writes synchronously, so screens opened right
        // after can read it.
        app.getSharedPreferences("Privacy Agreement", Context.MODE_PRIVATE).edit().putBoolean("init", true).commit()
    }

    /**
     * Controllers of the screens this test has opened, in the order they were opened.
     */
    private val started = mutableListOf<ActivityController<*>>()

    /** Screens subscribe to the event bus until destroyed: closes every one the test opened so far. */
    private fun closeScreens() {
        // runCatching lets one screen that has already finished or been destroyed fail its
        // lifecycle calls without stopping the others.
        started.forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
    }

    /**
     * Robolectric's setup() takes the activity through create, start, resume and visible before it
     * is returned.
     */
    private fun <T : Activity> open(kind: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(kind, intent).also { started.add(it) }.setup().get()

    /** Clicks a send-code button and waits for the server's answer (its toast); returns the code sent. */
    private fun sendCode(screen: Activity, button: Int, phone: String): String {
        // The toast count is taken before the click, so the wait ends on a new toast even if its
        // text matches an earlier one.
        val toasts = ShadowToast.shownToastCount()
        screen.findViewById<View>(button).performClick()
        waitFor { ShadowToast.shownToastCount() > toasts }
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast())
        return StubServer.lastSmsCode(phone)
    }

    @Test
    fun wechatLoginWithoutAPhoneBindsOneBySmsThenLogsStraightIn() {
        val phone = "13800100001"
        val login = open(LoginActivity::class.java)
        // The click comes first, so the login screen has made its request before the answer
        // arrives.
        login.findViewById<View>(R.id.tv_wechat).performClick()
        // The state must match the one the login screen asked with. The next test shows that an
        // answer with another state is ignored.
        wechatAnswers("DapeiFastLogin", "wx-code-100001")
        var next: Intent? = null
        // The assignment inside the lambda keeps the started intent for the next step.
        waitFor { next = shadowOf(login).nextStartedActivity; next != null }
        assertEquals(WechatBindPhoneActivity::class.java.name, next!!.component!!.className)

        // The bind screen is built from the very intent the login screen started, so it gets
        // whatever extras were put there.
        val bind = open(WechatBindPhoneActivity::class.java, next)
        bind.findViewById<EditText>(R.id.et_phone_new).setText(phone)
        bind.findViewById<EditText>(R.id.et_captcha_new).setText(sendCode(bind, R.id.tv_captcha_send_new, phone))
        bind.findViewById<View>(R.id.tv_check).performClick()
        waitFor { bind.isFinishing }
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(bind).resultCode)
        // The bind screen's result is handed to the login screen by hand, using the intent it was
        // started with.
        shadowOf(login).receiveResult(next, Activity.RESULT_OK, null)
        assertTrue(login.isFinishing)
        assertEquals(phone, accountPhone())
        // Tears down the first round's screens, so the old login screen is not still listening
        // when the second WeChat answer arrives.
        closeScreens()

        // The same WeChat account now has a phone: it logs straight in.
        UserModel.clearToken(app)
        // Clearing the token above means this login screen starts logged out.
        val again = open(LoginActivity::class.java)
        again.findViewById<View>(R.id.tv_wechat).performClick()
        wechatAnswers("DapeiFastLogin", "wx-code-100001")
        waitFor { again.isFinishing }
        // No bind screen is started: once a phone is bound, the answer closes the login screen at
        // once.
        assertNull(shadowOf(again).nextStartedActivity)
        assertEquals(phone, accountPhone())
    }

    @Test
    fun aRefusedOrForeignWechatAnswerLeavesLoginAsItIs() {
        val login = open(LoginActivity::class.java)
        // A cancel or a denial arrives with a null code. Each produces only a toast.
        wechatAnswers("DapeiFastLogin", null, BaseResp.ErrCode.ERR_USER_CANCEL)
        assertEquals("取消快捷登录", ShadowToast.getTextOfLatestToast())
        wechatAnswers("DapeiFastLogin", null, BaseResp.ErrCode.ERR_AUTH_DENIED)
        assertEquals("拒绝授权登录", ShadowToast.getTextOfLatestToast())
        wechatAnswers("DapeiBindWechat", "wx-code-100002") // the account screen's request, not this one
        // Lets a second of main-looper time pass, so any late reaction to the foreign answer would
        // have shown by now.
        idle(1000)
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
        // An empty token shows that no login happened.
        assertTrue(UserModel.getToken(app).isEmpty())
    }

    @Test
    fun aWrongSmsCodeDoesNotBindTheWechatAccount() {
        val phone = "13800100003"
        val login = open(LoginActivity::class.java)
        wechatAnswers("DapeiFastLogin", "wx-code-100003")
        var next: Intent? = null
        waitFor { next = shadowOf(login).nextStartedActivity; next != null }
        val bind = open(WechatBindPhoneActivity::class.java, next)
        val check = bind.findViewById<View>(R.id.tv_check)
        // A code with no phone number must leave confirm unclickable.
        bind.findViewById<EditText>(R.id.et_captcha_new).setText("1")
        assertFalse(check.isClickable) // no number yet
        bind.findViewById<EditText>(R.id.et_phone_new).setText(phone)
        // wrong() turns the real code into a different six-digit one. The send succeeded, but the
        // bind must fail.
        bind.findViewById<EditText>(R.id.et_captcha_new).setText(wrong(sendCode(bind, R.id.tv_captcha_send_new, phone)))
        assertTrue(check.isClickable)
        check.performClick()
        // The wait is on the toast's text, since only the failure toast ends it.
        waitFor { ShadowToast.getTextOfLatestToast() == "绑定失败" }
        assertFalse(bind.isFinishing)
        assertTrue(UserModel.getToken(app).isEmpty())
    }

    @Test
    fun theNewNumbersCodeButtonStaysOffUntilItsCountdownEnds() {
        val phone = "13800100004"
        // Built with the extras directly, skipping the login screen.
        val bind = open(WechatBindPhoneActivity::class.java, Intent(app, WechatBindPhoneActivity::class.java)
            .putExtra("openid", "wx-open-100004").putExtra("unionid", "wx-union-100004"))
        val number = bind.findViewById<EditText>(R.id.et_phone_new)
        val send = bind.findViewById<TextView>(R.id.tv_captcha_send_new)
        number.setText(phone)
        sendCode(bind, R.id.tv_captcha_send_new, phone)
        assertFalse(send.isClickable)
        // Deleting a digit and typing it back must not re-enable the button while its countdown
        // runs.
        number.setText(phone.dropLast(1))
        number.setText(phone) // the number typed again mid-countdown
        assertFalse(send.isClickable)
        // Moves the main looper 60 seconds forward, which ends the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertTrue(send.isClickable)
        // The button's label is back to the getCaptcha string once the countdown ends.
        assertEquals(bind.getString(R.string.getCaptcha), send.text.toString())
    }

    @Test
    fun accountSafetyShowsThePhoneAndBindsThenUnbindsWechat() {
        val phone = "13800100011"
        logIn(phone)
        // Reaching account safety through the Mine header also checks that route.
        val safe = open(AccountSafeActivity::class.java, mineHeaderClick())
        val wechat = safe.findViewById<TextView>(R.id.tv_wechat)
        // The screen loads its state, so the test waits until the WeChat row shows unbound.
        waitFor { wechat.text == "未绑定" }
        assertEquals(phone, safe.findViewById<TextView>(R.id.tv_phone).text.toString())

        safe.findViewById<View>(R.id.layout_wechat).performClick()
        wechatAnswers("DapeiBindWechat", "wx-code-100011")
        waitFor { wechat.text == "已绑定" }

        safe.findViewById<View>(R.id.layout_wechat).performClick()
        // The second tap on the row asks for confirmation; tvPositive confirms the unbinding.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tvPositive).performClick()
        waitFor { wechat.text == "未绑定" }
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun changingThePhoneTakesBothCodesAndShowsTheNewNumber() {
        val old = "13800100012"
        val new = "13800100013"
        logIn(old)
        // Opened directly, unlike in the previous test.
        val safe = open(AccountSafeActivity::class.java)
        val shown = safe.findViewById<TextView>(R.id.tv_phone)
        waitFor { shown.text == old }
        safe.findViewById<View>(R.id.layout_phone).performClick()
        // nextStartedActivity removes the intent from the queue, so it is read only once and kept.
        val next = shadowOf(safe).nextStartedActivity
        val change = open(BindPhoneActivity::class.java, next)
        assertEquals(old, change.findViewById<TextView>(R.id.tv_phone_current).text.toString())

        val oldCode = sendCode(change, R.id.tv_captcha_send, old)
        change.findViewById<EditText>(R.id.et_phone_new).setText(new)
        val newCode = sendCode(change, R.id.tv_captcha_send_new, new)
        // A wrong old code paired with a correct new one, so the only error left is the old
        // number's.
        change.findViewById<EditText>(R.id.et_captcha).setText(wrong(oldCode))
        change.findViewById<EditText>(R.id.et_captcha_new).setText(newCode)
        change.findViewById<View>(R.id.tv_check).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "原手机号验证码错误" }
        assertFalse(change.isFinishing)

        idle(1100)
        change.findViewById<EditText>(R.id.et_captcha).setText(oldCode)
        change.findViewById<View>(R.id.tv_check).performClick()
        waitFor { change.isFinishing }
        // The change screen's own result code and data are passed on, so the account screen sees
        // them as it would in the app.
        shadowOf(safe).receiveResult(next, shadowOf(change).resultCode, shadowOf(change).resultIntent)
        waitFor { shown.text == new }
        assertEquals(new, accountPhone())
    }

    /** Plays WeChat's part: hands WXEntryActivity the auth answer as WeChat sends it (SDK 6.8.0's extras). */
    private fun wechatAnswers(state: String, code: String?, errCode: Int = BaseResp.ErrCode.ERR_OK) {
        // errCode defaults to success; callers pass a null code for the refusal cases.
        val resp = SendAuth.Resp().also { it.state = state; it.code = code; it.errCode = errCode }
        // The checksum extra is built from the same content, SDK number and package given in the
        // other extras, so a change to one must be made in both places.
        val content = "weixin://sendresp"
        val sdk = com.tencent.mm.opensdk.constants.Build.SDK_INT
        val intent = Intent(app, WXEntryActivity::class.java)
            .putExtras(Bundle().also { resp.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", sdk)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, "com.tencent.mm"))
        val entry = open(WXEntryActivity::class.java, intent)
        // WXEntryActivity has already finished by the time setup returns.
        assertTrue(entry.isFinishing)
    }

    /** The Mine tab's header, clicked while logged in: the intent it starts. */
    private fun mineHeaderClick(): Intent {
        val main = open(MainActivity::class.java)
        main.tabLayout.currentTab = 4
        var mine: MineNewFragment? = null
        // Waits until the Mine fragment is attached and visible before its view is looked up.
        waitFor { mine = main.supportFragmentManager.fragments.filterIsInstance<MineNewFragment>().firstOrNull { it.isVisible }; mine != null }
        mine!!.requireView().findViewById<View>(R.id.iv_head_bg).performClick()
        val next = shadowOf(main).nextStartedActivity
        // Checks that the header leads to the account safety screen before the intent is returned.
        assertEquals(AccountSafeActivity::class.java.name, next.component!!.className)
        return next
    }

    /** The phone the server holds for the stored token. */
    private fun accountPhone() = AccountSafeModel().getAccountSaveInfo(app).blockingFirst().data!!.mobile

    /**
     * Returns a code that always differs from the one given: "000000" becomes "111111", and any
     * other code becomes "000000".
     */
    private fun wrong(code: String) = if (code == "000000") "111111" else "000000"
}
