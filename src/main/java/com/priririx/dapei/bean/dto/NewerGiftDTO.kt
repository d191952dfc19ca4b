/*
 * Groups the newcomer coupons with a product list; both may be null.
 */
package com.priririx.dapei.bean.dto

/**
 * 新人立享数据
 */
class NewerGiftDTO {
    var coupon: List<NewerGiftCouponDTO>? = null
    var list: List<NewerGiftProductDTO>? = null
}
