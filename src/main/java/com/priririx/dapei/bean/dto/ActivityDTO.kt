/*
 * Holds banners and recommended products; either list stays null when absent.
 */
package com.priririx.dapei.bean.dto

class ActivityDTO {
    //banner列表
    var banner: List<BannerDTO>? = null

    var list: List<HomeRecommendProductDTO>? = null

}
