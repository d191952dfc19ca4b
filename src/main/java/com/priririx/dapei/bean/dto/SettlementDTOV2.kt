/*
 * Holds the data a settlement (checkout) page shows: the delivery address, coupon state, opening
 * hours, payment methods, cart lines, warehouse delivery terms and an optional remark. All money
 * fields, such as totals, prices, discounts and delivery thresholds, are kept as strings, so any
 * arithmetic needs parsing first. The nested classes only carry values and have no behaviour
 * beyond what Kotlin data classes generate. The same OpenTime type appears both at the top level
 * and inside WarehouseInfo.
 */
package com.priririx.dapei.bean.dto

/**
 * 结算页面DTO
 *
 */
data class SettlementDTOV2(
    val address: Address?,
    val couponInfo: CouponInfo,
    val openTime: OpenTime,
    val paymentMethods: List<PaymentMethods>,
    val cart: List<CartItem>,
    /** 可使用优惠券的商品总金额 */
    val canUseCouponSubtotal: String,
    /** 配送费 */
    val deliveryCost: String,
    /** 订单总金额 */
    val grandTotal: String,
    /** 实付金额 */
    val amount: String,
    val warehouseInfo: WarehouseInfo,
    val remark: SettlementRemark?
) {
    /**
     * 备注信息实体类
     */
    data class SettlementRemark(
        /** 备注内容 */
        val remark: String,
        /** 是否可点击 */
        val clickable: Int
    )

    /**
     * Stores the start and end as separate hour and minute integers with no range checks, so any
     * values are accepted as given.
     */
    data class OpenTime(
        val beginHour: Int,
        val beginMinute: Int,
        val endHour: Int,
        val endMinute: Int
    )

    /**
     * 收货地址
     */
    data class Address(
        val address: String,
        val contacts: String,
        val detail: String,
        val sex: Int,            // 性别
        val telephone: String,
        val lon: String,
        val lat: String
    )

    /**
     * 优惠券信息
     */
    data class CouponInfo(
        val coupon: Coupon?,          // 可用优惠券
        val couponCount: Int?,        // 可用优惠券数量
        val couponSelected: Coupon?   // 用户已选优惠券
    )

    /**
     * 支付方式
     */
    data class PaymentMethods(
        val activityDescription: String?, // 活动描述
        val code: Int                     // 支付方式编码
    )

    /**
     * 购物车商品
     */
    data class CartItem(
        val image: String,
        val isCoupon: Int,       // 是否享受优惠券
        val name: String,
        val num: Int,
        val price: String,       // 金额字符串
        val unit: String
    )

    /**
     * 优惠券
     */
    data class Coupon(
        val couponId: Int,
        val discount: String,    // 优惠额度
        val enough: String       // 最低消费
    )

    /**
     * 仓库信息
     */
    data class WarehouseInfo(
        val deliveryFree: String,
        val deliveryMin: String,
        val deliveryCost: String,
        val openTime: OpenTime
    )

}
