/*
 * The view half of the phone login. LoginPresenter installs the text and click listeners, then
 * switches between the phone step (the send-code button) and the captcha step (captcha field,
 * login and resend). The screen opens in the phone step with sending and login disabled. The
 * resend label runs a 60-second countdown Runnable posted on the label itself, so removeCallbacks
 * on that view restarts the countdown and also stops it when the screen is destroyed.
 */
package com.priririx.dapei.activity.login

import android.view.View
import android.widget.TextView

import com.priririx.dapei.R

import kotlinx.android.synthetic.main.activity_login.*

import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.afterTextChanged

/**
 * Phone + SMS code login, with WeChat as the quick way in. The presenter drives every state change.
 */
class LoginActivity : BaseActivity<LoginContract.Presenter>(), LoginContract.View {

    /**
     * Seconds still to show; each run of the countdown decrements it once.
     */
    private var resendSecond = 0

    private val resendCountdown = object : Runnable {
        override fun run() {
            // Trace from 60: the runs show 60, 59, … 1, one second apart. The run after 1 finds 0,
            // restores the resend text and enables the button, about 60 s after the start.
            if (resendSecond <= 0) {
                tv_resend_sms.text = getString(R.string.resendCaptcha)
                canResendSms()
                return
            }
            tv_resend_sms.text = getString(R.string.resendCaptchaWait, resendSecond)
            resendSecond--
            tv_resend_sms.postDelayed(this, 1000L)
        }
    }

    override val phoneNumber: String
        get() = et_phone.text.toString()

    override val captcha: String
        get() = et_captcha.text.toString()

    override fun setContentViewResId(): Int = R.layout.activity_login

    override fun obtainPresenter(): LoginContract.Presenter = LoginPresenter(this)

    override fun initView() {
        findViewById<TextView>(R.id.tv_toolbar_title).apply {
            text = getString(R.string.login)
            visibility = View.VISIBLE
        }
        findViewById<View>(R.id.iv_search).visibility = View.GONE
        hideInputCaptchaView()
        cannotSendSms()
        cannotLogin()
    }

    override fun hideInputCaptchaView() {
        layout_captcha.visibility = View.GONE
        tv_login.visibility = View.GONE
        tv_send_sms.visibility = View.VISIBLE
    }

    override fun showInputCaptchaView() {
        layout_captcha.visibility = View.VISIBLE
        tv_login.visibility = View.VISIBLE
        tv_send_sms.visibility = View.GONE
    }

    override fun clearInputCaptchaView() {
        et_captcha.setText("")
        tv_login_false.visibility = View.GONE
    }

    override fun canSendSms() {
        setButtonEnabled(tv_send_sms, true)
    }

    override fun cannotSendSms() {
        setButtonEnabled(tv_send_sms, false)
    }

    override fun isSendSmsClickable(isClickable: Boolean) {
        // Only toggles the enabled flag; unlike canSendSms and cannotSendSms, it leaves the colour
        // and background unchanged.
        tv_send_sms.isEnabled = isClickable
    }

    override fun canLogin() {
        setButtonEnabled(tv_login, true)
    }

    override fun cannotLogin() {
        setButtonEnabled(tv_login, false)
    }

    override fun canResendSms() {
        tv_resend_sms.isEnabled = true
        tv_resend_sms.setTextColor(WidgetUtils.getColor(this, R.color.green))
    }

    override fun cannotResendSms() {
        tv_resend_sms.isEnabled = false
        tv_resend_sms.setTextColor(WidgetUtils.getColor(this, R.color.gray90))
    }

    override fun showCalculateResendSmsTime() {
        // Removing any pending run first keeps a second call from starting two countdowns at once.
        // This method does not disable the resend button itself.
        tv_resend_sms.removeCallbacks(resendCountdown)
        resendSecond = 60
        tv_resend_sms.post(resendCountdown)
    }

    override fun setInputPhoneChangedListener(method: (s: String) -> Unit) {
        et_phone.afterTextChanged(method)
    }

    override fun setSendSmsClickListener(method: () -> Unit) {
        tv_send_sms.setOnClickListener { method() }
    }

    override fun setInputCaptchaListener(method: (s: String) -> Unit) {
        et_captcha.afterTextChanged(method)
    }

    override fun setOnResendSmsClickListener(method: () -> Unit) {
        tv_resend_sms.setOnClickListener { method() }
    }

    override fun setClickLoginListener(method: () -> Unit) {
        tv_login.setOnClickListener { method() }
    }

    override fun setWechatClickListener(method: () -> Unit) {
        tv_wechat.setOnClickListener { method() }
    }

    override fun showLoginFalse() {
        tv_login_false.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        // Stops a pending countdown so it cannot touch the views of a destroyed screen.
        tv_resend_sms.removeCallbacks(resendCountdown)
        super.onDestroy()
    }

    /**
     * Keeps the enabled flag, text colour and background in step: green with white text when
     * enabled, gray otherwise.
     */
    private fun setButtonEnabled(button: TextView, enabled: Boolean) {
        button.isEnabled = enabled
        button.setTextColor(WidgetUtils.getColor(this, if (enabled) R.color.white else R.color.gray90))
        button.setBackgroundResource(
            if (enabled) R.drawable.shape_corners_25_solid_green else R.drawable.shape_corners_25_solid_gray
        )
    }
}
