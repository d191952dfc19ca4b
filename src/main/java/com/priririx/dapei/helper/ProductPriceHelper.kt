/*
 * Picks the price to show for a product by VIP price first, then special price, then list price,
 * treating empty or zero strings as absent.
 */
package com.priririx.dapei.helper

import com.priririx.dapei.common.UserModel

object ProductPriceHelper {

    fun getPrice(price: String, specialPrice: String?, vipPrice: String?): String {
        // The special price is checked with the one-argument overload. Example: price "10",
        // special "0.0", VIP "8" gives "8" for a VIP user and "10" otherwise.
        return getVipPrice(vipPrice) ?: getPrice(specialPrice) ?: price
    }

    /**
     * Falls back to price only for null, empty, "0" or "0.00"; a blank or "0.0" special price is
     * returned as is.
     */
    fun getPrice(price: String?, specialPrice: String?): String? {
        return if (
            specialPrice.isNullOrEmpty() ||
            specialPrice == "0" ||
            specialPrice == "0.00"
        ) price else specialPrice
    }

    /**
     * Only these exact spellings count as zero, so "0.000" is returned.
     */
    fun getPrice(price: String?): String? {

        if (price.isNullOrBlank()) return null

        if (price == "0") return null

        if (price == "0.0") return null

        if (price == "0.00") return null

        return price
    }

    fun getVipPrice(vipPrice: String?): String? {

        // Needs both a non-zero value and a VIP user.
        if (getPrice(vipPrice) == null) return null

        return if (UserModel.isVip) vipPrice else null
    }

}
