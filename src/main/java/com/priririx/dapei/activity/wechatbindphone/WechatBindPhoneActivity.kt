/*
 * Lets a user who arrived with WeChat login data link a phone number. It reads openid, unionid,
 * avatar and nickname from the launching intent and closes when either id is empty. It then drives
 * a form with a phone field, an SMS code field and a bind button. Text watchers on the two fields
 * switch the send and bind buttons on and off through the four can/cannot helpers, and the shared
 * waitSecond counter keeps sending off during a countdown. A successful bind stores the returned
 * token, sets RESULT_OK and finishes.
 */
package com.priririx.dapei.activity.wechatbindphone

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.priririx.dapei.R
import com.priririx.dapei.common.CommonModel
import com.priririx.dapei.common.ThirdPartyModel
import com.priririx.dapei.common.UserModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.WidgetUtils

class WechatBindPhoneActivity : BaseActivity<BasePresenter>() {

    /**
     * Each extra is read once, on first use; a missing extra becomes an empty string, which
     * checkData treats as absent for the two ids.
     */
    private val openId: String by lazy { intent.getStringExtra("openid") ?: "" }
    private val unionId: String by lazy { intent.getStringExtra("unionid") ?: "" }
    private val avatar: String by lazy { intent.getStringExtra("avatar") ?: "" }
    private val nickname: String by lazy { intent.getStringExtra("nickname") ?: "" }

    // Seconds left of the code countdown; 0 while none runs.
    var waitSecond = 0

    // 初始化数据
    override fun initData() {
        // 检查参数
        checkData()
    }

    // 检查参数
    private fun checkData() {
        // Only the two ids are required; avatar and nickname may stay empty and are still passed
        // to the bind call.
        if (openId.isEmpty() || unionId.isEmpty()) finish()
    }

    // 初始化视图
    override fun initView() {
        // 1 标题
        val tvToolbarTitle: TextView = findViewById(R.id.tv_toolbar_title)
        tvToolbarTitle.show()
        tvToolbarTitle.text = tvToolbarTitle.resources.getText(R.string.bindPhone)

        // 2 手机号码
        //   文本变化监听，只有在是正确手机号码的情况下，才能启用按钮
        val etPhoneNew: EditText = findViewById(R.id.et_phone_new)
        etPhoneNew.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Eleven characters after trimming is the only format test; any other length,
                    // including an empty field, turns sending off.
                    if (s.trim().toString().length != 11) {
                        cannotSendNewSms()
                    } else {
                        // Sending stays off while a countdown runs.
                        if (waitSecond == 0) canSendNewSms()
                        // A phone that reaches 11 characters turns bind off again, so bind stays
                        // off until the code field changes and its watcher re-checks both fields.
                        cannotBind()
                    }
                }
            }
        })

        //   获取新号码验证码
        val tvCaptchaSendNew: TextView = findViewById(R.id.tv_captcha_send_new)
        // Sending is switched off and the countdown started before the phone is checked, so even
        // the early return below leaves the button waiting out the countdown; after a countdown
        // ends the button is re-enabled whatever the phone length.
        tvCaptchaSendNew.setOnClickListener(1000L) {
            cannotSendNewSms()
            waitSecond = 60
            // 每秒刷新一次倒计时，结束后恢复按钮
            val runnable = object : Runnable {
                override fun run() {
                    val countdownView: TextView = findViewById(R.id.tv_captcha_send_new)
                    // Trace from 60: the first run shows "等待60s" and leaves 59, and the run that
                    // shows "等待1s" leaves 0. That run restores the label and re-enables sending,
                    // so the countdown spans about 60 seconds with each later step posted 1000 ms
                    // apart.
                    countdownView.text = "等待${waitSecond}s"
                    waitSecond--
                    if (waitSecond == 0) {
                        countdownView.text = getString(R.string.getCaptcha)
                        canSendNewSms()
                    } else {
                        countdownView.postDelayed(this, 1000L)
                    }
                }
            }
            tvCaptchaSendNew.post(runnable)

            val phone = etPhoneNew.text.trim().toString()
            if (phone.length != 11) return@setOnClickListener
            // Any response message is shown as a toast whatever its code; errors only reach the
            // log.
            CommonModel.sendSms(phone, 5)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        if (it == null) return@subscribe
                        Toast.makeText(applicationContext, it.message, Toast.LENGTH_SHORT).show()
                    }, {
                        LogUtils.loge(it.message)
                    })
        }

        //   短信验证码，只要有东西，就要验证新手机号码
        val etCaptchaNew: EditText = findViewById(R.id.et_captcha_new)
        etCaptchaNew.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Bind needs a non-empty code and an 11-character phone at the moment the code
                    // changes.
                    if ((s.trim().toString().isNotEmpty()) && (etPhoneNew.text.trim().toString().length == 11)) {
                        canBind()
                    } else {
                        cannotBind()
                    }
                }
            }
        })

        // 3 绑定
        val tvCheck: TextView = findViewById(R.id.tv_check)
        tvCheck.setOnClickListener(1000L) {
            //   直接绑定
            val phone = etPhoneNew.text.trim().toString()
            val captcha = etCaptchaNew.text.trim().toString()
            ThirdPartyModel.wechatBindLogin(phone, captcha, openId, unionId, avatar, nickname)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A response with no data counts as a failed bind before its code is
                        // looked at.
                        val token = it?.data
                        if (token == null) {
                            Toast.makeText(applicationContext, "绑定失败", Toast.LENGTH_SHORT).show()
                            return@subscribe
                        }
                        // With data present, any code other than ResponseBean.SUCCESS shows the
                        // server's message and keeps the activity open.
                        if (it.code == null || it.code != ResponseBean.SUCCESS) {
                            Toast.makeText(applicationContext, it.message, Toast.LENGTH_SHORT).show()
                            return@subscribe
                        }

                        // 储存token
                        UserModel.saveToken(applicationContext, it.data!!)
                        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                        // RESULT_OK tells the calling screen that a token has now been stored.
                        setResult(RESULT_OK)
                        finish()
                    })
        }
    }

    /**
     * 页面停止时的工作
     */
    override fun onStop() {
        super.onStop()
        val tvCaptcha: TextView = findViewById(R.id.tv_captcha_send_new)
        tvCaptcha.removeCallbacks(null)
    }

    fun canSendNewSms() {
        val tvCaptcha: TextView = findViewById(R.id.tv_captcha_send_new)
        // Enabling pairs isClickable true with white text and a green background; cannotSendNewSms
        // pairs false with gray, so the look follows clickability.
        tvCaptcha.setTextColor(WidgetUtils.getColor(applicationContext, R.color.white))
        tvCaptcha.setBackgroundResource(R.drawable.shape_corners_25_solid_green)
        tvCaptcha.isClickable = true
    }

    private fun cannotSendNewSms() {
        val tvCaptcha: TextView = findViewById(R.id.tv_captcha_send_new)
        tvCaptcha.setTextColor(WidgetUtils.getColor(applicationContext, R.color.gray90))
        tvCaptcha.setBackgroundResource(R.drawable.shape_corners_25_solid_gray)
        tvCaptcha.isClickable = false
    }

    private fun canBind() {
        // Same pairing as the send helpers, applied to the bind button tv_check.
        val tvCheck: TextView = findViewById(R.id.tv_check)
        tvCheck.isClickable = true
        tvCheck.setTextColor(WidgetUtils.getColor(applicationContext, R.color.white))
        tvCheck.setBackgroundResource(R.drawable.shape_corners_4_solid_green)
    }

    private fun cannotBind() {
        val tvCheck: TextView = findViewById(R.id.tv_check)
        tvCheck.isClickable = false
        tvCheck.setTextColor(WidgetUtils.getColor(applicationContext, R.color.gray90))
        tvCheck.setBackgroundResource(R.drawable.shape_corners_4_solid_gray_e1)
    }

    // 获取presenter
    override fun obtainPresenter(): BasePresenter? { return null }

    // 设置视图资源文件id
    override fun setContentViewResId(): Int { return R.layout.activity_wechat_bind_phone }
}
