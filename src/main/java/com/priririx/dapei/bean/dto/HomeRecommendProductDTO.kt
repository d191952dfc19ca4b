/*
 * Describes one recommended product with its prices, activity and special-offer periods and
 * purchase limits; every field is nullable and defaults to null, and the class is open so other
 * types can extend it.
 */
package com.priririx.dapei.bean.dto

/**
 * 推荐页产品
 */
open class HomeRecommendProductDTO {
    var product_id: String? = null
    var image: String? = null
    var name: String? = null
    var tag: List<String>? = null
    var activity_price: String? = null
    var activity_from: Long? = null
    var activity_to: Long? = null
    var is_activity: Int? = null
    var is_special: Int? = null
    var smallest_unit: String? = null
    var special_price: String? = null
    var is_new_customer_limit: Int? = null
    var new_customer_limit_num: Int? = null
    var qty: Int? = null
    var customer_limit_num: Int? = null
    var price: String? = null
    var special_from: Long? = null
    var special_to: Long? = null
    var is_can_use_coupon: Int? = null
    var money_off_info: String? = null
    var product_desc: String? = null
    var default_spec: Spec? = null

    /**
     * Holds only the SKU of the product's default specification.
     */
    data class Spec(val sku: String)
}
