/*
 * One gift product, with its special and regular prices kept as strings; every field is nullable.
 */
package com.priririx.dapei.bean.dto

/**
 * 新人福利商品数据
 */
class NewerGiftProductDTO {
    var product_id: String? = null
    var image: String? = null
    var name: String? = null
    var special_price: String? = null
    var price: String? = null
}
