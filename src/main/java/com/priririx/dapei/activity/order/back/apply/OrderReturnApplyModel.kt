/*
 * Supplies the fixed, lazily built list of return reason strings that the presenter shows in its
 * reason picker.
 */
package com.priririx.dapei.activity.order.back.apply

import androidx.lifecycle.ViewModel

class OrderReturnApplyModel : ViewModel(), OrderReturnApplyContract.Model {

    private val reasonList: List<String> by lazy {
        listOf(
            "商品质量问题",
            "与商品描述不符",
            "卖家发错货",
            "收到的商品少件",
            "其他"
        )
    }


    override val reasons: List<String>
        get() = reasonList
}
