/*
 * Drives the "mine" screen: it fills the header, order counters and banner from the account
 * request, builds the menu with a two-type adapter, and routes taps to other screens, sending
 * logged-out users to the login screen first. Work starts from callbacks: ON_START and each time
 * the fragment becomes visible reload the account, and ON_RESUME sends the device ids through a
 * status kept in UserModel. The invite code and nickname from the account response are kept in
 * fields so startInviteActivity can pass them on, and it requests the account again while the code
 * is still empty. initView wires the header, order and menu handlers.
 */
package com.priririx.dapei.fragment.mine

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProviders
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.util.MultiTypeDelegate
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
import com.priririx.dapei.bean.dto.AccountDTO
import com.priririx.dapei.common.DeviceUtils
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.config.CommonConfig
import com.priririx.dapei.fragment.mine.MineContract.Model.MineItem
import com.priririx.dapei.helper.JiGuangHelper
import com.priririx.dapei.util.MeiqiaUtils
import com.google.gson.reflect.TypeToken
import com.shundaojia.live.Live
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.CheckVersionBean
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.load
import tech.pririnor.common.util.BaseAppUtils
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.util.HttpUtils
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.PermissionUtils
import tech.pririnor.common.util.WidgetUtils

class MinePresenter(internal var view: MineContract.View) : BasePresenter(), MineContract.Presenter {

    private var gotoChangePermission: Boolean = false
    /**
     * Created on first use from the view's activity, so the activity must be attached by then; the
     * ViewModel is scoped to that activity, so every caller asking for MineModel in the same
     * activity gets the same instance.
     */
    private val model by lazy {
        ViewModelProviders.of(view.activity!!).get(MineModel::class.java)
    }
    private val userModel = UserModel
    /**
     * Filled from the last account response; it stays empty until one arrives, and
     * startInviteActivity treats empty as not loaded yet.
     */
    private var inviteCode = ""
    /**
     * Holds the nickname, or the mobile number when the nickname is empty, for the header and the
     * invite screen.
     */
    private var nickName = ""

    /**
     * A logged-out user gets only the logged-out UI, and no request is sent.
     */
    private fun initUserData() {
        if (!userModel.isLogin()) {
            showUnLoginUI()
            return
        }

        getAccountInfo()
    }

    /**
     * Requests the account for the stored token, handles the result on the main thread and ties
     * the subscription to the activity through Live.bindLifecycle.
     */
    private fun getAccountInfo() {
        model.getAccount(userModel.getToken(view.context!!))
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(view.activity!!))
            .subscribe(object : Consumer<ResponseBean<AccountDTO>> {
                override fun accept(bean: ResponseBean<AccountDTO>) {
                    // 登录已失效
                    if (bean.code == ResponseBean.LOGIN_FAIL) {
                        // An expired login shows the logged-out UI and clears the token, so later
                        // isLogin checks send taps to the login screen.
                        showUnLoginUI()
                        userModel.clearToken(view.context!!)
                        return
                    }

                    // Any other failure code with a message is toasted, but handling still goes on
                    // when data is present.
                    if (bean.code != ResponseBean.SUCCESS && bean.message != null) {
                        view.toast(bean.message!!)
                    }

                    if (bean == null || bean.data == null) {
                        return
                    }

                    val account = bean.data!!

                    // 登录成功时自动刷新到第一个位置
                    scrollTopFirstShow()

                    // 客户信息
                    account.customer.let {
                        // The numeric id is cached as a string, e.g. 42 becomes "42".
                        UserModel.cacheUserId(it.id.toString())

                        // 头像
                        if (it.avatar.isNotEmpty()) {
                            // An empty avatar leaves the current picture as it is rather than
                            // clearing it.
                            view.showAvatar(it.avatar)
                        }

                        // 邀请码
                        inviteCode = it.inviteCode ?: ""
                        // A null invite code is stored as empty, which makes the invite flow
                        // request the account again.
                        UserModel.setInviteCode(inviteCode)

                        // 昵称
                        nickName = if (it.nickname.isNotEmpty()) it.nickname else it.mobile
                        // The chosen name is both cached and shown, so the header and the invite
                        // screen use the same value.
                        UserModel.setNickName(nickName)
                        view.showNickname(nickName)
                    }
                    // 订单信息
                    account.order.let {
                        // The view gets slot numbers 1 to 4 for the unpaid, undelivered,
                        // dispatched and returned counts.
                        view.showMsg(1, it.unpaid)
                        view.showMsg(2, it.undelivered)
                        view.showMsg(3, it.dispatched)
                        view.showMsg(4, it.back)
                    }
                    // 获取banner数据
                    if (!account.ad.isEmpty()) {
                        // Only the first ad's image is shown; any further ads are ignored.
                        view.showInviteBanner(account.ad.first().image)
                    }

                    // 客服电话
                    if (!account.service.isNullOrEmpty()) {
                        // A null or empty service number keeps whatever phone number was set
                        // before.
                        CommonConfig.setServicePhone(account.service)
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    // Request errors are only logged; the screen keeps what it showed before.
                    LogUtils.loge(t.message)
                }
            })
    }

    private fun showUnLoginUI() {
        view.showUnLoginUI()
    }

    /**
     * Sets up the views, then registers a hidden-state callback: each time the fragment becomes
     * visible (the flag is false) the account is reloaded and the status bar light mode is turned
     * off.
     */
    override fun initView() {
        initRefresh()
        initHeaderView()
        initOrderItem()
        initMineItem()
        // 首页展示时，强制滚动到头部
        scrollTopFirstShow()
        view.setOnHiddenChanged {
            if (it.not()) {
                initUserData()
                BarUtils.setStatusBarLightMode(view.activity!!.window, false)
            }
        }
    }

    /**
     * Sends the device id, registration id and token at most once at a time: uploadUUidStatus is 0
     * when not sent, 1 while a request runs and 2 after success, and any value above 0 makes this
     * return early.
     */
    private fun uploadUUid() {
        if (!userModel.isLogin(view.context!!)) {
            return
        }

        if (userModel.uploadUUidStatus > 0) {
            return
        }

        // The status becomes 1 before the request starts, so a later call sees a nonzero value and
        // returns while the request is still running.
        synchronized(this@MinePresenter) {
            userModel.uploadUUidStatus = 1
            model.uploadUuid(
                DeviceUtils.getDeviceId(view.context!!),
                JiGuangHelper.getRegistrationID(view.context!!),
                userModel.token
            )
                .doOnComplete {
                    if (userModel.uploadUUidStatus == 1) {
                        userModel.uploadUUidStatus
                    }
                }
                .subscribe({
                    // A failure code resets the status to 0, so the next ON_RESUME or a granted
                    // permission sends again.
                    if (it.code != ResponseBean.SUCCESS) {
                        // 失败后复位为0
                        userModel.uploadUUidStatus = 0
                        return@subscribe
                    }

                    // The user counts as new only when isNew is 1 and isMachinePay is not 1; e.g.
                    // isNew 1 with isMachinePay 0 gives true, isNew 1 with isMachinePay 1 gives
                    // false, and null data gives false.
                    userModel.uploadUUidStatus = 2
                    userModel.setNewer(
                        it?.data?.isMachinePay != 1 &&
                                it.data?.isNew == 1
                    )

                }) {
                    // 失败后复位为0
                    userModel.uploadUUidStatus = 0
                }
        }
    }

    /**
     * Header taps open account security when logged in, otherwise the login screen.
     */
    private fun initHeaderView() {
        view.setHeaderClickListener {
            if (userModel.isLogin(view.context!!)) {
                view.context!!.startActivity(Intent(view.context, AccountSafeActivity::class.java))
            } else {
                view.context!!.startActivity(Intent(view.context, LoginActivity::class.java))
            }
        }
    }

    private fun scrollTopFirstShow() {
        view.scrollTop()
    }

    private fun initRefresh() {
        view.closeRefresh()
    }

    /**
     * For order shortcut taps, a null context or a logged-out user stops first; a status below 4
     * opens the order list, e.g. 2 passes orderStatus 2, status 4 opens the return list and other
     * values do nothing.
     */
    private fun initOrderItem() {
        view.initOrderView(model.getOrderItems()) { orderStatus ->
            if (view.context == null) {
                return@initOrderView
            }

            if (!userModel.isLogin(view.context!!)) {
                view.context!!.startActivity(Intent(view.context, LoginActivity::class.java))
                return@initOrderView
            }

            if (orderStatus < 4) {
                val intent = Intent(view.context!!, OrderListActivity::class.java).apply {
                    val bundle = Bundle().apply {
                        putInt("orderStatus", orderStatus)
                    }
                    // The status sits in a bundle under the "data" extra, not directly on the
                    // intent, so the order list has to read it from that bundle.
                    putExtra("data", bundle)
                }
                view.context!!.startActivity(intent)
            }
            if (orderStatus == 4) {
                view.context!!.startActivity(Intent(view.context!!, ReturnListActivity::class.java))
            }

        }
    }

    /**
     * The row layouts come from the view, so the adapter inflates whatever menu and invite layouts
     * the view supplies.
     */
    private fun initMineItem() {
        val adapter = MineAdapter(
            model.getMineItems(),
            view.getMineItemMenuLayoutRes(),
            view.getMineItemInviteLayoutRes()
        )
        view.initMenu(adapter)
    }

    /**
     * Renders MineItem rows as menu entries or an invite banner, choosing the layout from
     * item.type; as an inner class it uses the presenter's view, checkLogin and
     * startInviteActivity.
     */
    inner class MineAdapter(
        datas: MutableList<MineItem>?,
        menuLayout: Int,
        inviteLayout: Int
    ) : BaseQuickAdapter<MineItem, BaseViewHolder>(datas) {
        /**
         * Time of the last accepted menu tap, shared by all rows of this adapter.
         */
        private var clickTime = 0L

        init {
            // An item with no type falls back to the menu layout.
            multiTypeDelegate = object : MultiTypeDelegate<MineItem>() {
                override fun getItemType(t: MineItem?): Int {
                    return t?.type ?: MineItem.MENU
                }
            }
            multiTypeDelegate
                .registerItemType(MineItem.MENU, menuLayout)
                .registerItemType(MineItem.INVITE, inviteLayout)
        }

        override fun convert(helper: BaseViewHolder, item: MineItem) {
            when (item.type) {
                MineItem.MENU -> {
                    helper.itemView.apply {
                        // Menu items need a non-null imgRes, since it is unwrapped here.
                        findViewById<ImageView>(R.id.iv_mine).setImageResource(item.imgRes!!)
                        findViewById<TextView>(R.id.tv_mine).text = item.content
                        val line = findViewById<View>(R.id.v_line)
                        // Rows titled Settings or Feedback get a full-width 7dp divider to mark a
                        // group end, the others a 1dp divider inset 16dp; both branches set height
                        // and margin, so a recycled row never keeps the other style.
                        if (item.content == "设置" || item.content == "问题反馈") {
                            line.layoutParams =
                                (line.layoutParams as ConstraintLayout.LayoutParams).apply {
                                    height = WidgetUtils.dp2px(context, 7F).toInt()
                                    marginStart = 0
                                }
                        } else {
                            line.layoutParams =
                                (line.layoutParams as ConstraintLayout.LayoutParams).apply {
                                    height = WidgetUtils.dp2px(context, 1F).toInt()
                                    marginStart = WidgetUtils.dp2px(context, 16F).toInt()
                                }
                        }
                        setOnClickListener {
                            // Taps within 1000 ms of the last accepted tap on any row are dropped;
                            // e.g. taps at 0 ms and 600 ms open one screen, a third at 1100 ms
                            // opens another.
                            if (System.currentTimeMillis() - clickTime < 1000) {
                                return@setOnClickListener
                            }
                            clickTime = System.currentTimeMillis()

                            if (view.context == null) {
                                return@setOnClickListener
                            }

                            // QUESTION, SERVER, SETTING and CHECK_UPGRADE work without login. All
                            // other ids go through checkLogin first.
                            when (item.id) {
                                MineItem.QUESTION -> view.context!!.startActivity(
                                    Intent(view.context, FeedBackActivity::class.java)
                                )
                                // This branch uses the row's own context rather than view.context.
                                MineItem.SERVER -> MeiqiaUtils.startActivity(context)
                                MineItem.SETTING -> view.context!!.startActivity(
                                    Intent(view.context, SettingActivity::class.java)
                                )
                                MineItem.CHECK_UPGRADE -> {
                                    // Asks the server for version info; a failure code is toasted,
                                    // then the filter passes the response on only when the server
                                    // version is newer.
                                    HttpUtils.post(
                                        "/version/index/info",
                                        object : TypeToken<CheckVersionBean>() {}
                                    )
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnNext(object : Consumer<CheckVersionBean> {
                                            override fun accept(bean: CheckVersionBean) {
                                                if (bean.code != ResponseBean.SUCCESS) {
                                                    view.toast(bean.message)
                                                }
                                            }
                                        })
                                        .filter {
                                            val appVersionCode =
                                                BaseAppUtils.getAppVersionCode(view.context?.packageName ?: "com.priririx.dapei")
                                            // A missing Android version counts as 0, so it is
                                            // never newer; e.g. app 12 and server 13 passes,
                                            // server 12 shows the up-to-date toast.
                                            val serverVersionCode = it.data?.android?.versionCode ?: 0
                                            val hasNewVersion = serverVersionCode > appVersionCode
                                            if (!hasNewVersion) {
                                                view.toast("已经是最新版本")
                                            }
                                            hasNewVersion
                                        }
                                        .subscribe(object : Consumer<CheckVersionBean> {
                                            override fun accept(t: CheckVersionBean) {
                                                // Without a download address nothing happens;
                                                // otherwise the address is opened with ACTION_VIEW
                                                // from the activity, if one is attached.
                                                val url = t.data?.download
                                                if (url != null) {
                                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                                    if (view.activity != null) {
                                                        view.activity?.startActivity(intent)
                                                    }
                                                }
                                            }
                                        }, object : Consumer<Throwable> {
                                            override fun accept(t: Throwable) {
                                                // Request errors show the throwable's message as a
                                                // toast.
                                                view.toast(t.message)
                                            }
                                        })
                                }
                                else -> {
                                    // checkLogin returns true after it has opened the login
                                    // screen, so true means stop here.
                                    if (checkLogin()) {
                                        return@setOnClickListener
                                    }

                                    when (item.id) {
                                        1, MineItem.INVITE_FRIEND -> startInviteActivity()
                                        MineItem.USE -> view.context!!.startActivity(
                                            Intent(
                                                view.context, FavoriteActivity::class.java
                                            )
                                        )
                                        MineItem.COUPON -> view.context!!.startActivity(
                                            Intent(
                                                view.context, DiscountActivity::class.java
                                            )
                                        )
                                        MineItem.ADDRESS -> view.context!!.startActivity(
                                            Intent(
                                                view.context, AddressListActivity::class.java
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                MineItem.INVITE -> {
                    helper.itemView.apply {
                        val iv = findViewById<ImageView>(R.id.iv)
                        var img = item.imgUrl
                        // A null or empty image falls back to a fixed default banner address.
                        if (img.isNullOrEmpty()) {
                            img = "http://img.shop.example/invite.jpg"
                        }
                        iv.load(img)
                        // Banner taps need login and then go through the same invite path as the
                        // menu item.
                        iv.setOnClickListener {
                            if (checkLogin()) {
                                return@setOnClickListener
                            }

                            startInviteActivity()
                        }

                    }
                }
            }
        }
    }

    /**
     * Opens the invite screen only when logged in and the code is known; with an empty code it
     * shows a wait message and requests the account again, so a later tap works once the response
     * fills inviteCode.
     */
    internal fun startInviteActivity() {
        LogUtils.logi("invite: $inviteCode")
        LogUtils.logi("nick: $nickName")
        if (checkLogin()) {
            return
        }

        if (inviteCode.isNullOrEmpty()) {
            view.toast("正在获取邀请码，请稍后再试")
            getAccountInfo()
            return
        }

        InviteActivity.startActivity(view.context!!, inviteCode, nickName)
    }

    /**
     * Returns true for a logged-out user after starting the login screen, so callers return early
     * on true.
     */
    internal fun checkLogin(): Boolean {
        if (!userModel.isLogin(view.context!!)) {
            view.context!!.startActivity(Intent(view.context, LoginActivity::class.java))
            return true
        }
        return false
    }

    /**
     * Reloads the account each time ON_START is delivered.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        initUserData()
    }

    /**
     * Runs on every ON_RESUME; uploadUUid itself returns once a send is running or done.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        uploadUUid()
    }

    /**
     * Handles only the phone-state request: if the permission is still missing, a dialog offers to
     * open permission settings, and if granted the device upload is tried again.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Results for other requests are ignored.
        if (requestCode != READ_PHONE_STATE) {
            return
        }
        if (!PermissionUtils.checkPermission(
                view.context!!, Manifest.permission.READ_PHONE_STATE
            )
        ) {
            // The dialog has only a positive button; closing it any other way leaves the
            // permission missing and sends nothing.
            AlertDialog.Builder(view.context!!).setMessage("您拒绝了授权手机权限，将无法参与某些优惠活动，如果需要参与活动请重新授权")
                .setPositiveButton("去授权",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(
                            dialog: DialogInterface?,
                            which: Int
                        ) {
                            PermissionUtils.gotoPermissionActivity(view.context!!)
                        }
                    })
                .show()
        } else {
            uploadUUid()
        }
    }

    companion object {
        /**
         * Request code that onRequestPermissionsResult matches; the permission request has to use
         * the same value for its result to be handled.
         */
        private const val READ_PHONE_STATE: Int = 888
    }
}
