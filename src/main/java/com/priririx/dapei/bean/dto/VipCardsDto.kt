/*
 * Lists VIP cards with prices plus one description; only strikethroughPrice may be null.
 */
package com.priririx.dapei.bean.dto

data class VipCardsDto(
    val vipCards: List<VipCard>,
    val vipDescription: String,
) {
    data class VipCard(
        val id: Long,
        val name: String,
        val price: String,
        val strikethroughPrice: String?,
    )
}
