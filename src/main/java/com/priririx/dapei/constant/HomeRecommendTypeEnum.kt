package com.priririx.dapei.constant

/**
 * 首页推荐数据类型
 */
enum class HomeRecommendTypeEnum {
    /**
     * No explicit codes, so declaration order sets ordinal(); reordering changes any ordinal that
     * has been stored or compared.
     */
    CATEGORY_LIST, //商品分类
    PRODUCT_LIST, //商品列表
    PRODUCT_TITLE // 商品名称
}
