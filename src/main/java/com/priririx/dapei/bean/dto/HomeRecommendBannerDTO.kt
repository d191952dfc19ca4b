/*
 * Holds one home banner ad. Its nullable mutable fields use the JSON key names as they are, so no
 * serialization annotations are needed.
 */
package com.priririx.dapei.bean.dto

class HomeRecommendBannerDTO {
    //o是无跳转，1是外跳，2是类目，3商品，4活动
    var goto_type: Int? = null
    var ad_id: String? = null
    var click_num: String? = null
    var ad_name: String? = null
    var ad_image: String? = null
    var ad_url: String? = null
    var product_id: String? = null
    var category_id: String? = null
    //类目跳转需要携带的参数
    var code: String? = null
    /**
     * The four share fields are read together as the banner's share text, image and link.
     */
    var share_icon: String? = null
    var share_title: String? = null
    var share_content: String? = null
    var share_url: String? = null
}
