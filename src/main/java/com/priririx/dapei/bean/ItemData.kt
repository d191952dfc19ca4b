/*
 * A section made of one banner followed by its goods entries.
 */
package com.priririx.dapei.bean

import tech.pririnor.demo.bean.BannerData

data class ItemData(
    val bannerData: BannerData,
    val goodsDatas: List<ItemGoodsData>
)
