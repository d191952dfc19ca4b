/*
 * Pairs a category's details with its products from "product_list"; goodsList is a var, so it can
 * be replaced after decoding.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class CategoryListDTO(
    @SerializedName("category_info")
    val categoryInfo: CategoryInfoDTO?,
    @SerializedName("product_list")
    var goodsList: List<GoodsDTO>?
)
