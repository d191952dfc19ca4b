/*
 * Lets the user pick WeChat Pay, Alipay, UUPay or Bestpay for a sale order or a VIP card order and
 * then starts that payment. Callers launch it through the companion helpers, which put the
 * business code, amount, expiry and ids into the intent. initData reads these back, checking a
 * "data" bundle first, and loads promo texts for the payment methods from OrderModel. initView
 * sets up a countdown, a one-of-four selection and the submit button, which asks the presenter
 * picked by obtainPresenter for payment info and hands it to PayModel. Outcomes come back through
 * the Alipay stream, through onActivityResult with a "pay_result" extra, or as a WeChat PayResp
 * event, and a success toasts and finishes the activity.
 */
package com.priririx.dapei.activity.selectpayway

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.priririx.common.constant.PaymentMethodEnum
import com.priririx.common.constant.PaymentMethodEnumHelper
import com.priririx.dapei.R
import com.priririx.dapei.bean.dto.SubmitOrderDTO
import com.priririx.dapei.common.OrderModel
import com.priririx.dapei.common.PayModel
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import java.util.Calendar
import java.util.Locale

import kotlinx.android.synthetic.main.activity_select_pay_way.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import tech.pririnor.common.base.BaseActivity
import tech.pririnor.common.extension.gone
import tech.pririnor.common.extension.hide
import tech.pririnor.common.extension.observeOnMain
import tech.pririnor.common.extension.setOnClickListener
import tech.pririnor.common.extension.show
import tech.pririnor.common.helper.Live
import tech.pririnor.common.util.BarUtils
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.RetrofitUtils

class SelectPayWayActivity : BaseActivity<ISelectPayWayPresenter>() {

    /**
     * Intent extra keys shared by the start helpers and by the readers in the field initializers
     * and initData. AMOUNT's key is "price", so a caller passing a "data" bundle must store the
     * amount under "price".
     */
    companion object {
        private const val BUSINESS = "business"
        private const val INCREMENT_ID = "incrementId"
        private const val VIP_CARD_ID = "vipCardId"
        private const val EXPIRE_TIME = "expireTime"
        private const val AMOUNT = "price"
        private const val QUANTITY = "quantity"

        /**
         * General launcher that puts every argument as an extra, even a null one; quantity
         * defaults to null.
         */
        fun startActivity(
            context: Context,
            business: BusinessEnum,
            amount: String,
            expireTime: Long?,
            incrementId: Long?,
            vipCardId: Long?,
            quantity: Int? = null
        ) {
            val activity = Intent(context, SelectPayWayActivity::class.java)
            activity.putExtra(BUSINESS, business.code)
            activity.putExtra(AMOUNT, amount)
            activity.putExtra(EXPIRE_TIME, expireTime)
            activity.putExtra(INCREMENT_ID, incrementId)
            activity.putExtra(VIP_CARD_ID, vipCardId)
            activity.putExtra(QUANTITY, quantity)
            context.startActivity(activity)
        }

        /**
         * Sale-order launcher that puts no vipCardId or quantity, so the activity reads vipCardId
         * as 0 and quantity as 1.
         */
        fun startSaleOrder(context: Context, amount: String, expireTime: Long?, incrementId: Long?) {
            val saleOrderIntent = Intent(context, SelectPayWayActivity::class.java)
            saleOrderIntent.putExtra(BUSINESS, BusinessEnum.SALE_ORDER.code)
            saleOrderIntent.putExtra(AMOUNT, amount)
            saleOrderIntent.putExtra(EXPIRE_TIME, expireTime)
            saleOrderIntent.putExtra(INCREMENT_ID, incrementId)
            context.startActivity(saleOrderIntent)
        }

        /**
         * VIP launcher that puts no expiry, so payTimeEnd stays 0 unless a "data" bundle supplies
         * it, and no countdown runs.
         */
        fun startVip(context: Context, amount: String, vipCardId: Long?, quantity: Int? = null) {
            val saleOrderIntent = Intent(context, SelectPayWayActivity::class.java)
            saleOrderIntent.putExtra(BUSINESS, BusinessEnum.VIP.code)
            saleOrderIntent.putExtra(AMOUNT, amount)
            saleOrderIntent.putExtra(VIP_CARD_ID, vipCardId)
            saleOrderIntent.putExtra(QUANTITY, quantity)
            context.startActivity(saleOrderIntent)
        }
    }

    /**
     * The code is what travels in the BUSINESS extra and what obtainPresenter and initView switch
     * on. The descriptions read "sales order" and "membership card order".
     */
    enum class BusinessEnum(val code: Int, val description: String) {
        SALE_ORDER(0, "销售订单"),
        VIP(1, "会员卡订单");
    }

    /**
     * Epoch milliseconds at which payment closes; 0 turns the countdown off.
     */
    private var payTimeEnd: Long = 0
    /**
     * Resolved on first use in the submit handler. A Long 42 put by a start helper becomes "42",
     * and with neither source present the value is null.
     */
    private val incrementId : String? by lazy {
        // The "data" bundle is checked first, then the top-level extra, which the start helpers
        // store as a number.
        intent.getBundleExtra("data")?.getString(INCREMENT_ID) ?: intent.extras?.get(INCREMENT_ID)?.toString()
    }

    /**
     * Falls back to 0 when the extra is absent, so the value passed to the presenter is 0, not
     * null.
     */
    private val vipCardId : Long? by lazy {
        intent.getLongExtra(VIP_CARD_ID, 0)
    }

    /**
     * Defaults to 1 when the extra is absent, as with startSaleOrder.
     */
    private val quantity : Int? by lazy {
        intent.getIntExtra(QUANTITY, 1)
    }

    /**
     * Assigned in initData and read by initView, so initData has to run first or the lateinit
     * access throws.
     */
    private lateinit var price : String
    /**
     * Starts as the sale-order code and is overwritten from the BUSINESS extra in initData, which
     * also defaults to sale order.
     */
    private var business = BusinessEnum.SALE_ORDER.code

    /**
     * Picks the presenter from business: 0 gives the sale-order presenter and 1 the VIP one. Any
     * other code finishes the activity and returns null.
     */
    override fun obtainPresenter(): ISelectPayWayPresenter? {
        return when (business) {
            BusinessEnum.SALE_ORDER.code -> {
                SelectPayWaySaleOrderPresenter()
            }
            BusinessEnum.VIP.code -> {
                SelectPayWayVipPresenter()
            }
            else -> {
                finish()
                null
            }
        }


    }

    override fun setContentViewResId(): Int = R.layout.activity_select_pay_way

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adds EventBusUtils as a lifecycle observer. onWechatPayResponseEvent only receives
        // PayResp events while this activity is subscribed to EventBus.
        lifecycle.addObserver(EventBusUtils)
    }

    override fun initData() {
        business = intent.getIntExtra(BUSINESS, BusinessEnum.SALE_ORDER.code)
        val bundle = intent.getBundleExtra("data")
        price = bundle?.getString(AMOUNT) ?: intent.getStringExtra(AMOUNT) ?: ""
        // The "data" bundle supplies payTimeEnd, the start helpers the expiry time. Without either
        // the countdown stays off.
        payTimeEnd = bundle?.getLong("payTimeEnd") ?: intent.getLongExtra(EXPIRE_TIME, 0L)
        // Fetches the payment methods, bound to this activity's lifecycle. The filter drops
        // responses with no data or an empty list, which is what makes the !! in map hold.
        OrderModel.getPaymentMethod()
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(this@SelectPayWayActivity))
            .filter { !it.data?.paymentMethods.isNullOrEmpty() }
            .map { it.data!!.paymentMethods }
            .subscribe { paymentMethods ->
                paymentMethods.forEach {
                    // Methods without a promo text are skipped, so their label stays as the layout
                    // left it.
                    if (it.activityDescription.isNullOrBlank()) return@forEach
                    // Only UUPay and Bestpay have a label for such text; every other code is
                    // ignored.
                    when (PaymentMethodEnumHelper.getPaymentMethodEnum(it.code)) {
                        PaymentMethodEnum.UUPAY -> {
                            setUUPayDescription(it.activityDescription)
                        }
                        PaymentMethodEnum.BESTPAY -> {
                            setBestpayDescription(it.activityDescription)
                        }
                        else -> {}
                    }
                }
            }
    }

    fun setUUPayDescription(description: String) {
        tv_uupay.show()
        tv_uupay.text = description
    }

    private fun setBestpayDescription(description: String) {
        tv_bestpay.show()
        tv_bestpay.text = description
    }

    override fun initView() {
        BarUtils.setStatusBarLightMode(this,false)
        initBackView()
        initTimeView()
        tv_price.text = price
        initSelectPayWayView()
        initSubmitView()

        // The employee ID field shows only for VIP orders. Its value still goes into every payment
        // request and is null when left empty.
        if (business == BusinessEnum.VIP.code) {
            group_employee.show()
        } else {
            group_employee.gone()
        }
    }

    private fun initBackView() {
        iv_back.setOnClickListener(1000) {
            finish()
        }
    }

    /**
     * Ticks once a second by reposting itself on tv_time. Once the deadline passes, it shows the
     * timeout text, hides and disables the submit button, and stops rescheduling.
     */
    private fun initTimeView() {
        tv_time.post(object : Runnable {
            override fun run() {
                if (payTimeEnd == 0L) return

                val calendar = Calendar.getInstance()
                val time = payTimeEnd - calendar.timeInMillis
                if (time <= 0) {
                    tv_time.text = "支付时间已超时"
                    tv_submit.isClickable = false
                    tv_submit.hide()
                    return
                }
                // The remaining milliseconds are read through Calendar fields. With 125000 ms left
                // the text is "2:5", since minute and second are not zero-padded.
                calendar.timeInMillis = time
                tv_time.text = "支付剩余时间 ${calendar.get(Calendar.MINUTE)}:${calendar.get(Calendar.SECOND)}"
                tv_time.postDelayed(this, 1000)
            }
        })
    }

    /**
     * Makes the four check icons act as a single choice: each click area selects its own icon and
     * clears the other three. WeChat starts selected.
     */
    private fun initSelectPayWayView() {
        //默认选择微信支付
        iv_wechat_check.isSelected = true
        iv_ali_check.isSelected = false
        iv_bestpay_check.isSelected
        iv_uupay_check.isSelected = false
        v_wechat_click.setOnClickListener {
            iv_wechat_check.isSelected = true
            iv_ali_check.isSelected = false
            iv_bestpay_check.isSelected = false
            iv_uupay_check.isSelected = false
        }
        v_alipay_click.setOnClickListener {
            iv_wechat_check.isSelected = false
            iv_ali_check.isSelected = true
            iv_bestpay_check.isSelected = false
            iv_uupay_check.isSelected = false

        }
        layoutBestpay.setOnClickListener {
            iv_wechat_check.isSelected = false
            iv_ali_check.isSelected = false
            iv_bestpay_check.isSelected = true
            iv_uupay_check.isSelected = false
        }
        v_uupay_click.setOnClickListener {
            iv_wechat_check.isSelected = false
            iv_ali_check.isSelected = false
            iv_bestpay_check.isSelected = false
            iv_uupay_check.isSelected = true
        }
    }

    /**
     * Copies the server's WeChat order fields into an SDK PayReq. The app id is set here instead
     * of coming from data.
     */
    private fun getWechatPayInfo(data: SubmitOrderDTO.WxPayPaymentDTO): PayReq {
        val payReq = PayReq()
        // 微信开放平台的 appid
        payReq.appId = "WECHAT_APP_ID_PLACEHOLDER"
        payReq.partnerId = data.partnerid
        payReq.prepayId = data.prepayid
        payReq.packageValue = data.`package`
        payReq.nonceStr = data.nonceStr
        payReq.timeStamp = data.timestamp
        payReq.sign = data.sign
        return payReq
    }

    private fun initSubmitView() {
        //1. 设置按钮的文字
        tv_submit.text = "确认支付 ￥$price"
        //2. 设置按钮的点击事件
        tv_submit.setOnClickListener(1000) {
            // Blank or non-numeric input gives null, and " 123 " gives 123.
            val employeeId = etEmployeeId.text.trim().toString().toLongOrNull()
            // The branches test the checks in the order WeChat, Alipay, UUPay, Bestpay. The
            // selection listeners keep only one of them selected.
            if (iv_wechat_check.isSelected) {
                presenter!!.getPaymentInfo(
                    PaymentMethodEnum.WXPAY,
                    incrementId,
                    vipCardId,
                    quantity,
                    employeeId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(Live.bindLifecycle(this@SelectPayWayActivity))
                    .filter { it.data?.wxPayPayment != null }
                    .subscribe {
                        // This only hands the order to PayModel. The WeChat result arrives later
                        // as a PayResp event, handled in onWechatPayResponseEvent.
                        PayModel.wechatPay(it!!.data!!.wxPayPayment!!)
                    }
            } else if (iv_ali_check.isSelected) {
                presenter!!.getPaymentInfo(
                    PaymentMethodEnum.ALIPAY,
                    incrementId,
                    vipCardId,
                    quantity,
                    employeeId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(Live.bindLifecycle(this@SelectPayWayActivity))
                    .flatMap {
                        // The chain ends with an empty Observable, and no payment starts, in three
                        // cases: the activity is no longer started, RetrofitUtils reports an
                        // error, or the order string is missing.
                        if (!isStart) return@flatMap Observable.empty()
                        if (RetrofitUtils.isErrorCheckViewVisible(this@SelectPayWayActivity, it, "获取支付信息失败，请重试")) return@flatMap Observable.empty()
                        if (it.data?.alipayOrderInfo == null) {
                            toast("获取支付信息失败，请重试")
                            return@flatMap Observable.empty()
                        }
                        return@flatMap PayModel.alipay(
                            this,
                            it.data?.alipayOrderInfo!!
                        )
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { code ->
                        when (code) {
                            // Only SUCCESS closes the screen. Every other status toasts and leaves
                            // the screen open for another try.
                            PayModel.AlipayStatus.SUCCESS -> {
                                toast("支付成功")
                                activity.finish()
                            }
                            PayModel.AlipayStatus.FALSE -> {
                                toast("支付失败")
                            }
                            PayModel.AlipayStatus.CANCEL -> {
                                toast("支付取消")
                            }
                            PayModel.AlipayStatus.NET_ERROR -> {
                                toast("网络请求失败，请稍后重试")
                            }
                            PayModel.AlipayStatus.PROCESSING -> {
                                toast("正在处理中")
                            }
                            PayModel.AlipayStatus.REPEAT -> {
                                toast("重复请求")
                            }
                            PayModel.AlipayStatus.UNKONW -> {
                                toast("支付失败")
                            }
                        }
                    }
            } else if (iv_uupay_check.isSelected) {
                // Responses with a blank appPayRequest are dropped by the filter without any
                // message to the user.
                presenter!!.getPaymentInfo(PaymentMethodEnum.UUPAY, incrementId, vipCardId, quantity, employeeId)
                    .filter{ it.data?.appPayRequest.isNullOrBlank() == false }
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(Live.bindLifecycle(this@SelectPayWayActivity))
                    .subscribe{
                        PayModel.uupay(this, it.data!!.appPayRequest!!)
                    }
            }  else if (iv_bestpay_check.isSelected) {
                // Same flow as UUPay, but uses the observeOnMain extension in place of observeOn
                // plus Live.bindLifecycle.
                presenter!!.getPaymentInfo(PaymentMethodEnum.BESTPAY, incrementId, vipCardId, quantity, employeeId)
                    .filter{ it.data?.appPayRequest.isNullOrBlank() == false }
                    .observeOnMain(this)
                    .subscribe{
                        PayModel.bestpay(this, it.data!!.appPayRequest!!)
                    }
            }
        }
    }

    /**
     * Reads a "pay_result" string from any returned intent and matches it case-insensitively.
     * "SUCCESS" toasts and finishes, "fail" and "cancel" only toast, and blank or other values do
     * nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return

        with(data.extras?.getString("pay_result")) {
            if (this.isNullOrBlank()) return@with
            when (this.lowercase(Locale.US)) {
                "success" -> {
                    toast("支付成功")
                    activity.finish()
                }
                "fail" -> toast("支付失败")
                "cancel" -> toast("支付取消")
            }
        }
    }

    /**
     * Runs on the main thread for each posted PayResp. ERR_OK finishes the activity, and error
     * codes other than ERR_COMM and ERR_USER_CANCEL are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWechatPayResponseEvent(payResp: PayResp) {
        when (payResp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                toast("支付成功")
                activity.finish()
            }
            BaseResp.ErrCode.ERR_COMM -> {
                toast("支付失败")
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                toast("支付取消")
            }
        }
    }


}
