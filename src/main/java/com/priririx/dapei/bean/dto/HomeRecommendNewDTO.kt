/*
 * Holds the recommend page's banners, menu and category list; every field starts null, so readers
 * must null-check.
 */
package com.priririx.dapei.bean.dto

/**
 * 推荐页返回数据
 */
class HomeRecommendNewDTO {
    var banner: List<HomeRecommendBannerDTO>? = null
    var banner_invite: List<HomeRecommendBannerDTO>? = null
    var banner_middle: List<HomeRecommendBannerDTO>? = null
    var menu: List<HomeRecommendMenuDTO>? = null
    var list: List<HomeRecommendCategoryDTO>? = null
}
