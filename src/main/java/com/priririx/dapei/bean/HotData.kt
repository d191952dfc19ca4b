/*
 * Holds the hot list's banner and its list of hot items.
 */
package com.priririx.dapei.bean

import tech.pririnor.demo.bean.BannerData

data class HotData(
    val bannerData: BannerData,
    val ItemDatas: List<HotItemData>
)
