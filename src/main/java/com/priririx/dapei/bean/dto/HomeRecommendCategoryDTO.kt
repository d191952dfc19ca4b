/*
 * Holds one category node, its nested product list and a default spec. All fields use the JSON key
 * names as they are.
 */
package com.priririx.dapei.bean.dto

class HomeRecommendCategoryDTO {
    var category_id: String? = null
    var name: String? = null
    var image: String? = null
    var thumbnail_image: String? = null
    var parent_id: String? = null
    var banner_image: String? = null
    var discover_image: String? = null
    var product: List<HomeRecommendProductDTO>? = null
    var default_spec: Spec? = null
    /**
     * Unlike the nullable fields, level defaults to an empty string and is kept as text.
     */
    var level: String = ""

    /**
     * Wraps the single sku string of the category's default spec.
     */
    data class Spec(val sku: String)
}
