/*
 * Holds one goods item as Gson reads it from JSON, and GoodsDetailsDTO uses it for its
 * guessYouLike list; specialPrice, stock and the three limit fields are nullable.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class GoodsSimpleDTO(
    val name: String,
    val image: String,
    val price: String,
    @SerializedName("special_price") val specialPrice: String?,
    @SerializedName("smallest_unit") val smallestUnit: String,
    @SerializedName("qty") val stock: Int?,
    @SerializedName("product_id") val id: String,
    @SerializedName("is_new_customer_limit") val isNewerLimit: Int?,
    @SerializedName("new_customer_limit_num") val newerLimitNum: Int?,
    @SerializedName("customer_limit_num") val limitNumber: Int? = Int.MAX_VALUE,
)
