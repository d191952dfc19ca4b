/*
 * Shows the signed-in user's summary on the "mine" tab: avatar, nickname, per-status order badges
 * and VIP state. Taps open other screens, and most of them first pass a login check. Account data
 * comes from MineNewPresenter: getAccountInfo hands the fetched AccountDTO to onGetAccountInfo,
 * which fills the banner and calls showMessage for each badge. onResume either starts that fetch
 * or resets the views to the logged-out defaults. A single HTTP update-check chain serves both a
 * silent run at startup and a manual run from the button; silent mode only toggles the indicator
 * dot, while manual mode also shows toasts and a download dialog.
 */
package com.priririx.dapei.fragment.mine

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.azhon.appupdate.manager.DownloadManager
import com.priririx.dapei.R
import com.priririx.dapei.activity.account.AccountSafeActivity
import com.priririx.dapei.activity.address.AddressListActivity
import com.priririx.dapei.activity.discount.DiscountActivity
import com.priririx.dapei.activity.favorite.FavoriteActivity
import com.priririx.dapei.activity.feedback.FeedBackActivity
import com.priririx.dapei.activity.invite.InviteActivity
import com.priririx.dapei.activity.login.LoginActivity
import com.priririx.dapei.activity.order.back.list.ReturnListActivity
import com.priririx.dapei.activity.order.list.OrderListActivity
import com.priririx.dapei.activity.setting.SettingActivity
import com.priririx.dapei.activity.vip.VipActivity
import com.priririx.dapei.bean.dto.AccountDTO
import com.priririx.dapei.common.OrderModel.OrderSimpleStatus
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.util.MeiqiaUtils
import com.google.gson.reflect.TypeToken

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.util.Date

import kotlinx.android.synthetic.main.fragment_mine_new.*

import tech.pririnor.common.base.BaseFragmentNew
import tech.pririnor.common.bean.CheckVersionBean
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.load
import tech.pririnor.common.extension.setOnClickListenerEx
import tech.pririnor.common.extension.show
import tech.pririnor.common.extension.toast
import tech.pririnor.common.helper.Live
import tech.pririnor.common.helper.SimpleDateFormatHelper
import tech.pririnor.common.util.BaseAppUtils
import tech.pririnor.common.util.HttpUtils
import tech.pririnor.common.util.LogUtils

class MineNewFragment : BaseFragmentNew() {
    private val presenter = MineNewPresenter(this)
    /**
     * Holds the avatar URL from the most recent successful account fetch; only onGetAccountInfo
     * writes it.
     */
    private var avatar: String? = null
    override fun getLayoutResId(): Int {
        return R.layout.fragment_mine_new
    }

    /**
     * The hidden-changed lambda fetches account info without the login check that onHiddenChanged
     * applies, and the update check runs silently so no toast or dialog appears on startup.
     */
    override fun initData() {
        setOnHiddenChanged {
            if (!it) getAccountInfo()
        }
        checkUpdate(true)
    }

    override fun onResume() {
        super.onResume()
        if (UserModel.isLogin()) getAccountInfo()
        else {
            // This logged-out reset matches the non-VIP branch of onGetAccountInfo, and passing
            // quantity 0 hides badges 1 through 4; the "all orders" badge at index 0 is left as it
            // was.
            iv_user.setImageResource(R.drawable.mine_banner_default_avatar)
            tv_user.text = "未登录"
            (1..4).forEach { showMessage(it, 0) }
            iv_head_bg.setImageResource(R.drawable.mine_banner_new)
            tvVipPrompt.text = "开通会员领取会员专属权益"
            ivVipBuy.load(R.drawable.mine_vip_buy)
            tv_vip_expire.text = ""
        }

    }

    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden && UserModel.isLogin()) getAccountInfo()
    }

    override fun initView() {
        // Pull-to-refresh and load-more are both turned off, so the layout only gives the
        // overscroll drag effect.
        layout_refresh
            .setEnableRefresh(false)
            .setEnableLoadMore(false)
            .setEnableOverScrollDrag(true)
        iv_head_bg.setOnClickListenerEx {
            if (checkLogin(it.context)) {
                startActivity(Intent(it.context, AccountSafeActivity::class.java))
            }
        }

        ivVipBuy.load(R.drawable.mine_vip_buy)

        ivBannerService.setOnClickListenerEx {
            MeiqiaUtils.startActivity(it.context)
        }
        ivSetting.setOnClickListenerEx {
            startActivity(Intent(it.context, SettingActivity::class.java))
        }
        ivVipBg.setOnClickListenerEx {
            if (checkLogin(it.context)) {
                startActivity(Intent(it.context, VipActivity::class.java))
            }
        }
        layoutOrderAll.setOnClickListenerEx {
            onOrderClick(it.context, OrderSimpleStatus.ALL)
        }
        layoutOrderPayWait.setOnClickListenerEx {
            onOrderClick(it.context, OrderSimpleStatus.WAIT_PAY)
        }
        layoutOrderSort.setOnClickListenerEx {
            onOrderClick(it.context, OrderSimpleStatus.WAIT_DELIVER)
        }
        layoutOrderDelivery.setOnClickListenerEx {
            onOrderClick(it.context, OrderSimpleStatus.WAIT_RECEIVE)
        }
        layoutOrderRefund.setOnClickListenerEx {
            onOrderClick(it.context, OrderSimpleStatus.RETURN)
        }
        ivInvite.setOnClickListenerEx {
            if(!checkLogin(it.context)) return@setOnClickListenerEx
            // With no invite code yet, the tap starts an account fetch and does not open the
            // invite screen, so the user has to tap again.
            if (UserModel.inviteCode.isBlank()) {
                it.context.toast("正在获取邀请码，请稍后再试")
                getAccountInfo()
            } else {
                InviteActivity.startActivity(it.context, UserModel.inviteCode, UserModel.nickName)
            }
        }
        layoutBuyList.setOnClickListenerEx {
            if(!checkLogin(it.context)) return@setOnClickListenerEx
            it.context.startActivity(Intent(it.context, FavoriteActivity::class.java))
        }

        layoutCoupon.setOnClickListenerEx {
            if(!checkLogin(it.context)) return@setOnClickListenerEx
            it.context.startActivity(Intent(it.context, DiscountActivity::class.java))
        }
        layoutAddress.setOnClickListenerEx {
            if(!checkLogin(it.context)) return@setOnClickListenerEx
            it.context.startActivity(Intent(it.context, AddressListActivity::class.java))
        }

        // Feedback and customer service open without a login check, unlike the entries above.
        layoutFeedback.setOnClickListenerEx {
            it.context.startActivity(Intent(it.context, FeedBackActivity::class.java))
        }
        
        layoutContactService.setOnClickListenerEx {
            MeiqiaUtils.startActivity(it.context)
        }
        
        layoutCheckUpdate.setOnClickListenerEx {
            checkUpdate()
        }
    }

    private fun getAccountInfo() {
        // The first lambda puts the avatar and name back to the logged-out placeholders; the
        // trailing lambda receives the AccountDTO.
        presenter.getAccountInfo({
            iv_user.setImageResource(R.drawable.mine_banner_default_avatar)
            tv_user.text = "未登录"
        }) {
            onGetAccountInfo(it)
        }
    }

    /**
     * Statuses below RETURN open the order list, with the status nested in a Bundle under "data"
     * and the key "orderStatus". RETURN opens the return list, and any status above RETURN does
     * nothing.
     */
    private fun onOrderClick(context: Context, status: Int) {
        if (!checkLogin(context)) return
        if (status < OrderSimpleStatus.RETURN) {
            val intent = Intent(context, OrderListActivity::class.java)
            val bundle = Bundle()
            bundle.putInt("orderStatus", status)
            intent.putExtra("data", bundle)
            context.startActivity(intent)
        }
        if (status == OrderSimpleStatus.RETURN) {
            context.startActivity(Intent(context, ReturnListActivity::class.java))
        }
    }

    /**
     * Uses the context overload of isLogin, unlike the no-argument calls elsewhere. On false it
     * has already started LoginActivity, so callers only need to return.
     */
    private fun checkLogin(context: Context): Boolean {
        if (UserModel.isLogin(context)) return true
        startActivity(Intent(context, LoginActivity::class.java))
        return false
    }

    private fun onGetAccountInfo(accountDTO: AccountDTO) {
        avatar = accountDTO.customer.avatar
        // A blank or null avatar skips loading, which leaves whatever image the view already
        // shows.
        if (avatar.isNullOrBlank().not()) {
            iv_user.load(avatar)
        }
        if (UserModel.isLogin()) {
            tv_user.text = UserModel.nickName
            tv_vip_expire.text = ""
        }
        showMessage(1, accountDTO.order.unpaid)
        showMessage(2, accountDTO.order.undelivered)
        showMessage(3, accountDTO.order.dispatched)
        showMessage(4, accountDTO.order.back)

        // A null expiry becomes 0, which fails the comparison below, so the user is shown as a
        // non-member. An expiry one day ahead of now takes the member branch and prints that date
        // followed by the expiry suffix.
        val vipExpireTime = accountDTO.customer.vipExpireTime ?: 0

        if (vipExpireTime > System.currentTimeMillis()) {//会员
            iv_head_bg.setImageResource(R.drawable.mine_banner_new_vip)
            tvVipPrompt.text = "您已获得会员专属权益"
            ivVipBuy.load(R.drawable.mine_vip_use)
            tv_vip_expire.text = "${SimpleDateFormatHelper.yearMonthDayFormat.format(Date(vipExpireTime))}到期"
        } else {//不是会员
            iv_head_bg.setImageResource(R.drawable.mine_banner_new)
            tvVipPrompt.text = "开通会员领取会员专属权益"
            ivVipBuy.load(R.drawable.mine_vip_buy)
            tv_vip_expire.text = ""
        }
    }

    /**
     * Index 0 to 4 selects a badge view, and any other index returns without doing anything. A
     * quantity below 1 hides the badge, so 0 or a negative count gives no "0" label; a quantity of
     * 3 shows "3".
     */
    private fun showMessage(index: Int, qty: Int) {
        val tv: TextView = when (index) {
            0 -> tvOrderAll
            1 -> tvOrderPayWait
            2 -> tvOrderSort
            3 -> tvOrderDelivery
            4 -> tvOrderRefund
            else -> return
        }
        if (qty < 1) {
            tv.gone()
            return
        } else {
            tv.show()
            tv.text = qty.toString()
        }
    }

    private fun checkUpdate(silent: Boolean = false) {
        // Responses are observed on the main thread because every later step touches views or
        // shows toasts.
        HttpUtils.post("/version/index/info", object : TypeToken<CheckVersionBean>() {})
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(this))
            .doOnNext {
                // In silent mode a failed response produces no toast, but it still goes through
                // the version filter below.
                if (silent) return@doOnNext

                if(it.code != ResponseBean.SUCCESS){
                    requireContext().toast(it.message)
                }
            }
            .filter {
                // The fixed package name is the fallback when the fragment has no context. A
                // missing server versionCode becomes 0, so it counts as not newer for any
                // non-negative installed code, and the indicator is then hidden.
                val appVersionCode = BaseAppUtils.getAppVersionCode(context?.packageName ?: "com.priririx.dapei")
                val greaterThan = (it.data?.android?.versionCode ?: 0) > appVersionCode
                if (!greaterThan) {
                    vUpdateIndicator.hide()
                }
                if (!greaterThan && !silent) {
                    requireContext().toast("已经是最新版本")
                }
                return@filter greaterThan
            }
            .doOnNext {
                // The update dot appears in both modes once the server version is newer than the
                // installed one.
                vUpdateIndicator.show()
            }
            .filter {
                // Silent checks stop here, so only a manual check can reach the dialog.
                !silent
            }
            .subscribe({
                // Without data or a download URL the chain ends quietly with no dialog. Otherwise
                // the Android content lines are joined with newlines to form the dialog message
                // and the APK description.
                val info = it.data ?: return@subscribe
                val downloadUrl = info.download ?: return@subscribe
                val description = info.android?.content?.joinToString("\n") ?: ""
                // The positive button passes the URL to DownloadManager, which saves the file as
                // dapei.apk. There is no negative button, and errors anywhere in the chain are
                // only logged.
                AlertDialog.Builder(requireContext())
                    .setTitle("发现新版本，是否更新")
                    .setMessage(description)
                    .setPositiveButton("升级") { _, _ ->
                        DownloadManager.getInstance(requireContext())
                            .setApkName("dapei.apk")
                            .setApkUrl(downloadUrl)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setApkDescription(description)
                            .download()
                    }
                    .show()
            }) { LogUtils.loge(it.message) }
    }
}
