/*
 * Holds a goods tab's banner and its list of item sections.
 */
package com.priririx.dapei.bean

import tech.pririnor.demo.bean.BannerData

data class GoodsTabData(
    val bannerData: BannerData,
    val itemDatas: List<ItemData>
)
