/*
 * Fills the shared toolbar and two text rows. The version row formats VERSION_NAME and
 * VERSION_CODE from the build into the aboutVersion string, so it shows whatever the build script
 * sets.
 */
package com.priririx.dapei.activity.about

import android.view.View
import android.widget.TextView

import com.priririx.dapei.BuildConfig
import com.priririx.dapei.R

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.base.BasePresenter

/**
 * Shows the app's name and the version it was built as.
 */
class AboutActivity : BaseActivity<BasePresenter>() {

    override fun setContentViewResId(): Int = R.layout.activity_about

    /**
     * No presenter: everything on this screen is set once in initView.
     */
    override fun obtainPresenter(): BasePresenter? = null

    override fun initView() {
        findViewById<TextView>(R.id.tv_toolbar_title).apply {
            text = getString(R.string.about)
            visibility = View.VISIBLE
        }
        // The shared toolbar layout has a search icon that this screen hides.
        findViewById<View>(R.id.iv_search).visibility = View.GONE
        findViewById<TextView>(R.id.tv_app_name).text = getString(R.string.app_name)
        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.aboutVersion, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
    }
}
