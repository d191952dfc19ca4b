package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

/**
 * 购物车信息
 */
data class CartInfoDTO(
    /**  购物车商品总数量 **/
    @SerializedName("cart_num") var num: Int = 0,
    /**  购物车商品选中总数量 **/
    @SerializedName("active_cart_num") var numActive: Int = 0,

    /**  购物车价格 **/
    @SerializedName("cart_price") var price: String? = "",
    /**  购物车重量 **/
    @SerializedName("cart_weight") var weight: String? = "",
    /** 购物车体积重 **/
    @SerializedName("cart_volume_weight") var weightVolume: String? = "",

    @SerializedName("cart_volume") var volume: String? = ""
)
