/*
 * Holds the parsed cart response. Gson fills each property from the JSON key named in its
 * SerializedName, and any key missing from the JSON leaves that property null.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class CartListDTO(
    @SerializedName("cart_product")
    var cartShopList: MutableList<CartShopInfoDTO>?,
    @SerializedName("guess_you_like")
    var recommendList: List<CartRecommendDTO>?,
    @SerializedName("cart_info")
    var cartInfo: CartInfoDTO?,
    @SerializedName("shop_info")
    var shopInfo: ShopInfoDTO?
)
