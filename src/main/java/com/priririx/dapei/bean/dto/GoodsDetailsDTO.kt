/*
 * Describes a goods detail response as Gson reads it from JSON, with SerializedName mapping wire
 * keys to differently named Kotlin properties. The nested Spec and CartInfo classes model the spec
 * list and the cart summary, and guessYouLike reuses GoodsSimpleDTO for related items.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class GoodsDetailsDTO(
    val name: String,
    @SerializedName("thumbnail_img") val thumbnailImg: List<String>,
    @SerializedName("image_detail") val imageDetail: List<String>,
    @SerializedName("money_off_info") val discount: String,
    @SerializedName("price_info") val priceInfo: PriceInfoDTO,
    @SerializedName("guess_you_like") val guessYouLike: List<GoodsSimpleDTO>,
    @SerializedName("product_id") val productId: String,
    var sku: String,
    @SerializedName("product_desc") val desc: String,
    @SerializedName("cart_info") val cartInfo: CartInfo,
    @SerializedName("qty") val stock: Int?,
    @SerializedName("is_new_customer_limit") val newCustomer: Int?,
    @SerializedName("new_customer_limit_num") val newerLimitNumber: Int?,
    @SerializedName("customer_limit_num") val limitNumber: Int? = Int.MAX_VALUE,
    val spec: List<Spec>
) {
    data class Spec(
        val sku: String
    )

    /**
     * Both fields are var, so a held instance can have its cart count and price updated in place.
     */
    data class CartInfo(
        @SerializedName("cart_num") var cartNum: Int,
        @SerializedName("cart_price") var cartPrice: String
    )
}
