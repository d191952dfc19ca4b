/*
 * Declares the MVP contract for a group-buy settlement screen. The View holds start and end hour
 * and minute fields, a tomorrow flag, the chosen payment method and a subtotal string, and has
 * setters for contact, address, shipping cost, goods list and the pay button state. The Presenter
 * only receives activity results. The Model requests settlement data and publishes the response
 * through a LiveData.
 */
package com.priririx.dapei.activity.groupbuysettlement

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.priririx.common.constant.PaymentMethodEnum
import com.priririx.dapei.bean.dto.CartGoodsDTO
import com.priririx.dapei.bean.dto.SettlementDTO
import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.bean.ResponseBean

interface GroupBuySettlementContract {

    interface View : IBaseView {

        var startHour: Int
        var startMinute: Int
        var endHour: Int
        var endMinute: Int
        var enableTomorrow: Boolean

        val whichPay: PaymentMethodEnum
        val subtotal: String

        fun initSettlementGoodsView()

        fun initPayView()

        fun initGoPay(listener: () -> Unit)

        fun showToCreateAddressView()

        fun setContact(contact: String)

        fun setAddress(address: String)

        fun setOnAddressClickListener(listener: (() -> Unit))

        fun setSubTotal(price: String)

        fun setShippingCost(price: String)

        fun setSettlementGoodsView(data: List<CartGoodsDTO>)

        fun canGoPay()

        fun cannotGoPay()

        fun setOnRemarkClickListener(listener: (() -> Unit))

    }

    interface Presenter {

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    }

    interface Model {

        fun getSettlement(context: Context)

        /**
         * Callers observe this LiveData to get the response that getSettlement delivers later,
         * since getSettlement returns nothing.
         */
        fun getSettlementLiveData(): MutableLiveData<ResponseBean<SettlementDTO>>

    }

}
