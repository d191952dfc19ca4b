/*
 * Holds one newcomer coupon's id, name, coupon_money, minimum_money and description; all default
 * to null.
 */
package com.priririx.dapei.bean.dto

/**
 * 新人福利优惠券数据
 */
class NewerGiftCouponDTO {
    var coupon_id: String? = null
    var coupon_name: String? = null
    var coupon_money: String? = null
    var minimum_money: String? = null
    var coupon_des: String? = null
}
