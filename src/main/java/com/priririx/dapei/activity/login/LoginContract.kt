/*
 * Declares the login screen's three roles. The Model returns Rx observables for sending an SMS
 * code, logging in with phone and code, and logging in with a WeChat code. The View exposes the
 * typed phone and captcha, on/off switches for its controls, and setters through which the
 * presenter installs its input and click callbacks. The Presenter adds nothing beyond
 * IBasePresenter.
 */
package com.priririx.dapei.activity.login

import com.priririx.dapei.bean.dto.WxInfoDTO
import com.google.gson.JsonElement

import io.reactivex.rxjava3.core.Observable

import tech.pririnor.common.base.IBasePresenter
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

interface LoginContract {

    interface Model {
        fun sendSms(phone: String): Observable<ResponseBean<JsonElement>>
        /**
         * The first element is the access token, or an empty string when none came back. Callers
         * treat an empty token as a failed login. The second element is the parsed body, which may
         * be null.
         */
        fun login(phone: String, captcha: String): Observable<Pair<String, ResponseBean<JsonElement>?>>
        fun wxLogin(code: String): Observable<ResponseBean<WxInfoDTO>>
    }

    interface View : IBaseView {
        val phoneNumber: String
        val captcha: String

        fun finish()

        fun hideInputCaptchaView()
        fun showInputCaptchaView()

        fun clearInputCaptchaView()

        fun canSendSms()
        fun cannotSendSms()

        fun isSendSmsClickable(isClickable: Boolean)
        fun canLogin()
        fun cannotLogin()

        fun canResendSms()
        fun cannotResendSms()

        fun showCalculateResendSmsTime()

        /**
         * Each set...Listener call hands the View a callback. The View is expected to invoke it on
         * the matching input or click.
         */
        fun setInputPhoneChangedListener(method: (s: String) -> Unit)
        fun setSendSmsClickListener(method: () -> Unit)
        fun setInputCaptchaListener(method: (s: String) -> Unit)
        fun setOnResendSmsClickListener(method: () -> Unit)
        fun setClickLoginListener(method: () -> Unit)

        fun setWechatClickListener(method: () -> Unit)

        fun showLoginFalse()
    }

    interface Presenter : IBasePresenter
}
