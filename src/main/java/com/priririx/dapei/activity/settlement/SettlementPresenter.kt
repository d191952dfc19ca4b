/*
 * Runs the checkout screen: it asks the model for settlement data, shows it through the view,
 * submits the order and hands payment to one of four channels. initView wires the clicks and
 * initData starts the first fetch. Every result arrives through settlementV2LiveData in
 * observeLifeCycle, which fills the mutable fields that the click handlers read later
 * (deliverPhone, couponId, canUseCouponPrice). Sub-screens report back through onActivityResult,
 * keyed by the request codes, and most of those branches fetch again. Payment results come from
 * the Alipay stream, from EventBus PayResp events, or from a "pay_result" extra; all of them end
 * in onPaySuccess, onPayFail or onPayCancel, which open order details using the orderId that
 * submitOrder stored.
 */
package com.priririx.dapei.activity.settlement

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.priririx.common.constant.PaymentMethodEnum
import com.priririx.common.constant.PaymentMethodEnumHelper
import com.priririx.dapei.activity.address.AddressListActivity
import com.priririx.dapei.activity.address.AddressListModel
import com.priririx.dapei.activity.addressedit.AddressEditActivity
import com.priririx.dapei.activity.couponselect.CouponSelectActivity
import com.priririx.dapei.activity.order.detail.OrderDetailsActivity
import com.priririx.dapei.activity.remark.RemarkActivity
import com.priririx.dapei.bean.dto.AddressDto
import com.priririx.dapei.bean.dto.CartGoodsDTO
import com.priririx.dapei.bean.dto.SettlementDTOV2
import com.priririx.dapei.bean.dto.SubmitOrderDTO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.DefaultAddressService
import com.priririx.dapei.common.OrderModel
import com.priririx.dapei.common.PayModel
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.unionpay.UPPayAssistEx

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.launchWithLifecycle
import tech.pririnor.common.extension.observe
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.GsonUtils
import tech.pririnor.common.util.LogUtils
import tech.pririnor.common.util.RetrofitUtils

/**
 * Keeps checkout state between settlement responses and the user's choices; each presenter creates
 * its own SettlementModel.
 */
class SettlementPresenter(private val view: SettlementContract.View) : BasePresenter(), SettlementContract.Presenter {

    /**
     * getSettlementV2 only starts a request; its answer is read from settlementV2LiveData in
     * observeLifeCycle, not returned.
     */
    private val model: SettlementContract.Model = SettlementModel()

    companion object {
        private const val SELECT_ADDRESS = 0

        // Lets an address screen return its choice as four string extras with result code
        // SELECT_ADDRESS, which is 0.
        fun setSelectAddressResult(activity: Activity, address: String, contact: String, addressId: String, deliverPhone: String) {
            val intent = Intent()
            intent.putExtra("address", address)
            intent.putExtra("contact", contact)
            intent.putExtra("addressId", addressId)
            intent.putExtra("deliverPhone", deliverPhone)
            activity.setResult(SELECT_ADDRESS, intent)
        }
    }

    // 地址 id
    private val addressId: String = ""
    // 配送时间
    private var deliverTime: Long = 0
    // 联系手机号码
    private var deliverPhone: String = ""
    // 可以使用优惠券的金额
    private var canUseCouponPrice: String? = null
    // 小计
    private var subtotal: String = "0"
    // 运费
    private var shippingCosts: String = "0"
    // 选中优惠券的 id
    private var couponId: String? = null
    // 上一次选中收货地址的信息
    private var lastAddressDto: AddressDto? = null
    // 订单流水号
    private var incrementId: String? = null
    // 订单 id(跳转到详情需要用到)
    private var orderId: Long? = null
    // 备注
    private var remark: String = ""
    // 经度
    private var addressLon: Double? = null
    // 纬度
    private var addressLat: Double? = null
    // 结算数据
    private var settlementData: SettlementDTOV2? = null

    // 选中收货地址请求码
    private val addressRequestCode: Int = 0
    // 优惠券列表请求码
    private val couponRequestCode: Int = 1
    // 备注页面请求码
    private val remarkRequestCode: Int = 2
    // 创建地址请求码
    private val createRequestCode: Int = 3

    /**
     * The pay button starts disabled through cannotGoPay; only the settlement observer enables it,
     * and only when the response contains an address.
     */
    override fun initView() {
        setOnAddressClickListener()
        view.setOnDeliverTimeClickListener {
            view.showDateSelectDialog {
                // The picked value is passed unchanged to OrderModel.submit; if the user never
                // picks a time, 0 is sent.
                deliverTime = it
            }
        }
        view.initCouponView {
            // deliverPhone is set only by the settlement observer when the response has an
            // address, so coupon clicks do nothing before that.
            if (deliverPhone.isEmpty()) return@initCouponView
            val intent = Intent(view.activity, CouponSelectActivity::class.java)
            val bundle = Bundle()
            bundle.putString("deliverPhone", deliverPhone)
            bundle.putString("price", canUseCouponPrice)
            intent.putExtra("data", bundle)
            view.activity.startActivityForResult(intent, couponRequestCode)
        }
        view.showNotHaveCouponView()
        view.initSettlementGoodsView()
        view.hideUseCouponView()
        view.setOnRemarkClickListener {
            val intent = Intent(view.activity, RemarkActivity::class.java)
            val bundle = Bundle()
            bundle.putString("remark", remark)
            intent.putExtra("data", bundle)
            view.activity.startActivityForResult(intent, remarkRequestCode)
        }
        view.cannotGoPay()
        view.initPayView()
        view.initGoPay { goPay() }
        view.setOnClickRemarkViewListener { view.activity.finish() }
    }

    /**
     * On the first fetch couponId is still null, so only the stored default address id, if any, is
     * sent.
     */
    override fun initData() {
        getSettlementInfo()
    }

    /**
     * 去支付
     * 包括提交订单
     */
    private fun goPay() {
        // The UnionPay wallet check comes before submitOrder, so no order is created when the
        // wallet is missing.
        if (view.getWhichPay() == PaymentMethodEnum.UUPAY && !UPPayAssistEx.checkWalletInstalled(view.context)) {
            view.toast("请先安装云闪付 APP 客户端")
            return
        }
        // Each channel method subscribes to this stream itself; when no default address exists the
        // stream is empty and the channel does nothing.
        val submitOrder = submitOrder()
        when (view.getWhichPay()) {
            PaymentMethodEnum.WXPAY -> {
                wechatPay(submitOrder)
            }
            PaymentMethodEnum.ALIPAY -> {
                alipay(submitOrder)
            }
            PaymentMethodEnum.UUPAY -> {
                uupay(submitOrder)
            }
            PaymentMethodEnum.BESTPAY -> {
                bestpay(submitOrder)
            }
            else -> {
                // Any payment choice other than the four named ones goes through WeChat.
                wechatPay(submitOrder)
            }
        }
    }

    private fun bestpay(submitOrder: Observable<SubmitOrderDTO>) {
        // A blank appPayRequest shows a toast and is dropped, so the !! in map only ever sees
        // values that passed this filter.
        submitOrder.filter {
            val isNullAppPayRequest = it.appPayRequest.isNullOrBlank()
            if (isNullAppPayRequest) view.toast("支付失败")
            !isNullAppPayRequest
        }.map {
            it.appPayRequest!!
        }.subscribe {
            PayModel.bestpay(view.activity, it)
        }
    }

    /**
     * UnionPay uses the same appPayRequest field and the same blank check as bestpay.
     */
    private fun uupay(submitOrder: Observable<SubmitOrderDTO>) {
        submitOrder.filter {
            val isNullAppPayRequest = it.appPayRequest.isNullOrBlank()
            if (isNullAppPayRequest) view.toast("支付失败")
            !isNullAppPayRequest
        }.map {
            it.appPayRequest!!
        }.subscribe {
            PayModel.uupay(view.activity, it)
        }
    }

    private fun wechatPay(submitOrder: Observable<SubmitOrderDTO>) {
        // No result is handled here; the WeChat outcome comes back later as a PayResp event to
        // onWechatPayResponseEvent.
        submitOrder.subscribe {
            if (it.wxPayPayment == null) {
                view.toast("支付失败")
                return@subscribe
            }
            PayModel.wechatPay(it.wxPayPayment!!)
        }
    }

    private fun alipay(submitOrder: Observable<SubmitOrderDTO>) {
        // Same rule as bestpay: a blank alipayOrderInfo is dropped after a toast.
        submitOrder.filter {
            val isNullAlipayOrderInfo = it.alipayOrderInfo.isNullOrBlank()
            if (isNullAlipayOrderInfo) view.toast("支付失败")
            !isNullAlipayOrderInfo
        }.map {
            it.alipayOrderInfo
        }.flatMap {
            PayModel.alipay(view.activity, it!!)
        }.observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(view.lifecycleOwner))
            .subscribe {
                // Only SUCCESS, FALSE and CANCEL leave the screen for order details; the other
                // statuses only show a toast and keep the user on checkout.
                when (it) {
                    PayModel.AlipayStatus.SUCCESS -> {
                        onPaySuccess()
                    }
                    PayModel.AlipayStatus.PROCESSING -> {
                        view.toast("正在处理中")
                    }
                    PayModel.AlipayStatus.FALSE -> {
                        onPayFail()
                    }
                    PayModel.AlipayStatus.REPEAT -> {
                        view.toast("重复请求")
                    }
                    PayModel.AlipayStatus.CANCEL -> {
                        onPayCancel()
                    }
                    PayModel.AlipayStatus.NET_ERROR -> {
                        view.toast("网络请求失败，请稍后重试")
                    }
                    PayModel.AlipayStatus.UNKONW -> {
                        view.toast("支付失败")
                    }
                    else -> {
                    }
                }
            }
    }

    /**
     * 跳转到订单详情页面
     */
    private fun toOrderDetailsActivity(showRed: Boolean = false) {
        // Does nothing while orderId is null. Otherwise it waits 500 ms, then opens the details on
        // the main thread and finishes checkout; showRed is true only when called from
        // onPaySuccess.
        orderId?.also {
            GlobalScope.launchWithLifecycle(view.lifecycleOwner) {
                delay(500)
                withContext(Dispatchers.Main) {
                    OrderDetailsActivity.startActivity(view.context, it, showRed)
                    view.activity.finish()
                }
            }
        }
    }

    /**
     * 提交订单
     */
    private fun submitOrder(): Observable<SubmitOrderDTO> {
        // The address comes from DefaultAddressService, not from lastAddressDto; a missing or
        // non-numeric id becomes null, shows a toast and returns an empty stream.
        val addressId = DefaultAddressService.get(view.context)?.addressId?.toLongOrNull()
        if (addressId == null) {
            view.toast("请先选择收货地址")
            return Observable.empty()
        }
        return OrderModel.submit(addressId, view.getWhichPay(), deliverTime, couponId, remark)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(view.activity))
            .doOnNext {
                // Error reporting runs for every response first, then responses with null data are
                // dropped before map.
                RetrofitUtils.isErrorCheckViewVisible(view, it, "订单提交失败")
            }.filter {
                it.data != null
            }.map {
                // When incrementId is null the toast is shown but the data still goes on to the
                // payment channel, and orderId keeps its earlier value.
                incrementId = it.data?.incrementId
                if (incrementId == null) {
                    view.toast("订单提交失败")
                    return@map it.data!!
                }
                // 刷新购物车
                CartModelNew.getCartListFromServer().subscribe()
                // This orderId is what toOrderDetailsActivity opens once a payment result arrives.
                orderId = it.data?.orderId
                return@map it.data!!
            }
    }

    /**
     * With a non-empty addressId the address list opens directly. Otherwise the saved addresses
     * are loaded first: an empty list opens address creation under createRequestCode, and any
     * other list opens AddressListActivity under addressRequestCode.
     */
    private fun setOnAddressClickListener() {
        view.setOnAddressClickListener {
            if (addressId.isNotEmpty()) {
                //从已有地址里选择
                AddressListActivity.startActivityForResult(view.activity, true, addressRequestCode)
            } else {
                //判断地址列表，为空则新建，不为空则选择
                AddressListModel().getAddressList(view.context)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(Live.bindLifecycle(view.lifecycleOwner))
                    .subscribe {
                        if (it.data.isNullOrEmpty()) {
                            AddressEditActivity.createAddress(view.activity, createRequestCode)
                        } else {
                            AddressListActivity.startActivityForResult(
                                view.activity,
                                true, addressRequestCode
                            )
                        }
                    }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        // Registering on ON_CREATE and unregistering on ON_DESTROY limits EventBus delivery of
        // PayResp to the screen's lifetime.
        EventBusUtils.register(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        EventBusUtils.unregister(this)
    }

    /**
     * Delivered on the main thread because the handlers show toasts and start activities; error
     * codes other than the three listed are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWechatPayResponseEvent(payResp: PayResp) {
        when (payResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                onPaySuccess()
            }
            BaseResp.ErrCode.ERR_COMM -> {
                onPayFail()
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                onPayCancel()
            }
            else -> {
            }
        }
    }

    /**
     * 支付成功时
     */
    private fun onPaySuccess() {
        // Success passes showRed = true to the details screen; failure and cancel below use the
        // default false.
        view.toast("支付成功")
        toOrderDetailsActivity(true)
    }

    /**
     * 支付失败时
     */
    private fun onPayFail() {
        view.toast("支付失败")
        toOrderDetailsActivity()
    }

    /**
     * 支付取消时
     */
    private fun onPayCancel() {
        view.toast("支付取消")
        toOrderDetailsActivity()
    }


    /**
     * A null data Intent ends handling at once, for both payment results and sub-screen results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data == null) return
        LogUtils.logw(data.extras?.toString())
        val payResult: String? = data.extras?.getString("pay_result")
        //* success - 支付成功
        //* fail - 支付失败
        //* cancel - 用户取消
        if (!payResult.isNullOrBlank()) {
            // The "pay_result" extra is checked for every request code before the request-code
            // branches, and it is lower-cased first, so "SUCCESS" also reaches onPaySuccess.
            when (payResult.toLowerCase(Locale.US)) {
                "success" -> {
                    onPaySuccess()
                }
                "cancel" -> {
                    onPayCancel()
                }
                "fail" -> {
                    onPayFail()
                }
                else -> {

                }
            }
        }

        if (requestCode == createRequestCode) {
            // A newly created address becomes the default and triggers a fetch, so address,
            // delivery cost and totals are refreshed.
            val address = data.getParcelableExtra<AddressDto>("addressDTO")!!
            DefaultAddressService.save(view.context, address, true)
            getSettlementInfo()
        } else if (requestCode == addressRequestCode) {
            // A picked address is stored both as the default and in lastAddressDto, which
            // setCouponPrompt uses to tell whether an address was chosen.
            val address = data.getParcelableExtra<AddressDto>("addressDTO")!!
            DefaultAddressService.save(view.context, address, true)
            lastAddressDto = address
            getSettlementInfo()
        } else if (requestCode == couponRequestCode) {
            // The discount arrives under "couponCoupon". A missing couponId becomes "", and the
            // settlement observer then shows the coupon count instead of applying a coupon.
            val couponMin = data.getStringExtra("couponMin") ?: ""
            val couponDiscount = data.getStringExtra("couponCoupon") ?: ""
            couponId = data.getStringExtra("couponId") ?: ""
            selectCoupon(couponMin, couponDiscount)
        } else if (requestCode == remarkRequestCode) {
            // A remark change triggers no fetch; it is only read by the next submitOrder.
            remark = data.getStringExtra("remark") ?: ""
        }
    }

    // 选中优惠券
    // 参数 最小优惠券使用金额、优惠券金额
    private fun selectCoupon(couponMin: String, couponDiscount: String) {
        // "-1" marks an explicit no-coupon choice. Either branch fetches again, and
        // getSettlementInfo sends "-1" as -1L while "" becomes null.
        if (couponId == "-1") {
            view.hideCouponView()
        } else {
            view.setUseCouponView(couponMin, couponDiscount)
            view.setUseCoupon(couponDiscount)
        }
        getSettlementInfo()
    }

    // 获取可用的优惠券
    private fun getCanUseCoupon(): SettlementDTOV2.Coupon? {
        // Returns the coupon the server offered in the last stored response, or null before any
        // successful response.
        return settlementData?.couponInfo?.coupon
    }

    /**
     * When a coupon exists and an address was chosen, selectCoupon is called, which also starts a
     * new settlement fetch.
     */
    private fun setCouponPrompt() {
        val coupon: SettlementDTOV2.Coupon? = getCanUseCoupon()
        if (coupon == null) {
            // 没有可使用的优惠券
            view.showNotHaveCouponView()
        } else {
            // 还没选择地址
            if (lastAddressDto == null) {
                view.setCouponViewPromptSelectAddress()
            } else {
                // 设置优惠券信息
                selectCoupon(coupon.enough, coupon.discount)
            }
        }
    }

    //获取结算信息
    private fun getSettlementInfo() {
        // Both ids are optional; a missing or non-numeric value is sent as null.
        val addressId = DefaultAddressService.get(view.context)?.addressId?.toLongOrNull()
        val couponId = couponId?.toLongOrNull()
        model.getSettlementV2(addressId, couponId)
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        // On a failed or null response the server message, or the fallback text, is toasted and
        // the stored settlement data stays unchanged; on success data is assumed non-null.
        observe(model.settlementV2LiveData, lifecycleOwner) {
            // 请求失败
            if (it == null || it.code != ResponseBean.SUCCESS) {
                view.toast(it?.message ?: "请求失败")
                return@observe
            }
            settlementData = it.data!!
            for (item in it.data!!.paymentMethods) {
                // Only non-blank activity texts for UnionPay and Bestpay are shown; other payment
                // methods are skipped.
                if (item.activityDescription.isNullOrBlank()) continue
                //设置一些支付文案
                when (PaymentMethodEnumHelper.getPaymentMethodEnum(item.code)) {
                    PaymentMethodEnum.UUPAY -> {
                        view.setUUPayDescription(item.activityDescription)
                    }
                    PaymentMethodEnum.BESTPAY -> {
                        view.setBestpayDescription(item.activityDescription)
                    }
                    else -> {

                    }
                }
            }
            // 设置默认送达时间
            setDeliveryTime(it.data!!.openTime)
            // 设置提交订单支付模块的商品信息
            val cartDTOList = it.data!!.cart
            // Only name, image, price, unit, num and isCoupon come from the response; every other
            // constructor argument is a fixed filler value.
            val newCartDTOList = ArrayList<CartGoodsDTO>()
            for (line in cartDTOList) {
                newCartDTOList.add(CartGoodsDTO(
                    "",
                    1,
                    "",
                    "",
                    line.name,
                    line.image,
                    line.price,
                    0,
                    line.unit,
                    "",
                    line.num,
                    Int.MAX_VALUE,
                    "",
                    null,
                    null,
                    null,
                    line.isCoupon
                ))
            }
            view.setSettlementGoodsView(newCartDTOList)
            // 设置可以使用优惠券的钱
            canUseCouponPrice = it.data!!.canUseCouponSubtotal
            view.setCanUseCouponPrice(canUseCouponPrice ?: "")
            // 优惠券有变化，再设置 优惠券信息
            var coupon: SettlementDTOV2.Coupon? = it.data!!.couponInfo.coupon
            val couponSelected: SettlementDTOV2.Coupon? = it.data!!.couponInfo.couponSelected
            //可以是服务端的值，也可以是用户选中的值
            if (coupon == null || couponSelected != null || couponId == "-1") {
                coupon = couponSelected
            }
            view.showCouponView()
            // A null couponId passes this check, so on first load the offered coupon is applied
            // and its id stored for the next fetch; an empty couponId always shows the count
            // instead.
            if (coupon != null && couponId != "") {
                couponId = coupon.couponId.toString()
                view.setUseCouponView(coupon.enough, coupon.discount)
                view.setUseCoupon(coupon.discount)
            } else {
                // A null couponCount is shown as 0.
                val couponCount = it.data!!.couponInfo.couponCount ?: 0
                view.showHaveCouponView(couponCount)
                view.hideUseCouponView()
            }
            subtotal = it.data!!.amount
            view.setSubTotal(subtotal)
            view.setAmount(it.data!!.grandTotal)
            shippingCosts = it.data!!.deliveryCost
            view.setShippingCost(shippingCosts)
            // 有收货地址
            if (it.data!!.address != null) {
                // A lat or lon that is not numeric becomes null; setting deliverPhone here is what
                // makes the coupon click work.
                addressLon = it.data!!.address!!.lon.toDoubleOrNull()
                addressLat = it.data!!.address!!.lat.toDoubleOrNull()
                deliverPhone = it.data!!.address!!.telephone
                // The text is built as contacts(先生 or 女士)telephone, with 先生 only when sex is 1;
                // for example contacts "A", sex 2 and phone "B" give "A(女士)B".
                view.setContact("${it.data!!.address!!.contacts}(${if (it.data!!.address?.sex == 1) "先生" else "女士"})${it.data!!.address!!.telephone}")
                view.setAddress("${it.data!!.address!!.address}${it.data!!.address!!.detail}")
                // Paying is allowed only when the response contains an address; without one the
                // view asks the user to create an address.
                view.canGoPay()
            } else {
                view.showToCreateAddressView()
                view.cannotGoPay()
            }
            // 根据返回的数据，显示或隐藏备注信息
            val remark = it.data!!.remark
            if (remark == null) {
                view.hideRemark()
            } else {
                // The remark view is clickable only when clickable is 1.
                view.showRemark(remark.remark, remark.clickable == 1)
            }
        }
    }

    /**
     * Unpacks the server's opening hours into the four-value overload.
     */
    private fun setDeliveryTime(openTime: SettlementDTOV2.OpenTime) {
        setDeliveryTime(openTime.beginHour, openTime.endHour, openTime.beginMinute, openTime.endMinute)
    }

    /**
     * The earliest delivery time is the opening time plus 30 minutes, carrying into the hour: 9:40
     * gives 10:10, and 9:15 gives 9:45.
     */
    private fun setDeliveryTime(beginHour: Int, endHour: Int, beginMinute: Int, endMinute: Int) {
        // 最早送达时间为开始时间往后 30 分钟
        if (beginMinute >= 30) {
            view.startHour = beginHour + 1
        } else {
            view.startHour = beginHour
        }
        if (beginMinute < 30) {
            view.startMinute = beginMinute + 30
        } else {
            view.startMinute = beginMinute - 30
        }
        view.endHour = endHour
        view.endMinute = endMinute
        // The calendar is today's date at the closing hour and minute, with seconds taken from
        // now; if now is later, the closed-for-today text and a dialog are shown.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, endHour)
        calendar.set(Calendar.MINUTE, endMinute)
        if (System.currentTimeMillis() > calendar.timeInMillis) {
            view.setDeliverTime("立即付款，明日第一时间送达")
            // Minutes below 10 get a leading zero but hours do not, so 8:5 to 20:0 is shown as
            // 8:05 - 20:00.
            val beginMinuteString = if (beginMinute < 10) "0$beginMinute" else beginMinute
            val endMinuteString = if (endMinute < 10) "0$endMinute" else endMinute
            AlertDialog.Builder(view.context)
                .setTitle("超出今日配送时间")
                .setMessage("示例商城配送时间为 $beginHour:$beginMinuteString - $endHour:$endMinuteString\n点击上方绿色“立即付款，明日第一时间送达”文字后，可在弹出的选择框内预约明日送达时间")
                .show()
        }
    }

}
