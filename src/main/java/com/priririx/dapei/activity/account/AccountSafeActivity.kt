/*
 * Loads the account's phone and WeChat binding from AccountSafeModel, keeps the result in info and
 * renders it; each successful bind, unbind or phone change reloads it. Binding WeChat takes two
 * steps: bindWechat sends a SendAuth request tagged with wxBindState, then the WeChat reply
 * arrives over EventBus at onSendAuthResultEvent, which posts its code to the server. The EventBus
 * registration in initData is paired with the unregister in onDestroy, so events stop reaching the
 * screen once it is gone.
 */
package com.priririx.dapei.activity.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.priririx.dapei.R
import com.priririx.dapei.activity.bindphone.BindPhoneActivity
import com.priririx.dapei.bean.dto.AccountSaveInfoDTO
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.helper.DapeiNormalDialogHelper
import com.priririx.dapei.util.WxUtils
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.load
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.LogUtils

/**
 * Shows the bound phone and the WeChat binding; the phone leads to BindPhoneActivity, the WeChat row
 * binds (through a WeChat auth) or unbinds.
 */
class AccountSafeActivity : BaseActivity<BasePresenter>() {

    private val model = AccountSafeModel()

    /**
     * Null until the first load succeeds. Both row clicks return early while it is null, so taps
     * made before the data arrives do nothing.
     */
    private var info: AccountSaveInfoDTO? = null

    private val bindPhoneRequestCode = 1

    /**
     * Sent as the auth request's state and compared on the reply.
     */
    private val wxBindState = "DapeiBindWechat"

    override fun setContentViewResId(): Int = R.layout.activity_account_safe

    override fun obtainPresenter(): BasePresenter? = null

    override fun initView() {
        findViewById<TextView>(R.id.tv_toolbar_title).apply {
            text = getString(R.string.accountSafe)
            visibility = View.VISIBLE
        }
        findViewById<View>(R.id.iv_search).visibility = View.GONE

        findViewById<View>(R.id.layout_phone).setOnClickListener {
            // The current number goes in the "phone" extra, the same key that onActivityResult
            // reads the new number from.
            val phone = info?.mobile ?: return@setOnClickListener
            startActivityForResult(
                Intent(this, BindPhoneActivity::class.java).putExtra("phone", phone),
                bindPhoneRequestCode
            )
        }
        findViewById<View>(R.id.layout_wechat).setOnClickListener {
            val current = info ?: return@setOnClickListener
            if (isWechatBound(current)) confirmUnbindWechat() else bindWechat()
        }
    }

    override fun initData() {
        // Without this registration, onSendAuthResultEvent never receives WeChat auth replies.
        EventBusUtils.register(this)
        loadAccountInfo()
    }

    override fun onDestroy() {
        EventBusUtils.unregister(this)
        super.onDestroy()
    }

    private fun loadAccountInfo() {
        model.getAccountSaveInfo(this)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A non-success code or missing data keeps the old info and shows the server
                // message, or the default text when there is none. Transport errors are only
                // logged.
                if (it?.code != ResponseBean.SUCCESS || it.data == null) {
                    toast(it?.message ?: "获取账户信息失败")
                    return@subscribe
                }
                showAccountInfo(it.data!!)
            }, { LogUtils.loge(it.message) })
    }

    private fun showAccountInfo(data: AccountSaveInfoDTO) {
        info = data
        findViewById<TextView>(R.id.tv_phone).text = data.mobile
        findViewById<TextView>(R.id.tv_wechat).text =
            getString(if (isWechatBound(data)) R.string.wechatBound else R.string.wechatUnbound)
        // Parsed by Gson, so the avatar can still be null despite its type.
        val avatar: String? = data.avatar
        if (!avatar.isNullOrBlank()) {
            findViewById<ImageView>(R.id.iv_avatar).load(avatar)
        }
    }

    /**
     * wx_binding carries the app's usual 1/2 flag: 1 means a WeChat account is bound.
     */
    private fun isWechatBound(data: AccountSaveInfoDTO) = data.wechat == "1"

    private fun confirmUnbindWechat() {
        DapeiNormalDialogHelper.showNormalDialog(
            this,
            getString(R.string.unbindWechat),
            getString(R.string.unbindWechatPrompt),
            getString(R.string.confirm),
            getString(R.string.cancel),
            {
                // Runs only from the dialog's confirm button, and its result goes through
                // onBindResult just as a bind does.
                model.unbindWechat(UserModel.getToken(this))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onBindResult(it?.code, it?.message) }, { LogUtils.loge(it.message) })
            }
        )
    }

    private fun bindWechat() {
        // Only sends the request; nothing here waits for it, because the answer comes back as an
        // event.
        WxUtils.wxapi.sendReq(SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = wxBindState
        })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSendAuthResultEvent(resp: SendAuth.Resp) {
        // Login answers share the bus; only the reply to this screen's request is handled.
        if (resp.state != wxBindState) return
        // Error codes other than these three are ignored without a message.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_AUTH_DENIED -> toast("拒绝授权")
            BaseResp.ErrCode.ERR_USER_CANCEL -> toast("取消绑定")
            BaseResp.ErrCode.ERR_OK -> model.bindWechat(UserModel.getToken(this), resp.code)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onBindResult(it?.code, it?.message) }, { LogUtils.loge(it.message) })
        }
    }

    /**
     * On success the server message is toasted and the data reloaded, so the WeChat row flips to
     * the new state; on failure the message is only toasted.
     */
    private fun onBindResult(code: Int?, message: String?) {
        message?.let { toast(it) }
        if (code == ResponseBean.SUCCESS) loadAccountInfo()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // BindPhoneActivity hands the new number back with result code 0 (RESULT_CANCELED); a plain
        // back press gives the same code without the extra.
        if (requestCode != bindPhoneRequestCode || resultCode != Activity.RESULT_CANCELED) return
        val phone = data?.getStringExtra("phone") ?: return
        // The reload is asynchronous, so the returned number shows at once and is later replaced
        // by the server's value.
        loadAccountInfo()
        findViewById<TextView>(R.id.tv_phone).text = phone
    }
}
