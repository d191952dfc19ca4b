/*
 * Recommend page content: banners, recommended goods and item sections.
 */
package com.priririx.dapei.bean

import tech.pririnor.demo.bean.BannerData

data class RecommendData(
    val bannerDatas: List<BannerData>,
    val recommendGoodsDatas: List<RecommendGoodsData>,
    val itemDatas: List<ItemData>
)
