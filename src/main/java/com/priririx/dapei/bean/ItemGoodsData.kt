/*
 * One goods entry with image URL, title and price as text.
 */
package com.priririx.dapei.bean

data class ItemGoodsData(
    val imgUrl: String,
    val title: String,
    val price: String
)
