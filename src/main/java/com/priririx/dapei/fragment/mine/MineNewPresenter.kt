/*
 * A presenter bound to a Fragment that loads the account for the mine page and stores parts of it
 * in UserModel and CommonConfig. It gets its model from ViewModelProviders scoped to that
 * fragment. Each getAccountInfo call first tries a device uuid upload, then requests the account.
 * It handles the result on the main thread, bound to the fragment's lifecycle through
 * Live.bindLifecycle.
 */
package com.priririx.dapei.fragment.mine

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.priririx.dapei.bean.dto.AccountDTO
import com.priririx.dapei.common.DeviceUtils
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.config.CommonConfig
import com.priririx.dapei.helper.AppHelper
import com.priririx.dapei.helper.JiGuangHelper
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.toast
import tech.pririnor.common.helper.Live

class MineNewPresenter(
    private val fragment: Fragment
) {
    private val model: MineContract.Model by lazy {
        ViewModelProviders.of(fragment).get(MineModel::class.java)
    }

    fun getAccountInfo(
        onLoginFailed: () -> Unit,
        onSuccess: (accountDTO: AccountDTO) -> Unit
    ) {
        // When the fragment is not attached there is no context, so neither the upload nor the
        // account request runs.
        val context: Context = fragment.context ?: return
        uploadUUid()

        model.getAccount(token = UserModel.getToken(context)).observeOn(
            AndroidSchedulers.mainThread()
        ).compose(Live.bindLifecycle(fragment)).subscribe {
            // On a login failure, onLoginFailed runs before the token is cleared, and onSuccess is
            // never called.
            if (it.code == ResponseBean.LOGIN_FAIL) {
                //需要提醒登录
                onLoginFailed()
                UserModel.clearToken(context)
                return@subscribe
            } else if (it.code != ResponseBean.SUCCESS) {
                it.message?.let { message -> context.toast(message) }
            }
            // Codes other than SUCCESS and LOGIN_FAIL reach this line too, after the toast. If
            // such a response still carries data, that data is cached and onSuccess runs.
            val accountDTO = it.data ?: return@subscribe

            //缓存用户信息到sp中
            val customer = accountDTO.customer
            UserModel.cacheUserId(customer.id.toString())

            //缓存邀请码
            UserModel.inviteCode = customer.inviteCode ?: ""

            //缓存VIP过期时间
            UserModel.vipExpireTime = customer.vipExpireTime

            //设置昵称
            UserModel.nickName = if (customer.nickname.isNotEmpty()) customer.nickname else customer.mobile
            // The configured phone is replaced only by a non-empty value, so a null or blank reply
            // keeps the earlier number.
            val servicePhone = accountDTO.service
            if (servicePhone != null && servicePhone.isNotEmpty()) {
                CommonConfig.servicePhone = servicePhone

            }
            onSuccess.invoke(accountDTO)

        }
    }

    /**
     * Status 1 or 2 skips the upload, so only status 0 sends a request. An error or a non-SUCCESS
     * code sets the status back to 0, which makes the next getAccountInfo call try again. For
     * example: 0, then 1 while sending, then 2 on success.
     */
    private fun uploadUUid() {
        if (!UserModel.isLogin(context = AppHelper.app)) {
            return
        }
        if (UserModel.uploadUUidStatus > 0) {
            return
        }
        synchronized(this) {
            // 0: not uploaded / failed, 1: uploading, 2: uploaded
            UserModel.uploadUUidStatus = 1
            val deviceId = DeviceUtils.getDeviceId()
            val registrationID = JiGuangHelper.getRegistrationID(AppHelper.app)
            // This request has no observeOn and no lifecycle binding, so the status is set on
            // whichever thread delivers the response.
            model.uploadUuid(deviceId, registrationID, UserModel.token).doOnError {
                UserModel.uploadUUidStatus = 0
            }.subscribe {
                if (it.code == ResponseBean.SUCCESS) {
                    UserModel.uploadUUidStatus = 2

                } else {
                    UserModel.uploadUUidStatus = 0
                    //请求失败，需要重试
                }
            }
        }


    }
}
