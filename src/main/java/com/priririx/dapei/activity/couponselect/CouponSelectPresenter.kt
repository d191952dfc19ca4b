/*
 * Drives the coupon picker. It reads the order price and delivery phone from the launch bundle,
 * wires the view callbacks, and fetches unused coupons page by page through DiscountModel. Each
 * response is split into usable and unusable lists, cached in dataMap under the tab keys, and the
 * selected tab's list is shown. The shared page field is set by refresh, load-more and tab
 * switching, and the observer reads it to decide between replacing and appending. Picking a
 * coupon, or choosing none, writes the choice into the result intent and finishes the activity.
 */
package com.priririx.dapei.activity.couponselect

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.LifecycleOwner

import com.priririx.dapei.activity.discount.DiscountContract
import com.priririx.dapei.activity.discount.DiscountModel
import com.priririx.dapei.bean.dto.CouponItemDTO

import java.math.BigDecimal

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.observe

class CouponSelectPresenter(private val view: CouponSelectContract.View): BasePresenter(),CouponSelectContract.Presenter {
    private val model: DiscountContract.Model = DiscountModel()
    /**
     * Each response writes both keys together, so after the first load a tab switch reads from
     * here instead of requesting again.
     */
    private val dataMap = mutableMapOf<Int,List<CouponItemDTO>>()
    private var page = 1
    private var deliverPhone = ""
    private var price = ""

    override fun init(bundle: Bundle) {
        // Both values default to empty when the bundle lacks them, and price is parsed as a
        // BigDecimal for every coupon in the observer.
        deliverPhone = bundle.getString("deliverPhone","")
        price = bundle.getString("price","")
    }

    override fun initView() {
        view.initToolbar()
        initTabView()
        initRcvView()
        initRefreshView()
        view.setOnNotUseCouponClickListener {
            this.view.activity.setResult(Activity.RESULT_CANCELED,Intent().apply {
                putExtra("couponMin","")
                putExtra("couponCoupon","")
                // A couponId of "-1" with empty minimum and coupon marks that no coupon was
                // chosen.
                putExtra("couponId","-1")
            })
            this.view.activity.finish()
        }
    }

    private fun initTabView() {
        view.initTabView {
            // Clearing first keeps the previous tab's items from showing while a request is in
            // flight.
            view.replaceCouponData(emptyList())
            if (!dataMap.containsKey(it)){
                // Resetting to 1 makes the observer replace the cached lists instead of appending
                // to them.
                page = 1
                requestCouponList()
            }else{
                view.replaceCouponData(dataMap[it]!!)
            }
        }
    }

    private fun initRcvView() {
        view.initRcvView()
        view.setOnItemClickListener { min, coupon, couponId ->
            this.view.activity.setResult(Activity.RESULT_CANCELED,Intent().apply {
                putExtra("couponMin",min)
                putExtra("couponCoupon",coupon)
                putExtra("couponId",couponId)
            })
            this.view.activity.finish()
        }
        view.setPrice(price)
        view.setDeliverPhone(deliverPhone)
    }

    private fun initRefreshView() {
        view.initRefreshView()
        view.setRefreshListener {
            page = 1
            requestCouponList()
        }
        view.setLoadMoreListener {
            // Incremented before the request so the observer sees page > 1 and appends the new
            // items.
            page++
            requestCouponList()
        }
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        model.discountLiveData.observe(lifecycleOwner){
            view.finishRefresh()
            view.finishLoadMore()
            val list = mutableListOf<CouponItemDTO>().apply {
                // A null response or a null couponList leaves this list empty, so on the first
                // page both tabs end up cleared.
                it?.couponList?.let { list -> addAll(list) }
            }
            val canUseList = mutableListOf<CouponItemDTO>()
            val cannotUseList = mutableListOf<CouponItemDTO>()
            list.forEach { dto->
                val minimum = BigDecimal(dto.coupon.minimum ?: "0")
                val priceBigDecimal = BigDecimal(price)
                val resultPrice = priceBigDecimal.subtract(minimum)
                val canGo = resultPrice.toDouble() > 0.0
                if (dto.mobile == deliverPhone && canGo){
                    canUseList.add(dto)
                }else{
                    cannotUseList.add(dto)
                }
            }
            // The first page replaces the cached lists of both tabs; a later page is appended to
            // them.
            dataMap[CouponSelectContract.CAN] = if (page > 1) dataMap[CouponSelectContract.CAN].orEmpty() + canUseList else canUseList
            dataMap[CouponSelectContract.CANNOT] = if (page > 1) dataMap[CouponSelectContract.CANNOT].orEmpty() + cannotUseList else cannotUseList
            val data: List<CouponItemDTO> = if (view.currentSelectedTab == CouponSelectContract.CAN){
                dataMap[CouponSelectContract.CAN]!!
            }else{
                dataMap[CouponSelectContract.CANNOT]!!
            }
            view.replaceCouponData(data)
            // Tab badges receive the usable count first, then the unusable count.
            view.setTabMsg(arrayOf(dataMap[CouponSelectContract.CAN]!!.size,dataMap[CouponSelectContract.CANNOT]!!.size))
        }
    }

    override fun initData() {
        requestCouponList()
    }

    private fun requestCouponList(){
        // The status is always UNUSE, so the usable/unusable split is made locally rather than by
        // the request.
        model.getDiscountList(view.context,DiscountContract.UNUSE,page)
    }

}
