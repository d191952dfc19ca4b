/*
 * A hot-list product whose events, discount and original price are nullable body fields, so equals
 * and copy ignore them.
 */
package com.priririx.dapei.bean

data class HotItemData(
    val imgUrl: String,
    val title: String,
    val subtitle: String,
    val unit: String,
    val price: String
) {
    var events: List<String>? = null

    //折扣价格
    var discount: String? = null

    //原价
    var original_price: String? = null
}
