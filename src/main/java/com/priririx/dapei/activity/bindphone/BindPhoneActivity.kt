/*
 * Lets the user replace the account's phone number in three steps: send a code to the current
 * number, send a code to a new number, then submit both numbers and both codes. The current number
 * comes in through the "phone" intent extra. Both SMS requests go through CommonModel.sendSms, and
 * the submission goes through BindPhoneModel. Text watchers switch the send-new and submit buttons
 * between a clickable green look and a non-clickable gray look, using paired can/cannot helpers.
 * On a success code the activity hands the new number back in the "phone" extra and finishes.
 */
package com.priririx.dapei.activity.bindphone

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.priririx.dapei.R
import com.priririx.dapei.common.CommonModel

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.activity_bind_phone.*

import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.WidgetUtils

class BindPhoneActivity : AppCompatActivity() {

    /**
     * Current number taken from the intent in onCreate. It is shown by initPhone and used as the
     * target of the first SMS request.
     */
    private lateinit var phone: String

    private val model = BindPhoneModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        // A missing extra becomes "", so the check below handles a missing extra and an empty one
        // the same way.
        phone = intent.getStringExtra("phone") ?: ""
        if (phone.isEmpty()) {
            toast("请联系客服")
            finish()
        }
        initView()
    }

    private fun initToolBar() {
        include_toolbar.findViewById<View>(R.id.iv_back).setOnClickListener(1000) {
            finish()
        }
        val title = include_toolbar.findViewById<TextView>(R.id.tv_title)
        title.text = getString(R.string.bindNewPhone)
        title.show()
        include_toolbar.findViewById<View>(R.id.iv_search).gone()
    }

    /**
     * Runs after setContentView, so every synthetic view reference used by these helpers is
     * already inflated.
     */
    private fun initView() {
        initToolBar()
        initPhone()
        initSendOldSmsView()
        initInputOldCaptchaView()
        initInputNewPhoneView()
        initSendNewSmsView()
        initInputNewCaptchaView()
        initBindButton()
    }

    private fun initPhone() {
        // The submitted old_mobile is read back from this TextView by getCurrentPhone, not from
        // the phone field.
        tv_phone_current.text = phone
    }

    private fun initSendOldSmsView() {
        // Sends a code to the current number. The button is made non-clickable right after
        // subscribing and is made clickable again only in doOnComplete, so it stays gray while the
        // request is pending.
        tv_captcha_send.setOnClickListener(1000) {
            CommonModel.sendSms(phone, 4)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete { canSendOldSms() }
                .subscribe {
                    // Toasts the server's message for each emitted response. Nothing else is done
                    // with the result here.
                    if (it == null) {
                        return@subscribe
                    }
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                }
            cannotSendOldSms()
        }
    }

    private fun canSendOldSms() {
        tv_captcha_send.isClickable = true
        tv_captcha_send.setTextColor(WidgetUtils.getColor(this, R.color.white))
        tv_captcha_send.setBackgroundResource(R.drawable.shape_corners_25_solid_green)
    }

    private fun cannotSendOldSms() {
        tv_captcha_send.isClickable = false
        tv_captcha_send.setTextColor(WidgetUtils.getColor(this, R.color.gray90))
        tv_captcha_send.setBackgroundResource(R.drawable.shape_corners_25_solid_gray)
    }

    private fun initInputOldCaptchaView() {
        et_captcha.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // The submit button becomes clickable only when both code fields hold non-whitespace
            // text. For example, "  " trims to length 0 and keeps it gray. The watcher in
            // initInputNewCaptchaView applies the same rule from the other field.
            override fun afterTextChanged(s: Editable?) {
                if (s == null) {
                    return
                }
                val currentLength = s.toString().trim().length
                if (currentLength > 0 && et_captcha_new.text.toString().trim().isNotEmpty()) {
                    canBind()
                } else {
                    cannotBind()
                }

            }

        })
    }

    /**
     * The getters trim only leading and trailing whitespace, so " 123456 " is sent as "123456".
     */
    private fun getCurrentPhone(): String {
        return tv_phone_current.text.toString().trim()
    }

    private fun getOldCaptcha(): String {
        return et_captcha.text.toString().trim()
    }

    private fun getNewPhone(): String {
        return et_phone_new.text.toString().trim()
    }

    private fun getNewCaptcha(): String {
        return et_captcha_new.text.toString().trim()
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun initBindButton() {
        tv_check.setOnClickListener(1000) {
            // Passes the activity as the Context so the model can look up the stored token itself.
            model.bindNewPhone(
                this,
                getCurrentPhone(), getOldCaptcha(),
                getNewPhone(), getNewCaptcha()
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it == null) {
                        return@subscribe
                    }
                    // A null message ends handling here, before the code check. In that case a
                    // response is neither turned into a result nor followed by finish().
                    toast(it.message ?: return@subscribe)
                    if (it.code != ResponseBean.SUCCESS) {
                        return@subscribe
                    }
                    // The result code is RESULT_CANCELED, so the caller has to match on it rather
                    // than on RESULT_OK.
                    setResult(RESULT_CANCELED, Intent().putExtra("phone", getNewPhone()))
                    finish()
                }) { LogUtils.loge(it.message) }
        }
    }

    private fun canBind() {
        tv_check.isClickable = true
        tv_check.setTextColor(WidgetUtils.getColor(this, R.color.white))
        tv_check.setBackgroundResource(R.drawable.shape_corners_25_solid_green)
    }

    private fun cannotBind() {
        tv_check.isClickable = false
        tv_check.setTextColor(WidgetUtils.getColor(this, R.color.gray90))
        tv_check.setBackgroundResource(R.drawable.shape_corners_25_solid_gray)
    }

    private fun initInputNewPhoneView() {
        et_phone_new.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s == null) {
                    return
                }
                // Counts characters after trimming the ends only. "13800138000" (11) enables the
                // button, while "138 0013 8000" (13, with inner spaces) disables it.
                if (s.toString().trim().length != 11) {
                    cannotSendNewSms()
                } else {
                    canSendNewSms()
                }
            }
        })
    }

    private fun canSendNewSms() {
        tv_captcha_send_new.setTextColor(WidgetUtils.getColor(this, R.color.white))
        tv_captcha_send_new.setBackgroundResource(R.drawable.shape_corners_25_solid_green)
        tv_captcha_send_new.isClickable = true
    }

    private fun cannotSendNewSms() {
        tv_captcha_send_new.setTextColor(WidgetUtils.getColor(this, R.color.gray90))
        tv_captcha_send_new.setBackgroundResource(R.drawable.shape_corners_25_solid_gray)
        tv_captcha_send_new.isClickable = false
    }

    private fun initSendNewSmsView() {
        // Checks the length of 11 again before sending. Unlike the current-number sender, this
        // button is not disabled while its request is pending, and errors are logged through
        // LogUtils.
        tv_captcha_send_new.setOnClickListener(1000) {
            // This local shadows the phone field, so the code goes to the typed new number.
            val phone = et_phone_new.text.toString().trim()
            if (phone.length != 11) {
                return@setOnClickListener
            }
            CommonModel.sendSms(phone, 4)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it == null) {
                        return@subscribe
                    }
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                }) {
                    LogUtils.loge(it.message)
                }
        }
    }

    private fun initInputNewCaptchaView() {
        et_captcha_new.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Same rule as the current-code watcher, seen from the new-code field: both trimmed
            // codes must be non-empty.
            override fun afterTextChanged(s: Editable?) {
                if (s == null) {
                    return
                }
                val currentLength = s.toString().trim().length
                if (
                    currentLength > 0
                    && et_captcha.text.toString().trim().isNotEmpty()) {
                    canBind()
                } else {
                    cannotBind()
                }
            }
        })
    }
}
