package com.priririx.dapei.bean.dto

/**
 * BannerDTO here is the package-level class, not HomeRecommendDTO.BannerDTO.
 */
data class HomeHotDTO(
        val banner: List<BannerDTO>,
        val list: List<GoodsDTO>
)
