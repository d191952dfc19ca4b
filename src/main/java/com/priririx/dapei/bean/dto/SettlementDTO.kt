/*
 * Settlement data: shop cart items, cart info, address, shipping cost, coupons and delivery time,
 * all nullable.
 */
package com.priririx.dapei.bean.dto

import java.math.BigDecimal

data class SettlementDTO(
    val cartShopList: List<CartShopInfoDTO>?,// 商品信息
    val cartInfo: CartInfoDTO?,
    val address: AddressDto?,
    val shippingCosts: BigDecimal?,//运费
    val couponList: List<CouponItemDTO>?,
    val deliverTime: DeliverTimeDTO?
)
