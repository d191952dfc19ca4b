/*
 * Declares the contract for the coupon-picking screen. The Model exposes coupon data as LiveData
 * and takes a paged request by status. The View offers tab, list, refresh and click hooks, and
 * Presenter is an empty marker.
 */
package com.priririx.dapei.activity.couponselect

import android.app.Activity
import android.content.Context

import androidx.lifecycle.LiveData

import com.priririx.dapei.bean.dto.CouponDTO
import com.priririx.dapei.bean.dto.CouponItemDTO
import tech.pririnor.common.base.IBaseView

interface CouponSelectContract {
    interface Model {
        val discountLiveData: LiveData<CouponDTO>
        fun getDiscountList(context: Context,status: Int,page: Int)
    }

    interface View : IBaseView {
        val currentSelectedTab: Int
        fun initToolbar()
        fun initTabView(listener: (pos: Int) -> Unit)
        fun initRcvView()
        fun initRefreshView()
        fun addCouponData(dataList: List<CouponItemDTO>)
        fun replaceCouponData(dataList: List<CouponItemDTO>)
        fun setTabMsg(numbers: Array<Int>)
        fun finishLoadMore()
        fun finishRefresh()
        fun setLoadMoreListener(listener: () -> Unit)
        fun setRefreshListener(listener: () -> Unit)
        /**
         * The presenter puts these three values into the result intent as couponMin, couponCoupon
         * and couponId, then finishes the activity.
         */
        fun setOnItemClickListener(listener: (minimum: String,coupon: String,couponId: String) -> Unit)
        fun setDeliverPhone(phone: String)
        fun setPrice(price: String)
        fun setOnNotUseCouponClickListener(listener: () -> Unit)
    }

    interface Presenter {
    }

    /**
     * CAN and CANNOT are tab positions compared with currentSelectedTab. The presenter also uses
     * them as dataMap keys for the usable and unusable coupon lists.
     */
    companion object{
        const val CAN = 0
        const val CANNOT = 1
    }
}
