/*
 * Pairs a list of home banners with a list of goods.
 */
package com.priririx.dapei.bean.dto

data class HomeHotDTO(
        val banner: MutableList<BannerDTO>,
        val list: MutableList<GoodsDTO>
)
