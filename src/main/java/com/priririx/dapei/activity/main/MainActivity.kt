/*
 * Hosts the app's five-tab main screen: a CommonTabLayout swaps fragments whose titles, icons and
 * instances come from a lazily obtained MainModel. It also exposes splash and launcher overlay
 * controls through MainContract.View for the MainPresenter built in obtainPresenter, and each hide
 * method fades its layer before removing it. A LiveData observer keeps a count badge on the cart
 * tab, and onStop starts a server upload when the cart model reports changes. A flag shared by
 * onKeyDown and a delayed post makes the first Back press show a toast instead of leaving.
 */
package com.priririx.dapei.activity.main

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.Toast

import androidx.lifecycle.ViewModelProviders

import com.priririx.dapei.R
import com.priririx.dapei.common.CartModelNew
import com.flyco.tablayout.CommonTabLayout

import java.io.File

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.observe
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.util.ScreenUtils
import tech.pririnor.common.util.WidgetUtils

class MainActivity : BaseActivity<BasePresenter>(), MainContract.View {

    /**
     * True while the next Back press should be intercepted; the first press clears it and a post
     * restores it 800 ms later.
     */
    private var firstBack = true

    override val tabLayout: CommonTabLayout
        get() = tab

    override var currentTab: Int
        get() = tab.currentTab
        set(currentTab) {
            tab.currentTab = currentTab
        }

    override fun obtainPresenter(): BasePresenter? {
        return MainPresenter(this)
    }

    companion object {
        /**
         * onNewIntent reads the isToCart extra to switch to the cart tab when an existing instance
         * receives this intent.
         */
        fun startActivity(context: Context,isToCart:Boolean) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra("isToCart",isToCart)
            context.startActivity(intent)
        }
    }

    override fun setContentViewResId(): Int = R.layout.activity_main

    /**
     * ViewModelProviders keeps the same MainModel across configuration changes, so the tab and
     * fragment lists it caches outlive a rotation.
     */
    private val model: MainModel by lazy { ViewModelProviders.of(this).get(MainModel::class.java) }


    override fun initView() {
        initCartTabMsg()
        // Tab entries and fragments are paired by index inside R.id.layout_content, so both model
        // lists must keep the order of MainContract.View.Tab.
        tab.setTabData(model.getTabData(), this, R.id.layout_content, model.getFragmentList())
        tvSkip.setOnClickListener { hideSplash() }
    }

    override fun initData() {
        super.initData()

    }

    private fun initSplashSkipButton() {
        tvSkip.setOnClickListener(1000) { hideSplash() }
    }


    override fun hideSplash() {
        // Returning early when already gone stops a repeated call from starting another fade.
        if (layout_splash.visibility == View.GONE) return
        layout_splash.animate().alpha(0f).setDuration(500)
        // Gone is set only after the 500 ms fade has run, so the layer stays in layout until then.
        layout_splash.postDelayed({ layout_splash.gone() }, 500)
    }

    override fun showSkip() {
        tvSkip.show()
    }

    override fun loadSplash(file: File) {
        ivAd.load(file)
    }

    fun loadSplash(url: String) {
        ivAd.load(url)
    }

    override fun showSplash() {
        layout_splash.show()
    }

    override fun setSkipText(text: String) {
        showSkip()
        tvSkip.text = text
    }

    private fun initCartTabMsg(){
        // One tab's width is a fifth of the screen; the badge shifts left by a sixth of its dp
        // width, so if px2dp gives 72 the X offset is -12f, while Y stays 4.9f.
        val width = ScreenUtils.getScreenWidth()
        val wdp = WidgetUtils.px2dp(this,width/5)
        val textXOffset = -wdp/6f
        val textYOffset = 49f/10
        // Each cart update re-reads numActive: a positive count shows the badge at these offsets,
        // and zero or less hides it.
        CartModelNew.cartDataUpdateLiveData.observe(this) {
            val num = CartModelNew.cartInfo.numActive
            if (num > 0) {
                tab.showMsg(MainContract.View.Tab.CART, num)
                tab.setMsgMargin(MainContract.View.Tab.CART, textXOffset, textYOffset)
            } else {
                tab.hideMsg(MainContract.View.Tab.CART)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // The coroutine only checks isCartChanged and starts the upload; subscribe() with no
        // callbacks discards the result.
        GlobalScope.launch { if (CartModelNew.isCartChanged) CartModelNew.updateToServer().subscribe() }
    }

    override fun hideLauncher() {
        if (layout_launcher.visibility == View.GONE) return
        layout_launcher.animate().alpha(0f).setDuration(500)
        layout_launcher.postDelayed({ layout_launcher.gone() }, 500)
    }

    override fun hideLocationBg() {
        ivLocation.visibility = View.GONE
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent or a missing extra counts as false, leaving the current tab unchanged.
        if(intent?.getBooleanExtra("isToCart",false)?:false){
            currentTab = MainContract.View.Tab.CART
        }
    }

    //双击返回键退出应用
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Only a press while firstBack is true is consumed; a second press within 800 ms reaches
        // super, which handles Back as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && firstBack) {
            firstBack = false
            Toast.makeText(this,"双击返回键退出应用",Toast.LENGTH_SHORT).show()
            tab.postDelayed({ firstBack = true },800)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


}
