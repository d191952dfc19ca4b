/*
 * Drives a coupon list screen. It reads a phone number and a price from the launch bundle, then
 * wires the tab, refresh and list views to a shared DiscountPageModel. It renders whatever list
 * the model publishes for the current tab. init must run before initView, because the list click
 * handler is installed only when a price was supplied. initData starts the first fetch at ten
 * items per page.
 */
package com.priririx.dapei.activity.discount

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProviders

import tech.pririnor.common.base.BasePresenter
import tech.pririnor.common.extension.observe

class DiscountPresenter(private val view: DiscountContract.View) : BasePresenter(), DiscountContract.Presenter {

    /**
     * Declaration order matters: ordinals 0, 1 and 2 are compared against the tab position stored
     * in pageModel.
     */
    private enum class TabType {
        UNUSED,
        USED,
        EXPIRE
    }

    /**
     * Scoped to the activity, so anything else in that activity asking for DiscountPageModel gets
     * this same instance.
     */
    private val pageModel: DiscountPageModel = ViewModelProviders.of(view.activity).get(DiscountPageModel::class.java)

    private var deliverPhone = ""
    private var price = ""

    override fun init(bundle: Bundle) {
        // A missing key falls back to an empty string, which initRcvView treats as no price.
        deliverPhone = bundle.getString("deliverPhone", "")
        price = bundle.getString("price", "")
    }

    override fun initView() {
        initTabView()
        initRefreshView()
        initRcvView()
    }

    private fun initTabView() {
        view.setOnTabSelectedListener {
            pageModel.currentTabPosition = it
        }
    }

    private fun initRefreshView() {
        pageModel.refreshView = view.getRefreshView()
    }

    /**
     * A non-empty price marks the screen as opened to pick a coupon; otherwise items get no click
     * handler.
     */
    private fun initRcvView() {
        // 点击选中优惠券, 返回上一页
        if (price.isNotEmpty()) {
            view.setOnItemClickListener { couponMin, couponDiscount ->
                view.activity.setResult(Activity.RESULT_CANCELED, Intent().apply {
                    putExtra("couponMin", couponMin)
                    putExtra("couponCoupon", couponDiscount)
                })
                view.activity.finish()
            }
            view.setPrice(price)
            view.setDeliverPhone(deliverPhone)
        }
    }

    override fun observeLifeCycle(lifecycleOwner: LifecycleOwner) {
        observe(pageModel.currentTabListDataLiveData, lifecycleOwner) { couponList ->
            val dataList = couponList ?: listOf()
            val isEmpty = dataList.isEmpty()
            view.showEmptyView(isEmpty)
            if (isEmpty) {
                // A position outside 0..2 sets no prompt and leaves the previous one in place.
                pageModel.currentTabPosition.also {
                    when (it) {
                        TabType.UNUSED.ordinal -> {
                            view.setEmptyPrompt("您还没有未使用的优惠券哦")
                        }
                        TabType.USED.ordinal -> {
                            view.setEmptyPrompt("您还没有已使用的优惠券哦")
                        }
                        TabType.EXPIRE.ordinal -> {
                            view.setEmptyPrompt("您还没有已过期的优惠券哦")
                        }
                    }
                }
            }
            view.replaceCouponData(dataList)
            val couponDto = pageModel.pageResponse.response?.data
            // Only the first tab gets a count from the response; the other two are fixed at 0.
            view.setTabMsg(arrayOf(
                couponDto?.unused ?: 0,
                0,
                0
            ))
        }
    }

    override fun initData() {
        pageModel.pageSize = 10
        pageModel.refreshPageDatas()
    }
}
