/*
 * Drives the login screen. initView installs view callbacks for phone input, SMS send and resend,
 * captcha input, SMS login and WeChat login, and each callback switches controls on or off as
 * input changes or responses arrive. Both login paths end by saving the token through UserModel
 * and finishing the view. WeChat login may instead open a phone-binding activity, and an OK result
 * from it also finishes the view. WeChat auth results arrive over EventBus, so the presenter
 * registers on ON_CREATE and unregisters on ON_DESTROY.
 */
package com.priririx.dapei.activity.login

import android.app.Activity.RESULT_OK
import android.content.Intent

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import com.priririx.dapei.activity.wechatbindphone.WechatBindPhoneActivity
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.util.WxUtils
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.observe
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.RetrofitUtils

class LoginPresenter(private val view: LoginContract.View) : BasePresenter(), LoginContract.Presenter {

    /**
     * Time of the last accepted send-SMS click, used for the 3-second debounce.
     */
    private var lastClickTime: Long = 0L
    /**
     * Passed to startActivityForResult and matched again in onActivityResult.
     */
    private var bindPhoneRequestCode: Int = 0

    private val model: LoginContract.Model = LoginModel()
    private val userModel = UserModel

    /**
     * Read in observeLifeCycle; only the value canSendSecondSms maps to a view action.
     */
    private val liveData = MutableLiveData<Int>()

    private val canSendSecondSms = 1

    /**
     * Sent as the SendAuth state and checked on the result, so auth responses from other requests
     * are ignored.
     */
    private val wxLoginState = "DapeiFastLogin"

    override fun initView() {
        initInputPhoneView()
        initSendSmsButton()
        initInputCaptchaView()
        initResendSmsButton()
        initLoginButton()
        initFastLogin()
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        // LiveData delivers values only while lifecycleOwner is active and drops the observer when
        // it is destroyed.
        liveData.observe(lifecycleOwner) {
            when (it) {
                canSendSecondSms -> view.canResendSms()
            }
        }
    }

    private fun initInputPhoneView() {
        view.setInputPhoneChangedListener { phone ->
            Observable.just(phone).filter {
                (it.length == 11).apply {
                    if (!this) {
                        view.cannotSendSms()
                        view.hideInputCaptchaView()
                    }
                }
            }.subscribe {
                view.canSendSms()
                // These numbers get the captcha input shown right away
                when (it) {
                    "13000000001", "13000000002" -> view.showInputCaptchaView()
                }
            }
        }
    }

    private fun initSendSmsButton() {
        // The send button starts unclickable.
        view.isSendSmsClickable(false)
        view.setSendSmsClickListener {
            val now = System.currentTimeMillis()
            // Clicks within 3000 ms of the last accepted one are dropped. Example: accepted at
            // 1000, then 3500 is ignored (2500 < 3000) and 4200 is accepted. lastClickTime moves
            // only on accepted clicks.
            if (now - lastClickTime < 3000) return@setSendSmsClickListener
            lastClickTime = now

            view.phoneNumber.length
            model.sendSms(view.phoneNumber).observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(view.activity))
                .subscribe {
                    when {
                        // RetrofitUtils.isError handles the response first; when it reports an
                        // error, nothing else runs.
                        RetrofitUtils.isError(view, it) -> return@subscribe
                        it == null -> return@subscribe
                        else -> {
                            view.toast(it.message!!)
                            // The message is toasted for every non-error response. Only SUCCESS
                            // reveals the captcha input, disables resend and starts the countdown
                            // display.
                            if (it.code == ResponseBean.SUCCESS) {
                                view.showInputCaptchaView()
                                view.cannotResendSms()
                                view.showCalculateResendSmsTime()
                            }
                        }
                    }
                }
        }
    }

    private fun initInputCaptchaView() {
        view.setInputCaptchaListener {
            when {
                // Any non-empty captcha enables login; an empty one disables it.
                0 < it.length -> view.canLogin()
                else -> view.cannotLogin()
            }
        }
    }

    private fun initResendSmsButton() {
        view.setOnResendSmsClickListener {
            // Resend is disabled before the request goes out. On an error it is only logged, so
            // resend stays disabled.
            view.cannotResendSms()
            model.sendSms(view.phoneNumber).observeOn(AndroidSchedulers.mainThread()).subscribe({
                // A null response or null message shows nothing and leaves the captcha and
                // countdown unchanged.
                it?.message?.let { message ->
                    view.toast(message)
                    if (it.code == ResponseBean.SUCCESS) {
                        view.clearInputCaptchaView()
                        view.showCalculateResendSmsTime()
                    }
                }
            }, {
                LogUtils.loge(it.message)
            })
        }
    }

    private fun initLoginButton() {
        view.setClickLoginListener {
            // Login stays disabled while the request runs; doOnComplete turns it back on.
            view.cannotLogin()
            model.login(view.phoneNumber, view.captcha)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(view.lifecycleOwner))
                .filter {
                    // An empty token means failure: the view shows the failure state, the body's
                    // message is toasted, and the item is filtered out. The subscriber therefore
                    // sees only non-empty tokens.
                    it.first.isEmpty().apply {
                        if (this) {
                            view.showLoginFalse()
                            view.toast(it.second?.message)
                        }
                    }.not()
                }
                .doOnComplete {
                    view.canLogin()
                }
                .subscribe {
                    // The token is saved before finishing, so the next screen can read it through
                    // UserModel.
                    userModel.saveToken(view.context, it.first)
                    view.finish()
                }
        }
    }

    private fun initFastLogin() {
        view.setWechatClickListener {
            // The authorization result is delivered back through onSendAuthResultEvent.
            WxUtils.wxapi.sendReq(SendAuth.Req().apply {
                scope = "snsapi_userinfo"
                state = wxLoginState
            })
        }
    }

    /**
     * Delivered on the main thread, and only between onCreate registration and onDestroy
     * unregistration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSendAuthResultEvent(resp: SendAuth.Resp) {
        LogUtils.logi("${resp.state}|${resp.errCode}")
        // Error codes other than the three listed below produce no feedback.
        if (resp.state != wxLoginState) return
        resp.errCode.let {
            when (it) {
                BaseResp.ErrCode.ERR_AUTH_DENIED -> view.toast("拒绝授权登录")
                BaseResp.ErrCode.ERR_USER_CANCEL -> view.toast("取消快捷登录")
                BaseResp.ErrCode.ERR_OK -> onWxLoginSuccess(resp)
            }
        }

    }

    private fun onWxLoginSuccess(resp: SendAuth.Resp) {
        LogUtils.logi(resp.toString())
        model.wxLogin(resp.code).observeOn(AndroidSchedulers.mainThread()).subscribe {
            LogUtils.logi(it?.toString())
            if (it == null) {
                view.toast("登录失败")
                return@subscribe
            }
            // NEED_BIND_PHONE requires openid, unionid, headImgUrl and nickname. The first null
            // one found shows a failure toast. When all four are present, they are passed to the
            // phone-binding activity.
            when (it.code) {
                ResponseBean.NEED_BIND_PHONE -> {
                    when {
                        it.data?.openid == null -> {
                            view.toast("登录失败")
                            return@subscribe
                        }
                        it.data?.unionid == null -> {
                            view.toast("登录失败")
                            return@subscribe
                        }
                        it.data?.headImgUrl == null -> {
                            view.toast("登录失败")
                            return@subscribe
                        }
                        it.data?.nickname == null -> {
                            view.toast("登录失败")
                            return@subscribe
                        }
                    }
                    val intent = Intent(view.activity, WechatBindPhoneActivity::class.java).apply {
                        putExtra("openid", it.data!!.openid)
                        putExtra("unionid", it.data!!.unionid)
                        putExtra("nickname", it.data!!.nickname)
                        putExtra("avatar", it.data!!.headImgUrl)
                    }
                    view.activity.startActivityForResult(intent, bindPhoneRequestCode)
                }
                ResponseBean.SUCCESS -> {
                    // This expression is true when data is null, token is null (null != false) or
                    // token is empty; each case shows a failure toast.
                    if (it.data?.token?.isNullOrEmpty() != false) {
                        view.toast("登录失败")
                        return@subscribe
                    }
                    userModel.saveToken(view.context, it.data!!.token)
                    // Falls back to a default text when the server sends no message.
                    view.toast(it.message ?: "登录成功")
                    view.finish()
                }
                else -> view.toast(it.message ?: "登录失败")
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        EventBusUtils.register(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        EventBusUtils.unregister(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a RESULT_OK for bindPhoneRequestCode finishes the view; every other request or
        // result code is ignored.
        when (requestCode) {
            bindPhoneRequestCode -> {
                when (resultCode) {
                    RESULT_OK -> {
                        view.finish()
                    }
                }
            }
        }
    }
}
