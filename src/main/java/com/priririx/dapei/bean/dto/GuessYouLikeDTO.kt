/*
 * Describes one "guess you like" product as Gson reads it, mapping snake_case JSON keys to
 * camelCase properties. Prices and unit stay strings.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class GuessYouLikeDTO(
        val name: String,
        val image: String,
        val price: String,
        @SerializedName("special_price")
        val specialPrice: String,
        @SerializedName("smallest_unit")
        val unit: String,
        @SerializedName("product_id")
        val goodsId: String,
        @SerializedName("product_desc")
        val desc:String

)
