/*
 * A recommended product with a numeric id, with price and unit kept as strings.
 */
package com.priririx.dapei.bean

data class RecommendGoodsData(
    val id: Int,
    val imgUrl: String,
    val title: String,
    val unit: String,
    val price: String
)
