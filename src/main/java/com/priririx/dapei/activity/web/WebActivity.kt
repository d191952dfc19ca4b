/*
 * Loads the page named by the URL extra in a WebView with JavaScript and DOM storage on. The
 * toolbar shows the TITLE extra or, when that is empty, the page's own title. When a SHARE_URL
 * extra is present, a share icon opens SharePopupWindow, and the chosen target leads to onShare,
 * which loads a thumbnail off the main thread and hands it to ShareUtils. The back key steps back
 * through the WebView history before leaving the screen.
 */
package com.priririx.dapei.activity.web

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.priririx.dapei.R
import com.priririx.dapei.common.ShareUtils

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.widget.SharePopupWindow

/**
 * 网页：标题栏 + WebView，带分享信息时标题栏右侧显示分享按钮
 */
class WebActivity : BaseActivity<BasePresenter>() {

    companion object {
        private const val URL = "url"
        private const val TITLE = "title"
        private const val SHARE_TITLE = "shareTitle"
        private const val SHARE_CONTENT = "shareContent"
        private const val SHARE_URL = "shareUrl"
        private const val SHARE_ICON = "shareIcon"

        /**
         * Only url and title are required. Leaving shareUrl null or empty hides the share button;
         * the other share fields have fallbacks in onShare.
         */
        fun start(
            context: Context,
            url: String,
            title: String,
            shareTitle: String? = null,
            shareContent: String? = null,
            shareUrl: String? = null,
            shareIcon: String? = null
        ) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(URL, url)
            intent.putExtra(TITLE, title)
            intent.putExtra(SHARE_TITLE, shareTitle)
            intent.putExtra(SHARE_CONTENT, shareContent)
            intent.putExtra(SHARE_URL, shareUrl)
            intent.putExtra(SHARE_ICON, shareIcon)
            context.startActivity(intent)
        }
    }

    /**
     * Lazy, so the view is looked up on first use after the layout is set.
     */
    private val webView: WebView by lazy { findViewById<WebView>(R.id.webView) }

    override fun setContentViewResId(): Int = R.layout.activity_web

    override fun obtainPresenter(): BasePresenter? = null

    /**
     * Null when the TITLE extra is absent.
     */
    override fun getToolbarTitle(): String? = intent.getStringExtra(TITLE)

    @SuppressLint("SetJavaScriptEnabled")
    override fun initView() {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // 链接在本页面内打开
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // 没有传入标题时使用网页标题
                if (intent.getStringExtra(TITLE).isNullOrEmpty() && !title.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.tv_toolbar_title).text = title
                }
            }
        }
        initShare()
        // A missing URL extra leaves the page blank.
        intent.getStringExtra(URL)?.let { webView.loadUrl(it) }
    }

    private fun initShare() {
        val shareUrl = intent.getStringExtra(SHARE_URL)
        val ivShare = findViewById<ImageView>(R.id.ivShare)
        // Without a share URL the icon stays hidden and no click listener is set.
        if (shareUrl.isNullOrEmpty()) {
            ivShare.visibility = View.GONE
            return
        }
        ivShare.visibility = View.VISIBLE
        ivShare.setOnClickListener(1000) {
            val pop = SharePopupWindow(this)
            pop.setListener {
                pop.dismiss()
                // The popup's index says where to share; onShare compares it with
                // WECHAT_TIME_LINE.
                onShare(shareUrl, it)
            }
            pop.showAtLocation(webView, Gravity.BOTTOM, 0, 0)
        }
    }

    @SuppressLint("CheckResult")
    private fun onShare(shareUrl: String, position: Int) {
        val shareIcon = intent.getStringExtra(SHARE_ICON)
        // The title falls back to the TITLE extra, then to an empty string; the content falls back
        // to an empty string.
        val title = intent.getStringExtra(SHARE_TITLE) ?: intent.getStringExtra(TITLE) ?: ""
        val content = intent.getStringExtra(SHARE_CONTENT) ?: ""
        // The blocking Glide get() runs on the computation scheduler, so the 200 by 200 thumbnail
        // loads off the main thread. The launcher icon is used when no share icon is given.
        Observable.just(0)
            .subscribeOn(Schedulers.computation())
            .map {
                // 分享缩略图，没有分享图标时使用应用图标
                Glide.with(this)
                    .asBitmap()
                    .load(if (shareIcon.isNullOrEmpty()) R.mipmap.ic_launcher else shareIcon)
                    .submit(200, 200)
                    .get()
            }
            .subscribe {
                // Shares to the timeline when the timeline entry was chosen, and to a chat session
                // for any other index.
                ShareUtils.shareToWeChat(shareUrl, title, content, it, position == SharePopupWindow.WECHAT_TIME_LINE)
            }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // 返回键先回退网页历史
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // The WebView is destroyed before the base teardown runs.
        webView.destroy()
        super.onDestroy()
    }
}
