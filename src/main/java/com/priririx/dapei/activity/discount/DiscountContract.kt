/*
 * Declares the contract for the coupon list screens. The Model fetches a page of coupons by
 * status, optionally with an order total, and publishes every result through one nullable
 * LiveData. The View provides tab, list, empty-state and refresh hooks.
 */
package com.priririx.dapei.activity.discount

import android.content.Context

import androidx.lifecycle.LiveData

import com.priririx.dapei.bean.dto.CouponDTO
import com.priririx.dapei.bean.dto.CouponItemDTO

import tech.pririnor.common.base.IBaseView
import tech.pririnor.common.iview.IRefreshView

interface DiscountContract {
    interface Model{
        /**
         * DiscountModel publishes null here when a request returns a non-success code or no data.
         */
        val discountLiveData: LiveData<CouponDTO?>
        fun getDiscountList(context: Context,status: Int,page: Int)
        fun getDiscountList(context: Context,status: Int,page: Int,price: String)
    }

    interface View: IBaseView{
        fun getCurrentSelectedTab(): Int
        fun initToolbar()
        fun initRcvView()
        fun setDeliverPhone(phone: String)
        fun setPrice(price: String)
        fun setOnItemClickListener(listener: (minimum: String,coupon: String) -> Unit)
        fun setOnTabSelectedListener(listener: (Int) -> Unit)
        fun setTabMsg(numbers: Array<Int>)
        fun setEmptyPrompt(prompt: String)
        fun showEmptyView(show: Boolean)
        fun replaceCouponData(dataList: List<CouponItemDTO>)
        fun getRefreshView(): IRefreshView
    }

    interface Presenter

    companion object{
        /**
         * These values are sent as the coupon_status request field, and DiscountPageModel derives
         * them as tab index plus one.
         */
        const val UNUSE = 1
        const val USED = 2
        const val OUTTIME = 3
    }
}
