/*
 * Runs the app's launch screen: it goes fullscreen, fetches the cart early for logged-in users,
 * and runs WarehouseAreaModel's copyAssetToLocalStore on a background coroutine. Then, on the main
 * thread, it reads a saved consent flag. If the flag is set, it initializes the helpers and opens
 * the main screen after a short delay. Otherwise it shows an agreement panel whose submit button
 * continues only once the checkbox is selected. afterInit runs only after consent, and
 * gotoMainActivity ends this screen.
 */
package com.priririx.dapei.activity.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.priririx.dapei.R
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.web.WebActivity
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.helper.JiGuangHelper
import com.priririx.dapei.model.WarehouseAreaModel
import com.priririx.dapei.util.MeiqiaUtils
import com.priririx.dapei.util.WxUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.extension.toast

class LauncherActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 这里就是去掉标题和状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // requestWindowFeature must be called before setContentView, and the layout must be set
        // before the later findViewById lookups.
        this.setContentView(R.layout.activity_launcher)
        window.decorView.background = null
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // 提前获取购物车信息
        if (UserModel.isLogin(this)) {
            // The empty subscriber only starts the request; nothing here uses its result.
            CartModelNew.getCartListFromServer().subscribe { }
        }

        // GlobalScope runs on the default dispatcher and is not tied to this activity's lifecycle.
        GlobalScope.launch {//开启全局协程
            WarehouseAreaModel().copyAssetToLocalStore() // 加载本地快递收发地
            // The consent check starts only after the copy returns, and view work is done on the
            // main thread.
            withContext(Dispatchers.Main) {
                // 判断是否初次打开应用
                val preference = getSharedPreferences("Privacy Agreement", Context.MODE_PRIVATE)
                val hasInit = preference.getBoolean("init", false)
                if (hasInit) {
                    afterInit()
                    val ivLogo = findViewById<ImageView>(R.id.iv_logo)
                    // Navigation is posted through the logo view's queue to run 200 ms later.
                    ivLogo.postDelayed({
                        gotoMainActivity()
                    }, 200)
                    // Leaves only the withContext block, so the agreement panel is never set up.
                    return@withContext
                }
                // 如果没有同意过，就弹协议提示框，同意并立刻进入后再走后续流程
                findViewById<LinearLayout>(R.id.layoutAgreement).show()
                val ivCheck = findViewById<ImageView>(R.id.ivCheck).apply {
                    this.setOnClickListener {
                        // The checkbox state lives in isSelected, which starts false, so the first
                        // tap counts as agreeing.
                        this.isSelected = !this.isSelected
                    }
                }
                findViewById<TextView>(R.id.tvSubmit).show()
                findViewById<TextView>(R.id.tvSubmit).setOnClickListener(1000) {
                    if (ivCheck.isSelected) {
                        // 保存初始化状态
                        preference.edit().putBoolean("init", true).commit()
                        afterInit()
                        gotoMainActivity()
                    } else {
                        toast("请先同意《服务协议》与《隐私政策》")
                    }
                }
                findViewById<TextView>(R.id.tvUserAgreement).setOnClickListener(1000) {
                    WebActivity.start(this@LauncherActivity, "https://m.shopfront.example/agreement/serve", "服务协议")
                }
                findViewById<TextView>(R.id.tvPrivacyAgreement).setOnClickListener(1000) {
                    WebActivity.start(this@LauncherActivity, "https://m.shopfront.example/agreement/privacy", "隐私政策")
                }
            }
        }
    }

    private fun afterInit() {
        MeiqiaUtils.init()
        WxUtils.init()
        JiGuangHelper.init(applicationContext)
    }

    private fun gotoMainActivity() {
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(intent)
        overridePendingTransition(0, 0)
        // finish removes the launcher from the back stack, so Back does not return here.
        finish()
    }

}
