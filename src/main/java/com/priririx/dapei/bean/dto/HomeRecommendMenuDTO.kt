/*
 * A menu entry as parsed from the server; any of its fields may be null.
 */
package com.priririx.dapei.bean.dto

/**
 * 首页导航菜单
 */
class HomeRecommendMenuDTO {
    var icon: String? = null
    var name: String? = null
    //跳转类型，同 HomeRecommendBannerDTO.goto_type
    var goto_type: Int? = null
    var code: String? = null
}
