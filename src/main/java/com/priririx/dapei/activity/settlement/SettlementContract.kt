/*
 * Declares the settlement screen's contract, split into View, Presenter and Model. The View
 * exposes setters and click-listener hooks for goods, coupons, address, delivery time, remark and
 * payment. It also holds the delivery window properties, which share their names with
 * DiliverTimePickerHelper's fields. The Model's request methods return nothing and publish their
 * results through LiveData, so callers observe settlementLiveData or settlementV2LiveData instead
 * of reading a return value.
 */
package com.priririx.dapei.activity.settlement

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.priririx.common.constant.PaymentMethodEnum
import com.priririx.dapei.bean.dto.CartGoodsDTO
import com.priririx.dapei.bean.dto.SettlementDTO
import com.priririx.dapei.bean.dto.SettlementDTOV2
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

interface SettlementContract {
    interface View : IBaseView {
        fun initSettlementGoodsView()
        fun setSettlementGoodsView(data: List<CartGoodsDTO>)
        fun hideCouponView()
        fun initCouponView(listener: () -> Unit)
        fun initGoPay(listener: () -> Unit)

        /** 设置user contact */
        fun setContact(contact: String)

        fun showToCreateAddressView()

        /** 规定配送时间 */
        var startHour: Int
        var startMinute: Int
        var endHour: Int
        var endMinute: Int

        /** 是否允许订明日送达 */
        var enableTomorrow: Boolean

        /** 订单金额 */
        val subtotal: String

        fun setSubTotal(price: String)
        fun setShippingCost(price: String)
        fun setUseCouponView(min: String, coupon: String)
        fun showUseCouponView()

        fun setUseCoupon(price: String)
        fun hideUseCouponView()

        /** 有能用的优惠券 */
        fun showHaveCouponView(num: Int)

        /** 目前没有能用的优惠券 */
        fun showNotHaveCouponView()

        fun setCanUseCouponPrice(price: String)

        fun setCouponViewPromptSelectAddress()

        fun showCouponView()

        fun setAddress(address: String)

        fun setOnAddressClickListener(listener: () -> Unit)

        /** 点击选择配送时间或选择日期 */
        fun setOnDeliverTimeClickListener(listener: () -> Unit)

        /** 显示选择的配送时间 */
        fun setDeliverTime(time: String)

        /** 点击备注 */
        fun setOnRemarkClickListener(listener: () -> Unit)

        fun setOnClickRemarkViewListener(listener: () -> Unit)

        /** 显示备注 */
        fun showRemark(remark: String, clickable: Boolean)

        /** 隐藏备注 */
        fun hideRemark()

        fun cannotGoPay()

        fun initPayView()

        fun setAmount(price: String)

        /** 获取选择的支付方式 */
        fun getWhichPay(): PaymentMethodEnum

        fun setBestpayDescription(description: String)

        fun setUUPayDescription(description: String)

        fun canGoPay()

        /** 显示时间选择器 */
        fun showDateSelectDialog(listener: (Long) -> Unit)
    }

    interface Presenter {
        /**
         * Takes the same parameters as Activity.onActivityResult, including a data Intent that may
         * be null.
         */
        fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        )
    }

    interface Model {
        fun getSettlement(context: Context)
        /**
         * Exposed as MutableLiveData, so any holder of the Model can also set values on it.
         */
        val settlementLiveData: MutableLiveData<ResponseBean<SettlementDTO>>

        /**
         * Both ids default to null, and SettlementModel leaves a null id out of the request body.
         */
        fun getSettlementV2(addressId: Long? = null, couponId: Long? = null)
        val settlementV2LiveData: MutableLiveData<ResponseBean<SettlementDTOV2>>
    }
}
