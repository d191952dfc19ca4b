/*
 * Models the home recommendation response: banners, recommended products read from the rec_product
 * key, and category sections that each carry their own products. The nested types rename
 * snake_case keys to camelCase.
 */
package com.priririx.dapei.bean.dto

import com.google.gson.annotations.SerializedName

data class HomeRecommendDTO(
        val banner: List<BannerDTO>,
        @SerializedName("rec_product")
        val goodsList: List<GoodsSimpleDTO>,
        val list: List<ListDTO>
) {

    /**
     * Every field is nullable, so a banner with missing keys still parses.
     */
    data class BannerDTO(
            @SerializedName("ad_id")
            val id: Int?,
            @SerializedName("ad_name")
            val title: String?,
            @SerializedName("ad_image")
            val image: String?,
            @SerializedName("ad_url")
            val url: String?,
            @SerializedName("product_id")
            val productId: String?,
            @SerializedName("category_id")
            val categoryId: String?,
            @SerializedName("goto_type")
            val type: Int?,
            @SerializedName("code")
            val code: String?
    ) {
        /**
         * These constants cover the same goto_type codes 0 to 4 as HomeRecommendBannerDTO, so a
         * type of 3 marks a banner that opens productId.
         */
        companion object {
            //no link
            const val DEFAUT = 0
            //web link
            const val WEB = 1
            //category link
            const val CATEGORY = 2
            //productdetail link
            const val PRODUCT = 3
            //activity link
            const val ACTIVITY = 4
        }
    }


    /**
     * Describes one category section. Here level is an Int, while HomeRecommendCategoryDTO keeps
     * it as a String.
     */
    data class ListDTO(
            @SerializedName("category_id")
            val id: String,
            val level: Int,
            val name: String,
            @SerializedName("parent_id")
            val parentId: String,
            @SerializedName("thumbnail_image")
            val thumbnailImage: String,
            val image: String,
            @SerializedName("product")
            val goodsList: List<GoodsSimpleDTO>
    )
}
