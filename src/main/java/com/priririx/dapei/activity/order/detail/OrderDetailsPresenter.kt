/*
 * Drives an order-details screen: it loads one order, fills the shared view fields, and then
 * configures the status line, prompt and up to four buttons according to the order's status. Input
 * comes from the launch bundle through init, and the listeners are wired in initView. Data is
 * fetched on every ON_START and again after any action that changes the order. The order actions
 * (pay, cancel with a reason, confirm receipt, buy again, after-sale return, contact) each call a
 * model or start another screen and then reload or navigate. A red-packet share dialog uses share
 * data cached from the last successful load.
 */
package com.priririx.dapei.activity.order.detail

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelProviders

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bumptech.glide.Glide
import com.priririx.dapei.R
import com.priririx.dapei.activity.gooddetail.GoodsDetailsActivity
import com.priririx.dapei.activity.main.MainActivity
import com.priririx.dapei.activity.order.back.apply.OrderReturnApplyActivity
import com.priririx.dapei.activity.order.back.detail.OrderReturnDetailsActivity
import com.priririx.dapei.activity.selectpayway.SelectPayWayActivity
import com.priririx.dapei.bean.dto.CartGoodsDTO
import com.priririx.dapei.bean.dto.OrderDetailsDTO
import com.priririx.dapei.common.CartModelNew
import com.priririx.dapei.common.OrderModel
import com.priririx.dapei.common.OrderModel.OrderStatus
import com.priririx.dapei.common.ShareUtils
import com.priririx.dapei.common.UserModel
import com.priririx.dapei.config.CommonConfig
import com.priririx.dapei.event.OrderStatusChangeEvent
import com.priririx.dapei.model.ShareModel

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.bean.ResponseBean
import tech.pririnor.common.extension.observeOnMain
import tech.pririnor.common.helper.Live
import tech.pririnor.common.helper.SimpleDateFormatHelper
import tech.pririnor.common.util.ClipboardUtils
import tech.pririnor.common.util.EventBusUtils
import tech.pririnor.common.util.IntentUtils
import tech.pririnor.common.util.RetrofitUtils
import tech.pririnor.common.util.WidgetUtils
import tech.pririnor.common.widget.SharePopupWindow

/**
 * The same instance serves as the contract presenter and as a lifecycle observer through its
 * annotated onStart and onDestroy methods.
 */
class OrderDetailsPresenter(
    private val view: OrderDetailsContract.View
) : BasePresenter(), OrderDetailsContract.Presenter {

    private var orderReturnRequestCode: Int = 0

    /**
     * Obtained with ViewModelProviders scoped to the host activity, so it is shared with anything
     * else in that activity; it supplies the order request and the cancel-reason list.
     */
    private val model: OrderDetailsModel =
        ViewModelProviders.of(view.activity).get(OrderDetailsModel::class.java)

    /**
     * Read from the launch bundle; Bundle.getLong yields 0 when the key is absent.
     */
    private var orderId: Long = 0L

    //完成之后的分享
    private var showRed: Boolean = false

    /**
     * Parses the server's payment-deadline text in the device's default time zone; a string in any
     * other pattern makes parse fail.
     */
    private val simpleFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    /**
     * Epoch millis of the payment deadline, set on each pay-wait render and forwarded to the pay
     * screen.
     */
    private var endTime: Long = 0L
    /**
     * Reused by getRemainingTime, so every call overwrites the previous result.
     */
    private val calendar: Calendar = Calendar.getInstance()
    /**
     * Checked and disposed on payment expiry, after a successful cancel, and on destroy; the
     * null-safe call makes each of these a no-op when it is unset.
     */
    private var timeDisposable: Disposable? = null

    /**
     * Lazy, so the colour is resolved the first time the cancel picker is built rather than during
     * construction.
     */
    private val colorGreen by lazy {
        WidgetUtils.getColor(view.context, R.color.green)
    }

    private val colorWhite by lazy {
        WidgetUtils.getColor(view.context, R.color.white)
    }

    /**
     * Stays null until the first successful load, and keeps the last loaded value afterwards.
     */
    private var incrementId: String? = null

    override fun getIncrementId(): String? {
        return incrementId
    }

    /**
     * Must run before initView and onStart, because both read orderId and showRed; getBoolean
     * defaults to false when the key is missing.
     */
    override fun init(bundle: Bundle) {
        orderId = bundle.getLong("orderId")
        showRed = bundle.getBoolean("showRed")
    }

    /**
     * When showRed is set, the dialog opens here, before the ON_START load, so redPacketData may
     * still be empty if the share button is pressed at once.
     */
    override fun initView() {
        view.setOnRedPacketClickListener {
            showGetRedPacketDialog()
        }
        view.initGoodsListView()
        view.setOnGoodsItemClickListener {
            GoodsDetailsActivity.startActivity(view.context, it)
        }
        view.setOnCopyClickListener {
            ClipboardUtils.clip(view.context, it)
        }
        view.initRefreshView()
        view.setOnRefreshListener {
            requestData()
        }
        if (showRed) {
            showGetRedPacketDialog()
        }
    }

    /**
     * Each load stops the refresh indicator first, so it also stops on errors; an error or null
     * data returns before any field is touched, leaving the previous render on screen.
     */
    private fun requestData() {
        model.getOrderInfo(view, orderId)
            .observeOnMain(view.activity)
            .subscribe { response ->
                view.finishRefresh()
                if (RetrofitUtils.isError(view, response)) {
                    return@subscribe
                }
                val data = response.data ?: return@subscribe
                incrementId = data.incrementId

                // Share data is copied only when the URL is non-blank, so a later response without
                // it keeps the earlier values in redPacketData.
                val hasShare = !data.shareRedPacket?.shareUrl.isNullOrBlank()
                view.showRedPacket(hasShare)
                if (hasShare){
                    redPacketData.shareUrl = data.shareRedPacket?.shareUrl
                    redPacketData.title = data.shareRedPacket?.title
                    redPacketData.des = data.shareRedPacket?.des
                }

                // Each branch renders the common fields through updateUi and then sets its own
                // buttons; a status with no branch leaves the screen as it was.
                when (data.status) {
                    OrderStatus.PAY_WAIT -> updatePayWaitUi(data)
                    OrderStatus.PAY_CONFIRM, OrderStatus.SHIP_WAIT -> updateShipWaitUi(data)
                    OrderStatus.SHIPPING -> updateShippingUi(data)
                    OrderStatus.COMPLETE -> updateCompleteUi(data)
                    OrderStatus.CANCELING -> updateCancelingUi(data)
                    OrderStatus.CANCELED -> updateCanceledUi(data)
                    OrderStatus.RETURN -> updateReturnUi(data)
                }
            }
    }

    /**
     * While canceling, the cancel button is hidden and the main button dials the service phone;
     * the second and third buttons are hidden.
     */
    private fun updateCancelingUi(data: OrderDetailsDTO) {
        updateUi(data)

        view.setStatusView(view.activity.getString(R.string.orderCanceling))
        view.setPrompt(view.context.getString(R.string.cancelingPrompt))
        view.hideCancelView()
        view.setActiveText("客服介入")
        view.setOnActiveViewClickListener {
            IntentUtils.call(view.context, CommonConfig.servicePhone)
        }
        view.showActiveSecond(false)
        view.showActiveThird(false)
    }

    /**
     * 1
     */
    private fun updatePayWaitUi(data: OrderDetailsDTO) {
        updateUi(data)

        view.setStatusView(view.activity.getString(R.string.payWait))
        view.setPrompt(view.context.getString(R.string.payWaitPrompt))
        view.showCancelView()
        view.setOnCancelViewClickListener {
            showCancelOrderReasonPick()
        }

        // The deadline is parsed again on every render, so a reload always reflects the latest
        // server value.
        endTime = simpleFormat.parse(data.waitPayAt).time

        val remainingTime = getRemainingTime(endTime)
        val timeInMillis = remainingTime.timeInMillis
        // A non-positive difference means the deadline has passed, e.g. deadline 14:30 and now
        // 14:31 give -60000 ms; the order is then shown as cancelled locally, and an empty
        // listener replaces any earlier pay action.
        if (timeInMillis <= 0L) {
            timeDisposable?.apply {
                if (!isDisposed) {
                    dispose()
                }
            }

            val canceled = view.context.getString(R.string.orderCancel)
            view.setStatusView(canceled)
            view.setActiveText(canceled)
            view.setPrompt("由于未在指定时间内完成付款，订单已被取消")
            view.hideCancelView()
            view.setOnActiveViewClickListener {
            }
        } else {
            // The deadline, formatted with SimpleDateFormatHelper.HHmm, is embedded in the pay
            // button label.
            val deadLine = SimpleDateFormatHelper.HHmm.format(Date(endTime))
            view.setActiveText("去支付(${deadLine}前支付)")

            // The pay screen gets its values nested in a Bundle under the "data" extra, including
            // endTime so it can use the same deadline.
            view.setOnActiveViewClickListener {
                val intent = Intent(view.context, SelectPayWayActivity::class.java)
                val bundle = Bundle().apply {
                    putString("incrementId", data.incrementId)
                    putString("price", data.price)
                    putLong("payTimeEnd", endTime)
                }
                intent.putExtra("data", bundle)
                view.context.startActivity(intent)
            }
        }
    }

    /**
     * A cancelled order offers only buy-again; its chain repeats buyAgain's steps, but binds the
     * cart refresh to the activity rather than to the lifecycle owner.
     */
    private fun updateCanceledUi(data: OrderDetailsDTO) {
        updateUi(data)

        view.setStatusView(view.activity.getString(R.string.orderCanceled))
        view.setPrompt(view.context.getString(R.string.canceledPrompt))
        view.hideCancelView()
        view.setActiveText(view.context.getString(R.string.buyAgain))
        view.setOnActiveViewClickListener {
            OrderModel.buyAgain(data.incrementId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response ->
                    if (RetrofitUtils.isErrorCheckViewVisible(view, response)) return@subscribe

                    CartModelNew.getCartListFromServer()
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(Live.bindLifecycle(view.activity))
                        .subscribe {
                            if (it.code == ResponseBean.SUCCESS) {
                                MainActivity.startActivity(view.activity, true)
                            } else {
                                it.message?.run(view::toast)
                            }
                        }
                }
        }
        view.showActiveSecond(false)
        view.showActiveThird(false)
    }

    /**
     * 3. 4
     * 这两个状态的操作一样
     */
    private fun updateShipWaitUi(data: OrderDetailsDTO) {
        // The cancel picker stays reachable here, and the main button reorders the same goods.
        updateUi(data)

        view.setStatusView(view.activity.getString(R.string.shipWait))
        view.setPrompt(view.context.getString(R.string.shipWaitPrompt))
        view.showCancelView()
        view.setOnCancelViewClickListener {
            showCancelOrderReasonPick()
        }
        view.setActiveText(view.context.getString(R.string.buyAgain))
        view.setOnActiveViewClickListener {
            buyAgain(data.incrementId)
        }
    }

    /**
     * 5
     */
    private fun updateShippingUi(data: OrderDetailsDTO) {
        // This is the only status that shows all three action buttons.
        updateUi(data)

        view.setStatusView(view.activity.getString(R.string.shipping))
        view.setPrompt(view.context.getString(R.string.shippingPrompt))
        view.showCancelView()
        view.setOnCancelViewClickListener {
            showCancelOrderReasonPick()
        }

        view.setActiveText("联系骑手")
        view.setOnActiveViewClickListener {
            // Falls back to the service phone when the order has no delivery phone.
            IntentUtils.call(view.context, data.deliveryPhone ?: CommonConfig.servicePhone)
        }

        view.showActiveSecond(true)
        view.setActiveSecondView(view.context.getString(R.string.buyAgain)) {
            buyAgain(data.incrementId)
        }

        view.showActiveThird(true)
        view.setActiveThirdView("确认收货") {
            // After a successful confirmation the order is reloaded, so the new status picks its
            // own branch and buttons.
            OrderModel.confirm(UserModel.getToken(view.context), data.orderId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response ->
                    if (RetrofitUtils.isErrorCheckViewVisible(view, response)) return@subscribe
                    requestData()
                }
        }
    }

    /**
     * 8
     */
    private fun updateCompleteUi(data: OrderDetailsDTO) {
        // The cancel view is reused and relabelled as the after-sale return entry.
        updateUi(data)

        view.setStatusView(view.activity.getString(R.string.orderComplete))
        view.setPrompt("感谢您对哒配的信任，期待您再次光临")
        view.showCancelView()
        view.setCancelViewText("售后退货")
        view.setOnCancelViewClickListener {
            // The return screen is started with orderReturnRequestCode so its result can be
            // matched to this request.
            OrderReturnApplyActivity.startActivity(view.activity, orderReturnRequestCode, data)
        }

        view.setActiveText(view.context.getString(R.string.buyAgain))
        view.setOnActiveViewClickListener {
            buyAgain(data.incrementId)
        }

        view.showActiveSecond(false)
        view.showActiveThird(false)
    }

    /**
     * 11
     */
    private fun updateReturnUi(data: OrderDetailsDTO) {
        // The order-complete status text and the shipping prompt are reused here; the main button
        // opens the return details for orderId.
        updateUi(data)

        view.setStatusView(view.activity.getString(R.string.orderComplete))
        view.setPrompt(view.context.getString(R.string.shippingPrompt))
        view.hideCancelView()
        view.setActiveText("退货详情")
        view.setOnActiveViewClickListener {
            OrderReturnDetailsActivity.startActivity(view.context, orderId)
        }

        view.showActiveSecond(true)
        view.setActiveSecondView(view.context.getString(R.string.buyAgain)) {
            buyAgain(data.incrementId)
        }
        view.showActiveThird(false)
    }

    /**
     * Two calls run in sequence: the reorder, then a cart refresh only if the reorder passes the
     * error check; MainActivity opens only when the cart response code is SUCCESS, otherwise its
     * message is toasted when present.
     */
    private fun buyAgain(incrementId: String) {
        OrderModel.buyAgain(incrementId)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(Live.bindLifecycle(view.lifecycleOwner))
            .subscribe { response ->
                if (RetrofitUtils.isErrorCheckViewVisible(view, response)) return@subscribe

                CartModelNew.getCartListFromServer()
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(Live.bindLifecycle(view.lifecycleOwner))
                    .subscribe {
                        if (it.code == ResponseBean.SUCCESS) {
                            MainActivity.startActivity(view.activity, true)
                        } else {
                            it.message?.run(view::toast)
                        }
                    }
            }
    }

    /**
     * Each order item becomes a CartGoodsDTO so the goods list can take cart items; fields the
     * order has no value for are filled with 0 or empty strings.
     */
    private fun updateUi(data: OrderDetailsDTO) {
        view.setDeliverTime(data.deliverTime)
        val list = arrayListOf<CartGoodsDTO>()
        for (goodsListDTO in data.goodsList) {
            list.add(CartGoodsDTO(
                goodsListDTO.itemId, 0, goodsListDTO.productId, "",
                goodsListDTO.name, goodsListDTO.image, goodsListDTO.price,
                0, goodsListDTO.unit, "",
                goodsListDTO.num, Int.MAX_VALUE, ""
            ))
        }
        view.replaceGoodsListData(list)
        view.setShippingCost(data.shippingCost)
        // The coupon is compared as text, so only the exact string "0.00" hides the row; "0" or
        // "0.0" would still be shown.
        if (data.coupon == "0.00") {
            view.hideCoupon()
        } else {
            view.setCoupon(data.coupon)
        }
        view.setSubtotal(data.price)
        view.setDeliverTime(data.deliverTime)
        // Name and phone, and below them address and details, are each joined with a single space.
        view.setContact(data.contact + " " + data.phone)
        view.setAddress(data.address + " " + data.addressDetails)
        view.setOrderId(data.incrementId)
        view.setCreateTime(data.createdAt)
        view.setPayType(data.payType)
        view.setRemark(data.remark)
    }

    /**
     * Returns the shared calendar holding deadline minus now, so the caller must read timeInMillis
     * before the next call changes it.
     */
    private fun getRemainingTime(endTime: Long): Calendar {
        calendar.timeInMillis = endTime - System.currentTimeMillis()
        return calendar
    }

    /**
     * The selected first-column index looks up the same list passed to setPicker, so indices line
     * up; on success the timer is disposed, the server message or a default is toasted, other
     * screens are notified by event, and the order reloads.
     */
    private fun showCancelOrderReasonPick() {
        val picker = OptionsPickerBuilder(view.context) { option1, option2, option3, v ->
            val reason = model.cancelOrderReasons[option1]
            OrderModel.cancelOrder(UserModel.getToken(view.context), orderId, reason)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { response ->
                    if (RetrofitUtils.isError(view, response)) {
                        return@subscribe
                    }
                    timeDisposable?.apply {
                        if (!isDisposed) {
                            dispose()
                        }
                    }
                    view.toast(response.message ?: "订单取消成功")
                    EventBusUtils.post(OrderStatusChangeEvent())
                    requestData()
                }
        }
            .setSubmitText("确定")
            .setCancelText("取消")
            .setTitleText("订单取消原因")
            .setTitleColor(colorGreen)
            .setSubmitColor(colorGreen)
            .setCancelColor(colorGreen)
            .setBgColor(colorWhite)
            .setContentTextSize(17)
            .setOutSideCancelable(true)
            .isDialog(false)
            .build<String>()

        picker.setPicker(model.cancelOrderReasons)
        picker.show()
    }

    /**
     * Filled by requestData and read only when a share target is chosen, so it always holds the
     * most recent non-blank share data.
     */
    private val redPacketData = OrderDetailsDTO.ShareRedPacket()

    /**
     * Pressing share closes the dialog and fetches the allowed share methods before showing the
     * popup.
     */
    private fun showGetRedPacketDialog() {
        val dialogView = LayoutInflater.from(view.context).inflate(R.layout.layout_get_red_packet, null)
        val dialog = AlertDialog.Builder(view.context)
            .setView(dialogView)
            .create()
        dialog.show()
        dialogView.findViewById<TextView>(R.id.tvShareRedPacket).setOnClickListener {
            dialog.dismiss()
            ShareModel.getShareMethods(ShareModel.SCENE.RED_PACKAGE)
                .observeOnMain(view.lifecycleOwner)
                .map { response ->
                    val shareMethods = arrayListOf<SharePopupWindow.ShareEnum>()
                    //朋友圈
                    shareMethods.add(SharePopupWindow.ShareEnum.TIMELINE)
                    // When the request fails, only the timeline option is offered.
                    if (!response.isSuccess) {
                        return@map shareMethods
                    }
                    // On success the fallback is dropped and only server-listed methods that map
                    // to an enum are kept; null data or null methods leave the list empty.
                    shareMethods.clear()
                    response.data?.methods?.run {
                        forEach {
                            // Server method ids are mapped to enum positions by subtracting 1; an
                            // id other than 1 or 2 has no enum, and getShareMethodsEnum throws.
                            val shareEnum = SharePopupWindow.ShareMethodsEnumHelper.getShareMethodsEnum(it.id - 1)
                            if (shareEnum == null) {
                                return@forEach
                            }
                            shareMethods.add(shareEnum)
                        }
                    }
                    shareMethods
                }
                .filter {
                    // An empty list is filtered out, so no popup appears when no usable method
                    // remains.
                    it.isNotEmpty()
                }
                .subscribe { shareMethods ->
                    val window = SharePopupWindow(view.context, shareMethods)
                    window.setListener { type ->
                        //0好友，1朋友圈
                        Observable.just(0)
                            .subscribeOn(Schedulers.computation())
                            .map {
                                Glide.with(view.context)
                                    .asBitmap()
                                    .load(R.mipmap.ic_launcher)
                                    .submit(200, 200)
                                    .get()
                            }
                            .subscribe {
                                // Missing share fields are sent as empty strings; the timeline
                                // flag is true only when type equals WECHAT_TIME_LINE.
                                val shareUrl = redPacketData.shareUrl ?: ""
                                val title = redPacketData.title ?: ""
                                val des = redPacketData.des ?: ""
                                ShareUtils.shareToWeChat(shareUrl, title, des, it, type == SharePopupWindow.WECHAT_TIME_LINE)
                            }
                        // The popup closes right after a method is chosen, without waiting for the
                        // thumbnail load or the share call.
                        window.dismiss()
                    }
                    window.showAtLocation(view.rootView, Gravity.BOTTOM, 0, 0)
                }
        }
    }


    /**
     * Reloads on every ON_START, so returning from the pay, return or goods screens shows the
     * current order status.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        requestData()
    }

    /**
     * Releases the timer subscription, if any, when the owner is destroyed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        timeDisposable?.apply {
            if (!isDisposed) {
                dispose()
            }
        }
    }

}
