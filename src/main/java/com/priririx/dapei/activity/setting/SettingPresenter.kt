/*
 * Wires the settings screen: initView sets up the toolbar, logout button, location switch and
 * cache row, then routes account and about taps to their activities. The switch value goes through
 * SettingModel, login state and token go through UserModel, and cache size and clearing go through
 * ImageUtils.
 */
package com.priririx.dapei.activity.setting

import android.content.Intent
import com.priririx.dapei.activity.about.AboutActivity
import com.priririx.dapei.activity.account.AccountSafeActivity
import com.priririx.dapei.common.UserModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.util.ImageUtils
import tech.pririnor.common.util.RetrofitUtils

class SettingPresenter(private val view: SettingContract.View) : BasePresenter(),
    SettingContract.Presenter {
    private val userModel = UserModel
    private val settingModel: SettingContract.Model = SettingModel()

    override fun initView() {
        view.initToolbar()
        initLogout()
        initSwitch()
        initCacheClear()
        view.setOnAccountSafeClickListener {
            view.context.startActivity(Intent(view.context, AccountSafeActivity::class.java))
        }
        view.setOnAboutClickListener {
            view.context.startActivity(Intent(view.context, AboutActivity::class.java))
        }
    }

    private fun initCacheClear() {
        val diskCache = ImageUtils.getDiskCache(view.context)
        view.showCacheSize(diskCache)
        view.setOnClearCacheClickListener {
            ImageUtils.clearImageCache(view.context)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    view.showCacheSize(ImageUtils.getDiskCache(view.context))
                    view.toast("已清理 $diskCache 缓存")
                }
        }
    }

    private fun initLogout() {
        // Logout is shown only for a logged-in user and is hidden again once logout runs.
        if (!userModel.isLogin(view.context)) {
            view.hideLogout()
        } else {
            view.showLogout()
        }

        view.setOnLogoutClickListener {
            userModel.clearToken(view.context)
            // Besides the token, the UUID held by RetrofitUtils is reset and then saved, so logout
            // clears both.
            RetrofitUtils.setUUID("")
            RetrofitUtils.saveUUID(view.context)
            view.hideLogout()
            view.toastLogout()
        }
    }

    private fun initSwitch() {
        // The switch is set before its listener is attached, so restoring the stored value is not
        // written back through setPromptLocation.
        if (settingModel.getPromptLocation(view.context)) {
            view.setSwitch(true)
        } else {
            view.setSwitch(false)
        }

        view.setSwitchListener { checked ->
            settingModel.setPromptLocation(view.context, checked)
        }
    }
}
