/*
 * Defines the presenter, view and model roles for the refund request screen. The view exposes
 * rendering calls and listener setters, so the presenter drives the screen only through callbacks.
 */
package com.priririx.dapei.activity.order.back.apply

import com.priririx.dapei.bean.dto.OrderDetailsDTO

import java.math.BigDecimal

import tech.pririnor.common.base.IBasePresenter
import tech.pririnor.common.base.IBaseView

interface OrderReturnApplyContract {
    /**
     * Declares nothing beyond IBasePresenter.
     */
    interface Presenter : IBasePresenter {

    }

    interface View : IBaseView {
        /**
         * 商品展示列表
         */
        fun initGoodsList()

        /**
         * 退货原因填写
         */
        fun getReason(): String
        fun setReason(reason: String)
        /**
         * The listener fires on taps on the reason text.
         */
        fun setOnReasonClickListener(listener: () -> Unit)

        /**
         * 打开选择 原因框
         */
        fun showSelectReasonView(reasons: List<String>, listener: (String) -> Unit)

        /**
         * 设置总价
         */
        fun setTotalPrice(price: String)

        /**
         * 当退货列表中成员选择要退货数量时回调
         * listener 回调 showIndex 与 num 与单价
         */
        fun setOnItemSelectNumChanged(listener: (Int, Int, BigDecimal) -> Unit)

        /**
         * 替换数据
         */
        fun replaceGoodsListData(data: MutableList<OrderDetailsDTO.GoodsDTO>)

        /**
         * 退款详情
         */
        fun setOnReasonDetailsClickListener(listener: () -> Unit)

        /**
         * 详情输入框
         */
        fun showInputReasonDialog(listener: (String) -> Unit)

        /**
         * Writes the detail text that is shown in the reason details row.
         */
        fun setReasonDetailsView(reasonDetails:String)

        /**
         * 提交按钮
         */
        fun setOnSubmitClickListener(listener: () ->Unit)

        /**
         * Sets up the customer service button.
         */
        fun initServiceView()
    }

    interface Model {
        /**
         * The element type matches the list that showSelectReasonView accepts.
         */
        val reasons: List<String>
    }
}
