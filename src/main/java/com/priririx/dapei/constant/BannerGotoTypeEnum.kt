/*
 * Maps banner target codes 0 to 4 to the kind of page a banner opens, and des holds a readable
 * label.
 */
package com.priririx.dapei.constant

/**
 * 广告跳转页面
 */
enum class BannerGotoTypeEnum(val code: Int, val des: String) {
    DEFAUT(0, " 默认，不跳转"),
    WEB(1, "网页，to WebActivity"),
    CATEGORY(2, "分类"),
    PRODUCT(3, "产品详情"),
    ACTIVITY(4, "应用内页面");
}
