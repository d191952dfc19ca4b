package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

/**
 * 购物车商品
 */
data class CartGoodsDTO(
    @SerializedName("item_id") var itemId: String?,
    var active: Int?,
    @SerializedName("product_id") var goodsId: String?,
    var sku: String?,
    var name: String?,
    var image: String?,
    @SerializedName(value = "product_price", alternate = ["price"]) var productPrice: String?,
    var isVipPrice: Int?,
    @SerializedName("smallest_unit") var unit: String?,
    @SerializedName("product_desc") var desc: String?,
    @SerializedName("qty") var num: Int?,
    @SerializedName("stock") val stock: Int?,
    @SerializedName("remark") val remark: String,

    @SerializedName("is_new_customer_limit") var isNewerLimit: Int? = 2,
    @SerializedName("new_customer_limit_num") var newerLimitNumber: Int? = 0,
    @SerializedName("customer_limit_num") var limitNumber: Int? = Int.MAX_VALUE, // int.max
    @SerializedName("is_can_use_coupon") var isCanUseCoupon: Int? = 1 // 默认可用
)
