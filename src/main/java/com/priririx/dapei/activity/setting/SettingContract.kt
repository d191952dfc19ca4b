/*
 * Declares the roles on the settings screen: the presenter drives the View through these calls.
 * The Model reads and writes one boolean, whether to prompt about location.
 */
package com.priririx.dapei.activity.setting

import android.content.Context
import tech.pririnor.common.base.IBaseView

interface SettingContract {
    interface View: IBaseView {
        fun initToolbar()
        fun setSwitch(open: Boolean)
        fun setSwitchListener(listener: (Boolean) -> Unit)
        fun setOnAboutClickListener(listener: () -> Unit)
        fun setOnAccountSafeClickListener(listener: () -> Unit)
        fun hideLogout()
        fun showLogout()
        fun setOnLogoutClickListener(listener: () -> Unit)
        fun toastLogout()
        fun setOnClearCacheClickListener(listener: () -> Unit)
        fun showCacheSize(size: String)
    }

    /**
     * Has no members of its own; the activity needs it only to type its presenter.
     */
    interface Presenter

    interface Model {
        fun setPromptLocation(context: Context, isPrompt: Boolean)
        fun getPromptLocation(context: Context): Boolean
    }
}
