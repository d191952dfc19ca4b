/*
 * Settings screen view that only shows widgets and forwards taps, while every decision sits in the
 * presenter it builds with itself as the view. The presenter pushes state in, such as whether
 * logout is visible, the switch position and the cache size text. It also registers callbacks
 * through the setOn…Listener methods, so what each widget does is whatever lambda the presenter
 * hands over.
 */
package com.priririx.dapei.activity.setting

import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.priririx.dapei.R
import kotlinx.android.synthetic.main.activity_setting.*
import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show

class SettingActivity : BaseActivity<SettingContract.Presenter>(), SettingContract.View {
    override fun obtainPresenter(): SettingContract.Presenter {
        return SettingPresenter(this)
    }

    /**
     * The toolbar title gets this screen's text and is made visible, and the search icon is
     * hidden, leaving only back and title.
     */
    override fun initToolbar() {
        toolbar.findViewById<View>(R.id.iv_back).setOnClickListener(1000L) { finish() }
        toolbar.findViewById<TextView>(R.id.tv_title).run {
            text = "设置"
            visibility = View.VISIBLE
        }
        toolbar.findViewById<View>(R.id.iv_search).hide()
    }

    override fun hideLogout() {
        tv_logout.hide()
    }

    override fun showLogout() {
        tv_logout.show()
    }

    override fun setSwitch(open: Boolean) {
        switchView.isChecked = open
    }

    override fun setSwitchListener(listener: (Boolean) -> Unit) {
        // Only the new checked state is passed on, and it fires for user taps and for changes made
        // through setSwitch alike.
        switchView.setOnCheckedChangeListener { buttonView, isChecked ->
            listener(isChecked)
        }
    }

    override fun setOnAboutClickListener(listener: () -> Unit) {
        tv_about.setOnClickListener(1000L) { listener() }
    }

    override fun setOnAccountSafeClickListener(listener: () -> Unit) {
        tv_account_save.setOnClickListener(1000L) { listener() }
    }

    override fun setOnLogoutClickListener(listener: () -> Unit) {
        tv_logout.setOnClickListener(1000L) { listener() }
    }

    override fun toastLogout() {
        Toast.makeText(this, "成功退出账户", Toast.LENGTH_SHORT).show()
    }

    override fun setOnClearCacheClickListener(listener: () -> Unit) {
        tv_cache_clear.setOnClickListener(1000L) { listener() }
    }

    /**
     * The size arrives as preformatted text from the presenter and is shown as is.
     */
    override fun showCacheSize(size: String) {
        tv_cache.text = size
    }

    override fun setContentViewResId(): Int = R.layout.activity_setting
}
