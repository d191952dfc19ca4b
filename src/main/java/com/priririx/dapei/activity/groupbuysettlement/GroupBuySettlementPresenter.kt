/*
 * Drives the group-buy checkout screen: it loads settlement data through the model, fills the view
 * with address, goods, subtotal and shipping cost, and enables payment only once a delivery
 * address is known. Address, remark and address-creation screens report back through
 * onActivityResult, which updates the presenter's address state. Paying first resolves an
 * increment id, then fetches and caches WeChat or Alipay payment info before handing it to
 * PayModel. Alipay results come back in the same stream, while WeChat results arrive as EventBus
 * events, so the presenter must stay registered between ON_CREATE and ON_DESTROY.
 */
package com.priririx.dapei.activity.groupbuysettlement

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.baidu.location.BDLocation
import com.priririx.common.constant.PaymentMethodEnum
import com.priririx.dapei.activity.address.AddressListActivity
import com.priririx.dapei.activity.addressedit.AddressEditActivity
import com.priririx.dapei.activity.addressselect.LocationHelper
import com.priririx.dapei.activity.order.detail.OrderDetailsActivity
import com.priririx.dapei.activity.remark.RemarkActivity
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.OrderModel
import com.priririx.dapei.common.PayModel
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.config.CommonConfig
import com.priririx.dapei.util.WxUtils
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.math.BigDecimal

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.observe
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.DistanceUtils
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.PermissionUtils

class GroupBuySettlementPresenter(private val view: GroupBuySettlementContract.View) : BasePresenter(), GroupBuySettlementContract.Presenter {
    /**
     * Delivery coordinates, set from settlement data or a selected address. Null, or 0.0 in either
     * one, means there is no usable position, which turns off the distance warning.
     */
    private var addressLat: Double? = null
    private var addressLon: Double? = null
    /**
     * Request code for the address list. With the remark and create codes below, this gives three
     * distinct values that onActivityResult uses to tell results apart.
     */
    private var addressRequestCode = 0
    /**
     * Cached payment info, here and in wechatPayReq. Once fetched, a later tap on pay reuses it
     * instead of asking the server again.
     */
    private var alipayInfo: String? = null
    private var couponId: String? = null
    private var deliverTime: Long = 0
    private var incrementId: String? = null
    private var orderId: String? = null
    private var wechatPayReq: PayReq? = null
    private val model: GroupBuySettlementContract.Model = GroupBuySettlementModel()
    private val remarkRequestCode = 2
    private val createRequestCode = 3
    private var addressId = ""
    private var deliverPhone = ""
    /**
     * Amounts are kept as decimal strings and written with two decimals after settlement data
     * loads.
     */
    private var subtotal = "0"
    private var shippingCosts = "0"
    private var cartPrice = "0"
    private var remark = ""

    // Warns when the current location is far away from the delivery address
    private val locationHelper = LocationHelper(view.context, { helper: LocationHelper, location: BDLocation ->
        if (!checkAddressLocation()) {
            // Without both coordinates there is nothing to measure against, so the check is
            // skipped.
            return@LocationHelper
        }
        // The device position from the location callback is compared with the delivery address.
        // The dialog only warns and does not block payment.
        if (DistanceUtils.getPointDistance(location.latitude, location.longitude, this.addressLat!!, this.addressLon!!) > CommonConfig.locationWarningDistance) {
            AlertDialog.Builder(view.context)
                    .setTitle("请检查配送地址")
                    .setMessage("当前定位距离配送地址较远")
                    .show()
        }
    })

    /**
     * A zero latitude or longitude counts as unset. For example, (31.2, 0.0) returns false, just
     * like a missing value.
     */
    private fun checkAddressLocation(): Boolean {
        if (addressLat != null && addressLon != null) {
            if (addressLon == 0.0) {
                return false
            }
            if (addressLat == 0.0) {
                return false
            }
            return true
        }
        return false
    }

    /**
     * Asks only for the location-related permissions not yet granted. Nothing is requested when
     * all three are already held.
     */
    override fun init(bundle: Bundle) {
        val permissions = PermissionUtils.checkPermissions(view.context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE)
        if (permissions.isNotEmpty()) {
            PermissionUtils.requestPermissions(view.activity, permissions.toTypedArray(), 0)
        }
    }

    /**
     * The request code and grantResults are ignored; the permissions are checked again instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val permissionsCheck = PermissionUtils.checkPermissions(view.context,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE)
        // Fewer than three still missing means at least one permission is now granted, which is
        // enough to try locating.
        if (permissionsCheck.size < 3) {
            locationHelper.requestLocation()
        }
    }

    override fun initView() {
        setOnAddressClickListener()
        view.initSettlementGoodsView()
        view.setOnRemarkClickListener {
            val intent = Intent(view.activity, RemarkActivity::class.java)
            val bundle = Bundle()
            bundle.putString("remark", remark)
            intent.putExtra("data", bundle)
            view.activity.startActivityForResult(intent, remarkRequestCode)
        }
        // Payment stays disabled until an address is loaded or picked, where canGoPay is called.
        view.cannotGoPay()
        view.initPayView()
        view.initGoPay {
            goPay()
        }
    }

    private fun goPay() {
        // An existing increment id is reused; otherwise submitOrder supplies it. When submitOrder
        // emits nothing because no address is chosen, no payment step runs.
        val incrementIdObservable: Observable<String> = incrementId.let {
            if (it == null) {
                submitOrder().filter { it != null }
            } else {
                Observable.just(it)
            }
        }
        // Any method other than ALIPAY, including unknown ones, goes through WeChat.
        when (view.whichPay) {
            PaymentMethodEnum.WXPAY -> {
                wechatPay(incrementIdObservable)
            }
            PaymentMethodEnum.ALIPAY -> {
                alipay(incrementIdObservable)
            }
            else -> {
                wechatPay(incrementIdObservable)
            }
        }
    }

    /**
     * The WeChat payment result is not handled here; it arrives later through
     * onWechatPayResponseEvent.
     */
    private fun wechatPay(incrementIdObservable: Observable<String>) {
        incrementIdObservable
                .flatMap { incrementId: String ->
                    wechatPayReq.let {
                        if (it == null) {
                            getWechatPayInfo(incrementId)
                        } else {
                            Observable.just(it)
                        }
                    }
                }
                .subscribe { payReq -> PayModel.wechatPay(WxUtils.wxapi, payReq) }
    }

    /**
     * Alipay info is fetched only when it is not cached. PayModel.alipay then emits a status,
     * which is handled on the main thread.
     */
    private fun alipay(incrementIdObservable: Observable<String>) {
        incrementIdObservable
                .flatMap { incrementId: String ->
                    alipayInfo.let {
                        if (it == null) {
                            getAlipayInfo(incrementId)
                        } else {
                            Observable.just(it)
                        }
                    }
                }
                .flatMap {
                    PayModel.alipay(view.activity, it)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Success closes the screen and cancel keeps the user here to retry. Every
                    // other status sends the user to the order details.
                    when (it) {
                        PayModel.AlipayStatus.SUCCESS -> {
                            view.toast("支付成功")
                            view.activity.finish()
                        }
                        PayModel.AlipayStatus.PROCESSING -> {
                            view.toast("正在处理中")
                            toOrderDetailsActivity()
                        }
                        PayModel.AlipayStatus.FALSE -> {
                            view.toast("支付失败")
                            toOrderDetailsActivity()
                        }
                        PayModel.AlipayStatus.REPEAT -> {
                            view.toast("重复请求")
                            toOrderDetailsActivity()
                        }
                        PayModel.AlipayStatus.CANCEL -> {
                            view.toast("支付取消")
                        }
                        PayModel.AlipayStatus.NET_ERROR -> {
                            view.toast("网络请求失败，请稍后重试")
                            toOrderDetailsActivity()
                        }
                        PayModel.AlipayStatus.UNKONW -> {
                            view.toast("支付失败")
                            toOrderDetailsActivity()
                        }
                        else -> {
                            toOrderDetailsActivity()
                        }
                    }
                }
    }

    /**
     * Does nothing when orderId is null, so the screen stays open. A non-numeric id reaches
     * OrderDetailsActivity as null.
     */
    private fun toOrderDetailsActivity() {
        orderId?.let {
            OrderDetailsActivity.startActivity(view.context, it.toLongOrNull())
            view.activity.finish()
        }
    }

    /**
     * Shows a toast and completes without emitting when no address is selected, so the pay chain
     * stops there.
     */
    private fun submitOrder(): Observable<String> {
        if (addressId.isEmpty()) {
            view.toast("请先选择收货地址")
            return Observable.empty()
        }
        return Observable.just("")
    }


    /**
     * Builds a PayReq from the server response on the main thread and stores it in wechatPayReq so
     * that a retry reuses it.
     */
    private fun getWechatPayInfo(incrementId: String): Observable<PayReq> {
        return OrderModel.prepareWechatPay(UserModel.getToken(view.context), incrementId).observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(view.activity))
                .map {

                    // A missing appid makes the response unusable. A blank PayReq is emitted and
                    // nothing is cached, so the next attempt fetches again.
                    if (it.data?.appid == null) {
                        view.toast("获取支付信息失败")

                        return@map PayReq()
                    }
                    it.data!!.let {
                        val req = PayReq()

                        req.appId = it.appid
                        req.partnerId = it.partnerid
                        req.prepayId = it.prepayid
                        req.packageValue = it.packageValue

                        req.nonceStr = it.noncestr
                        req.timeStamp = it.timestamp
                        req.sign = it.sign

                        wechatPayReq = req

                        return@map req
                    }
                }

    }

    /**
     * Follows the same pattern as the WeChat path and returns the order string that
     * PayModel.alipay consumes.
     */
    private fun getAlipayInfo(incrementId: String): Observable<String> {
        return OrderModel.prepareAliPay(UserModel.getToken(view.context), incrementId)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(Live.bindLifecycle(view.activity))
                .map {

                    // Without orderInfo, an empty string is emitted and alipayInfo stays null, so
                    // the next tap asks the server again.
                    if (it.data?.orderInfo == null) {
                        view.toast("获取支付信息失败")

                        return@map ""
                    }

                    val orderInfo = it.data!!.orderInfo!!
                    alipayInfo = orderInfo
                    LogUtils.logv("alipay info : $alipayInfo")
                    return@map orderInfo
                }
    }


    /**
     * With no address yet, the user is sent to create one; otherwise to the list in selection
     * mode. Each screen is opened with the request code that onActivityResult expects.
     */
    private fun setOnAddressClickListener() {
        view.setOnAddressClickListener {

            if (addressId.isNullOrEmpty()) {
                AddressEditActivity.createAddress(view.activity, createRequestCode)
            } else {
                AddressListActivity.startActivityForResult(view.activity, true, addressRequestCode)
            }
        }
    }

    companion object {
        const val SELECT_ADDRESS = 0
        /**
         * Result helper for the address list; its extras are the ones read in the
         * addressRequestCode branch of onActivityResult. It sets no longitude or latitude, so
         * those fields become null after such a result.
         */
        fun setSelectAddressResult(activity: Activity, address: String, contact: String, addressId: String, deliverPhone: String) {
            val intent = Intent()
            intent.putExtra("address", address)
            intent.putExtra("contact", contact)
            intent.putExtra("addressId", addressId)
            intent.putExtra("deliverPhone", deliverPhone)
            activity.setResult(SELECT_ADDRESS, intent)
        }

        /**
         * Result helper for address creation. Only address and contact are sent, and
         * onActivityResult reloads settlement data to get the rest.
         */
        fun setCreateAddressResult(activity: Activity, address: String, contact: String) {
            val intent = Intent()
            intent.putExtra("address", address)
            intent.putExtra("contact", contact)
            activity.setResult(SELECT_ADDRESS, intent)
        }
    }

    /**
     * Registration has to be active when WeChat reports back; otherwise the payment event is not
     * delivered to this presenter.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        EventBusUtils.register(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWechatPayResponseEvent(payResp: PayResp) {
        // Only success, common error and user cancel are handled. Any other code leaves the screen
        // unchanged.
        when (payResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                view.toast("支付成功")
                view.activity.finish()
            }
            BaseResp.ErrCode.ERR_COMM -> {
                view.toast("支付失败")
                toOrderDetailsActivity()
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                view.toast("支付取消")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A missing result Intent, for example after pressing back, changes nothing.
        if (data == null) {
            return
        }
        when (requestCode) {
            // A new address arrives without an id or coordinates. Settlement data is therefore
            // reloaded, and its observer fills in addressId and enables payment.
            createRequestCode -> {
                view.setAddress(data.getStringExtra("address")
                        ?: "")
                view.setContact(data.getStringExtra("contact")
                        ?: "")
                getSettlementInfo()
            }
            // Coordinates arrive as strings. Absent or unparsable values become null, which turns
            // off the distance warning.
            addressRequestCode -> {
                val longitude = data.getStringExtra("longitude").let {
                    (it?.toDoubleOrNull())
                }
                this.addressLon = longitude

                val latitude = data.getStringExtra("latitude").let {
                    (it?.toDoubleOrNull())
                }

                this.addressLat = latitude

                view.setAddress(data.getStringExtra("address")
                        ?: "")
                view.setContact(data.getStringExtra("contact")
                        ?: "")
                addressId = data.getStringExtra("addressId")
                        ?: ""
                view.canGoPay()
                deliverPhone = data.getStringExtra("deliverPhone")
                        ?: ""
            }
            // Kept so that the next RemarkActivity launch starts with the current remark.
            remarkRequestCode -> {
                remark = data.getStringExtra("remark") ?: ""
            }
        }
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        model.getSettlementLiveData().observe(lifecycleOwner) {
            // If any part of the response is missing, such as the shop list, goods in the first
            // shop, the shipping cost or the cart info, the server message or a generic failure is
            // shown and the view is left unchanged.
            if (it == null || it.code != ResponseBean.SUCCESS || it.data?.cartShopList == null || it.data!!.cartShopList!!.isEmpty() || it.data!!.cartShopList!!.first().goodsList.isNullOrEmpty() || it.data!!.shippingCosts == null|| it.data?.cartInfo==null) {
                        view.toast(it?.message ?: "请求失败")
            } else {
                it.data!!.let {
                    // With no default address, the user is pointed at creating one and payment
                    // stays off.
                    if (it.address?.address == null) {
                        view.showToCreateAddressView()
                        view.cannotGoPay()
                    } else {
                        this@GroupBuySettlementPresenter.addressLon = it.address!!.longitude?.toDoubleOrNull()
                        this@GroupBuySettlementPresenter.addressLat = it.address!!.latitude?.toDoubleOrNull()
                        deliverPhone = it.address!!.telephone
                        addressId = it.address!!.addressId
                        view.setContact("${it.address!!.contacts}(${if (it.address!!.sex == 1) "先生" else "女士"})${it.address!!.telephone}")
                        view.setAddress(it.address!!.address + it.address!!.detail)
                        view.canGoPay()
                    }
                    // Runs whether or not an address was found; the callback itself skips the
                    // warning when coordinates are missing.
                    locationHelper.requestLocation()

                    // Only the first shop's goods are shown.
                    view.setSettlementGoodsView(it.cartShopList!!.first().goodsList!!)
                    // Shipping is free once the cart price exceeds the shop's threshold
                    val shippingOff = CartModelNew.shopInfo?.shippingOff
                    // The price must be strictly above the threshold. With shippingOff "50", a
                    // price of "58.00" gives subtotal "58.00" and shipping "0.00", while a price
                    // of exactly "50" still pays shipping.
                    if (shippingOff != null && BigDecimal(it.cartInfo?.price?:"0").subtract(BigDecimal(shippingOff)).toDouble() > 0) {
                        subtotal = it.cartInfo?.price?:""
                        view.setSubTotal(subtotal)
                        shippingCosts = "0.00"
                        view.setShippingCost(shippingCosts)
                        return@observe
                    }
                    // Otherwise shipping is added and both values are rounded half-even to two
                    // places. For example, price "30" plus shipping 5 gives subtotal "35.00" and
                    // shipping "5.00".
                    subtotal = BigDecimal(it.cartInfo?.price?:"0").add(it.shippingCosts?: BigDecimal(0)).setScale(2, BigDecimal.ROUND_HALF_EVEN).toString()
                    view.setSubTotal(subtotal)
                    shippingCosts = it.shippingCosts!!.setScale(2, BigDecimal.ROUND_HALF_EVEN).toString()
                    view.setShippingCost(shippingCosts)
                }
            }
        }
    }

    override fun initData() {
        // Results arrive through the LiveData observed in observeLifeCycle, so that observer must
        // be set up for the data to reach the view.
        getSettlementInfo()
    }

    private fun getSettlementInfo() {
        model.getSettlement(view.activity)
    }
    
}
